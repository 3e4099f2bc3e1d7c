package com.zallador.talsec.security;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Manages SharedPreferences using a marker file to track the preferences file name. Determines if a marker file exists
 * or creates a new marker file based on a random candidate. Throws exceptions when file operations fail and falls back
 * to the default preferences name if an error occurs.
 */

public class PrefsHelper {
    public final SharedPreferences prefs;

    /**
     * Initializes a new PrefsHelper with the specified context, default preferences name,
     * and predefined preferences file names.
     *
     * @param context the context used to access the SharedPreferences
     * @param defaultName the preferences name used when no marker can be resolved
     * @param names the base names combined with the marker suffixes into candidate preferences names
     */
    public PrefsHelper(@NonNull Context context, @NonNull String defaultName, @NonNull String[] names) {
        this.prefs = context.getSharedPreferences(resolvePrefsName(context, defaultName, names), Context.MODE_PRIVATE);
    }

    public final String resolvePrefsName(Context context, String defaultName, String[] names) {
        try {
            String existing = findExistingName(context, names);
            if (!existing.isEmpty()) {
                return existing;
            }
            LinkedList<String> linkedList = new LinkedList<>();
            collectCandidates(names, linkedList);
            new File(context.getFilesDir().getParent() + MARKER_DIR).mkdir();
            String chosen = linkedList.get(new Random().nextInt(linkedList.size()));
            if (markerExists(context, defaultName)) {
                renameMarker(context, defaultName, chosen);
            } else {
                createMarker(context, chosen);
            }
            return chosen;
        } catch (Exception e) {
            return defaultName;
        }
    }

    public static final String NO_NAME = StringDecoder.decryptHex("");
    public static final String MARKER_DIR = File.separatorChar + StringDecoder.decryptHex(StringDecoder.xorDecode("")) + File.separatorChar;
    public static final String[] MARKER_SUFFIXES = {StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode(""))};

    public final String findExistingName(@NonNull Context context, @NonNull String[] names) throws SecurityException {
        for (String suffix : MARKER_SUFFIXES) {
            for (String name : names) {
                if (new File(context.getFilesDir().getParent() + MARKER_DIR + name + suffix + StringDecoder.decryptHex("")).exists()) {
                    return name + suffix;
                }
            }
        }
        return StringDecoder.decryptHex("");
    }

    public final boolean markerExists(Context context, String name) throws SecurityException {
        return new File(context.getFilesDir().getParent() + MARKER_DIR + name + StringDecoder.decryptHex("")).exists();
    }

    public final void createMarker(@NonNull Context context, @NonNull String name) throws IOException {
        if (new File(context.getFilesDir().getParent() + MARKER_DIR + name + StringDecoder.decryptHex("")).createNewFile()) {
            return;
        }
        throw new IOException(StringDecoder.decryptHex(StringDecoder.xorDecode("")));
    }

    public final void renameMarker(@NonNull Context context, @NonNull String oldName, @NonNull String newName) throws IOException, SecurityException {
        if (new File(context.getFilesDir().getParent() + MARKER_DIR + oldName + StringDecoder.decryptHex("")).renameTo(new File(context.getFilesDir().getParent() + MARKER_DIR + newName + StringDecoder.decryptHex(StringDecoder.xorDecode(""))))) {
            return;
        }
        throw new IOException(StringDecoder.decryptHex(StringDecoder.xorDecode("")));
    }

    public final void collectCandidates(@NonNull String[] names, @NonNull List<String> list) throws SecurityException {
        for (String suffix : MARKER_SUFFIXES) {
            for (String name : names) {
                list.add(name + suffix);
            }
        }
    }

    /**
     * Checks whether a key exists in the active SharedPreferences.
     *
     * @param key the key to check for existence
     * @return true if the key exists, false otherwise
     */
    public boolean hasKey(String key) {
        return this.prefs.contains(key);
    }

    /**
     * Removes the specified key from SharedPreferences.
     *
     * @param key the key to remove
     */
    public void removeKey(String key) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Saves the provided value associated with the given key in SharedPreferences by applying the change.
     *
     * @param key   the key under which the value will be stored
     * @param value the string value to store with the specified key
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Retrieves a string value from the stored preferences based on a specific key.
     *
     * @param key the key used to retrieve the corresponding string value
     * @return the string value associated with the provided key, or null if none exists
     */
    public String getString(String key) {
        return this.prefs.getString(key, null);
    }

}
