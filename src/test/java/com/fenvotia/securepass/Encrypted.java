/*
 * Reads and writes a setting encrypted the same way the screens do. The setting's name doubles as
 * the alias of an AES key in the Android keystore, and the value is sealed with AES-GCM. The
 * result is stored as Base64 IV and Base64 ciphertext joined by "&" in the named preferences file.
 * get() can only succeed once put() or the app has written both the key and the stored string.
 */
package com.fenvotia.securepass;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Reads and writes a keystore-encrypted setting the way the screens store one (alias = key). */
final class Encrypted {
	
	/**
	 * A key is generated only when the alias is missing, so a key the app already created is
	 * reused and the values it wrote stay readable. The cipher chooses a fresh IV at init, and
	 * that IV is read back with getIV().
	 */
	static void put(String file, String key, String value) throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (!store.containsAlias(key)) {
			KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build());
			generator.generateKey();
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) store.getKey(key, null));
		byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
		// URL_SAFE Base64 can end in a line break, which trim removes. "&" never appears in that
		// alphabet, so the single split in get() is unambiguous.
		String text = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE).trim() + "&" + Base64.encodeToString(sealed, Base64.URL_SAFE).trim();
		RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, text).commit();
	}
	
	static String get(String file, String key) throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		// A missing entry reads as "", which splits into one part, so the later parts[1] access
		// throws.
		String[] parts = RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "").split("&");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The tag length is 128 bits. doFinal fails instead of returning text when the IV or
		// ciphertext was altered.
		cipher.init(Cipher.DECRYPT_MODE, (SecretKey) store.getKey(key, null), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.URL_SAFE)));
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.URL_SAFE)), "UTF-8");
	}
}
