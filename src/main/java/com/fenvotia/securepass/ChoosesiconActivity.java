/*
 * Lets the user pick one of four bundled icons or none, then closes. Each icon's tap hands its
 * drawable to _SelectIcon, which copies the raw resource bytes into temp as Base64. The No icon
 * button stores an empty string instead. On start, _setColor reads the stored theme color through
 * _GetEncryptedSettings and _AES_Decrypt_KeyStore, which below API 23 first unwraps the KEK with
 * _GetKEK, and paints the action bar and a darkened status bar with it. _LoadStrings_EN must run
 * before _setColor because the decryption helpers look up their error texts in LanguageStrings.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opened from AddActivity's icon. A tap on an icon stores its PNG bytes (Base64.DEFAULT) as
 * "selected icon" in temp, "No icon" stores "", and the screen closes; AddActivity reads the
 * value in onStart.
 */
public class ChoosesiconActivity extends AppCompatActivity {
	
	/**
	 * Output slots of _AES_Decrypt_KeyStore, which resets both at its start. Callers read
	 * DecryptedText, or DecryptionError when that is non-empty, right after the call.
	 */
	private String DecryptedText = "";
	private String DecryptionError = "";
	/**
	 * Base64 (DEFAULT) form of the unwrapped key encryption key. _GetKEK fills it once below API
	 * 23, and later decryptions in this activity reuse it.
	 */
	private String KEK_L = "";
	private String savedColor = "";
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	
	private LinearLayout actionbar;
	private ImageView back;
	private TextView title;
	private ImageView icon1;
	private ImageView icon2;
	private ImageView icon3;
	private ImageView icon4;
	private Button noiconbtn;
	/**
	 * temp carries the chosen icon back to the caller and Settings holds encrypted theme values.
	 * Below API 23, keysFile supplies the RSA-wrapped KEK and the per-name wrapped AES keys.
	 */
	private SharedPreferences temp;
	private SharedPreferences Settings;
	private SharedPreferences keysFile;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.choosesicon);
		initialize(_savedInstanceState);
		// initializeLogic must follow initialize because _setColor paints the actionbar view that
		// initialize looks up.
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		icon1 = (ImageView) findViewById(R.id.icon1);
		icon2 = (ImageView) findViewById(R.id.icon2);
		icon3 = (ImageView) findViewById(R.id.icon3);
		icon4 = (ImageView) findViewById(R.id.icon4);
		noiconbtn = (Button) findViewById(R.id.noiconbtn);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		icon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_key);
			}
		});
		
		icon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_mail);
			}
		});
		
		icon3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_bank);
			}
		});
		
		icon4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_game);
			}
		});
		
		noiconbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// An empty string is the value for no icon. commit writes synchronously, so the
				// value is stored before finish().
				temp.edit().putString("selected icon", "").commit();
				finish();
			}
		});
	}
	
	private void initializeLogic() {
		_LoadStrings_EN();
		title.setText("Choose Icon");
		_setColor();
	}
	
	
	/**
	 * Copies the raw resource in 4096-byte chunks until read() returns -1, so icons of any size
	 * are read whole, then stores them Base64-encoded with DEFAULT flags. On an exception it shows
	 * the message and leaves the previous selection in temp. The screen closes in both cases.
	 */
	private void _SelectIcon(final int _resource) {
		try {
			InputStream stream = getResources().openRawResource(_resource);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			stream.close();
			temp.edit().putString("selected icon", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
		finish();
	}
	
	
	/**
	 * Decrypts a value stored as URL_SAFE Base64 iv & ciphertext with AES-GCM and a 128-bit tag.
	 * From API 23 the key is the Keystore entry named _keyAlias. Below it, keysFile[_keyAlias]
	 * holds that key as DEFAULT Base64 iv & ciphertext wrapped under the KEK, and it is unwrapped
	 * first. An empty or '&'-less input leaves no split[1], so the resulting exception ends in
	 * DecryptionError.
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
				// Wipes the plaintext bytes once they are copied into the String.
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
	 * Runs only below API 23 and only while KEK_L is empty, so the RSA step happens at most once
	 * per activity instance. It decrypts keysFile's KEK with the Keystore private key "RSA Key"
	 * and reads the CipherInputStream one byte at a time into a list. It then packs the bytes into
	 * an array and keeps them Base64-encoded in KEK_L. On failure it shows a message and KEK_L
	 * stays empty.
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
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}
	
	
	/**
	 * Expects the decrypted color as #RRGGBB. The status bar gets each channel cut by 6% and
	 * rounded: #3366CC gives 51→48, 102→96 and 204→192, which is #3060C0. The status bar is only
	 * set from Lollipop, while the action bar takes the undarkened color on all versions.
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
	 * Holds only the two messages that the decryption helpers look up.
	 */
	private void _LoadStrings_EN() {
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
	}
	
}
