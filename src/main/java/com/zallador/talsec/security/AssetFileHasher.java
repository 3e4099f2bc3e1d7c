/*
 * Copies a bundled asset into the app's private files directory while hashing it, and keeps the
 * copy's path only when the Base64 form of the digest equals an expected value. The constructor
 * runs copyAssetToFile once, and that method streams the asset through copyAndDigest. Any failure
 * or mismatch leaves filePath null, so callers of getFilePath must handle null.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetFileHasher {
    public static final String FILE_NAME = StringDecoder.decryptHex("");

    public static final String ASSET_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String EXPECTED_DIGEST = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final String filePath;

    public String getFilePath() {
        return filePath;
    }

    /**
     * Exceptions are swallowed so construction never fails; filePath is final and assigned once,
     * with null meaning the copy was missing, unreadable or did not match.
     */
    public AssetFileHasher(Context context) {
        String tempFilePath = null;
        try {
            tempFilePath = copyAssetToFile(context);
        } catch (Exception ignored) {
        }
        this.filePath = tempFilePath;
    }

    @Nullable
    public final String copyAssetToFile(@NonNull Context context) {
        File tempFile = new File(context.getFilesDir(), StringDecoder.decryptHex(""));
        // An existing file is deleted first so the copy starts from scratch; if deletion fails,
        // copying is skipped and null is returned.
        if (!tempFile.exists() || tempFile.delete()) {
            try (InputStream inputStream = context.getAssets().open(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))) {
                try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    // NO_WRAP keeps the Base64 text on one line so it can be compared with equals;
                    // on a mismatch control falls through to return null.
                    String digest = Base64.encodeToString(copyAndDigest(inputStream, outputStream), Base64.NO_WRAP);
                    if (StringDecoder.xorDecode(StringDecoder.hexToBytes("")).equals(digest)) {
                        outputStream.flush();
                        return tempFile.getAbsolutePath();
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public final byte[] copyAndDigest(InputStream inputStream, OutputStream outputStream)
            throws IOException, NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance(StringDecoder.decryptHex(""));
        byte[] buffer = new byte[8192];
        int length;

        // Each chunk is written and hashed over the same byte range, so the digest covers exactly
        // what reached the output; the loop stops when read returns -1 at end of stream. Neither
        // stream is closed here, because the caller owns both.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
            md.update(buffer, 0, length);
        }
        return md.digest();
    }

}
