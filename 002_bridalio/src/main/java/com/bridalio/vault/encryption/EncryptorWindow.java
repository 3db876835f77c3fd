/*
 * JavaFX window for picking or creating a key file and encrypting a typed password with Encryptor.
 * start builds a grid of controls and wires up their handlers. The open and create dialogs set the
 * static secretKeyFile and show its path. Encryption, started from the button or the Enter key,
 * reads that file, shows the Base64 result in a read-only field and copies it to the system
 * clipboard. This window offers no decryption.
 */
package com.bridalio.vault.encryption;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class EncryptorWindow extends Application {

    /**
     * Null until a file is chosen in either dialog; all handlers share it, and a later choice
     * replaces it.
     */
    private static File secretKeyFile;

    public static void main(String[] args) {
        launch(args);
    }
    
    @Override
    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle("Acme Password Encryption");

        Label secretKeyFilePath = new Label(getSecretKeyFilePath());
        Button create = new Button("Create new");
        Button open = new Button("Open");

        TextField password = new TextField("password");
        Button encrypt = new Button("Encrypt");

        Label encodedLabel = new Label("--- Encoded password ---");
        TextField encodedPassword = new TextField("---");
        encodedPassword.setEditable(false);

        open.setOnAction(event -> openFileChooser(primaryStage, secretKeyFilePath));
        create.setOnAction(event -> saveFileChooser(primaryStage, secretKeyFilePath));
        password.setOnKeyReleased(event -> encryptPasswordOnEnter(event, password, encodedPassword));
        encrypt.setOnAction(event -> encryptPassword(password, encodedPassword));

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        // Row 1 holds the path label across columns 0 to 2 and the two buttons in columns 3 and 4.
        // The rows below span all five columns, except for the Encrypt button in column 4.
        grid.add(secretKeyFilePath, 0, 1, 3, 1);
        grid.add(open, 3, 1, 1, 1);
        grid.add(create, 4, 1, 1, 1);

        grid.add(password, 0, 2, 4, 1);
        grid.add(encrypt, 4, 2, 1, 1);
        grid.add(encodedLabel, 0, 3, 5, 1);
        grid.add(encodedPassword, 0, 4, 5, 1);

        primaryStage.setScene(new Scene(grid, 500, 200));
        primaryStage.show();
    }

    private void openFileChooser(Stage primaryStage, Label secretKeyFilePath) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File("."));
        fileChooser.setTitle("Open Secret Key File");
        File selectedFile = fileChooser.showOpenDialog(primaryStage);

        // A cancelled dialog returns null, which keeps the previous file and label.
        if (selectedFile != null) {
            secretKeyFile = selectedFile;
            secretKeyFilePath.setText(selectedFile.getAbsolutePath());
        }
    }

    private void saveFileChooser(Stage primaryStage, Label secretKeyFilePath) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File("."));
        fileChooser.setTitle("Create Secret Key File");
        File selectedFile = fileChooser.showSaveDialog(primaryStage);

        if (selectedFile != null) {
            // The file is set before the key is written, so if writing fails the field still
            // points at it and a later encryption reports the error.
            secretKeyFile = selectedFile;
            secretKeyFilePath.setText(selectedFile.getAbsolutePath());
            try {
                generateAndStoreSecretKey();
            }  catch (Exception e) {
                secretKeyFilePath.setText("Failed to create secret key file. See logs.");
                e.printStackTrace();
            }
        }
    }

    private String getSecretKeyFilePath() {
        if (secretKeyFile == null) {
            return "Select secret key file";
        }

        return secretKeyFile.getAbsolutePath();
    }

    private void encryptPasswordOnEnter(KeyEvent event, TextField password, TextField encodedPassword) {
        // Checked on key release, so each Enter press encrypts once.
        if (event.getCode().equals(KeyCode.ENTER)) {
            encryptPassword(password, encodedPassword);
        }
    }

    private void encryptPassword(TextField password, TextField encodedPassword) {
        if (secretKeyFile != null) {
            try {
                // A new Encryptor on each press means the key file is reread every time, which
                // picks up a key that was just created.
                String encoded = new Encryptor(secretKeyFile).encrypt(password.getText());
                encodedPassword.setText(encoded);
                copyToClipboard(encoded);
            } catch (Exception e) {
                encodedPassword.setText("ERROR - check console logs");
                e.printStackTrace();
            }
        } else {
            encodedPassword.setText("Select secret key file.");
        }
    }

    private void generateAndStoreSecretKey() throws GeneralSecurityException, IOException {
        new Encryptor(secretKeyFile).generateAndStoreSecretKey();
    }

    private void copyToClipboard(String encoded) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(encoded);
        clipboard.setContent(content);
    }
}
