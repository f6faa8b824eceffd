/*
 * Wraps SharedPreferences with a double getter and putter and a shared editor. A double is stored
 * as the long of its raw bits and read back by reversing that conversion. edit() keeps one Editor
 * per wrapper until that Editor's commit clears it, so the next edit() starts a fresh one.
 */
package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences with doubles (kept as their long bits). edit() hands back one pending
 * editor until its commit, so puts made through several edit() calls are written together.
 */
public class EnhancedSharedPreferences {

	private final SharedPreferences preferences;
	/**
	 * Null when no edits are pending. edit() sets it and commit clears it, both under the
	 * wrapper's lock.
	 */
	private Editor pendingEditor;

	private EnhancedSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * A new wrapper over the one preferences file: its pending editor is its own.
	 */
	public static EnhancedSharedPreferences getPreferences(Context context) {
		return new EnhancedSharedPreferences(context.getApplicationContext()
				.getSharedPreferences(POCConstants.PREFERENCES_NAME, Context.MODE_PRIVATE));
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public double getDouble(String key, double defValue) {
		// The key is checked first because getLong's fallback of 0 would otherwise come back as
		// 0.0 instead of defValue. An absent key with defValue 1.5 returns 1.5.
		if (!preferences.contains(key)) {
			return defValue;
		}
		return Double.longBitsToDouble(preferences.getLong(key, 0));
	}

	public synchronized Editor edit() {
		if (pendingEditor == null) {
			pendingEditor = new Editor(preferences.edit());
		}
		return pendingEditor;
	}

	public class Editor {
		private final SharedPreferences.Editor editor;

		private Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor putString(String key, String value) {
			// A null value removes the key, so getString then gives the caller's default.
			if (value == null) {
				return remove(key);
			}
			editor.putString(key, value);
			return this;
		}

		public Editor putInt(String key, int value) {
			editor.putInt(key, value);
			return this;
		}

		public Editor putLong(String key, long value) {
			editor.putLong(key, value);
			return this;
		}

		public Editor putBoolean(String key, boolean value) {
			editor.putBoolean(key, value);
			return this;
		}

		public Editor putDouble(String key, double value) {
			// Raw bits keep every value exactly, NaN payloads included; getDouble reverses this
			// with longBitsToDouble.
			editor.putLong(key, Double.doubleToRawLongBits(value));
			return this;
		}

		public Editor remove(String key) {
			editor.remove(key);
			return this;
		}

		public boolean commit() {
			synchronized (EnhancedSharedPreferences.this) {
				// Only the pending editor clears the slot; the write itself runs outside the lock.
				if (pendingEditor == this) {
					pendingEditor = null;
				}
			}
			return editor.commit();
		}
	}
}
