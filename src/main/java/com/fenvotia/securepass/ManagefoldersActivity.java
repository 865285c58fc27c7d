/*
 * Runs a screen that lists, creates, renames, recolours and deletes categories, each kept as a map
 * with "name", "id" and "color" in one JSON array that is encrypted into the data preferences
 * under "folders". onCreate binds views and listeners, themes the screen from an encrypted colour
 * setting, loads and sorts the categories, and starts a background scan that records which
 * category ids vault items still point at. Every change goes through _UpdateFolders, which
 * re-encrypts the whole list, reloads it and rebuilds the adapter. The crypto helpers hand back
 * results through shared fields (EncryptedText, DecryptedText, their error fields, ReturnedIndex,
 * FoundIndex), so a caller must read them right after a call and before the next call overwrites
 * them.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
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

public class ManagefoldersActivity extends AppCompatActivity {
	
	/**
	 * One timer runs the delayed keyboard tasks and the completion poll; onDestroy cancels it,
	 * which drops any task still pending.
	 */
	private Timer _timer = new Timer();
	private SharedPreferences temp;
	private SharedPreferences Settings;
	private String savedColor = "";
	
	private SharedPreferences Data;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	/**
	 * Written by _GenerateKeyStoreKey: whether the alias it checked already existed in the Android
	 * key store.
	 */
	private boolean containsAlias = false;
	/**
	 * Result slots for the encrypt and decrypt helpers. Each helper resets its pair to "" first,
	 * so a failed call leaves an empty result and a message in the matching error field.
	 */
	private String EncryptedText = "";
	private String EncryptionError = "";
	private String DecryptionError = "";
	private String DecryptedText = "";
	/**
	 * Base64 form of the unwrapped key-encryption key. It is only filled below API 23 and is
	 * cached once non-empty, so the RSA unwrap in _GetKEK runs at most once per activity.
	 */
	private String KEK_L = "";
	private String DataAlias = "";
	/**
	 * Plain data key cached by _GetDataEncryptionKey; while it is "" the next data read or write
	 * derives it again.
	 */
	private String DataEncryptionKey = "";
	/**
	 * Loop counter shared by _LoadFolders and the background scan in _LoadUsedFolders.
	 */
	private double ldNum = 0;
	private boolean FoundIndex = false;
	/**
	 * Output of _GetIndexOfKeyValue: index of the first match, or -1 when FoundIndex is false.
	 */
	private double ReturnedIndex = 0;
	private String NewFolderName = "";
	private String NewFolderColor = "";
	/**
	 * Index of the checked colour radio button, which is also the index into folderColors because
	 * each button's id is its position.
	 */
	private double selectedItem = 0;
	/**
	 * Map from position strings "0", "1", ... to item ids, filled by _GetIndexes.
	 */
	private HashMap<String, Object> indexes = new HashMap<>();
	private String itemID = "";
	/**
	 * Set by the background scan when it finishes; the UI-thread poll reads it to swap the
	 * progress view for the list.
	 */
	private boolean TaskComplete = false;
	private String CurrentFolderName = "";
	private String CurrentFolderColor = "";
	
	/**
	 * Categories in stored order. _LoadFolders may replace it with a new list object, so anything
	 * holding the old reference must be rebuilt.
	 */
	private ArrayList<HashMap<String, Object>> Folders = new ArrayList<>();
	/**
	 * Category names sorted case-insensitively; list rows are drawn and clicked by position in
	 * this list, not in Folders.
	 */
	private ArrayList<String> FolderNames = new ArrayList<>();
	/**
	 * Hex palette shared by both dialogs; index 0 is "" for no colour and indices 1 to 6 match the
	 * colour names shown there.
	 */
	private ArrayList<String> folderColors = new ArrayList<>();
	/**
	 * Ids of categories that at least one vault item refers to, filled by the background scan;
	 * deleting one of these asks for a second confirmation.
	 */
	private ArrayList<String> usedFolders = new ArrayList<>();
	/**
	 * Lower-cased names in Folders order (not sorted), used only for case-insensitive duplicate
	 * checks.
	 */
	private ArrayList<String> FolderNamesLowercase = new ArrayList<>();
	
	private Intent viewScreen = new Intent();
	/**
	 * Time source for new category ids; _AddFolder takes a fresh instance each time.
	 */
	private Calendar createFolderID = Calendar.getInstance();
	
	private FloatingActionButton _fab;
	private LinearLayout actionbar;
	private LinearLayout linear1;
	private LinearLayout progressbarlinear;
	private ImageView back;
	private TextView title;
	private ListView folderlist;
	private TextView nofolderstxt;
	private ProgressBar progressbar;
	
	private AlertDialog.Builder deletefolderdialog;
	private AlertDialog.Builder confirmDelUsedFolder;
	private TimerTask delayHideKeyboard;
	private TimerTask delayShowKeyboard;
	private TimerTask checkIfTaskComplete;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// The layout must be set before initialize looks up views, and initialize must open the
		// preferences before initializeLogic reads encrypted values from them.
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.managefolders);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		_fab = (FloatingActionButton) findViewById(R.id._fab);
		
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		linear1 = (LinearLayout) findViewById(R.id.linear1);
		progressbarlinear = (LinearLayout) findViewById(R.id.progressbarlinear);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		folderlist = (ListView) findViewById(R.id.folderlist);
		nofolderstxt = (TextView) findViewById(R.id.nofolderstxt);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		Data = getSharedPreferences(".data \uD83D\uDD12", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		deletefolderdialog = new AlertDialog.Builder(this);
		confirmDelUsedFolder = new AlertDialog.Builder(this);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		folderlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, final int _position, long _id) {
				// The clicked position indexes the sorted FolderNames, so the name is mapped back
				// to its entry in Folders to get the id. Example: Folders [Work, art] gives
				// FolderNames [art, Work]; tapping row 0 finds "art" at Folders index 1.
				_GetIndexOfKeyValue(Folders, "name", FolderNames.get(_position));
				_ShowEditFolderDialog(Folders.get((int)ReturnedIndex).get("id").toString());
			}
		});
		
		folderlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> _parent, View _view, final int _position, long _id) {
				_GetIndexOfKeyValue(Folders, "name", FolderNames.get(_position));
				_ConfirmDeleteFolder(Folders.get((int)ReturnedIndex).get("id").toString());
				// Returning true consumes the long press so the normal click listener does not
				// also open the edit dialog.
				return true;
			}
		});
		
		_fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_ShowAddFolderDialog();
			}
		});
	}
	
	/**
	 * Loading must come before setAdapter because _LoadFolders can replace the Folders list that
	 * the adapter is given.
	 */
	private void initializeLogic() {DataAlias = "Data Encryption Key";
		progressbarlinear.setVisibility(View.GONE);
		_setElevation(actionbar, 10);
		_ShowCircularRipple(back);
		_setColor();
		_LoadFolders();
		folderlist.setAdapter(new FolderlistAdapter(Folders));
		_UpdateFolderList();
		_LoadUsedFolders();
		folderColors.clear();
		
		// Seven entries, one per colour name in the dialogs; the empty first entry means no colour
		// and is never parsed as a colour.
		folderColors.add("");
		folderColors.add("#E57373");
		folderColors.add("#FFB74D");
		folderColors.add("#FFEE58");
		folderColors.add("#81C784");
		folderColors.add("#64B5F6");
		folderColors.add("#CE93D8");
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the completion poll and any pending keyboard task once the screen is gone.
		_timer.cancel();
	}
	
	/**
	 * Decrypts the "color" setting and applies it to the action bar, progress bar and action
	 * button; on API 21 and up the status bar gets a shade about 6% darker.
	 */
	private void _setColor() {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The substrings expect the "#RRGGBB" form; a shorter string makes substring throw
			// here.
			int red = Integer.valueOf(savedColor.substring(1, 3), 16);
			int green = Integer.valueOf(savedColor.substring(3, 5), 16);
			int blue = Integer.parseInt(savedColor.substring(5, 7), 16);
			// Each channel is scaled by 0.94 and rounded. Example #2196F3: 33 gives 31 (1F), 150
			// gives 141 (8D), 243 gives 228 (E4), so the status bar becomes #1F8DE4.
			int darkRed = (int) Math.round(red - (red * 0.06));
			int darkGreen = (int) Math.round(green - (green * 0.06));
			int darkBlue = (int) Math.round(blue - (blue * 0.06));
			String darkenedHex = String.format("#%02X%02X%02X", darkRed, darkGreen, darkBlue);
			Window window = ManagefoldersActivity.this.getWindow();
			// setStatusBarColor only takes effect when the translucent flag is cleared and the
			// window is allowed to draw system bar backgrounds.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(darkenedHex));
		}
		actionbar.setBackgroundColor(Color.parseColor(savedColor));
		_setProgressBarColor(progressbar, savedColor);
		_setFABColor(savedColor);
	}
	
	
	private void _setElevation(final View _view, final double _elevation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Below API 21 no elevation is set, so the action bar has no shadow there.
			_view.setElevation((float)_elevation);
		}
	}
	
	
	private void _SetRippleView() {
		
	}
	
	
	/**
	 * Builds press-feedback backgrounds. From API 21 it returns a ripple whose mask has large
	 * corner radii, so the ripple is drawn round; older releases get a state list that is white
	 * while pressed and transparent otherwise, where the colour argument has no effect.
	 */
	public static class CircleDrawables {

		public static Drawable getSelectableDrawableFor(int color) {
			Drawable selectableDrawable;
			if (android.os.Build.VERSION.SDK_INT < 21) {
				//Use normal Android AOSP Drawable
				selectableDrawable = new StateListDrawable();
				((StateListDrawable) selectableDrawable).addState(
					new int[]{android.R.attr.state_pressed},
					new ColorDrawable(Color.parseColor("#ffffff")));
				((StateListDrawable) selectableDrawable).addState(
					new int[]{android.R.attr.state_focused},
					new ColorDrawable(Color.parseColor("#00ffffff")));
				((StateListDrawable) selectableDrawable).addState(new int[]{},
					new ColorDrawable(Color.parseColor("#00ffffff")));
			} else {
				//We have a Lollipop Device
				ColorStateList pressedColor = ColorStateList.valueOf(color);
				// The content layer is fully transparent, so the view shows nothing until it is
				// pressed.
				Drawable drawableFromColor = new ColorDrawable(Color.parseColor("#00ffffff"));
				Drawable rippleColor = getRippleColor(color);

				selectableDrawable = new RippleDrawable(pressedColor,
					drawableFromColor, rippleColor);
			}
			return selectableDrawable;
		}
		private static Drawable getRippleColor(int color) {
			// RoundRectShape reads only the first 8 radii, so the extra entries have no effect;
			// radius 80 on every corner is what rounds the ripple mask.
			float[] outerRadii = new float[180];
			Arrays.fill(outerRadii, 80);
			//Create a rect from RoundRectShape
			RoundRectShape rounded = new RoundRectShape(outerRadii,null,null);
			ShapeDrawable shapeDrawable = new ShapeDrawable(rounded);
			//Set color to Drawable and return it
			shapeDrawable.getPaint().setColor(color);
			return shapeDrawable;
		}
		private static int lightenOrDarken(int color, double fraction) {
			return canLighten(color, fraction) ?
				lighten(color, fraction) :
				darken(color, fraction);
		}
		private static int lighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = lightenColor(red, fraction);
			green = lightenColor(green, fraction);
			blue = lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}
		private static int darken(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = darkenColor(red, fraction);
			green = darkenColor(green, fraction);
			blue = darkenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}
		private static boolean canLighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return canLightenComponent(red, fraction)
				&& canLightenComponent(green, fraction)
				&& canLightenComponent(blue, fraction);
		}
		private static boolean canLightenComponent(int colorComponent, double fraction) {
			int red = Color.red(colorComponent);
			int green = Color.green(colorComponent);
			int blue = Color.blue(colorComponent);
			return red + (red * fraction) < 255
				&& green * fraction + green < 255
				&& blue + (blue * fraction) < 255;
		}
		private static int darkenColor(int color, double fraction) {
			// Subtracts the fraction and clamps at 0, so 100 with 0.25 gives 75.
			return (int) Math.max(color - (color * fraction), 0);
		}
		private static int lightenColor(int color, double fraction) {
			// Adds the fraction and clamps at 255, so 200 with 0.5 gives 300, which is clamped to
			// 255.
			return (int) Math.min(color + (color * fraction), 255);
		}
	}
	
	
	private void _ShowCircularRipple(final View _v) {
		// Clickable is required so the view enters the pressed state that starts the ripple.
		_v.setBackground(CircleDrawables.getSelectableDrawableFor(Color.parseColor("#2B687F")));
		_v.setClickable(true);
	}
	
	
	private void _ShowSquareRipple(final View _v) {
		_v.setBackground(Drawables.getSelectableDrawableFor(Color.parseColor("#2B687F")));
		_v.setClickable(true);
	}
	
	
	/**
	 * Same construction as CircleDrawables, but the ripple mask has zero corner radii, so the
	 * ripple fills the view's rectangle.
	 */
	public static class Drawables {
		
		public static Drawable getSelectableDrawableFor(int color) {
			Drawable selectableDrawable;
			if (Build.VERSION.SDK_INT < 21) {
				//Use normal Android AOSP Drawable
				selectableDrawable = new StateListDrawable();
				((StateListDrawable) selectableDrawable).addState(
					new int[]{android.R.attr.state_pressed},
					new ColorDrawable(Color.parseColor("#ffffff")));
				((StateListDrawable) selectableDrawable).addState(
					new int[]{android.R.attr.state_focused},
					new ColorDrawable(Color.parseColor("#00ffffff")));
				((StateListDrawable) selectableDrawable).addState(new int[]{},
					new ColorDrawable(Color.parseColor("#00ffffff")));
			} else {
				//We have a Lollipop Device
				ColorStateList pressedColor = ColorStateList.valueOf(color);
				Drawable drawableFromColor = new ColorDrawable(Color.parseColor("#00ffffff"));
				Drawable rippleColor = getRippleColor(color);
				
				selectableDrawable = new RippleDrawable(pressedColor,
					drawableFromColor, rippleColor);
			}
			return selectableDrawable;
		}
			private static Drawable getRippleColor(int color) {
				// Eight radii, one pair per corner, all zero, which gives square corners.
				float[] outerRadii = new float[8];
				Arrays.fill(outerRadii, 0);
				//Create a rect from RoundRectShape
				RoundRectShape rounded = new RoundRectShape(outerRadii,null,null);
				ShapeDrawable shapeDrawable = new ShapeDrawable(rounded);
				//Set color to Drawable and return it
				shapeDrawable.getPaint().setColor(color);
				return shapeDrawable;
			}
			private static int lightenOrDarken(int color, double fraction) {
				return canLighten(color, fraction) ?
					lighten(color, fraction) :
					darken(color, fraction);
			}
			private static int lighten(int color, double fraction) {
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				red = lightenColor(red, fraction);
				green = lightenColor(green, fraction);
				blue = lightenColor(blue, fraction);
				int alpha = Color.alpha(color);
				return Color.argb(alpha, red, green, blue);
			}
			private static int darken(int color, double fraction) {
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				red = darkenColor(red, fraction);
				green = darkenColor(green, fraction);
				blue = darkenColor(blue, fraction);
				int alpha = Color.alpha(color);
				return Color.argb(alpha, red, green, blue);
			}
			private static boolean canLighten(int color, double fraction) {
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				return canLightenComponent(red, fraction)
					&& canLightenComponent(green, fraction)
					&& canLightenComponent(blue, fraction);
			}
			private static boolean canLightenComponent(int colorComponent, double fraction) {
				int red = Color.red(colorComponent);
				int green = Color.green(colorComponent);
				int blue = Color.blue(colorComponent);
				return red + (red * fraction) < 255
					&& green * fraction + green < 255
					&& blue + (blue * fraction) < 255;
			}
			private static int darkenColor(int color, double fraction) {
				return (int) Math.max(color - (color * fraction), 0);
			}
			private static int lightenColor(int color, double fraction) {
				return (int) Math.min(color + (color * fraction), 255);
			}
	}
	
	
	private void _setFABColor(final String _hex) {
			// Tints the floating action button with the theme colour; the string must be a colour
			// Color.parseColor accepts.
			_fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(_hex)));
	}
	
	
	/**
	 * Makes sure a key exists for the alias and does nothing more when one is already there. From
	 * API 23 it creates an AES-GCM key in the Android key store. Below that it keeps one RSA pair
	 * "RSA Key" in the store, a random 16-byte key-encryption key encrypted with that RSA public
	 * key and stored as "KEK" in keysFile, and, per alias, a random 16-byte AES key encrypted with
	 * that key-encryption key and stored as "iv&ciphertext" under the alias. Any failure shows a
	 * message and closes the activity.
	 */
	private void _GenerateKeyStoreKey(final String _keyAlias) {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The Android key store has to be loaded, with a null parameter, before its entries
			// can be read or checked.
			keyStore.load(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
				containsAlias = keyStore.containsAlias(_keyAlias);
				if(!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyGenerator.init(new KeyGenParameterSpec.Builder(_keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
					keyGenerator.generateKey();
				}
			}
			else {
				containsAlias = keyStore.containsAlias("RSA Key");
				if (!containsAlias) {
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// The self-signed certificate that the key pair generator needs is made valid
					// for 30 years from now.
					end.add(Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
					.setAlias("RSA Key")
					.setSubject(new X500Principal("CN="+"RSA Key"))
					.setSerialNumber(BigInteger.TEN)
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					kpg.initialize(spec);
					kpg.generateKeyPair();
				}
				// The key-encryption key is created once and then reused for every alias on the
				// device.
				if (keysFile.getString("KEK", "").equals("")) {
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("RSA Key", null);
					Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					// It is wrapped with the public key so that only the private key held in the
					// key store can recover it in _GetKEK.
					inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
					cipherOutputStream.write(key);
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					// Secure key from RAM
					Arrays.fill(key, (byte) 0);
					String encKEK = Base64.encodeToString(vals, Base64.DEFAULT);
					keysFile.edit().putString("KEK", encKEK).commit();
				}
				// Must follow the block above, because _GetKEK decrypts the "KEK" value that block
				// may have just written.
				this._GetKEK();
				if (keysFile.getString(_keyAlias, "").equals("")) {
					byte[] decodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey kek = new SecretKeySpec(decodedKey, "AES");
					// Secure key from RAM
					Arrays.fill(decodedKey, (byte) 0);
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
					// No IV is supplied, so the provider picks one; getIV() reads it back so it
					// can be stored beside the ciphertext.
					inputCipher.init(Cipher.ENCRYPT_MODE, kek);
					byte[] encrypted = inputCipher.doFinal(key);
					Arrays.fill(key, (byte) 0);
					String iv = Base64.encodeToString(inputCipher.getIV(), Base64.DEFAULT);
					String encrypted_key = Base64.encodeToString(encrypted, Base64.DEFAULT);
					// "&" is not part of the Base64 alphabet, so splitting on it later always
					// separates the IV from the ciphertext.
					keysFile.edit().putString(_keyAlias, iv.concat("&"+encrypted_key)).commit();
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "Error creating key!");
			finish();
		}
	}
	
	
	/**
	 * Encrypts text with the alias's key and writes "iv&ciphertext" in URL-safe Base64 to
	 * EncryptedText. From API 23 the key comes straight from the key store; below that the alias's
	 * stored key is first decrypted with the key-encryption key. The alias must already exist (see
	 * _GenerateKeyStoreKey); any exception's message goes to EncryptionError.
	 */
	private void _AES_Encrypt_KeyStore(final String _keyAlias, final String _plainText) {
		EncryptedText = "";
		EncryptionError = "";
		KeyStore keyStore = null;
		KeyStore.SecretKeyEntry secretKeyEntry = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
				keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(_keyAlias, null);
				SecretKey secret = secretKeyEntry.getSecretKey();
				Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
				inputCipher.init(Cipher.ENCRYPT_MODE, secret);
				byte[] encrypted = inputCipher.doFinal(_plainText.getBytes("UTF-8"));
				// Data uses URL-safe Base64 while stored wrapped keys use the default alphabet;
				// _AES_Decrypt_KeyStore decodes each with the matching flag.
				String iv = Base64.encodeToString(inputCipher.getIV(), Base64.URL_SAFE);
				String encrypted_text = Base64.encodeToString(encrypted, Base64.URL_SAFE);
				EncryptedText = iv.concat("&"+encrypted_text);
			}
			else {
				_GetKEK();
				String loaded_key = keysFile.getString(_keyAlias, null);
				boolean found_key = loaded_key!=null;
				if (found_key) {
					byte[] kekBytes = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey kek = new SecretKeySpec(kekBytes, "AES");
					// Secure key from RAM
					Arrays.fill(kekBytes, (byte) 0);
					String[] separated = loaded_key.split("&");
					byte[] iv = Base64.decode(separated[0], Base64.DEFAULT);
					byte[] wrappedKey = Base64.decode(separated[1], Base64.DEFAULT);
					Cipher Decryptcipher = Cipher.getInstance("AES/GCM/NoPadding");
					// The 128-bit tag length must match what encryption produced, or doFinal fails
					// its authentication check.
					Decryptcipher.init(Cipher.DECRYPT_MODE, kek, new GCMParameterSpec(128, iv));
					byte[] keyBytes = Decryptcipher.doFinal(wrappedKey);
					SecretKey savedKey = new SecretKeySpec(keyBytes, "AES");
					// Secure key from RAM
					Arrays.fill(keyBytes, (byte) 0);
					Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
					inputCipher.init(Cipher.ENCRYPT_MODE, savedKey);
					byte[] encrypted = inputCipher.doFinal(_plainText.getBytes("UTF-8"));
					String dataIV = Base64.encodeToString(inputCipher.getIV(), Base64.URL_SAFE);
					String encrypted_text = Base64.encodeToString(encrypted, Base64.URL_SAFE);
					EncryptedText = dataIV.concat("&"+encrypted_text);
					// Secure key from RAM
					Arrays.fill(keyBytes, (byte) 0);
				}
				else {
					EncryptionError = "Encryption key not found!";
				}
			}
			// Trimming removes the line break the Base64 encoder appends at the end of its output.
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore: splits "iv&ciphertext", decodes both as URL-safe Base64 and
	 * opens them with the alias's key, unwrapping that key first below API 23. The trimmed text
	 * goes to DecryptedText. Input without an "&", such as a missing preference read as "", fails
	 * on the second part, so DecryptedText stays "" and DecryptionError is set.
	 */
	private void _AES_Decrypt_KeyStore(final String _keyAlias, final String _cipherText) {
		DecryptionError = "";
		DecryptedText = "";
		KeyStore keyStore = null;
		KeyStore.SecretKeyEntry secretKeyEntry = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
				keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(_keyAlias, null);
				SecretKey secret = secretKeyEntry.getSecretKey();
				String[] separated = _cipherText.split("&");
				byte[] iv = Base64.decode(separated[0], Base64.URL_SAFE);
				byte[] encryptedBytes = Base64.decode(separated[1], Base64.URL_SAFE);
				
				Cipher Decryptcipher = Cipher.getInstance("AES/GCM/NoPadding");
				Decryptcipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
				byte[] plainBytes = Decryptcipher.doFinal(encryptedBytes);
				DecryptedText = new String(plainBytes,"UTF-8");
				// Secure key from RAM
				Arrays.fill(plainBytes, (byte) 0);
			}
			else {
				_GetKEK();
				String loaded_key = keysFile.getString(_keyAlias, null);
				boolean found_key = loaded_key!=null;
				if (found_key) {
					byte[] kekBytes = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey kek = new SecretKeySpec(kekBytes, "AES");
					// Secure key from RAM
					Arrays.fill(kekBytes, (byte) 0);
					String[] separated = loaded_key.split("&");
					byte[] iv = Base64.decode(separated[0], Base64.DEFAULT);
					byte[] wrappedKey = Base64.decode(separated[1], Base64.DEFAULT);
					Cipher Decryptcipher = Cipher.getInstance("AES/GCM/NoPadding");
					Decryptcipher.init(Cipher.DECRYPT_MODE, kek, new GCMParameterSpec(128, iv));
					byte[] keyBytes = Decryptcipher.doFinal(wrappedKey);
					SecretKey savedKey = new SecretKeySpec(keyBytes, "AES");
					// Secure key from RAM
					Arrays.fill(keyBytes, (byte) 0);
					String[] dataParts = _cipherText.split("&");
					byte[] dataIV = Base64.decode(dataParts[0], Base64.URL_SAFE);
					byte[] encryptedBytes = Base64.decode(dataParts[1], Base64.URL_SAFE);
					
					Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
					dataCipher.init(Cipher.DECRYPT_MODE, savedKey, new GCMParameterSpec(128, dataIV));
					byte[] plainBytes = dataCipher.doFinal(encryptedBytes);
					DecryptedText = new String(plainBytes,"UTF-8");
					// Secure key from RAM
					Arrays.fill(keyBytes, (byte) 0);
				}
				else {
					DecryptionError = "Encryption key not found!";
				}
			}
			
			// Drops surrounding whitespace, so stored values with leading or trailing spaces come
			// back without them.
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Below API 23, and only while KEK_L is empty, reads the RSA-wrapped "KEK" from keysFile,
	 * decrypts it with the key store's private key and caches it as Base64 in KEK_L. From API 23
	 * it does nothing, so KEK_L stays empty there.
	 */
	private void _GetKEK() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (this.KEK_L.equals("")) {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					String encKEK = keysFile.getString("KEK", null);
					byte [] vals = Base64.decode(encKEK, Base64.DEFAULT);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("RSA Key", null);
					Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					outputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
					CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(vals), outputCipher);
					ArrayList<Byte> values = new ArrayList<>();
					int nextByte;
					// The cipher stream returns one byte at a time until -1, so the plain bytes
					// are gathered in a list and then copied into an array of the exact length.
					while ((nextByte = cipherInputStream.read()) != -1) {
						values.add((byte)nextByte);
					}
					byte[] bytes = new byte[values.size()];
					for(int i = 0; i < bytes.length; i++) {
						bytes[i] = values.get(i);
					}
					KEK_L = Base64.encodeToString(bytes, Base64.DEFAULT);
					// Secure key from RAM
					Arrays.fill(bytes, (byte) 0);
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "Error getting Key Encryption Key!");
		}
	}
	
	
	/**
	 * Each setting uses its tag as its own key alias: the key is created if needed, the value is
	 * encrypted, and the result is written with commit, which saves before returning.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _data, final String _tag, final String _value) {
		_GenerateKeyStoreKey(_tag);
		_AES_Encrypt_KeyStore(_tag, _value);
		_data.edit().putString(_tag, EncryptedText).commit();
	}
	
	
	private void _GetEncryptedSettings(final SharedPreferences _data, final String _tag) {
		// A missing preference reaches the decrypt helper as "", which leaves DecryptedText empty.
		_AES_Decrypt_KeyStore(_tag, _data.getString(_tag, ""));
	}
	
	
	/**
	 * Item data has two layers: the outer layer opens with the shared data alias, then the result
	 * is password-decrypted with the data key. The final plain text lands in DecryptedText.
	 */
	private void _GetEncryptedData(final SharedPreferences _data, final String _tag) {
		_GetDataEncryptionKey();
		_AES_Decrypt_KeyStore(DataAlias, _data.getString(_tag, ""));
		_AES_Decrypt(DecryptedText, DataEncryptionKey);
	}
	
	
	/**
	 * Reverse of _GetEncryptedData: password-encrypt with the data key using 1 PBKDF2 iteration,
	 * then wrap with the data alias. The value is only written when the outer step reported no
	 * error.
	 */
	private void _SetEncryptedData(final SharedPreferences _data, final String _tag, final String _value) {
		_GenerateKeyStoreKey(DataAlias);
		_GetDataEncryptionKey();
		_AES_Encrypt(_value, DataEncryptionKey, 1);
		_AES_Encrypt_KeyStore(DataAlias, EncryptedText);
		if (EncryptionError.equals("")) {
			_data.edit().putString(_tag, EncryptedText).commit();
		}
	}
	
	
	private void _Encryption() {
		
	}
	
	
	/**
	 * Derives a 256-bit AES key from the password with PBKDF2-HMAC-SHA1, a random 16-byte salt and
	 * the given iteration count, then encrypts with AES-GCM under a random 12-byte IV and a
	 * 128-bit tag. It returns four URL-safe Base64 parts joined by "&": the iteration count
	 * written as decimal text, the salt, the IV and the ciphertext.
	 */
	private String encrypt(String plainText, String password, int iterationCount) throws Exception
	{
		//salt
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String encodedSalt = Base64.encodeToString(salt, Base64.URL_SAFE);
		
		//key
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, 256);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
			"PBKDF2WithHmacSHA1");
		byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
		SecretKey key = new SecretKeySpec(keyBytes, "AES");
		// Secure key from RAM
		Arrays.fill(keyBytes, (byte) 0);

		//Cipher
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		String encodedIV = Base64.encodeToString(iv, Base64.URL_SAFE);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128,iv));

		byte[] encryptedText = cipher.doFinal(plainText.getBytes("UTF-8"));
		String encodedEncryptedText = Base64.encodeToString(encryptedText, Base64.URL_SAFE);
		String encodedIterationCount = String.valueOf(iterationCount);
		encodedIterationCount = Base64.encodeToString(encodedIterationCount.getBytes("UTF-8"), Base64.URL_SAFE);
		return encodedIterationCount.concat("&"+encodedSalt.concat("&"+encodedIV.concat("&"+encodedEncryptedText)));
	}
	
	
	/**
	 * Splits the four parts written by encrypt in the same order and reads the iteration count
	 * back from the first, so the same key is derived again. A wrong password or any changed byte
	 * makes doFinal fail the GCM tag check and throw.
	 */
	private String decrypt(String encryptedText, String password) throws Exception
	{
		//extract parts
		String[] parts = encryptedText.split("&");
		byte[] encodedIterationCountBytes = Base64.decode(parts[0], Base64.URL_SAFE);
		String encodedIterationCountText = new String(encodedIterationCountBytes, "UTF-8");
		int iterationCount = Integer.valueOf(encodedIterationCountText);
		
		byte[] salt = Base64.decode(parts[1], Base64.URL_SAFE);
		byte[] iv = Base64.decode(parts[2], Base64.URL_SAFE);
		byte[] encryptedTextBytes = Base64.decode(parts[3], Base64.URL_SAFE);

		//key
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, 256);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
			"PBKDF2WithHmacSHA1");
		byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
		SecretKey key = new SecretKeySpec(keyBytes, "AES");
		// Secure key from RAM
		Arrays.fill(keyBytes, (byte) 0);

		//Cipher
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));

		byte[] clearTextBytes = cipher.doFinal(encryptedTextBytes);
		String clearText = new String(clearTextBytes, "UTF-8");
		return clearText;
	}
	
	
	/**
	 * The double iteration count is cast to int, so 1.9 would become 1.
	 */
	private void _AES_Encrypt(final String _plainText, final String _password, final double _iterations) {
		EncryptionError = "";
		EncryptedText = "";
		try {
			EncryptedText = encrypt(_plainText, _password, (int)_iterations);
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Output goes to DecryptedText, trimmed; failures leave it "" and put the message in
	 * DecryptionError.
	 */
	private void _AES_Decrypt(final String _cipherText, final String _password) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			DecryptedText = decrypt(_cipherText, _password);
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Runs only while the cached key is empty. It decrypts "data_encryption_key" and
	 * "key_encryption_key" from the secure preferences, each under its own alias, then
	 * password-decrypts the first with the second as the password. DataEncryptionKey holds the
	 * intermediate ciphertext between those steps, and DecryptedText is cleared at the end so the
	 * key does not stay in the shared result slot.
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
	 * Rebuilds every derived name list from the decrypted "folders" JSON. When nothing decrypts,
	 * all three lists stay empty.
	 */
	private void _LoadFolders() {
		Folders.clear();
		FolderNames.clear();
		FolderNamesLowercase.clear();
		_GetEncryptedSettings(Data, "folders");
		if (!DecryptedText.equals("")) {
			// Gson returns a new list, so Folders no longer points at the object an existing
			// adapter was given.
			Folders = new Gson().fromJson(DecryptedText, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			ldNum = 0;
			for(int _repeat38 = 0; _repeat38 < Folders.size(); _repeat38++) {
				FolderNames.add(Folders.get((int)(ldNum)).get("name").toString());
				FolderNamesLowercase.add(Folders.get((int)(ldNum)).get("name").toString().toLowerCase());
				ldNum++;
			}
		}
		// Only the display list is sorted, case-insensitively, so ["beta", "Alpha"] becomes
		// ["Alpha", "beta"], while FolderNamesLowercase keeps Folders order.
		_SortListString(FolderNames, true);
	}
	
	
	/**
	 * Linear scan for the first map whose value under the key, as a string, equals the value.
	 * Entries that lack the key throw inside the inner try and are skipped, but the index still
	 * moves on. Example: searching for B in [{name:A}, {}, {name:B}] skips index 1 and returns 2.
	 */
	private void _GetIndexOfKeyValue(final ArrayList<HashMap<String, Object>> _array, final String _key, final String _value) {
		FoundIndex = false;
		ReturnedIndex = 0;
		try {
			for(int _repeat10 = 0; _repeat10 < _array.size(); _repeat10++) {
				try{
					if (_array.get(((int)(ReturnedIndex))).get(_key).toString().equals(_value)) {
						FoundIndex = true;
						break;
					}
				}catch(Exception ex){}
				ReturnedIndex++;
			}
		}catch(Exception ex){}
		if (!FoundIndex) {
			ReturnedIndex = -1;
		}
	}
	
	
	/**
	 * Builds the create dialog in code: a name field limited to 32 characters and a radio group of
	 * seven colours. Confirming with a blank name or a name that already exists in any letter case
	 * shows a message and opens a fresh dialog, so the typed text is lost. A valid name is added
	 * and saved, and the keyboard is hidden after 200 ms.
	 */
	private void _ShowAddFolderDialog() {
		NewFolderName = "";
		NewFolderColor = "";
		selectedItem = 0;
		String[] Names = {"None", "Red", "Orange", "Yellow", "Green", "Blue", "Purple"};
		final String[] Colors = folderColors.toArray(new String[0]);
		AlertDialog.Builder newFolderDialog = new AlertDialog.Builder(this);
		LinearLayout newFolderDialogLayout = new LinearLayout(this);
		LinearLayout.LayoutParams newFolderDialogLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		newFolderDialogLayout.setLayoutParams(newFolderDialogLayoutParams);
		newFolderDialogLayout.setOrientation(LinearLayout.VERTICAL);
		newFolderDialogLayout.setPadding(40, 0, 40, 0);
		final EditText name = new EditText(this);
		final TextView radiobuttonslabel = new TextView(this);
		final RadioGroup colorsradiogroup = new RadioGroup(this);
		newFolderDialogLayout.addView(name);
		newFolderDialogLayout.addView(radiobuttonslabel);
		newFolderDialogLayout.addView(colorsradiogroup);
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		name.setHint("Enter Name");
		radiobuttonslabel.setText("Color");
		radiobuttonslabel.setTypeface(Typeface.DEFAULT_BOLD);
		radiobuttonslabel.setTextSize(16);
		LinearLayout.LayoutParams radiobuttonslabellayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// The margins are set on the params object the layout also uses, and the label is then
		// given that same object.
		newFolderDialogLayoutParams.setMargins(16,24,16,16);
		radiobuttonslabel.setLayoutParams(newFolderDialogLayoutParams);
		for(int _position = 0; _position < Names.length; _position++) {
			RadioButton colorsradiobutton = new RadioButton(this);
			colorsradiobutton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			colorsradiobutton.setText(Names[_position]);
			// "None" starts checked and keeps the default look; every other choice gets white text
			// on its own palette colour.
			if (_position==0) {
				colorsradiobutton.setChecked(true);
			}
			else {
				colorsradiobutton.setTextColor(Color.parseColor("#FFFFFF"));
				_RoundedCorners(colorsradiobutton, 30, Colors[_position]);
			}
			// Ids are set to positions 0 to 6, so checkedID in the listener indexes Colors
			// directly.
			colorsradiobutton.setId(_position);
			colorsradiogroup.addView(colorsradiobutton);
		}
		
		colorsradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {    
			@Override    
			public void onCheckedChanged(RadioGroup group, int checkedID) {
				selectedItem = checkedID;
				if (selectedItem==0) {
					// Choosing "None" clears the name field's tint to fully transparent.
					name.setBackgroundColor(0x00000000);
				}
				else {
					_RoundedCorners(name, 30, Colors[(int)selectedItem]);
				}
			}
		});
		newFolderDialog.setTitle("New Category");
		newFolderDialog.setView(newFolderDialogLayout);
		newFolderDialog.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _d, int _i) {
				NewFolderName = name.getText().toString().trim();
				NewFolderColor = Colors[(int)selectedItem];
				if (!NewFolderName.equals("")) {
					// Compares lower-cased names, so "work" is refused when "Work" already exists.
					if (!FolderNamesLowercase.contains(NewFolderName.toLowerCase())) {
						delayHideKeyboard = new TimerTask() {
							@Override
							public void run() {
								// The timer thread hands off to the UI thread before calling
								// _HideKeyboard.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_HideKeyboard();
									}
								});
							}
						};
						_timer.schedule(delayHideKeyboard, 200);
						_AddFolder(NewFolderName, NewFolderColor);
						_ShowSnackbar("New category created", "", 2);
					}
					else {
						SketchwareUtil.showMessage(getApplicationContext(), "That category already exists!");
						_ShowAddFolderDialog();
					}
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "You must enter the category name!");
					_ShowAddFolderDialog();
				}
			}
		});
		newFolderDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _d, int _i) {
				
			}
		});
		newFolderDialog.create().show();
		// The field is focused first so the delayed showSoftInput call has a target.
		name.requestFocus();
		delayShowKeyboard = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
						}catch (Exception e) {}
					}
				});
			}
		};
		// After 100 ms the soft keyboard is requested for the name field from the UI thread;
		// failures are ignored.
		_timer.schedule(delayShowKeyboard, 100);
	}
	
	
	/**
	 * Skips an empty name or an exact-case duplicate. The id is the current time in milliseconds
	 * as text, so two categories only get different ids when they are created in different
	 * milliseconds.
	 */
	private void _AddFolder(final String _name, final String _color) {
		if (!FolderNames.contains(_name) && !_name.equals("")) {
			createFolderID = Calendar.getInstance();
			HashMap<String, Object> newFolder = new HashMap<>();
			newFolder.put("name", _name);
			Folders.add(newFolder);
			Folders.get(Folders.size()-1).put("id", String.valueOf(createFolderID.getTimeInMillis()));
			Folders.get(Folders.size()-1).put("color", _color);
			_UpdateFolders();
		}
	}
	
	
	/**
	 * Shows a snackbar whose action label defaults to "OK"; the action's listener does nothing, so
	 * tapping it only dismisses the bar. A duration of 0 keeps it indefinite, otherwise seconds
	 * become milliseconds: 2 gives 2000.
	 */
	private void _ShowSnackbar(final String _msg, final String _action, final double _duration) {
		String action = "";
		if (_action.equals("")) {
			action = "OK";
		} else {
			action = _action;
		}
		// The bar is anchored to the first child of the window's content view.
		Snackbar snackbar = Snackbar.make(((ViewGroup)findViewById( android.R.id.content)).getChildAt(0), _msg, Snackbar.LENGTH_INDEFINITE)
		.setAction(action, new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				
			}
		});
		if (_duration != 0) {
			// The cast binds before the multiplication, so 2.5 seconds becomes 2000 ms.
			snackbar.setDuration((int)_duration * 1000);
		}
		snackbar.show();
	}
	
	
	private void _setBackgroundColor(final View _view, final String _hex) {
		_view.setBackgroundColor(Color.parseColor(_hex));
	}
	
	
	private void _SortListString(final ArrayList<String> _list, final boolean _ascending) {
		// Sorts in place with case ignored; descending order is the ascending result reversed.
		Collections.sort(_list, String.CASE_INSENSITIVE_ORDER);
		if (!_ascending) {
			Collections.reverse(_list);
		}
	}
	
	
	private void _HideKeyboard() {
		// Runs on a new thread and ignores any exception, including when no view has focus.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					View currentFocusView = ManagefoldersActivity.this.getCurrentFocus();
					if (currentFocusView != null) {InputMethodManager imm = (InputMethodManager)ManagefoldersActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
					}
				}catch (Exception e) {}
			}
		}).start();
	}
	
	
	/**
	 * Refreshes the rows and shows the "no folders" text instead of the list when FolderNames is
	 * empty.
	 */
	private void _UpdateFolderList() {
		((BaseAdapter)folderlist.getAdapter()).notifyDataSetChanged();
		if (FolderNames.size()==0) {
			folderlist.setVisibility(View.GONE);
			nofolderstxt.setVisibility(View.VISIBLE);
		}
		else {
			folderlist.setVisibility(View.VISIBLE);
			nofolderstxt.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Opens the edit dialog for the category with this id, prefilled with its name and colour. A
	 * colour not in the palette preselects "None". Validation matches the create dialog, except
	 * that the category's own name in any case is allowed, and saving with nothing changed only
	 * shows a snackbar.
	 */
	private void _ShowEditFolderDialog(final String _id) {
		_GetIndexOfKeyValue(Folders, "id", _id);
		CurrentFolderName = Folders.get((int)ReturnedIndex).get("name").toString();
		NewFolderName = CurrentFolderName;
		CurrentFolderColor = Folders.get((int)ReturnedIndex).get("color").toString();
		NewFolderColor = CurrentFolderColor;
		// indexOf returns -1 for a colour missing from the palette, which is mapped to 0 so Colors
		// is never indexed at -1.
		selectedItem = folderColors.indexOf(NewFolderColor);
		if (selectedItem==-1) {
			selectedItem = 0;
		}
		String[] Names = {"None", "Red", "Orange", "Yellow", "Green", "Blue", "Purple"};
		final String[] Colors = folderColors.toArray(new String[0]);
		AlertDialog.Builder editFolderDialog = new AlertDialog.Builder(this);
		LinearLayout editFolderDialogLayout = new LinearLayout(this);
		LinearLayout.LayoutParams editFolderDialogLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editFolderDialogLayout.setLayoutParams(editFolderDialogLayoutParams);
		editFolderDialogLayout.setOrientation(LinearLayout.VERTICAL);
		editFolderDialogLayout.setPadding(40, 0, 40, 0);
		final EditText name = new EditText(this);
		final TextView radiobuttonslabel = new TextView(this);
		final RadioGroup colorsradiogroup = new RadioGroup(this);
		editFolderDialogLayout.addView(name);
		editFolderDialogLayout.addView(radiobuttonslabel);
		editFolderDialogLayout.addView(colorsradiogroup);
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		name.setHint("Name");
		name.setText(NewFolderName);
		radiobuttonslabel.setText("Color");
		radiobuttonslabel.setTypeface(Typeface.DEFAULT_BOLD);
		radiobuttonslabel.setTextSize(16);
		LinearLayout.LayoutParams radiobuttonslabellayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		editFolderDialogLayoutParams.setMargins(16,24,16,16);
		radiobuttonslabel.setLayoutParams(editFolderDialogLayoutParams);
		for(int _position = 0; _position < Names.length; _position++) {
			RadioButton colorsradiobutton = new RadioButton(this);
			colorsradiobutton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			colorsradiobutton.setText(Names[_position]);
			if (_position>0) {
				colorsradiobutton.setTextColor(Color.parseColor("#FFFFFF"));
				_RoundedCorners(colorsradiobutton, 30, Colors[_position]);
			}
			// Checks the stored colour's button and tints the name field with it when it is not
			// "None".
			if (_position==selectedItem) {
				colorsradiobutton.setChecked(true);
				if (selectedItem>0) {
					_RoundedCorners(name, 30, Colors[(int)selectedItem]);
				}
			}
			colorsradiobutton.setId(_position);
			colorsradiogroup.addView(colorsradiobutton);
		}
		
		colorsradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {    
			@Override    
			public void onCheckedChanged(RadioGroup group, int checkedID) {
				selectedItem = checkedID;
				if (selectedItem==0) {
					name.setBackgroundColor(0x00000000);
				}
				else {
					_RoundedCorners(name, 30, Colors[(int)selectedItem]);
				}
			}
		});
		editFolderDialog.setTitle("Edit Category");
		editFolderDialog.setView(editFolderDialogLayout);
		editFolderDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _d, int _i) {
				NewFolderName = name.getText().toString().trim();
				NewFolderColor = Colors[(int)selectedItem];
				if (!NewFolderName.equals("")) {
					// Allows a case-only rename: renaming "work" to "Work" passes because both
					// lower-case to the current name.
					if (!FolderNamesLowercase.contains(NewFolderName.toLowerCase()) || CurrentFolderName.toLowerCase().equals(NewFolderName.toLowerCase())) {
						delayHideKeyboard = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_HideKeyboard();
									}
								});
							}
						};
						_timer.schedule(delayHideKeyboard, 200);
						// Exact comparison, so a case-only rename counts as a change and is saved.
						if (CurrentFolderName.equals(NewFolderName) && CurrentFolderColor.equals(NewFolderColor)) {
							_ShowSnackbar("No changes made", "", 2);
						}
						else {
							// The index is looked up again because other lookups may have changed
							// ReturnedIndex while the dialog was open.
							_GetIndexOfKeyValue(Folders, "id", _id);
							Folders.get((int)ReturnedIndex).put("name", NewFolderName);
							Folders.get((int)ReturnedIndex).put("color", NewFolderColor);
							_UpdateFolders();
							_ShowSnackbar("Changes saved", "", 2);
						}
					}
					else {
						SketchwareUtil.showMessage(getApplicationContext(), "That category already exists!");
						_ShowEditFolderDialog(_id);
					}
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "You must enter the category name!");
					_ShowEditFolderDialog(_id);
				}
			}
		});
		editFolderDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _d, int _i) {
				
			}
		});
		editFolderDialog.create().show();
		name.requestFocus();
	}
	
	
	/**
	 * Removes the category with this id and saves the list; items that still point at the id are
	 * not changed here.
	 */
	private void _DeleteFolder(final String _id) {
		_GetIndexOfKeyValue(Folders, "id", _id);
		Folders.remove((int)ReturnedIndex);
		_UpdateFolders();
	}
	
	
	/**
	 * Encrypts and saves the whole list, reloads it, which replaces Folders, binds a new adapter
	 * to the new list and updates the empty state. The steps must run in this order or the adapter
	 * would still show the old list.
	 */
	private void _UpdateFolders() {
		_SetEncryptedSettings(Data, "folders", new Gson().toJson(Folders));
		_LoadFolders();
		folderlist.setAdapter(new FolderlistAdapter(Folders));
		_UpdateFolderList();
	}
	
	
	private void _ReplaceListStrItem(final ArrayList<String> _list, final double _index, final String _replacewith) {
		// Removes and then inserts at the same index, so the size is unchanged; an index outside
		// the list throws.
		_list.remove((int)_index);
		_list.add((int)_index, _replacewith);
	}
	
	
	/**
	 * Asks before deleting. The message takes the name at ReturnedIndex, so each caller first
	 * looks the folder up, as both callers do. If a vault item still uses the category, a second
	 * dialog must be confirmed. The builders are fields reused each time, so the buttons set here
	 * replace earlier listeners.
	 */
	private void _ConfirmDeleteFolder(final String _id) {
		deletefolderdialog.setIcon(R.drawable.ic_delete_black);
		deletefolderdialog.setTitle("Delete?");
		deletefolderdialog.setMessage("Are you sure you want to delete the category ".concat("\"".concat(Folders.get((int)ReturnedIndex).get("name").toString().concat("\"?"))));
		deletefolderdialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (usedFolders.contains(_id)) {
					confirmDelUsedFolder.setIcon(R.drawable.ic_info_black);
					confirmDelUsedFolder.setTitle("Warning!");
					confirmDelUsedFolder.setMessage("This category is being used by at least one item in your vault! Do you want to continue deleting?");
					confirmDelUsedFolder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							_DeleteFolder(_id);
							_ShowSnackbar("Category deleted", "", 2);
						}
					});
					confirmDelUsedFolder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							
						}
					});
					AlertDialog confirmDelUsedFolderDialog = confirmDelUsedFolder.show();
					// getButton only returns a button after the dialog is shown, so the red colour
					// is applied after show().
					confirmDelUsedFolderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF0000"));
				}
				else {
					_DeleteFolder(_id);
					_ShowSnackbar("Category deleted", "", 2);
				}
			}
		});
		deletefolderdialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				
			}
		});
		AlertDialog confirmDelete = deletefolderdialog.show();
		confirmDelete.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF0000"));
	}
	
	
	/**
	 * Shows the progress view, then on a background thread walks every item in the index and
	 * decrypts its "<id>_folder" value, collecting ids that match an existing category. Every 50
	 * ms a timer task on the UI thread checks TaskComplete and, once it is set, cancels itself and
	 * shows the content again. Example: indexes {"0":"abc","1":"def"} reads "abc_folder" and
	 * "def_folder".
	 */
	private void _LoadUsedFolders() {
		TaskComplete = false;
		linear1.setVisibility(View.GONE);
		progressbarlinear.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_GetIndexes();
				usedFolders.clear();
				ldNum = 0;
				for(int _repeat8 = 0; _repeat8 < indexes.size(); _repeat8++) {
					// ldNum is cast to long so the key is "0" rather than "0.0".
					itemID = indexes.get(String.valueOf((long)(ldNum))).toString();
					_GetEncryptedData(Data, itemID.concat("_folder"));
					if (!DecryptedText.equals("")) {
						_GetIndexOfKeyValue(Folders, "id", DecryptedText);
						if (FoundIndex) {
							// Each id is added once, however many items use it.
							if (!usedFolders.contains(DecryptedText)) {
								usedFolders.add(DecryptedText);
							}
						}
					}
					ldNum++;
				}
				TaskComplete = true;
			}
		});
		thread.start();
		
		checkIfTaskComplete = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (TaskComplete) {
							checkIfTaskComplete.cancel();
							linear1.setVisibility(View.VISIBLE);
							progressbarlinear.setVisibility(View.GONE);
						}
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(checkIfTaskComplete, 0, 50);
	}
	
	
	/**
	 * Starts from an empty map, so when nothing is stored or decryption fails the scan finds no
	 * items.
	 */
	private void _GetIndexes() {
		indexes = new HashMap<>();
		if (!Data.getString("indexes", "").equals("")) {
			_GetEncryptedData(Data, "indexes");
			if (DecryptionError.equals("")) {
				indexes = new Gson().fromJson(DecryptedText , new TypeToken<HashMap<String, Object>>(){}.getType());
				// Cleared so the decrypted index does not stay in the shared result slot.
				DecryptedText = "";
			}
		}
	}
	
	
	private void _setProgressBarColor(final ProgressBar _progressBar, final String _hex) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The indeterminate drawable is tinted only on API 21 and up; older releases keep the
			// default colour.
			_progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(_hex), PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	/**
	 * Gives the view a rounded solid background; the radius is in pixels and the colour must parse
	 * with Color.parseColor.
	 */
	private void _RoundedCorners(final View _view, final double _radius, final String _color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(_color));
		gd.setCornerRadius(new Float(_radius));
		_view.setBackground(gd);
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive on both ends: min 1 and max 6 gives nextInt(6) + 1, a value from 1 to 6.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Returns only the positions whose checked flag is true, as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels using the screen density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	
	/**
	 * Adapter over the category maps. The row count comes from the list it was given, but each
	 * row's text comes from FolderNames at the same position, so rows appear sorted by name; both
	 * lists are filled together and have the same size. The colour is found by looking the name up
	 * in that list.
	 */
	public class FolderlistAdapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public FolderlistAdapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			// The position doubles as the item id, so ids are not stable across reloads.
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			// A recycled row view is reused and only inflated when none is passed in.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.folders_list, null);
			}
			
			final LinearLayout linear = (LinearLayout) _view.findViewById(R.id.linear);
			final TextView foldername = (TextView) _view.findViewById(R.id.foldername);
			final LinearLayout linear2 = (LinearLayout) _view.findViewById(R.id.linear2);
			final ImageView options = (ImageView) _view.findViewById(R.id.options);
			
			_ShowCircularRipple(options);
			foldername.setText(FolderNames.get(_position));
			_GetIndexOfKeyValue(_data, "name", FolderNames.get(_position));
			// An empty colour draws black text on a transparent background; any other colour draws
			// white text on a rounded background of that colour.
			if (_data.get((int)ReturnedIndex).get("color").toString().equals("")) {
				foldername.setTextColor(0xFF000000);
				_RoundedCorners(foldername, 40, "#00FFFFFF");
			}
			else {
				foldername.setTextColor(0xFFFFFFFF);
				_RoundedCorners(foldername, 40, _data.get((int)ReturnedIndex).get("color").toString());
			}
			
			options.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v) {
					// Each tap builds a new popup with two entries; the click handler matches them
					// by title.
					PopupMenu popup = new PopupMenu(ManagefoldersActivity.this, options);
					final Menu menu = popup.getMenu();
					menu.add("Edit");
					menu.add("Delete");
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The cases must match the titles added above; any other title returns
							// false.
							switch(item.getTitle().toString()) {
								case "Edit":
								{
									// Like a row click, the sorted position is mapped back through
									// the name to get the folder's id.
									_GetIndexOfKeyValue(Folders, "name", FolderNames.get(_position));
									_ShowEditFolderDialog(Folders.get((int)ReturnedIndex).get("id").toString());
								}
								return true;
								case "Delete":
								{
									_GetIndexOfKeyValue(Folders, "name", FolderNames.get(_position));
									_ConfirmDeleteFolder(Folders.get((int)ReturnedIndex).get("id").toString());
								}
								return true;
								default: return false;
							}
						}
					});
					popup.show();
				}
			});
			
			return _view;
		}
	}
}
