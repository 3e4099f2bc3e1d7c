/*
 * Runs a command and returns the first delimited token of its standard output, trimmed. Returns
 * null when there is no output or when anything fails.
 */
package com.zallador.talsec.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ShellExecutor {
    public static InputStream startProcess(final String cmd) throws IOException {
        // Runtime.exec with a single string splits the command on whitespace, without any shell
        // parsing.
        Process process = Runtime.getRuntime().exec(cmd);
        return process == null ? null : process.getInputStream();
    }

    public static String readFirstToken(InputStream stream) {
        String trimmedOutput;
        try {
            trimmedOutput = new Scanner(stream).useDelimiter(StringDecoder.decryptHex("")).next().trim();
        } catch (final NoSuchElementException e) {
            trimmedOutput = null;
        }

        return trimmedOutput;
    }

    public static String executeOrNull(final String cmd) {
        try {
            return executeAndRead(cmd);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String executeAndRead(final String cmd) throws IOException {
        // The stream is closed when reading ends, even if reading throws.
        try (final InputStream stream = startProcess(cmd)) {
            return stream != null ? readFirstToken(stream) : null;
        }
    }
}
