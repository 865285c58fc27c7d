/*
 * Turns the vault into one password-protected file and back. The screen first hands off to
 * EnterpasswordActivity, then each button opens a password dialog that calls _CreateBackup or
 * _RestoreBackup. Stored vault values in the data file have two layers. First, password-based
 * AES-GCM with the data-encryption key and one PBKDF2 iteration. Second, an AndroidKeyStore key
 * under DataAlias. The data-encryption key itself sits in the secure file, encrypted with a
 * key-encryption key. Every crypto helper reports through the shared fields EncryptedText,
 * DecryptedText, EncryptionError and DecryptionError, so each result must be read before the next
 * helper call overwrites it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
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
 * Local backup and restore. It locks itself like the vault. A backup is the categories and every
 * item's four values as one JSON text, encrypted with a password the user gives (10000 PBKDF2
 * iterations), in a file in the app's external files folder. A restore writes the items and
 * categories back by id: an id already there is overwritten, a new one is appended.
 */
public class BackupActivity extends AppCompatActivity {
	
	/**
	 * Keystore alias for the outer layer of item data; set in initializeLogic and needed before
	 * any _SetEncryptedData or _GetEncryptedData call.
	 */
	private String DataAlias = "";
	/**
	 * Plaintext data-encryption key, loaded once by _GetDataEncryptionKey; "" triggers a load.
	 */
	private String DataEncryptionKey = "";
	private String EncryptedText = "";
	private String EncryptionError = "";
	private String DecryptedText = "";
	private String DecryptionError = "";
	private boolean containsAlias = false;
	private String KEK_L = "";
	private String savedColor = "";
	private String itemID = "";
	/**
	 * Loop position kept beside each loop counter and cast to long or int where used as an index
	 * or map key.
	 */
	private double num = 0;
	/**
	 * Maps decimal position strings "0", "1", … to item ids. _CreateBackup looks up "0" to size-1,
	 * so the keys must be contiguous.
	 */
	private HashMap<String, Object> indexes = new HashMap<>();
	/**
	 * Root of the backup JSON: "folders" holds the folders JSON as text, and "items" holds a list
	 * of maps with id, name, fields, icon and folder.
	 */
	private HashMap<String, Object> backup = new HashMap<>();
	private HashMap<String, Object> item = new HashMap<>();
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> folders = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> backupFolders = new ArrayList<>();
	
	/**
	 * A single Intent reused for every navigation, so extras put earlier stay on it when the
	 * account button reuses it.
	 */
	private Intent viewScreen = new Intent();
	private LinearLayout actionbar;
	private ImageView back;
	private TextView title;
	private Button createbackupbtn;
	private Button restorebackupbtn;
	private Button accountbtn;
	private AlertDialog.Builder passwordDialog;
	private SharedPreferences Data;
	private SharedPreferences Settings;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.backup);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		createbackupbtn = (Button) findViewById(R.id.createbackupbtn);
		restorebackupbtn = (Button) findViewById(R.id.restorebackupbtn);
		accountbtn = (Button) findViewById(R.id.accountbtn);
		passwordDialog = new AlertDialog.Builder(this);
		// Data holds items, indexes and folders; Settings holds the colour; Secure holds the two
		// wrapped keys; keysFile is used only below API 23.
		Data = getSharedPreferences(".data \uD83D\uDD12", Activity.MODE_PRIVATE);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		createbackupbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_AskPassword(true);
			}
		});
		
		restorebackupbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_AskPassword(false);
			}
		});
		
		accountbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.putExtra("last activity", "backup");
				// SINGLE_TOP replaces the CLEAR_TOP flag set in initializeLogic, because setFlags
				// overwrites rather than adds.
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), AccountloginActivity.class);
				startActivity(viewScreen);
			}
		});
	}
	
	private void initializeLogic() {
		_LoadStrings_EN();
		title.setText(LanguageStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		_setColor();
		DataAlias = "Data Encryption Key";
		// Forwards the caller's "last activity" and names this screen as the locked one, so the
		// password screen knows where to return.
		viewScreen.putExtra("last activity", getIntent().getStringExtra("last activity"));
		viewScreen.putExtra("locked activity", "backup");
		viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		viewScreen.setClass(getApplicationContext(), EnterpasswordActivity.class);
		startActivity(viewScreen);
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
	 * The builder is shared, so title, view and buttons are set afresh on each call before create.
	 * An empty password only shows a message; the dialog still closes.
	 */
	private void _AskPassword(final boolean _create) {
		final EditText passwordedittext = new EditText(this);
		passwordedittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordedittext.setHint(LanguageStrings.get("EDITTEXT_BACKUP_PASSWORD_HINT").toString());
		passwordDialog.setTitle(LanguageStrings.get(_create ? "BUTTON_CREATE_BACKUP" : "BUTTON_RESTORE_BACKUP").toString());
		passwordDialog.setView(passwordedittext);
		passwordDialog.setPositiveButton(LanguageStrings.get("BUTTON_OK").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (passwordedittext.getText().toString().equals("")) {
					SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_PASSWORD_BLANK").toString());
				}
				else {
					if (_create) {
						_CreateBackup(passwordedittext.getText().toString());
					}
					else {
						_RestoreBackup(passwordedittext.getText().toString());
					}
				}
			}
		});
		passwordDialog.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				
			}
		});
		passwordDialog.create().show();
	}
	
	
	private void _CreateBackup(final String _password) {
		// Folders are stored on the settings path under their own alias "folders", with one
		// keystore layer, not the two-layer item path.
		_GetEncryptedSettings(Data, "folders");
		backup = new HashMap<>();
		backup.put("folders", DecryptedText);
		items = new ArrayList<>();
		_GetIndexes();
		num = 0;
		// Walks positions 0 to size-1. For example, {"0":"a1","1":"b2"} reads a1_name, a1_fields,
		// a1_icon and a1_folder, then the same for b2. A value that fails to decrypt leaves
		// DecryptedText "", so the item stores "".
		for(int _repeat20 = 0; _repeat20 < indexes.size(); _repeat20++) {
			itemID = indexes.get(String.valueOf((long)(num))).toString();
			item = new HashMap<>();
			item.put("id", itemID);
			_GetEncryptedData(Data, itemID.concat("_name"));
			item.put("name", DecryptedText);
			_GetEncryptedData(Data, itemID.concat("_fields"));
			item.put("fields", DecryptedText);
			_GetEncryptedData(Data, itemID.concat("_icon"));
			item.put("icon", DecryptedText);
			_GetEncryptedData(Data, itemID.concat("_folder"));
			item.put("folder", DecryptedText);
			items.add(item);
			num++;
		}
		// Drops the last decrypted value from the shared field.
		DecryptedText = "";
		backup.put("items", items);
		// Uses 10000 PBKDF2 iterations against 1 for stored values; the count travels inside the
		// output, so decrypt needs no argument for it.
		_AES_Encrypt(new Gson().toJson(backup), _password, 10000);
		try {
			// FileOutputStream truncates, so a new backup replaces the previous file of the same
			// name. Any failure is shown as a long toast.
			FileOutputStream stream = new FileOutputStream(new File(getExternalFilesDir(null), LanguageStrings.get("BACKUP_FILE_NAME").toString()));
			stream.write(EncryptedText.getBytes("UTF-8"));
			stream.close();
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_BACKUP_CREATED").toString());
		} catch (Exception e) {
			_longToast(e.getMessage());
		}
		EncryptedText = "";
	}
	
	
	/**
	 * Nothing is written unless the whole backup decrypts, so a wrong password changes nothing.
	 */
	private void _RestoreBackup(final String _password) {
		try {
			File file = new File(getExternalFilesDir(null), LanguageStrings.get("BACKUP_FILE_NAME").toString());
			// Any exception here, such as a missing file, lands in the catch and ends as
			// DecryptionError, the same as a wrong password.
			byte[] bytes = new byte[(int)file.length()];
			FileInputStream stream = new FileInputStream(file);
			stream.read(bytes);
			stream.close();
			_AES_Decrypt(new String(bytes, "UTF-8"), _password);
		} catch (Exception e) {
			DecryptedText = "";
			DecryptionError = e.getMessage();
		}
		if (!DecryptionError.equals("")) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_RESTORE_FAILED").toString());
			return;
		}
		backup = new Gson().fromJson(DecryptedText, new TypeToken<HashMap<String, Object>>(){}.getType());
		// Gson parses nested values as generic maps and lists, so "items" is serialised again and
		// parsed with a typed token to get a list of maps.
		items = new Gson().fromJson(new Gson().toJson(backup.get("items")), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
		DecryptedText = "";
		// Reloads the current indexes so restored ids are merged into them, not replacing them.
		_GetIndexes();
		num = 0;
		for(int _repeat40 = 0; _repeat40 < items.size(); _repeat40++) {
			item = items.get((int)(num));
			itemID = item.get("id").toString();
			// A new id goes at the next position: with keys "0" and "1", id "c3" becomes "2".
			if (!indexes.containsValue(itemID)) {
				indexes.put(String.valueOf(indexes.size()), itemID);
			}
			// Each call makes sure the keystore key exists and commits one field, so the four
			// writes are separate commits.
			_SetEncryptedData(Data, itemID.concat("_name"), item.get("name").toString());
			_SetEncryptedData(Data, itemID.concat("_fields"), item.get("fields").toString());
			_SetEncryptedData(Data, itemID.concat("_icon"), item.get("icon").toString());
			_SetEncryptedData(Data, itemID.concat("_folder"), item.get("folder").toString());
			num++;
		}
		// The index map is saved once, after all item fields have been written.
		_UpdateIndexes();
		// "" means the backup held no folder data, and existing folders are left as they are.
		if (!backup.get("folders").toString().equals("")) {
			backupFolders = new Gson().fromJson(backup.get("folders").toString(), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			folders = new ArrayList<>();
			_GetEncryptedSettings(Data, "folders");
			if (!DecryptedText.equals("")) {
				folders = new Gson().fromJson(DecryptedText, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			}
			// Merges by id while keeping positions. A match is removed and the backup folder is
			// inserted at the same index. With no match, num ends at size and the folder is
			// appended. For example, [A,B] with backup [B',C] gives [A,B',C].
			for (HashMap<String, Object> folder : backupFolders) {
				num = 0;
				for(int _repeat60 = 0; _repeat60 < folders.size(); _repeat60++) {
					if (folders.get((int)(num)).get("id").toString().equals(folder.get("id").toString())) {
						folders.remove((int)(num));
						break;
					}
					num++;
				}
				folders.add((int)(num), folder);
			}
			_SetEncryptedSettings(Data, "folders", new Gson().toJson(folders));
		}
		// Empties the shared holders so decrypted backup data does not stay in fields.
		backup.clear();
		items.clear();
		SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_BACKUP_RESTORED").toString());
	}
	
	
	/**
	 * Encrypts with the data-encryption key first, then wraps that text with the keystore alias.
	 * The check reads EncryptionError as set by the keystore step, which resets it.
	 */
	private void _SetEncryptedData(final SharedPreferences _sp, final String _key, final String _Text) {
		_GenerateKeyStoreKey(DataAlias);
		_GetDataEncryptionKey();
		_AES_Encrypt(_Text, DataEncryptionKey, 1);
		_AES_Encrypt_KeyStore(DataAlias, EncryptedText);
		if (EncryptionError.equals("")) {
			_sp.edit().putString(_key, EncryptedText).commit();
		}
	}
	
	
	/**
	 * Reverses _SetEncryptedData: it removes the keystore layer first, then the password layer
	 * using the data-encryption key.
	 */
	private void _GetEncryptedData(final SharedPreferences _sp, final String _key) {
		_GetDataEncryptionKey();
		_AES_Decrypt_KeyStore(DataAlias, _sp.getString(_key, ""));
		_AES_Decrypt(DecryptedText, DataEncryptionKey);
	}
	
	
	/**
	 * The index map is stored two-layered like any item field, under the key "indexes".
	 */
	private void _UpdateIndexes() {
		_SetEncryptedData(Data, "indexes", new Gson().toJson(indexes));
	}
	
	
	/**
	 * A missing "indexes" entry gives an empty map. A decrypt failure toasts and also leaves the
	 * map empty.
	 */
	private void _GetIndexes() {
		indexes = new HashMap<>();
		if (!Data.getString("indexes", "").equals("")) {
			_GetEncryptedData(Data, "indexes");
			if (DecryptionError.equals("")) {
				indexes = new Gson().fromJson(DecryptedText, new TypeToken<HashMap<String, Object>>() {}.getType());
				DecryptedText = "";
			}
			else {
				_longToast("Decryption Error!");
			}
		}
	}
	
	
	/**
	 * Produces four '&'-joined parts, each Base64 with URL_SAFE: the iteration count as
	 * decimal text, a 16-byte random salt, a 12-byte random IV, and the GCM ciphertext with its
	 * 16-byte tag appended. The URL-safe alphabet never contains '&', so decrypt() can split on
	 * it. Example with iterations 1 and a 5-byte message: the first part encodes the text "1" as
	 * "MQ==", and the last part encodes 5 + 16 = 21 bytes.
	 */
	private String encrypt(String msg, String pass, int iterations) throws Exception{
		// Random salt for next step
		SecureRandom random = new SecureRandom();
		
		// Generate a 256-bit key
		int outputKeyLength = 256;
		
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String saltString = Base64.encodeToString(salt, Base64.URL_SAFE);
		
		// PBKDF2 with HMAC-SHA1 gives a 256-bit output, used as an AES-256 key.
		KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, iterations, outputKeyLength);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();
		SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
		// SecretKeySpec keeps its own copy of the bytes, so zeroing this array wipes only the
		// local copy.
		Arrays.fill(keyBytes, (byte) 0);
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		
		// A new random 12-byte IV for every call; with a fresh salt each time, the key differs per
		// call as well.
		byte[] IV = new byte[12];
		random.nextBytes(IV);
		String IVString = Base64.encodeToString(IV, Base64.URL_SAFE);
		
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, IV));
		byte[] encryptedBytes = cipher.doFinal(msg.getBytes("UTF-8"));
		
		String encodedMsg = Base64.encodeToString(encryptedBytes, Base64.URL_SAFE);
		
		return Base64.encodeToString(String.valueOf(iterations).getBytes("UTF-8"), Base64.URL_SAFE) + "&" + saltString + "&"
		+ IVString + "&" + encodedMsg;
	}
	
	
	/**
	 * Reverses encrypt: it reads the iteration count from the first part, so values made with 1 or
	 * 10000 iterations both decode. A wrong password fails the GCM tag check in doFinal and
	 * throws.
	 */
	private String decrypt(String msg, String pass) throws Exception{
		
		String str[] = msg.split("&");
		byte[] bytesPswdIters = Base64.decode(str[0], Base64.URL_SAFE);
		int pswdIterations = Integer.valueOf(new String(bytesPswdIters, "UTF-8"));
		byte[] salt = Base64.decode(str[1], Base64.URL_SAFE);
		byte[] IV = Base64.decode(str[2], Base64.URL_SAFE);
		byte[] encryptedBytes = Base64.decode(str[3], Base64.URL_SAFE);
		
		// Derive encryption key
		KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, pswdIterations, 256);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		
		// 256 bits is 32 bytes
		byte[] keyBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();
		SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
		Arrays.fill(keyBytes, (byte) 0);
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, IV));
		byte[] decrypted = cipher.doFinal(encryptedBytes);
		return new String(decrypted, "UTF-8");
	}
	
	
	/**
	 * The iteration count comes in as a double and is truncated to int.
	 */
	private void _AES_Encrypt(final String _Text, final String _Password, final double _Iterations) {
		EncryptionError = "";
		EncryptedText = "";
		int pswdIterations = (int)_Iterations;
		
		try {
			EncryptedText = encrypt(_Text, _Password, pswdIterations);
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Any failure, including a malformed message, leaves DecryptedText "" and puts the exception
	 * message in DecryptionError.
	 */
	private void _AES_Decrypt(final String _Encrypted_Message, final String _Password) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			DecryptedText = decrypt(_Encrypted_Message, _Password);
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * The secure file's "data_encryption_key" holds password-encrypted text, and
	 * "key_encryption_key" holds the password for it. Both are read through their own keystore
	 * aliases. If anything fails, DecryptedText is "", so the field stays empty and the next call
	 * retries.
	 */
	private void _GetDataEncryptionKey() {
		if (DataEncryptionKey.equals("")) {
			_GetEncryptedSettings(Secure, "data_encryption_key");
			DataEncryptionKey = DecryptedText;
			_GetEncryptedSettings(Secure, "key_encryption_key");
			_AES_Decrypt(DataEncryptionKey, DecryptedText);
			DataEncryptionKey = DecryptedText;
			DecryptedText = "";
		}
	}
	
	
	/**
	 * Posts to the UI thread so it can be called from any thread.
	 */
	private void _longToast(final String _msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BackupActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Creates keys only if they are absent, so repeated calls are cheap. From API 23 it makes an
	 * AES-GCM keystore key named _Name. Below 23, an RSA pair "RSA Key" (valid 30 years) wraps a
	 * random 16-byte key-encryption key stored as "KEK", and that key wraps a random 16-byte AES
	 * key per name. Any failure shows a message and closes the screen.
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
				// Wrapped with the public key from the certificate; _GetKEK unwraps it with the
				// private key.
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
				_GetKEK();
				if (keysFile.getString(_Name, "").equals("")) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					// No IV is passed, so the cipher picks a random one, read back with getIV for
					// storage.
					c.init(Cipher.ENCRYPT_MODE, kek);
					byte[] encryptedKeyB64 = c.doFinal(key);
					Arrays.fill(key, (byte) 0);
					byte[] iv = c.getIV();
					// Stored as "iv&wrappedKey" in DEFAULT Base64, whose alphabet has no '&'.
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
	 * Outputs "iv&ciphertext" in URL-safe Base64, the format that _AES_Decrypt_KeyStore splits.
	 * The IV is chosen by the cipher at init and read back with getIV.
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
			// Without NO_WRAP, Base64 output ends with a newline; trim removes it before storage.
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Same steps as encryption in reverse. Failures put the exception message in DecryptionError,
	 * and a missing wrapped key below API 23 gives the "not found" string.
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
	 * Runs only below API 23 and while KEK_L is empty. The unwrapped key is kept as Base64 in
	 * KEK_L for later calls.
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
	 * Each setting has its own keystore alias equal to its preference key, created here if needed.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName, final String _NormalText) {
		_GenerateKeyStoreKey(_KeyName);
		_AES_Encrypt_KeyStore(_KeyName, _NormalText);
		_SharedPreferences.edit().putString(_KeyName, EncryptedText).commit();
	}
	
	
	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	/**
	 * Replaces the map on each call. BACKUP_FILE_NAME is both shown text and the file name, so
	 * changing it moves where backups are written and looked for.
	 */
	private void _LoadStrings_EN() {
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("BACKUP_FILE_NAME", "SecurePass Backup.txt");
		LanguageStrings.put("BUTTON_CANCEL", "Cancel");
		LanguageStrings.put("BUTTON_CREATE_BACKUP", "Create Backup");
		LanguageStrings.put("BUTTON_OK", "OK");
		LanguageStrings.put("BUTTON_RESTORE_BACKUP", "Restore Backup");
		LanguageStrings.put("EDITTEXT_BACKUP_PASSWORD_HINT", "Backup password");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_PASSWORD_BLANK", "You must enter a password!");
		LanguageStrings.put("MESSAGE_ERROR_RESTORE_FAILED", "The password was incorrect or there is no backup. Nothing was changed.");
		LanguageStrings.put("MESSAGE_INFO_BACKUP_CREATED", "Backup created");
		LanguageStrings.put("MESSAGE_INFO_BACKUP_RESTORED", "Backup restored");
		LanguageStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Backup and Restore");
	}
	
}
