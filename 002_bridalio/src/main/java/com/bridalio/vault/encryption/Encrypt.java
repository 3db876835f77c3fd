/*
 * Command-line tool that, depending on the parsed options, creates a key file, encrypts a password
 * or decrypts one, and prints the result to standard output. main parses the arguments once and
 * passes the same CommandLine to four handlers in a fixed order: help, key generation, encryption,
 * decryption. Each handler acts only if its option is present. Help, encryption and decryption end
 * the process with System.exit, so a later handler runs only when the earlier ones did nothing or
 * only generated a key. The handlers share the static key path, and each sets it before the
 * string-taking overloads read it.
 */
package com.bridalio.vault.encryption;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Encrypt {
    /**
     * Set from -secretKeyFilePath by a handler just before use. The string overloads of
     * encryptPassword and decryptPassword read it instead of taking it as an argument, so it must
     * be set before they are called.
     */
    private static String secretKeyFilePath;

    public static void main(String[] args) throws Exception {
        CommandLineParser parser = new DefaultParser();
        Options options = options();

        try {
            CommandLine line = parser.parse( options, args );

            // Order matters: with -secretKeyFilePath k -generateSecretKey -p pw, the key is first
            // written to k and then pw is encrypted with it. If both -p and -e are given, only -p
            // runs, because encryption exits the process.
            printHelp(options, line);
            generateSecretKey(line);
            encryptPassword(line);
            decryptPassword(line);

        } catch(ParseException exp) {
            // Only parse errors are caught here; key, file and cipher exceptions propagate out of
            // main.
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
        }
    }

    private static void printHelp(Options options, CommandLine line) {
        if(line.hasOption("help")) {
            printHelp(options);
        }
    }

    private static void generateSecretKey(CommandLine line) throws IOException, GeneralSecurityException {
        if(line.hasOption("generateSecretKey")) {
            secretKeyFilePath = getSecretKeyFilePath(line);

            Encryptor encryptor = new Encryptor(new File(secretKeyFilePath));
            encryptor.generateAndStoreSecretKey();
        }
    }

    private static void encryptPassword(CommandLine line) throws GeneralSecurityException, IOException, ClassNotFoundException {
        if (line.hasOption("p")) {
            secretKeyFilePath = getSecretKeyFilePath(line);
            encryptPassword(line.getOptionValue("p"));
        }
    }

    private static void decryptPassword(CommandLine line) throws GeneralSecurityException, IOException, ClassNotFoundException {
        if (line.hasOption("e")) {
            secretKeyFilePath = getSecretKeyFilePath(line);
            decryptPassword(line.getOptionValue("e"));
        }
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "ant", options );
        System.exit(0);
    }

    private static String getSecretKeyFilePath(CommandLine line) {
        String secretKeyFilePath = line.getOptionValue("secretKeyFilePath");
        // A missing or empty path stops the process with status 1 instead of returning, so callers
        // never receive null.
        if (secretKeyFilePath == null || secretKeyFilePath.isEmpty()) {
            System.out.println("Parameter -secretKeyFilePath is mandatory.");
            System.exit(1);
        }
        return secretKeyFilePath;
    }

    private static void encryptPassword(String password) throws GeneralSecurityException, IOException, ClassNotFoundException {
        Encryptor encryptor = new Encryptor(new File(secretKeyFilePath));
        String encoded = encryptor.encrypt(password);

        System.out.println(encoded);
        System.exit(0);
    }

    private static void decryptPassword(String encryptedPassword) throws GeneralSecurityException, IOException, ClassNotFoundException {
        Encryptor encryptor = new Encryptor(new File(secretKeyFilePath));
        String decoded = encryptor.decrypt(encryptedPassword);

        System.out.println(decoded);
        System.exit(0);
    }

    private static Options options() {
        Option help = new Option("help", "print this message");

        // -p, -e and -secretKeyFilePath take a value; -help and -generateSecretKey are plain
        // flags.
        Option password = new Option("p", true, "password for encryption");
        Option encryptedPassword = new Option("e", true, "encrypted password for decryption");

        Option generateSecretKey = new Option("generateSecretKey",
                "generates secret key and stores it into file defined by parameter -secretKeyFilePath <arg>");

        Option secretKeyFilePath = new Option("secretKeyFilePath", true, "path to secret key file");

        Options options = new Options();
        options.addOption(help);
        options.addOption(password);
        options.addOption(encryptedPassword);
        options.addOption(secretKeyFilePath);
        options.addOption(generateSecretKey);

        return options;
    }
}
