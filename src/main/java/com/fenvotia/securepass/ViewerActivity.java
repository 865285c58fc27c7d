/*
 * Shows the vault list, covering itself at creation with EnterpasswordActivity marked with the
 * "vault" lock. Each item name in the ".data" file carries two layers. The outer layer is removed
 * with the keystore key "Data Encryption Key". The inner one is password-based AES-GCM keyed by a
 * data encryption key. That key sits in ".secure", encrypted under a key encryption key, and each
 * of the two also has its own keystore layer. Every decrypt step reports through the shared
 * DecryptedText and DecryptionError fields, which each step resets. A step must therefore read its
 * input before calling the next one.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault. It locks itself on opening the way AddActivity does, lists the names of the stored
 * items in index order, reloaded whenever it comes to the front, and opens AddActivity to add or
 * edit an item and ManagefoldersActivity from its menu.
 */
public class ViewerActivity extends AppCompatActivity {
	
	/**
	 * Keystore alias for the outer layer of every data entry; set in initializeLogic.
	 */
	private String DataAlias = "";
	/**
	 * Cached plain data key; empty means not loaded, so _GetDataEncryptionKey retries on the next
	 * read.
	 */
	private String DataEncryptionKey = "";
	private String DecryptedText = "";
	private String DecryptionError = "";
	private String KEK_L = "";
	private String savedColor = "";
	/**
	 * Position counter kept as a double and cast to long to build the index keys "0", "1", and so
	 * on.
	 */
	private double num = 0;
	/**
	 * Decrypted index map from position strings to item IDs.
	 */
	private HashMap<String, Object> indexes = new HashMap<>();
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	/**
	 * Filled together in _LoadItems, so entry i of itemIDs belongs to the name shown in row i.
	 */
	private ArrayList<String> itemIDs = new ArrayList<>();
	private ArrayList<String> itemNames = new ArrayList<>();
	
	/**
	 * A single Intent serves every launch, and extras persist between uses: an "item ID" from an
	 * earlier edit, or "locked activity", stays on later launches.
	 */
	private Intent viewScreen = new Intent();
	private LinearLayout actionbar;
	private ImageView back;
	private TextView title;
	private ImageView options;
	private ListView itemlist;
	private TextView noitemstxt;
	private Button addbtn;
	private SharedPreferences Data;
	private SharedPreferences Settings;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.viewer);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		options = (ImageView) findViewById(R.id.options);
		itemlist = (ListView) findViewById(R.id.itemlist);
		noitemstxt = (TextView) findViewById(R.id.noitemstxt);
		addbtn = (Button) findViewById(R.id.addbtn);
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
		
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The menu is rebuilt on each tap, and the click is matched by title text against
				// the same string that was added.
				PopupMenu opt = new PopupMenu(ViewerActivity.this, options);
				Menu popupMenu = opt.getMenu();
				final String option1 = LanguageStrings.get("MENU_OPTIONS_MANAGE_CATEGORIES").toString();
				popupMenu.add(option1);
				opt.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getTitle().toString().equals(option1)) {
							viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							viewScreen.setClass(getApplicationContext(), ManagefoldersActivity.class);
							startActivity(viewScreen);
							return true;
						}
						return false;
					}
				});
				opt.show();
			}
		});
		
		addbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// An empty password and edit "False" make AddActivity start a new item.
				viewScreen.putExtra("edit", "False");
				viewScreen.putExtra("password", "");
				viewScreen.putExtra("last activity", "vault");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), AddActivity.class);
				startActivity(viewScreen);
			}
		});
		
		itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
				viewScreen.putExtra("edit", "True");
				// The row position indexes itemIDs directly, which holds because the adapter shows
				// itemNames in the same order.
				viewScreen.putExtra("item ID", itemIDs.get(_position));
				viewScreen.putExtra("last activity", "vault");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), AddActivity.class);
				startActivity(viewScreen);
			}
		});
	}
	
	private void initializeLogic() {
		_LoadStrings_EN();
		title.setText(LanguageStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		noitemstxt.setText(LanguageStrings.get("TEXTVIEW_NO_ITEMS").toString());
		DataAlias = "Data Encryption Key";
		// "last activity" is passed on from the intent that opened the vault; CLEAR_TOP is set for
		// the lock screen.
		viewScreen.putExtra("last activity", getIntent().getStringExtra("last activity"));
		viewScreen.putExtra("locked activity", "vault");
		viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		viewScreen.setClass(getApplicationContext(), EnterpasswordActivity.class);
		startActivity(viewScreen);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		_setColor();
		_LoadItems();
	}
	
	
	/**
	 * Darkens each channel by 6% for the status bar. The default "#1E88E5" gives red 30 → 28.2 →
	 * 28, green 136 → 127.84 → 128 and blue 229 → 215.26 → 215, which is "#1C80D7". The stored
	 * value must be seven characters in "#RRGGBB" form, or substring throws.
	 */
	private void _setColor() {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		// setStatusBarColor exists only from Lollipop on; older versions colour only the action
		// bar.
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
	 * Names are read in index order, "0" first. Without the data key (before the lock screen
	 * opened the vault) nothing decrypts and the list stays empty.
	 */
	private void _LoadItems() {
		itemIDs.clear();
		itemNames.clear();
		_GetIndexes();
		num = 0;
		// Checks keys "0" up to size-1. Every item is listed only if positions run from 0 without
		// gaps; for example, {"0","2"} checks "0" and "1" and never reaches "2".
		for(int _repeat10 = 0; _repeat10 < indexes.size(); _repeat10++) {
			if (indexes.containsKey(String.valueOf((long)(num)))) {
				// Each item's name is stored under its ID followed by "_name".
				_GetEncryptedData(Data, indexes.get(String.valueOf((long)(num))).toString().concat("_name"));
				// An item whose name fails to decrypt is skipped without a message.
				if (DecryptionError.equals("")) {
					itemIDs.add(indexes.get(String.valueOf((long)(num))).toString());
					itemNames.add(DecryptedText);
				}
			}
			num++;
		}
		// Clears the last decrypted name from the shared field.
		DecryptedText = "";
		itemlist.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, itemNames));
		if (itemNames.size() == 0) {
			noitemstxt.setVisibility(View.VISIBLE);
			itemlist.setVisibility(View.GONE);
		}
		else {
			noitemstxt.setVisibility(View.GONE);
			itemlist.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * No stored "indexes" entry means an empty vault with no message. A stored one that fails to
	 * decrypt shows a toast and leaves the map empty. Gson reads the JSON object into a
	 * String-to-Object map.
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
	 * Each _AES_Decrypt call resets the error fields, so only the last step's error remains. An
	 * earlier failure still shows, because the empty text it leaves cannot be split and parsed by
	 * decrypt.
	 */
	private void _GetEncryptedData(final SharedPreferences _sp, final String _key) {
		_GetDataEncryptionKey();
		_AES_Decrypt_KeyStore(DataAlias, _sp.getString(_key, ""));
		_AES_Decrypt(DecryptedText, DataEncryptionKey);
	}
	
	
	/**
	 * data_encryption_key and key_encryption_key each pass their own keystore layer; the first is
	 * then opened with the second as password. On failure the result is "", so the load is tried
	 * again on the next read.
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
	 * Input is "iterations&salt&IV&ciphertext", each part URL-safe Base64, with the iteration
	 * count as decimal text. Fewer than four parts, or a count that is not a number, throws.
	 */
	private String decrypt(String msg, String pass) throws Exception{
		
		String str[] = msg.split("&");
		byte[] bytesPswdIters = Base64.decode(str[0], Base64.URL_SAFE);
		int pswdIterations = Integer.valueOf(new String(bytesPswdIters, "UTF-8"));
		byte[] salt = Base64.decode(str[1], Base64.URL_SAFE);
		int saltLength = salt.length;
		byte[] IV = Base64.decode(str[2], Base64.URL_SAFE);
		byte[] encryptedBytes = Base64.decode(str[3], Base64.URL_SAFE);
		
		// Derive encryption key
		KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, pswdIterations, 256);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		
		// 256 bits is 32 bytes
		byte[] keyBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();
		SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
		// The spec keeps its own copy of the bytes, so zeroing the derived array leaves secretKey
		// usable.
		Arrays.fill(keyBytes, (byte) 0);
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, IV));
		// doFinal checks the 128-bit GCM tag; a wrong password or altered data throws instead of
		// returning text.
		byte[] decrypted = cipher.doFinal(encryptedBytes);
		return new String(decrypted, "UTF-8");
	}
	
	
	/**
	 * Turns decrypt's exceptions into DecryptionError; on failure DecryptedText stays "".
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
	
	
	private void _longToast(final String _msg) {
		// Posts to the UI thread, so it works from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ViewerActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Removes the keystore layer: on API 23+ with the keystore AES key named by the alias, and on
	 * older devices with that name's key unwrapped from keysFile by the KEK. The stored form is
	 * "IV&ciphertext"; a missing key entry sets ERROR_NO_ENCRYPTION_KEY.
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
	 * Pre-23 only and loaded once: it decrypts the stored KEK with the "RSA Key" private key and
	 * caches it as Base64 in KEK_L. After a failure KEK_L stays empty and the next decrypt fails
	 * while building its key.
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
	
	
	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		// A missing preference becomes "", which fails to split and is reported as an error.
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	/**
	 * Every key the screen looks up must be here, since lookups are followed by toString.
	 */
	private void _LoadStrings_EN() {
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MENU_OPTIONS_MANAGE_CATEGORIES", "Manage Categories");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Vault");
		LanguageStrings.put("TEXTVIEW_NO_ITEMS", "Your vault is empty. Press Add to save your first item.");
	}
	
}
