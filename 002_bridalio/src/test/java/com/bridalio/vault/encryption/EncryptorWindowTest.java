/*
 * Drives EncryptorWindow on the JavaFX application thread. It starts the toolkit once per class,
 * builds the window on a new Stage and picks controls out of its GridPane root by child index.
 * Firing the encrypt button with no key chosen must show a prompt in the output field. The test
 * then sets the window's static secretKeyFile by reflection, types a password and sends an Enter
 * key release. The shown text must equal the clipboard content and decrypt back to the password
 * with the same key file.
 */
package com.bridalio.vault.encryption;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opens the window on the display that .ci/run starts (Xvfb). */
public class EncryptorWindowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startToolkit() {
		// Platform.startup throws IllegalStateException if the toolkit is already running, so it
		// must run only once per JVM.
		Platform.startup(() -> { });
	}

	/**
	 * Runs the supplier on the FX thread and blocks the test thread until it yields a value. A
	 * failure inside the action surfaces from get as an ExecutionException. If the FX thread
	 * stalls, get fails with TimeoutException after 30 seconds.
	 */
	private static <T> T onFxThread(Supplier<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	private static Node child(GridPane grid, int index) {
		return grid.getChildren().get(index);
	}

	@Test
	public void encryptsWithChosenKeyFile() throws Exception {
		File keyFile = folder.newFile("secret.key");
		new Encryptor(keyFile).generateAndStoreSecretKey();

		GridPane grid = onFxThread(() -> {
			try {
				Stage stage = new Stage();
				new EncryptorWindow().start(stage);
				return (GridPane) stage.getScene().getRoot();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The indexes depend on the order in which EncryptorWindow adds children to the grid: 3 is
		// the password field, 4 the encrypt button and 6 the output field. If that order changes,
		// these casts break.
		TextField password = (TextField) child(grid, 3);
		Button encrypt = (Button) child(grid, 4);
		TextField encoded = (TextField) child(grid, 6);

		assertEquals("Select secret key file.", onFxThread(() -> {
			encrypt.fire();
			return encoded.getText();
		}));

		// what "Open" does once the file is chosen in its dialog
		Field secretKeyFile = EncryptorWindow.class.getDeclaredField("secretKeyFile");
		secretKeyFile.setAccessible(true);
		// Passing null as the target works only because the field is static.
		secretKeyFile.set(null, keyFile);

		String shown = onFxThread(() -> {
			password.setText("s3cret");
			// The assertions expect this KEY_RELEASED Enter event alone, without the button, to
			// encrypt the password, show the result and copy it to the clipboard.
			KeyEvent enter = new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false);
			password.fireEvent(enter);
			return encoded.getText();
		});
		assertEquals(shown, onFxThread(() -> Clipboard.getSystemClipboard().getString()));
		assertEquals("s3cret", new Encryptor(keyFile).decrypt(shown));
	}
}
