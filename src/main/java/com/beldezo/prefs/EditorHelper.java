package com.beldezo.prefs;

import android.content.SharedPreferences;

/**
 * Writes an editor's changes without blocking the calling thread.
 */
public class EditorHelper {

    /**
     * apply updates the in-memory preferences at once and writes to disk later, unlike commit.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
