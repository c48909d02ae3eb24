/*
 * Marks a package name on the system clipboard under a fixed label and later checks whether the
 * clipboard still holds that mark. A single shared instance reads the primary clip once when it is
 * built. copyText replaces both that cached clip and the system clip, and matchesTheme compares
 * against the cached clip. release overwrites the clipboard with an empty labelled clip and drops
 * the cached references.
 */
package com.cmcm.locker.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardThemeManager {

	private static final String CLIPBOARD_THEME_LABEL = "CMLock_Theme";
	private static ClipboardThemeManager instance = null;
	/**
	 * Cached clip that matchesTheme reads instead of the live clipboard, so clips set by other
	 * apps after construction or after copyText are not seen.
	 */
	private ClipData clipData;
	private ClipboardManager clipboardManager;
	private Context context;

	private ClipboardThemeManager(Context context) {
		this.context = context;
		clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			clipData = clipboardManager.getPrimaryClip();
		}
	}

	/**
	 * Lazy double-checked creation; the context passed on the first call is kept for the life of
	 * the instance, and contexts passed on later calls are ignored.
	 */
	public static ClipboardThemeManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ClipboardThemeManager.class) {
				if (instance == null) {
					instance = new ClipboardThemeManager(context);
				}
			}
		}
		return instance;
	}

	public boolean matchesTheme(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		if (clipData != null && clipData.getItemAt(0) != null) {
			if (TextUtils.isEmpty(clipData.getItemAt(0).getText())) {
				return false;
			}
			if (clipData.getDescription() != null && !TextUtils.isEmpty(clipData.getDescription().getLabel())) {
				if (CLIPBOARD_THEME_LABEL.equals(clipData.getDescription().getLabel())) {
					// Matches only when the label is exactly the theme label and the text equals
					// the package name; any other app's clip returns false.
					if (packageName.equals(clipData.getItemAt(0).getText())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void copyText(String text) {
		clipData = ClipData.newPlainText(CLIPBOARD_THEME_LABEL, text);
		if (clipboardManager == null) {
			clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * After this, matchesTheme returns false until copyText runs again, because the cached clip is
	 * null; copyText also fetches the clipboard service again.
	 */
	public void release() {
		if (clipboardManager != null) {
			ClipData clipData = ClipData.newPlainText(CLIPBOARD_THEME_LABEL, "");
			clipboardManager.setPrimaryClip(clipData);
		}
		if (clipData != null) {
			clipData = null;
		}
		if (clipboardManager != null) {
			clipboardManager = null;
		}
	}

}
