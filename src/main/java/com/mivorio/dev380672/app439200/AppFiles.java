/*
 * Reads a whole file from Context.openFileInput into memory and decodes it as UTF-8, and replaces
 * a file through Context.openFileOutput in MODE_PRIVATE with a text's UTF-8 bytes; the playlist
 * and audio cache code use both.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole UTF-8 text files in the app's files dir. A missing file is a
 * FileNotFoundException.
 */
final class AppFiles {

    private AppFiles() {
    }

    static String read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        // Decoding once, after all chunks are in, keeps intact a multi-byte character that spans
        // two 8192-byte reads.
        return bytes.toString("UTF-8");
    }

    static void write(Context context, String fileName, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
