/*
 * Reads a whole file into a String and writes a String over a file, both as UTF-8.
 */
package app.network;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes a file as UTF-8 text. */
public class FileStore {
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String text, File file) throws IOException {
        // Files.write creates the file or truncates an existing one, and I/O errors reach the
        // caller.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
