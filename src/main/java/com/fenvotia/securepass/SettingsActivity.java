/*
 * Shows one checkbox per plain "True"/"False" switch in "settings", opens the colour screen, and
 * manages "Use PIN". Encrypted values are written through _SetEncryptedSettings, which creates a
 * key with _GenerateKeyStoreKey before calling _AES_Encrypt_KeyStore. They are read through
 * _GetEncryptedSettings into _AES_Decrypt_KeyStore. Results pass through shared fields, so each
 * caller reads them right after the call. onStart reapplies the colour and reloads "use pin" each
 * time the screen becomes visible, so changes made on the colour or password screen show on
 * return.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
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
 * One checkbox per plain switch in "settings", shown with its current value (a missing value
 * means its default), an entry to the colour theme, and "Use PIN", which needs the settings to be
 * unlocked by the master password before a PIN can be set.
 */
public class SettingsActivity extends AppCompatActivity {
	
	/**
	 * Outputs of _PBKDF2; both are reset to "" at the start of each call.
	 */
	private String HashedPassword = "";
	private String PBKDF2Error = "";
	/**
	 * Outputs of _AES_Encrypt_KeyStore. After a failure EncryptedText stays "".
	 */
	private String EncryptedText = "";
	private String EncryptionError = "";
	/**
	 * Outputs of _AES_Decrypt_KeyStore, reset on each call.
	 */
	private String DecryptedText = "";
	private String DecryptionError = "";
	/**
	 * Set by _GenerateKeyStoreKey to whether the alias it checked already existed.
	 */
	private boolean containsAlias = false;
	/**
	 * Cached base64 KEK, used only below API 23 and filled once by _GetKEK.
	 */
	private String KEK_L = "";
	private String savedColor = "";
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	/**
	 * One Intent reused for both screens, so extras put on it for the password screen remain on it
	 * for any later colour-screen launch.
	 */
	private Intent viewScreen = new Intent();
	private LinearLayout actionbar;
	private ImageView back;
	private TextView title;
	private CheckBox flagsecure;
	private CheckBox clearclipboard;
	private CheckBox showwhatsnew;
	private CheckBox warnduplicatename;
	private CheckBox warnpasswordshort;
	private CheckBox warnreusedpassword;
	private CheckBox warncompromised;
	private CheckBox remindbackup;
	private CheckBox autoaddfields;
	private CheckBox showattempts;
	private CheckBox usepin;
	private Button colorthemebtn;
	/**
	 * Reused builder; _ShowPinDialog resets its title, view and buttons before each show.
	 */
	private AlertDialog.Builder pinDialog;
	private SharedPreferences Settings;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.settings);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		flagsecure = (CheckBox) findViewById(R.id.flagsecure);
		clearclipboard = (CheckBox) findViewById(R.id.clearclipboard);
		showwhatsnew = (CheckBox) findViewById(R.id.showwhatsnew);
		warnduplicatename = (CheckBox) findViewById(R.id.warnduplicatename);
		warnpasswordshort = (CheckBox) findViewById(R.id.warnpasswordshort);
		warnreusedpassword = (CheckBox) findViewById(R.id.warnreusedpassword);
		warncompromised = (CheckBox) findViewById(R.id.warncompromised);
		remindbackup = (CheckBox) findViewById(R.id.remindbackup);
		autoaddfields = (CheckBox) findViewById(R.id.autoaddfields);
		showattempts = (CheckBox) findViewById(R.id.showattempts);
		usepin = (CheckBox) findViewById(R.id.usepin);
		colorthemebtn = (Button) findViewById(R.id.colorthemebtn);
		pinDialog = new AlertDialog.Builder(this);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// Shared by name with other screens. "Secure" holds the unlock flag and the PIN hash; the
		// keys file holds the wrapped keys used below API 23.
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		colorthemebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), ChangecolorsActivity.class);
				startActivity(viewScreen);
			}
		});
		
		// The box has already toggled when this runs. A new tick is undone at once, so the box
		// shows checked only after a PIN is stored, which _ShowPinDialog does. An unlocked session
		// opens the PIN dialog; otherwise the password screen opens with extras naming this
		// screen.
		usepin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (usepin.isChecked()) {
					usepin.setChecked(false);
					_GetEncryptedSettings(Secure, "unlocked settings");
					if (DecryptedText.equals("True")) {
						_ShowPinDialog();
					}
					else {
						viewScreen.putExtra("last activity", "settings");
						viewScreen.putExtra("locked activity", "locked settings");
						viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						viewScreen.setClass(getApplicationContext(), EnterpasswordActivity.class);
						startActivity(viewScreen);
					}
				}
				else {
					// Unticking stores only the encrypted "False"; "main pin" and its salt stay in
					// the secure file.
					_SetEncryptedSettings(Settings, "use pin", "False");
				}
			}
		});
	}
	
	private void initializeLogic() {
		_LoadStrings_EN();
		// The third argument is each switch's value when nothing has been stored yet.
		title.setText(LanguageStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		_SetupSwitch(flagsecure, "enable flag_secure", true);
		_SetupSwitch(clearclipboard, "clear clipboard notification", true);
		_SetupSwitch(showwhatsnew, "show what's new", true);
		_SetupSwitch(warnduplicatename, "warn if duplicate name", true);
		_SetupSwitch(warnpasswordshort, "warn if password short", true);
		_SetupSwitch(warnreusedpassword, "warn if reused password", true);
		_SetupSwitch(warncompromised, "warn if password compromised", true);
		_SetupSwitch(remindbackup, "remind to backup", true);
		_SetupSwitch(autoaddfields, "automatically add fields", false);
		_SetupSwitch(showattempts, "show num of remaining attempts", false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to the screen, after returning from the password screen too, so the
		// box follows the stored flag rather than its previous state.
		_setColor();
		_GetEncryptedSettings(Settings, "use pin");
		usepin.setChecked(DecryptedText.equals("True"));
	}
	
	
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
	 * A switch that is on by default reads as off only for exactly "False"; one that is off by
	 * default reads as on only for exactly "True". Every change is stored as "True" or "False".
	 */
	private void _SetupSwitch(final CheckBox _checkbox, final String _key, final boolean _default) {
		if (_default) {
			// A missing key reads as "", which is neither "False" nor "True", so the default
			// decides.
			_checkbox.setChecked(!Settings.getString(_key, "").equals("False"));
		}
		else {
			_checkbox.setChecked(Settings.getString(_key, "").equals("True"));
		}
		_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (_checkbox.isChecked()) {
					// commit() writes synchronously, so other screens reading "settings"
					// afterwards see the new value.
					Settings.edit().putString(_key, "True").commit();
				}
				else {
					Settings.edit().putString(_key, "False").commit();
				}
			}
		});
	}
	
	
	/**
	 * The PIN is kept the way the lock screen checks it: PBKDF2 with "main pin salt" and "main
	 * pin iteration count", encrypted under "main pin".
	 */
	private void _ShowPinDialog() {
		final EditText pinedittext = new EditText(this);
		// Numeric keypad with masked digits.
		pinedittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pinedittext.setHint(LanguageStrings.get("EDITTEXT_PIN_HINT").toString());
		pinDialog.setTitle(LanguageStrings.get("DIALOG_SET_PIN_TITLE").toString());
		pinDialog.setView(pinedittext);
		pinDialog.setPositiveButton(LanguageStrings.get("BUTTON_OK").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				// Only a blank entry is refused; the dialog still closes and nothing is stored.
				if (pinedittext.getText().toString().equals("")) {
					SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_PIN_BLANK").toString());
				}
				else {
					// A fresh 16-byte salt per PIN is stored as trimmed URL-safe base64 before
					// hashing. _PBKDF2 then reads it back from the file, so the hash is made from
					// exactly the stored string.
					byte[] salt = new byte[16];
					new SecureRandom().nextBytes(salt);
					Secure.edit().putString("main pin salt", Base64.encodeToString(salt, Base64.URL_SAFE).trim()).commit();
					Secure.edit().putString("main pin iteration count", "10000").commit();
					// Order: derive the hash, encrypt it under "main pin", clear the field, then
					// set "use pin" and tick the box.
					_PBKDF2(pinedittext.getText().toString(), Secure.getString("main pin salt", ""), 10000);
					_SetEncryptedSettings(Secure, "main pin", HashedPassword);
					HashedPassword = "";
					_SetEncryptedSettings(Settings, "use pin", "True");
					usepin.setChecked(true);
					SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_PIN_SET").toString());
				}
			}
		});
		pinDialog.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				
			}
		});
		pinDialog.create().show();
	}
	
	
	/**
	 * PBKDF2 with HMAC-SHA1 and a 256-bit output, so 32 bytes become 44 URL-safe base64 characters
	 * after trimming. The double is truncated to int, so 10000.0 becomes 10000. Salt and iteration
	 * count must match those stored for a later check to reproduce the hash.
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
	 * Makes sure a key exists for a setting name before encryption; each step runs only if its key
	 * is missing, so repeat calls change nothing. On API 23+ it creates a GCM AES keystore key
	 * under the name itself. Below 23 it builds the RSA pair, the KEK and a per-name AES key. Any
	 * failure shows a message and closes the screen.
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
					// The RSA pair's self-signed certificate is valid for 30 years from now.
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
				// The KEK is made once: 16 random bytes, encrypted with the certificate's public
				// key and stored as default base64 under "KEK".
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
				// Unwraps the KEK into KEK_L so the next step can wrap a per-name key.
				_GetKEK();
				// The per-name key is made once: 16 random bytes encrypted under the KEK with a
				// cipher-chosen IV and stored as "iv&ciphertext" in default base64.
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
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	/**
	 * Encrypts UTF-8 text with AES-GCM. The cipher picks a new IV on each init, so equal text
	 * gives different output each time. Output is "iv&ciphertext" in URL-safe base64, the format
	 * _AES_Decrypt_KeyStore splits.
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
				// Below API 23 the per-name key is first unwrapped with the KEK and then used to
				// encrypt.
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
					// With no wrapped key for this name EncryptedText stays "".
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore with the same key choice per API level. Input without "&"
	 * throws on split[1]; the catch then leaves DecryptedText "" and records the message.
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
	 * Same KEK recovery used by encryption, decryption and key creation. It runs only below API 23
	 * while KEK_L is still ""; a failure shows a message and leaves the cache empty.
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
	 * Order matters: the key must exist before encryption. Whatever EncryptedText holds afterwards
	 * is stored, and because encryption resets it first, that is "" after a failure.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName, final String _NormalText) {
		_GenerateKeyStoreKey(_KeyName);
		_AES_Encrypt_KeyStore(_KeyName, _NormalText);
		_SharedPreferences.edit().putString(_KeyName, EncryptedText).commit();
	}
	
	
	/**
	 * The preference key doubles as the key alias; an absent entry is passed as "".
	 */
	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	private void _LoadStrings_EN() {
		// Replaced on each call. Every key looked up elsewhere in this class must be put here, or
		// toString() on the missing value fails.
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("BUTTON_CANCEL", "Cancel");
		LanguageStrings.put("BUTTON_OK", "OK");
		LanguageStrings.put("DIALOG_SET_PIN_TITLE", "Set PIN");
		LanguageStrings.put("EDITTEXT_PIN_HINT", "Enter a PIN");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_PIN_BLANK", "You must enter a PIN!");
		LanguageStrings.put("MESSAGE_INFO_PIN_SET", "PIN set");
		LanguageStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Settings");
	}
	
}
