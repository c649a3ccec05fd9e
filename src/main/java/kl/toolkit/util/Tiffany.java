/*
 * Static helpers: an empty-string test, a connectivity check, field gathering up the class chain,
 * percent-encoding of a URL's bytes, and giving an EditText focus with the soft keyboard.
 */
package kl.toolkit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers shared by the toolkit.
 */
public class Tiffany {

	public static boolean isStringEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNetworkAvailabel(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * The declared fields of the class and of each of its superclasses.
	 */
	public static Field[] getAllFields(Class clas) {
		List<Field> fields = new ArrayList<Field>();
		// The walk stops after Object, whose superclass is null. The class's own fields come
		// first, then each ancestor's; a null class gives an empty array.
		for (Class c = clas; c != null; c = c.getSuperclass()) {
			Collections.addAll(fields, c.getDeclaredFields());
		}
		return fields.toArray(new Field[fields.size()]);
	}

	/**
	 * Percent-encodes the UTF-8 bytes of non-ASCII characters and spaces; the rest stays as it is.
	 */
	public static String EncodeURL(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Bytes are signed, so every byte of a multi-byte UTF-8 character is negative and
			// fails this test, as do space and control bytes. b & 0xff maps such a byte to 0 to
			// 255; for example, a space becomes %20.
			if (b > ' ') {
				sb.append((char) b);
			} else {
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	public static void editTextGetFoucs(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
