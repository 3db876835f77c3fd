/*
 * Checks the Encrypt command-line tool by launching it in a separate java process with the test's
 * own classpath. The process's combined, trimmed console output is compared with the expected
 * text. A key generated into a temporary folder is used to encrypt a password with -p and decrypt
 * it back with -e. The tests also check the help text and the message for a missing key path.
 * Finally, two Encryptor objects built on different 16-byte key files must fail to decrypt each
 * other's output.
 */
package com.bridalio.vault.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the Encrypt command in a forked JVM, as a user does: it ends with System.exit. */
public class EncryptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Encrypt.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the returned text, so error messages from the tool are
		// compared as well; the exit code is never checked.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading to the end of the stream before waitFor keeps the child from blocking on a full
		// output pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output.trim();
	}

	@Test
	public void encryptsAndDecryptsWithGeneratedKey() throws Exception {
		String key = new File(folder.getRoot(), "secret.key").getPath();
		run("-generateSecretKey", "-secretKeyFilePath", key);
		// The tests expect a generated key to be exactly 16 bytes.
		assertEquals(16, new File(key).length());

		String encrypted = run("-secretKeyFilePath", key, "-p", "secret");
		assertNotEquals("secret", encrypted);
		assertEquals("secret", run("-secretKeyFilePath", key, "-e", encrypted));
	}

	@Test
	public void helpAndMissingKeyPath() throws Exception {
		assertTrue(run("-help").contains("-secretKeyFilePath <arg>"));
		assertEquals("Parameter -secretKeyFilePath is mandatory.", run("-p", "secret"));
	}

	@Test(expected = RuntimeException.class)
	public void decryptingWithAnotherKeyFails() throws Exception {
		File firstKey = folder.newFile("first.key");
		File secondKey = folder.newFile("second.key");
		// Both keys are 16 ASCII characters, so 16 bytes each, the same size as a generated key.
		Files.write(firstKey.toPath(), "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		Files.write(secondKey.toPath(), "fedcba9876543210".getBytes(StandardCharsets.UTF_8));
		new Encryptor(secondKey).decrypt(new Encryptor(firstKey).encrypt("secret"));
	}
}
