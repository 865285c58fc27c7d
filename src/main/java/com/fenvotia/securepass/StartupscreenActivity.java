/*
 * Seeds default settings into the "settings" preferences, each encrypted under a key named after
 * the setting, then records in "temp" that initialization ran and closes. On API 23 and later each
 * key is an AES-GCM key inside the Android keystore. On older devices each key is a random AES key
 * stored wrapped in the keys preferences, wrapped by a random KEK that is itself wrapped by a
 * keystore RSA key pair. Methods return nothing and hand results through the EncryptedText,
 * DecryptedText and error fields, so each result must be read right after the call that set it. A
 * stored value is the IV and the ciphertext in URL-safe Base64 joined by "&".
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Shown by MainActivity on every fresh launch. It writes the encrypted defaults that the other
 * screens parse, only where a value is missing, marks the initialization as finished and closes,
 * so MainActivity's onStart applies the colour and the layout.
 */
public class StartupscreenActivity extends AppCompatActivity {
	
	/**
	 * Output of the last encrypt or decrypt call; both methods reset their pair first, so a failed
	 * call leaves the text empty rather than stale.
	 */
	private String EncryptedText = "";
	private String EncryptionError = "";
	private String DecryptedText = "";
	private String DecryptionError = "";
	/**
	 * Set by _GenerateKeyStoreKey to say whether the alias already existed, so it only creates
	 * what is missing.
	 */
	private boolean containsAlias = false;
	/**
	 * Base64 of the unwrapped KEK, cached by _GetKEK on pre-23 devices; empty means not loaded
	 * yet.
	 */
	private String KEK_L = "";
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	/**
	 * "settings" holds the encrypted values, "temp" the finish flag, and keysFile the wrapped KEK
	 * and per-name keys, used only below API 23.
	 */
	private SharedPreferences Settings;
	private SharedPreferences temp;
	private SharedPreferences keysFile;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.startupscreen);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
	}
	
	/**
	 * Strings load first because every error path calls toString on a lookup in LanguageStrings,
	 * and a missing entry would throw.
	 */
	private void initializeLogic() {
		_LoadStrings_EN();
		// The colour must stay in "#RRGGBB" form, because ViewerActivity cuts it into characters
		// 1-3, 3-5 and 5-7.
		_SetDefault("color", "#1E88E5");
		_SetDefault("max password attempts", "5");
		_SetDefault("incorrect password lock length", "30");
		_SetDefault("max pin attempts", "3");
		_SetDefault("default login timeout", "5");
		_SetDefault("default pin timeout", "60");
		// commit writes synchronously, so the flag is on disk before the screen closes.
		temp.edit().putString("finished initialization", "True").commit();
		finish();
	}
	
	
	/**
	 * A value that is stored and still decrypts is kept; only a missing one gets the default.
	 */
	private void _SetDefault(final String _key, final String _value) {
		// A missing setting reads as "", and "".split("&") yields one element, so split[1] throws;
		// the error is caught and DecryptedText stays "", which selects the default.
		_GetEncryptedSettings(Settings, _key);
		if (DecryptedText.equals("")) {
			_SetEncryptedSettings(Settings, _key, _value);
		}
	}
	
	
	/**
	 * Runs before every encryption and is idempotent: each key, KEK or key pair is created only
	 * when absent, so existing settings keep decrypting.
	 */
	private void _GenerateKeyStoreKey(final String _Name) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				containsAlias = keyStore.containsAlias(_Name);
				if (!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					// GCM with no padding, the same transformation that _AES_Encrypt_KeyStore and
					// _AES_Decrypt_KeyStore request for this alias.
					keyGenerator.init(new KeyGenParameterSpec.Builder(_Name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
							.build());
					keyGenerator.generateKey();
				}
			} else {
				// Before API 23: an RSA key pair wraps a random KEK, and the KEK wraps a per-name AES key
				containsAlias = keyStore.containsAlias("RSA Key");
				// One RSA pair under the fixed alias "RSA Key" serves every setting name.
				if (!containsAlias) {
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// KeyPairGeneratorSpec needs a certificate validity window; here it runs from
					// now to 30 years ahead.
					end.add(Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
							.setAlias("RSA Key")
							.setSubject(new X500Principal("CN=".concat("RSA Key")))
							.setSerialNumber(BigInteger.TEN)
							.setStartDate(start.getTime())
							.setEndDate(end.getTime())
							.build();
					KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					generator.initialize(spec);
					generator.generateKeyPair();
				}
				// The KEK is made once: 16 random bytes (AES-128), encrypted with the public key
				// from the pair's certificate, stored as Base64, with the plain bytes zeroed
				// afterwards.
				if (keysFile.getString("KEK", "").equals("")) {
					byte[] KEK = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(KEK);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("RSA Key", null);
					Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
					cipherOutputStream.write(KEK);
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					Arrays.fill(KEK, (byte) 0);
					String KEK_New = Base64.encodeToString(vals, Base64.DEFAULT);
					keysFile.edit().putString("KEK", KEK_New).commit();
				}
				// Needed even when the KEK was just created, since only its wrapped form was kept
				// and KEK_L must hold the plain key.
				_GetKEK();
				// Per-name key: 16 random bytes sealed with AES-GCM under the KEK. The cipher
				// picks the IV, read back with getIV after doFinal, and the pair is stored as
				// "iv&ciphertext" in default (not URL-safe) Base64.
				if (keysFile.getString(_Name, "").equals("")) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.ENCRYPT_MODE, kek);
					byte[] encryptedKeyB64 = c.doFinal(key);
					Arrays.fill(key, (byte) 0);
					byte[] iv = c.getIV();
					String iv_Key = Base64.encodeToString(iv, Base64.DEFAULT).concat("&".concat(Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT)));
					keysFile.edit().putString(_Name, iv_Key).commit();
				}
			}
		} catch (Exception e) {
			// finish only asks the screen to close; the calling _SetEncryptedSettings still goes
			// on to encrypt and store.
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	/**
	 * Encrypts UTF-8 text under the named key. On pre-23 devices it first unwraps the per-name key
	 * from keysFile with the KEK; if that entry is absent it sets EncryptionError and leaves
	 * EncryptedText empty.
	 */
	private void _AES_Encrypt_KeyStore(final String _KeyName, final String _NormalText) {
		EncryptedText = "";
		EncryptionError = "";
		try {
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry) keyStore.getEntry(_KeyName, null);
				Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
				inputCipher.init(Cipher.ENCRYPT_MODE, secret.getSecretKey());
				byte[] vals = inputCipher.doFinal(_NormalText.getBytes("UTF-8"));
				// The keystore chooses a fresh IV for each encryption, so the IV has to be stored
				// beside the ciphertext.
				EncryptedText = Base64.encodeToString(inputCipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(vals, Base64.URL_SAFE)));
			} else {
				_GetKEK();
				String rawEncryptionGenerated = keysFile.getString(_KeyName, null);
				if (rawEncryptionGenerated != null) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					String[] split = rawEncryptionGenerated.split("&");
					byte[] iv_RAW = Base64.decode(split[0], Base64.DEFAULT); 
					byte[] encryptedKeyB64_RAW = Base64.decode(split[1], Base64.DEFAULT);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.DECRYPT_MODE, kek, new GCMParameterSpec(128, iv_RAW));
					byte[] key = c.doFinal(encryptedKeyB64_RAW);
					SecretKeySpec key_final = new SecretKeySpec(key, "AES");
					Arrays.fill(key, (byte) 0);
					Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
					inputCipher.init(Cipher.ENCRYPT_MODE, key_final);
					byte[] vals = inputCipher.doFinal(_NormalText.getBytes("UTF-8"));
					EncryptedText = Base64.encodeToString(inputCipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(vals, Base64.URL_SAFE)));
					Arrays.fill(key, (byte) 0);
				} else {
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// encodeToString without NO_WRAP ends each part with a line break; trim drops the
			// trailing one, and the one before "&" is skipped when decoding.
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore: splits on "&", decodes the IV and ciphertext, and lets GCM
	 * check the tag in doFinal. A changed value or the wrong key throws, so DecryptedText stays ""
	 * and DecryptionError holds the message.
	 */
	private void _AES_Decrypt_KeyStore(final String _keyAlias, final String _EncryptedText) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry) keyStore.getEntry(_keyAlias, null);
				String[] split = _EncryptedText.split("&");
				byte[] iv = Base64.decode(split[0], Base64.URL_SAFE);
				byte[] key = Base64.decode(split[1], Base64.URL_SAFE);
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.DECRYPT_MODE, secret.getSecretKey(), new GCMParameterSpec(128, iv));
				byte[] vals = c.doFinal(key);
				DecryptedText = new String(vals, "UTF-8");
				Arrays.fill(vals, (byte) 0);
			} else {
				// Two GCM decryptions: first the per-name key from keysFile under the KEK (default
				// Base64), then the value itself under that key (URL-safe Base64).
				_GetKEK();
				String rawEncryptionGenerated = keysFile.getString(_keyAlias, null);
				if (rawEncryptionGenerated != null) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					String[] split = rawEncryptionGenerated.split("&");
					byte[] iv_RAW = Base64.decode(split[0], Base64.DEFAULT); 
					byte[] encryptedKeyB64_RAW = Base64.decode(split[1], Base64.DEFAULT);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.DECRYPT_MODE, kek, new GCMParameterSpec(128, iv_RAW));
					byte[] key = c.doFinal(encryptedKeyB64_RAW);
					SecretKeySpec key_final = new SecretKeySpec(key, "AES");
					Arrays.fill(key, (byte) 0);
					String[] split_EncryptedText = _EncryptedText.split("&");
					byte[] iv = Base64.decode(split_EncryptedText[0], Base64.URL_SAFE);
					byte[] encryptedKeyB64 = Base64.decode(split_EncryptedText[1], Base64.URL_SAFE);
					Cipher c_final = Cipher.getInstance("AES/GCM/NoPadding");
					c_final.init(Cipher.DECRYPT_MODE, key_final, new GCMParameterSpec(128, iv));
					byte[] vals = c_final.doFinal(encryptedKeyB64);
					DecryptedText = new String(vals, "UTF-8");
					Arrays.fill(key, (byte) 0);
				} else {
					DecryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}

			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Only on pre-23 devices and only while KEK_L is empty. It reads the RSA-wrapped KEK, decrypts
	 * it with the private key one byte at a time through a CipherInputStream, and caches the
	 * result as Base64.
	 */
	private void _GetKEK() {
		try {
			if ((!(android.os.Build.VERSION.SDK_INT >= 23)) && KEK_L.equals("")) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				byte[] vals = Base64.decode(keysFile.getString("KEK", null), Base64.DEFAULT);
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("RSA Key", null);
				Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				inputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
				CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(vals), inputCipher);
				ArrayList<Byte> values = new ArrayList<>();
				int nextByte;
				while ((nextByte = cipherInputStream.read()) != -1) {
					values.add((byte) nextByte);
				}
				byte[] bytes = new byte[values.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = values.get(i).byteValue();
				}
				KEK_L = Base64.encodeToString(bytes, Base64.DEFAULT);
				Arrays.fill(bytes, (byte) 0);
			}
		} catch (Exception e) {
			// KEK_L stays empty after a failure, so callers fail when they build the AES key and
			// report it through their own error field.
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
		}
	}
	
	
	/**
	 * The order matters: the key must exist before encryption. EncryptedText is written even when
	 * encryption failed, and an empty value is read as missing on the next launch.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName, final String _NormalText) {
		_GenerateKeyStoreKey(_KeyName);
		_AES_Encrypt_KeyStore(_KeyName, _NormalText);
		_SharedPreferences.edit().putString(_KeyName, EncryptedText).commit();
	}
	
	
	/**
	 * A missing preference is passed on as "", which decryption reports as an error with empty
	 * text.
	 */
	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	/**
	 * Only the messages this screen's error paths look up.
	 */
	private void _LoadStrings_EN() {
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
	}
	
}
