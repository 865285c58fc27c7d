/*
 * Sets up the master password and the encrypted records that later unlock the data. The create
 * button requires the two fields to be non-empty and equal. _CreatePassword then derives a key
 * with _PBKDF2 and encrypts a fresh data encryption key under it with encrypt. It writes each
 * record through _SetEncryptedSettings, which makes a key per record name with
 * _GenerateKeyStoreKey and seals the value with _AES_Encrypt_KeyStore. Helpers return results
 * through shared fields such as HashedPassword, EncryptedText and DecryptedText, so each value
 * must be read before the next helper call overwrites it. _Back and _HideKeyboardAndQuit route the
 * user onward and close the screen after a short delay.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Creates the master password. EnterpasswordActivity sends the user here while
 * data_encryption_key is empty. A random data encryption key is stored encrypted with the key
 * derived from the password, the lock screen's counters start at zero and the user is logged in,
 * then this screen closes onto the locked screen.
 */
public class NewpasswordActivity extends AppCompatActivity {
	
	/**
	 * Runs the delayed finish scheduled by _HideKeyboardAndQuit. onDestroy cancels it.
	 */
	private Timer _timer = new Timer();
	/**
	 * Lower-cased, trimmed intent extras read in initializeLogic. They stay empty when the extras
	 * are absent, and _Back then falls through to MainActivity.
	 */
	private String lastActivity = "";
	private String lockedActivity = "";
	/**
	 * password holds the typed text until _CreatePassword clears it. salt is the URL_SAFE Base64
	 * of 16 random bytes.
	 */
	private String password = "";
	private String salt = "";
	/**
	 * Hand-off fields between helpers. Each helper resets its own pair at the start and sets the
	 * matching Error field instead of throwing.
	 */
	private String DataEncryptionKey = "";
	private String HashedPassword = "";
	private String PBKDF2Error = "";
	private String EncryptedText = "";
	private String EncryptionError = "";
	private String DecryptedText = "";
	private String DecryptionError = "";
	/**
	 * Set by _GenerateKeyStoreKey to whether the alias it checked already existed.
	 */
	private boolean containsAlias = false;
	/**
	 * Cached Base64 KEK, filled by _GetKEK below API 23 and reused for every later record this
	 * screen writes.
	 */
	private String KEK_L = "";
	private String savedColor = "";
	private Calendar currentTime = Calendar.getInstance();
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	private Intent viewScreen = new Intent();
	private LinearLayout actionbar;
	private ImageView back;
	private TextView title;
	private EditText passwordedittext;
	private EditText confirmpasswordedittext;
	private Button createbtn;
	private SharedPreferences Settings;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	
	private TimerTask delayHideKeyboard;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.newpassword);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		passwordedittext = (EditText) findViewById(R.id.passwordedittext);
		confirmpasswordedittext = (EditText) findViewById(R.id.confirmpasswordedittext);
		createbtn = (Button) findViewById(R.id.createbtn);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_Back();
			}
		});
		
		createbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The blank check runs before the match check, so two empty fields show the blank
				// message on the first field, not the mismatch one.
				password = passwordedittext.getText().toString();
				if (password.equals("")) {
					_EdittextError(passwordedittext, LanguageStrings.get("MESSAGE_ERROR_PASSWORD_BLANK").toString());
				}
				else {
					if (!password.equals(confirmpasswordedittext.getText().toString())) {
						_EdittextError(confirmpasswordedittext, LanguageStrings.get("MESSAGE_ERROR_PASSWORDS_DIFFERENT").toString());
					}
					else {
						_CreatePassword();
					}
				}
			}
		});
	}
	
	private void initializeLogic() {
		_LoadStrings_EN();
		title.setText("New Master Password");
		_setColor();
		try {
			// getStringExtra returns null when the extra is absent. toLowerCase then throws, and
			// the catch keeps the field at its empty default.
			lastActivity = getIntent().getStringExtra("last activity").toLowerCase().trim();
		} catch (Exception e) {
			
		}
		try {
			lockedActivity = getIntent().getStringExtra("locked activity").toLowerCase().trim();
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onBackPressed() {
		_Back();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops a delayed finish that has not run yet.
		_timer.cancel();
	}
	
	
	/**
	 * Writes the key chain the lock screen reads: KEK = PBKDF2(password, salt, 10000), and
	 * data_encryption_key = encrypt(DEK, KEK, 10000). The KEK stays stored while logged in.
	 */
	private void _CreatePassword() {
		// 32 random bytes become the data encryption key and 16 the PBKDF2 salt. Both are kept as
		// URL_SAFE Base64 with the trailing newline trimmed.
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		DataEncryptionKey = Base64.encodeToString(bytes, Base64.URL_SAFE).trim();
		bytes = new byte[16];
		random.nextBytes(bytes);
		salt = Base64.encodeToString(bytes, Base64.URL_SAFE).trim();
		// PBKDF2 needs the same salt and count to re-derive this key, so both are stored in plain
		// form beside the encrypted records.
		Secure.edit().putString("key_encryption_key_salt", salt).commit();
		Secure.edit().putString("key_encryption_key_iteration_count", "10000").commit();
		_PBKDF2(password, salt, 10000);
		// HashedPassword, the PBKDF2 output as Base64 text, serves as the password for encrypt,
		// which runs PBKDF2 again with its own random salt. This call must come before
		// HashedPassword is cleared.
		_AES_Encrypt(DataEncryptionKey, HashedPassword, 10000);
		DataEncryptionKey = "";
		// EncryptedText is evaluated as the argument before _SetEncryptedSettings overwrites the
		// field with its own Keystore ciphertext. This line must therefore stay ahead of any other
		// helper call.
		_SetEncryptedSettings(Secure, "data_encryption_key", EncryptedText);
		_SetEncryptedSettings(Secure, "key_encryption_key", HashedPassword);
		HashedPassword = "";
		password = "";
		// Counters start at "0" and the session flags at "True". logged in time is the current
		// epoch time in milliseconds.
		currentTime = Calendar.getInstance();
		_SetEncryptedSettings(Secure, "password times", "0");
		_SetEncryptedSettings(Secure, "pin times", "0");
		_SetEncryptedSettings(Secure, "unlock time", "0");
		_SetEncryptedSettings(Secure, "logged in", "True");
		_SetEncryptedSettings(Secure, "unlocked settings", "True");
		_SetEncryptedSettings(Secure, "logged in time", String.valueOf(currentTime.getTimeInMillis()));
		SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_PASSWORD_CREATED").toString());
		_HideKeyboardAndQuit();
	}
	
	
	/**
	 * Picks the destination from lastActivity. For settings it reopens SettingsActivity, unless
	 * lockedActivity is locked settings, in which case it only closes. Backup and vault reopen
	 * their screens, and any other value, including an empty one, opens MainActivity.
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and removes the activities above
	 * it.
	 */
	private void _Back() {
		if (lastActivity.equals("settings")) {
			if (lockedActivity.equals("locked settings")) {
				_HideKeyboardAndQuit();
			}
			else {
				viewScreen.setClass(getApplicationContext(), SettingsActivity.class);
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				viewScreen.putExtra("last activity", "lockscreen");
				startActivity(viewScreen);
				_HideKeyboardAndQuit();
			}
		}
		else if (lastActivity.equals("backup")) {
			viewScreen.setClass(getApplicationContext(), BackupActivity.class);
			viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// add the lock screen as the new previous activity
			viewScreen.putExtra("last activity", "lockscreen");
			startActivity(viewScreen);
			_HideKeyboardAndQuit();
		}
		else if (lastActivity.equals("vault")) {
			viewScreen.setClass(getApplicationContext(), ViewerActivity.class);
			viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// add the lock screen as the new previous activity
			viewScreen.putExtra("last activity", "lockscreen");
			startActivity(viewScreen);
			_HideKeyboardAndQuit();
		}
		else {
			viewScreen.setClass(getApplicationContext(), MainActivity.class);
			viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// add the lock screen as the new previous activity
			viewScreen.putExtra("last activity", "lockscreen");
			startActivity(viewScreen);
			_HideKeyboardAndQuit();
		}
	}
	
	
	/**
	 * Finds the focused view and hides the soft keyboard for its window. Any exception, for
	 * example a null view when nothing has focus, is swallowed.
	 */
	private void _hideKeyboard() {
		new Thread(new Runnable() {
			public void run() {
				try{
					View view = NewpasswordActivity.this.getCurrentFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (Exception e){}
			}
		}).start();
	}
	
	
	/**
	 * Starts hiding the keyboard, then finishes the activity 100 ms later on the UI thread. The
	 * delay lets the keyboard close before the window goes away.
	 */
	private void _HideKeyboardAndQuit() {
		_hideKeyboard();
		delayHideKeyboard = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NewpasswordActivity.this.finish();
					}
				});
			}
		};
		_timer.schedule(delayHideKeyboard, 100);
	}
	
	
	/**
	 * Derives a 256-bit key with PBKDF2WithHmacSHA1 from the text and the URL_SAFE-decoded salt,
	 * truncating the double iteration count to int. The key goes into HashedPassword as trimmed
	 * URL_SAFE Base64. On failure PBKDF2Error gets the exception message and HashedPassword stays
	 * empty.
	 */
	private void _PBKDF2(final String _clearText, final String _salt, final double _iterations) {
		PBKDF2Error = "";
		HashedPassword = "";
		try {
			int iterations = (int)_iterations;
			int outputKeyLength = 256;
			byte[] salt = Base64.decode(_salt, Base64.URL_SAFE);
			PBEKeySpec keySpec = new PBEKeySpec(_clearText.toCharArray(), salt, iterations, outputKeyLength);
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey key = secretKeyFactory.generateSecret(keySpec);
			byte[] keyBytes = key.getEncoded();
			HashedPassword = Base64.encodeToString(keyBytes, Base64.URL_SAFE);
			HashedPassword = HashedPassword.trim();
		} catch (Exception e) {
			PBKDF2Error = e.getMessage();
		}
	}
	
	
	/**
	 * Password-based AES-GCM encryption. A fresh 16-byte salt and _loops rounds of PBKDF2 give a
	 * 256-bit AES key, and a fresh 12-byte IV with a 128-bit tag seals the UTF-8 text. The result
	 * joins four URL_SAFE Base64 fields with '&': the iteration count as text, the salt, the IV
	 * and the ciphertext with tag. With these, the key can be rebuilt from the password alone. For
	 * 10000 the first field encodes the string "10000".
	 */
	private String encrypt(final String _text, final String _password, int _loops) throws Exception {
		SecureRandom random =  new SecureRandom();
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String salt_b64 = Base64.encodeToString(salt, Base64.URL_SAFE);
		PBEKeySpec spec = new PBEKeySpec(_password.toCharArray(), salt, _loops, 256);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] hash = factory.generateSecret(spec).getEncoded();
		SecretKeySpec key = new SecretKeySpec(hash, "AES");
		// The raw key bytes are wiped once SecretKeySpec has copied them.
		Arrays.fill(hash, (byte)0);
		Cipher writer = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		String iv_b64 = Base64.encodeToString(iv, Base64.URL_SAFE);
		writer.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = writer.doFinal(_text.getBytes("UTF-8"));
		String iterations = String.valueOf(_loops);
		iterations = (Base64.encodeToString(iterations.getBytes("UTF-8"), Base64.URL_SAFE));
		return iterations.concat("&".concat(salt_b64.concat("&".concat(iv_b64.concat("&".concat(Base64.encodeToString(encrypted, Base64.URL_SAFE)))))));
	}
	
	
	private void _AES_Encrypt (final String _text, final String _passwordHash, final double _passwordIterations) {
		EncryptionError = "";
		EncryptedText = "";
		int loops = (int)_passwordIterations;
		try{
			EncryptedText = encrypt(_text, _passwordHash, loops);
			// Base64 without NO_WRAP ends each field with a newline. trim removes only the last
			// one, and the inner fields keep theirs before each '&'.
			EncryptedText = EncryptedText.trim();
		}
		catch(Exception e){
			EncryptionError = e.getMessage();
		}
	}
	
	
	private void _EdittextError (final TextView _textview, final String _message) {
		_textview.setError(_message);
	}
	
	
	/**
	 * Makes sure a key exists for _Name and never replaces one that already exists. From API 23
	 * this is a Keystore AES key limited to GCM without padding. Below API 23, the shared RSA pair
	 * and the RSA-wrapped 16-byte KEK are created only if missing. A random 16-byte AES key for
	 * _Name is then sealed under the KEK and stored in keysFile as DEFAULT Base64 iv & ciphertext.
	 * Any failure shows a message and closes the screen.
	 */
	private void _GenerateKeyStoreKey(final String _Name) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				containsAlias = keyStore.containsAlias(_Name);
				if (!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyGenerator.init(new KeyGenParameterSpec.Builder(_Name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
							.build());
					keyGenerator.generateKey();
				}
			} else {
				// Before API 23: an RSA key pair wraps a random KEK, and the KEK wraps a per-name AES key
				containsAlias = keyStore.containsAlias("RSA Key");
				if (!containsAlias) {
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// The pair's certificate is valid from now for 30 years.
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
				// An empty KEK entry means none was made yet. The new KEK is encrypted with the
				// certificate's public key, so only the Keystore private key can recover it.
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
				// Loads KEK_L, the key that seals the per-name key below.
				_GetKEK();
				if (keysFile.getString(_Name, "").equals("")) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					// No IV is passed, so the cipher picks one, and getIV reads it back to store
					// beside the ciphertext.
					c.init(Cipher.ENCRYPT_MODE, kek);
					byte[] encryptedKeyB64 = c.doFinal(key);
					Arrays.fill(key, (byte) 0);
					byte[] iv = c.getIV();
					String iv_Key = Base64.encodeToString(iv, Base64.DEFAULT).concat("&".concat(Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT)));
					keysFile.edit().putString(_Name, iv_Key).commit();
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	/**
	 * Encrypts text with AES-GCM under a cipher-chosen IV. EncryptedText receives URL_SAFE Base64
	 * iv & ciphertext, the format that _AES_Decrypt_KeyStore splits. From API 23 it uses the
	 * Keystore key named _KeyName; below that, it first unwraps keysFile[_KeyName] with the KEK. A
	 * missing wrapped key sets EncryptionError from LanguageStrings, and an exception sets it to
	 * the exception's message.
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
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore for the same key name. It splits iv & ciphertext on '&',
	 * decodes both as URL_SAFE and decrypts with a 128-bit tag. An empty stored value has no
	 * second field, so split[1] throws and the message lands in DecryptionError.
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
	 * Only below API 23 and only while KEK_L is empty, so the RSA decryption runs at most once per
	 * activity. It decrypts the stored KEK with the private key "RSA Key", reading the
	 * CipherInputStream one byte at a time, then keeps the result Base64-encoded in KEK_L. On
	 * failure it shows a message and KEK_L stays empty.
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
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
		}
	}
	
	
	/**
	 * The key for _KeyName must exist before _AES_Encrypt_KeyStore looks it up, so the generate
	 * call comes first. The record is stored under the same name as its key, which ties each
	 * preference to the key that opens it.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName, final String _NormalText) {
		_GenerateKeyStoreKey(_KeyName);
		_AES_Encrypt_KeyStore(_KeyName, _NormalText);
		_SharedPreferences.edit().putString(_KeyName, EncryptedText).commit();
	}
	
	
	/**
	 * A missing preference reads as an empty string, which _AES_Decrypt_KeyStore turns into a
	 * DecryptionError.
	 */
	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	/**
	 * Expects #RRGGBB and darkens each channel by 6%, rounded, for the status bar. For #FF8000,
	 * 255→240, 128→120 and 0→0 give #F07800. The status bar is only set from Lollipop, while the
	 * action bar takes the original color on all versions.
	 */
	private void _setColor() {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int red = Integer.valueOf(savedColor.substring(1, 3), 16);
			int green = Integer.valueOf(savedColor.substring(3, 5), 16);
			int blue = Integer.parseInt(savedColor.substring(5, 7), 16);
			int darkRed = (int) Math.round(red - (red * 0.06));
			int darkGreen = (int) Math.round(green - (green * 0.06));
			int darkBlue = (int) Math.round(blue - (blue * 0.06));
			String darkenedHex = String.format("#%02X%02X%02X", darkRed, darkGreen, darkBlue);
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(darkenedHex));
		}
		actionbar.setBackgroundColor(Color.parseColor(savedColor));
	}
	
	
	/**
	 * All messages this screen shows come from here, so initializeLogic runs this before any
	 * helper that looks one up.
	 */
	private void _LoadStrings_EN() {
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_PASSWORD_BLANK", "You must enter a password!");
		LanguageStrings.put("MESSAGE_ERROR_PASSWORDS_DIFFERENT", "The passwords do not match!");
		LanguageStrings.put("MESSAGE_INFO_PASSWORD_CREATED", "Master password created");
	}
	
}
