/*
 * Lets the user pick an app color theme from a fixed list of sixteen colors, previews the choice
 * live on the action bar and status bar, and stores it encrypted in the "settings" preferences.
 * onCreate binds views and listeners, then initializeLogic loads English strings, decrypts the
 * premium flag and the saved color, builds two parallel lists of names and hex codes, and marks
 * the saved color's row. Tapping a row updates selectedColor and selectedPosition, which the
 * adapter reads to draw the checkmark. Save encrypts and writes the color only when the premium
 * flag decrypted to "True"; otherwise it offers the premium screen. The crypto helpers hand
 * results back through the EncryptedText, DecryptedText and error fields instead of return values,
 * so a caller must read those fields right after each call.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class ChangecolorsActivity extends AppCompatActivity {

	private String statusBarColor = "";
	private boolean ChooseColor = false;
	private boolean CustomColor = false;
	/**
	 * Current color as "#RRGGBB". It is set from the saved setting at start and from row taps,
	 * read by _updateColor and written on Save.
	 */
	private String selectedColor = "";
	/**
	 * Scratch value overwritten by getView for each row it draws; it holds nothing between calls.
	 */
	private String color = "";
	/**
	 * Index of the checked row, or -1 when no row matches. It is a double but is compared directly
	 * against int list positions in getView.
	 */
	private double selectedPosition = 0;
	private HashMap<String, Object> indivColorMap = new HashMap<>();
	/**
	 * Search index for the saved color. It advances only on a mismatch, so it always equals the
	 * loop counter.
	 */
	private double findSavedColorNum = 0;
	/**
	 * Output of _AES_Encrypt_KeyStore: "iv&ciphertext" in URL-safe Base64, or empty after a
	 * failure.
	 */
	private String EncryptedText = "";
	private String EncryptionError = "";
	/**
	 * Output of _AES_Decrypt_KeyStore. It stays empty when decryption fails, and DecryptionError
	 * then holds the reason.
	 */
	private String DecryptedText = "";
	private String DecryptionError = "";
	private boolean containsAlias = false;
	/**
	 * Base64 of the unwrapped key-encryption key on devices below API 23. Empty means not loaded
	 * yet; once set, _GetKEK skips the RSA unwrap.
	 */
	private String KEK_L = "";
	/**
	 * Set only by _checkIfHasPremium and checked by the Save handler.
	 */
	private boolean hasPremium = false;

	/**
	 * Parallel to colorHexList: the entry at index i in each list describes the same color, and
	 * getView relies on that pairing.
	 */
	private ArrayList<HashMap<String, Object>> colorNameList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> colorHexList = new ArrayList<>();

	/**
	 * One Intent reused for each trip to the premium screen; its flags and class are reset before
	 * every start.
	 */
	private Intent viewScreen = new Intent();
	private SharedPreferences Settings;
	/**
	 * Holds, below API 23, the RSA-wrapped key-encryption key under "KEK" and one KEK-wrapped AES
	 * key per setting name.
	 */
	private SharedPreferences keysFile;
	/**
	 * Holds the encrypted premium flag under "has premium", which _checkIfHasPremium reads.
	 */
	private SharedPreferences Secure;
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	private HashMap<String, Object> LayoutStrings = new HashMap<>();

	private LinearLayout actionbar;
	private LinearLayout linear12;
	private ImageView back;
	private TextView actionbartext;
	private LinearLayout linear10;
	private LinearLayout savebtn;
	private TextView savebtntxt;
	private ImageView savebtnimage;
	private LinearLayout linear5;
	private LinearLayout linear11;
	private ListView colorlistview;
	private AlertDialog.Builder premium;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.changecolors);
		// Views must be bound before initializeLogic, because it writes text into them and sets
		// the list adapter.
		initialize(_savedInstanceState);
		initializeLogic();
	}

	private void initialize(Bundle _savedInstanceState) {

		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		linear12 = (LinearLayout) findViewById(R.id.linear12);
		back = (ImageView) findViewById(R.id.back);
		actionbartext = (TextView) findViewById(R.id.actionbartext);
		linear10 = (LinearLayout) findViewById(R.id.linear10);
		savebtn = (LinearLayout) findViewById(R.id.savebtn);
		savebtntxt = (TextView) findViewById(R.id.savebtntxt);
		savebtnimage = (ImageView) findViewById(R.id.savebtnimage);
		linear5 = (LinearLayout) findViewById(R.id.linear5);
		linear11 = (LinearLayout) findViewById(R.id.linear11);
		colorlistview = (ListView) findViewById(R.id.colorlistview);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		premium = new AlertDialog.Builder(this);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});

		savebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Without premium the chosen color has still been previewed on screen, but nothing
				// is written, so it reverts the next time this screen opens.
				if (hasPremium) {
					// The color is stored as ciphertext under the preference key "color", and
					// initializeLogic decrypts it from the same key.
					_SetEncryptedSettings(Settings, "color", selectedColor);
					finish();
				} else {
					premium.setTitle(LanguageStrings.get("DIALOG_PREMIUM_FEATURE_TITLE").toString());
					premium.setMessage(LanguageStrings.get("DIALOG_PREMIUM_FEATURE_MESSAGE").toString());
					premium.setPositiveButton(LanguageStrings.get("BUTTON_CHECK_IT_OUT").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							// SINGLE_TOP keeps a second copy from being stacked when the premium
							// screen is already on top.
							viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							viewScreen.setClass(getApplicationContext(), PremiumActivity.class);
							startActivity(viewScreen);
						}
					});
					premium.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {

						}
					});
					premium.create().show();
				}
			}
		});

		colorlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, final int _position, long _id) {

				// The hex code is read from colorHexList at the tapped position, relying on its
				// order matching the names shown.
				selectedColor = colorHexList.get((int) _position).get("hex").toString();
				_updateColor();
				selectedPosition = _position;
				((BaseAdapter) colorlistview.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	private void initializeLogic() {
		// Must run first: the color names and dialog texts below are all looked up in
		// LanguageStrings.
		_LoadLanguage();
		// Starts with no checked row; the search below sets a real index only when the saved color
		// is in the list.
		selectedPosition = -1;
		_setElevation(actionbar, 10);
		_SetRipples();
		_checkIfHasPremium();
		// Decrypts the stored color into DecryptedText. _updateColor then needs a "#RRGGBB"
		// string, since it slices fixed character ranges and parses the value as a color.
		_GetEncryptedSettings(Settings, "color");
		selectedColor = DecryptedText;
		_updateColor();
		colorNameList.clear();
		colorHexList.clear();
		// A new map is made for every entry because each list keeps a reference to its map;
		// reusing one map would make every row show the last value put.
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_PINK").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#E91E63");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_RED").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#E53935");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_DEEP_ORANGE").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#FF5722");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_ORANGE").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#FF9800");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_YELLOW").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#FDD835");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_GREEN").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#43A047");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_TEAL").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#009688");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_CYAN").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#00BCD4");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_BLUE_1").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#2196F3");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		// Builds the label "Blue 2 (Default)" from two string keys joined by a space.
		indivColorMap.put("name", LanguageStrings.get("COLOR_BLUE_2").toString().concat(" ".concat(LanguageStrings.get("COLOR_DEFAULT").toString())));
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#1E88E5");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_BLUE_3").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#1976D2");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_INDIGO").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#3F51B5");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_DEEP_PURPLE").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#673AB7");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_PURPLE").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#9C27B0");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_BLUE_GREY").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#607D8B");
		colorHexList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("name", LanguageStrings.get("COLOR_BROWN").toString());
		colorNameList.add(indivColorMap);
		indivColorMap = new HashMap<>();
		indivColorMap.put("hex", "#795548");
		colorHexList.add(indivColorMap);
		findSavedColorNum = 0;
		// Case-insensitive match against each hex code. For example, a saved "#1e88e5" matches
		// index 9, the "Blue 2 (Default)" row, and the loop stops there.
		for (int _repeat27 = 0; _repeat27 < colorHexList.size(); _repeat27++) {
			if (colorHexList.get((int) (findSavedColorNum)).get("hex").toString().toUpperCase().equals(selectedColor.toUpperCase())) {
				selectedPosition = findSavedColorNum;
				break;
			} else {
				findSavedColorNum++;
			}
		}
		// The adapter gets only the name list, but its getView also reads colorHexList by the same
		// position.
		colorlistview.setAdapter(new ColorlistviewAdapter(colorNameList));
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}

	private void _setElevation(final View _view, final double _val) {
		// Elevation exists only from API 21, so older devices keep a flat action bar.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			_view.setElevation((float) _val);
		}
	}

	/**
	 * Colors the action bar with the selected color and the status bar with a darker shade, for
	 * example #1E88E5: 30→28, 136→128, 229→215, giving #1C80D7.
	 */
	private void _updateColor() {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Status bar uses the selected color darkened by 6%
			int r = Integer.valueOf(selectedColor.substring(1, 3), 16);
			int g = Integer.valueOf(selectedColor.substring(3, 5), 16);
			int b = Integer.parseInt(selectedColor.substring(5, 7), 16);
			// Each channel is reduced by 6% and rounded, so the result stays within 0–255 and fits
			// in two hex digits.
			int darkenR = (int) Math.round(r - (r * 0.060D));
			int darkenG = (int) Math.round(g - (g * 0.060D));
			int darkenB = (int) Math.round(b - (b * 0.060D));
			String statusbgcolor = String.format("#%02X%02X%02X", darkenR, darkenG, darkenB);
			Window window = getWindow();
			// The status bar color takes effect only with translucency cleared and system-bar
			// background drawing turned on.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(statusbgcolor));
		}

		// The action bar is colored on every API level; only the status bar step needs API 21.
		_setBackgroundColor(actionbar, selectedColor);
	}

	/**
	 * Redraws all rows; it does the same thing as the row-click handler's final step.
	 */
	private void _refreshListview() {
		((BaseAdapter) colorlistview.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Builds press-feedback backgrounds with a rounded mask. It matches Drawables except for the
	 * corner radius of the mask.
	 */
	public static class CircleDrawables {

		/**
		 * Below Lollipop, a state list shows white while pressed and transparent otherwise
		 * ("#00ffffff" has zero alpha). From Lollipop, a ripple in the given color is drawn over a
		 * transparent layer and clipped to the rounded mask.
		 */
		public static Drawable getSelectableDrawableFor(final int color) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				final StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				return stateListDrawable;
			}
			else {
				return new RippleDrawable(ColorStateList.valueOf(color), new ColorDrawable(Color.parseColor("#00ffffff")), CircleDrawables.getRippleColor(color));
			}
		}

		private static Drawable getRippleColor(int _color) {
			// Every corner radius is set to 80, so the mask's ends are rounded, which is what
			// gives a circular ripple on a small view such as the back icon.
			float[] ripple_radius = new float[180];
			Arrays.fill(ripple_radius, 80);
			RoundRectShape round_rect_shape = new RoundRectShape(ripple_radius, null, null);
			ShapeDrawable shap_drawabl = new ShapeDrawable(round_rect_shape);
			shap_drawabl.getPaint().setColor(_color);
			return shap_drawabl;
		}

		private static int lightenOrDarken(int color, double fraction) {
			if (canLighten(color, fraction)) {
				return lighten(color, fraction);

			}
			else {
				return darken(color, fraction);
			}
		}

		/**
		 * Scales each RGB channel by (1 + fraction) and caps it at 255, keeping alpha. With
		 * fraction 0.2, a channel of 200 becomes 240 and 220 becomes 255.
		 */
		private static int lighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = (int) lightenColor(red, fraction);
			green = (int) lightenColor(green, fraction);
			blue = (int) lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		/**
		 * Scales each RGB channel by (1 − fraction) with a floor of 0, keeping alpha. With
		 * fraction 0.06, a channel of 100 becomes 94.
		 */
		private static int darken(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = (int) darkenColor(red, fraction);
			green = (int) darkenColor(green, fraction);
			blue = (int) darkenColor(blue, fraction);
			int alpha = Color.alpha(color);

			return Color.argb(alpha, red, green, blue);
		}

		private static boolean canLighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return (canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction));
		}

		private static boolean canLightenComponent(int _colorComponent, double _fraction) {
			int _red = Color.red(_colorComponent);
			int _green = Color.green(_colorComponent);
			int _blue = Color.blue(_colorComponent);
			return ((_red + (_red * _fraction)) < 255) && ((_green * _fraction) + _green) < 255 && ((_blue + (_blue * _fraction)) < 255);
		}

		/**
		 * Truncates toward zero after scaling, so 0.5 of 25 gives 12.
		 */
		private static int darkenColor(int color, double fraction) {
			return (int) Math.max(color - (color * fraction), 0);
		}

		private static int lightenColor(int color, double fraction) {
			return (int) Math.min(color + (color * fraction), 255);
		}

	}

	/**
	 * Same press feedback as CircleDrawables, but its mask has zero corner radii, so the ripple
	 * fills a sharp rectangle.
	 */
	public static class Drawables {

		public static Drawable getSelectableDrawableFor(final int color) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				final StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				return stateListDrawable;
			}
			else {
				return new RippleDrawable(ColorStateList.valueOf(color), new ColorDrawable(Color.parseColor("#00ffffff")), Drawables.getRippleColor(color));
			}
		}

		private static Drawable getRippleColor(int _color) {
			// Eight radii cover the four corners as x/y pairs; all set to 0 give square corners.
			float[] ripple_radius = new float[8];
			Arrays.fill(ripple_radius, 0);
			RoundRectShape round_rect_shape = new RoundRectShape(ripple_radius, null, null);
			ShapeDrawable shap_drawabl = new ShapeDrawable(round_rect_shape);
			shap_drawabl.getPaint().setColor(_color);
			return shap_drawabl;
		}

		private static int lightenOrDarken(int color, double fraction) {
			if (canLighten(color, fraction)) {
				return lighten(color, fraction);

			}
			else {
				return darken(color, fraction);
			}
		}

		private static int lighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = (int) lightenColor(red, fraction);
			green = (int) lightenColor(green, fraction);
			blue = (int) lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}

		private static int darken(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = (int) darkenColor(red, fraction);
			green = (int) darkenColor(green, fraction);
			blue = (int) darkenColor(blue, fraction);
			int alpha = Color.alpha(color);

			return Color.argb(alpha, red, green, blue);
		}

		private static boolean canLighten(int color, double fraction) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return (canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction));
		}

		private static boolean canLightenComponent(int _colorComponent, double _fraction) {
			int _red = Color.red(_colorComponent);
			int _green = Color.green(_colorComponent);
			int _blue = Color.blue(_colorComponent);
			return ((_red + (_red * _fraction)) < 255) && ((_green * _fraction) + _green) < 255 && ((_blue + (_blue * _fraction)) < 255);
		}

		private static int darkenColor(int color, double fraction) {
			return (int) Math.max(color - (color * fraction), 0);
		}

		private static int lightenColor(int color, double fraction) {
			return (int) Math.min(color + (color * fraction), 255);
		}

	}

	private void _ShowCircularRipple(final View _view) {
		// A light grey ripple color is used for the back button; setClickable makes the view
		// respond to press states.
		_view.setBackground(CircleDrawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_view.setClickable(true);
	}

	private void _showSquareRipple(final View _view) {
		_view.setBackground(Drawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_view.setClickable(true);
	}

	private void _setRippleView() {

	}

	/**
	 * Makes sure a key exists for _Name. From API 23 it is an AES-GCM key kept in the Android
	 * keystore under that alias. Below API 23 it is an AES key wrapped and stored in keysFile.
	 * Existing keys are left alone, so repeated calls reuse them. Any failure shows an error and
	 * closes the screen.
	 */
	private void _GenerateKeyStoreKey(final String _Name) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// Loading with null is how the Android keystore is opened; it takes no stream or
			// password.
			keyStore.load(null);
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				containsAlias = keyStore.containsAlias(_Name);
				if (!containsAlias) {
					// Padding is none because GCM is a stream-like mode; the keystore rejects
					// cipher settings that differ from these at use time.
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
				// One RSA pair, under the fixed alias "RSA Key", is shared by every setting name,
				// so it is created only once.
				if (!containsAlias) {
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// The self-signed certificate the keystore builds for the pair is valid for 30
					// years from now.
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
				// The 16-byte KEK is created once, encrypted with the RSA public key, and stored
				// in Base64; the plain bytes are zeroed right after encryption.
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
					// commit writes synchronously, so _GetKEK, which reads it on the next line,
					// sees the new value.
					keysFile.edit().putString("KEK", KEK_New).commit();
				}
				// Loads KEK_L from the stored KEK, unless an earlier call has already cached it.
				_GetKEK();
				if (keysFile.getString(_Name, "").equals("")) {
					byte[] encodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec kek = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
					Arrays.fill(encodedKey, (byte) 0);
					byte[] key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					// No IV is passed, so the provider picks a random one, which getIV returns so
					// it can be saved with the ciphertext.
					c.init(Cipher.ENCRYPT_MODE, kek);
					byte[] encryptedKeyB64 = c.doFinal(key);
					Arrays.fill(key, (byte) 0);
					byte[] iv = c.getIV();
					// Stored as Base64(iv) + "&" + Base64(wrapped key). The encrypt and decrypt
					// helpers split on "&" to recover both parts.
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
	 * Encrypts _NormalText as UTF-8 with AES-GCM under the key for _KeyName. The result goes into
	 * EncryptedText and a failure message into EncryptionError. The key must already exist, which
	 * _SetEncryptedSettings ensures by generating it first.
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
				// A fresh random IV is chosen on each call, so encrypting the same text twice
				// gives different output.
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
					// The per-name key is unwrapped with the KEK, using the IV saved beside it and
					// a 128-bit GCM tag; a tampered entry makes doFinal throw.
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
					// No wrapped key is stored under this name, so no encryption is attempted and
					// EncryptedText stays empty.
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// Base64 encoding without the NO_WRAP flag ends each part with a newline; trimming
			// drops the trailing one, and decoding ignores the newline left before "&".
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			// Every failure, including a missing keystore entry or a bad tag, ends up here, with
			// EncryptedText left at whatever was set before the throw.
			EncryptionError = e.getMessage();
		}
	}

	/**
	 * Reverses _AES_Encrypt_KeyStore: it splits "iv&ciphertext", decodes both parts as URL-safe
	 * Base64, and decrypts them with a 128-bit GCM tag check. The plain text goes into
	 * DecryptedText, or the reason for failure into DecryptionError.
	 */
	private void _AES_Decrypt_KeyStore(final String _keyAlias, final String _EncryptedText) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry) keyStore.getEntry(_keyAlias, null);
				// An empty or unset input splits into a single element, so split[1] throws and the
				// catch below records the error, leaving DecryptedText empty.
				String[] split = _EncryptedText.split("&");
				byte[] iv = Base64.decode(split[0], Base64.URL_SAFE);
				byte[] key = Base64.decode(split[1], Base64.URL_SAFE);
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.DECRYPT_MODE, secret.getSecretKey(), new GCMParameterSpec(128, iv));
				byte[] vals = c.doFinal(key);
				DecryptedText = new String(vals, "UTF-8");
				// The decrypted bytes are zeroed once they have been copied into the String.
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
					// The second stage uses the IV stored in the ciphertext itself, not the one
					// from the wrapped key entry.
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

			// Trims the decrypted text of surrounding whitespace before callers compare it, for
			// example against "True".
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}

	/**
	 * Below API 23, decrypts the stored KEK with the RSA private key and caches it as Base64 in
	 * KEK_L. It does nothing from API 23, or once KEK_L is set.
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
				// The stream is read one byte at a time into a list, because the decrypted length
				// is not known in advance; the bytes are then copied into an exact-size array.
				while ((nextByte = cipherInputStream.read()) != -1) {
					values.add((byte) nextByte);
				}
				byte[] bytes = new byte[values.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = values.get(i).byteValue();
				}
				KEK_L = Base64.encodeToString(bytes, Base64.DEFAULT);
				// Only the raw byte copy is zeroed; the Base64 form stays in KEK_L for later
				// calls.
				Arrays.fill(bytes, (byte) 0);
			}
		} catch (Exception e) {
			// Unlike key creation, a failure here only shows a message and leaves KEK_L empty; the
			// screen stays open.
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
		}
	}

	/**
	 * Order matters: the key is created before encrypting, and whatever is in EncryptedText
	 * afterwards is written, even an empty string after a failure.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName, final String _NormalText) {
		_GenerateKeyStoreKey(_KeyName);
		_AES_Encrypt_KeyStore(_KeyName, _NormalText);
		_SharedPreferences.edit().putString(_KeyName, EncryptedText).commit();
	}

	private void _GetEncryptedSettings(final SharedPreferences _SharedPreferences, final String _KeyName) {
		// A missing preference is passed as an empty string, which the decrypt step turns into an
		// error rather than a result.
		_AES_Decrypt_KeyStore(_KeyName, _SharedPreferences.getString(_KeyName, ""));
	}

	private void _checkIfHasPremium() {
		_GetEncryptedSettings(Secure, "has premium");
		// Only the exact decrypted text "True" grants premium; an empty result from any failure
		// counts as no premium.
		if (DecryptedText.equals("True")) {
			hasPremium = true;
		} else {
			hasPremium = false;
		}
	}

	private void _setBackgroundColor(final View _view, final String _color) {
		// Color.parseColor throws IllegalArgumentException on text that is not a valid color
		// string.
		_view.setBackgroundColor(Color.parseColor(_color));
	}

	private void _SetRipples() {
		_ShowCircularRipple(back);
		_showSquareRipple(savebtn);
	}

	/**
	 * Loads the English string tables, then puts the layout strings into the views; the views must
	 * already be bound.
	 */
	private void _LoadLanguage() {
		_LoadStrings_EN();
		_SetLayoutStrings();
	}

	private void _LoadStrings_EN() {
		_LoadLayoutStrings_EN();
		// Keys used elsewhere must exist here, since callers call toString on the looked-up value
		// without a null check.
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("BUTTON_CANCEL", "Cancel");
		LanguageStrings.put("BUTTON_CHECK_IT_OUT", "Check it out");
		LanguageStrings.put("COLOR_BLUE_1", "Blue 1");
		LanguageStrings.put("COLOR_BLUE_2", "Blue 2");
		LanguageStrings.put("COLOR_BLUE_3", "Blue 3");
		LanguageStrings.put("COLOR_BLUE_GREY", "Blue Grey");
		LanguageStrings.put("COLOR_BROWN", "Brown");
		LanguageStrings.put("COLOR_CYAN", "Cyan");
		LanguageStrings.put("COLOR_DEEP_ORANGE", "Deep Orange");
		LanguageStrings.put("COLOR_DEEP_PURPLE", "Deep Purple");
		LanguageStrings.put("COLOR_DEFAULT", "(Default)");
		LanguageStrings.put("COLOR_GREEN", "Green");
		LanguageStrings.put("COLOR_INDIGO", "Indigo");
		LanguageStrings.put("COLOR_ORANGE", "Orange");
		LanguageStrings.put("COLOR_PINK", "Pink");
		LanguageStrings.put("COLOR_PURPLE", "Purple");
		LanguageStrings.put("COLOR_RED", "Red");
		LanguageStrings.put("COLOR_TEAL", "Teal");
		LanguageStrings.put("COLOR_YELLOW", "Yellow");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("DIALOG_PREMIUM_FEATURE_MESSAGE", "This feature is not available in the free version. Please upgrade to premium to access this, and other features.");
		LanguageStrings.put("DIALOG_PREMIUM_FEATURE_TITLE", "Premium Feature");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
	}

	private void _LoadLayoutStrings_EN() {
		LayoutStrings = new HashMap<>();
		LayoutStrings.put("BUTTON_SAVE", "Save");
		LayoutStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Set Color Theme");
	}

	private void _SetLayoutStrings() {
		actionbartext.setText(LayoutStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		savebtntxt.setText(LayoutStrings.get("BUTTON_SAVE").toString());
	}

	/**
	 * Draws one row per color name, showing the name, a swatch of its hex color and a checkmark on
	 * the row at selectedPosition.
	 */
	public class ColorlistviewAdapter extends BaseAdapter {

		ArrayList<HashMap<String, Object>> _data;

		public ColorlistviewAdapter(ArrayList<HashMap<String, Object>> _arr) {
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
			return _index;
		}

		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(getBaseContext().LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			if (_view == null) {
				// Rows are inflated only when the list has no recycled view to reuse.
				_view = _inflater.inflate(R.layout.color_item, null);
			}

			final LinearLayout linear = (LinearLayout) _view.findViewById(R.id.linear);
			final ImageView checkmark = (ImageView) _view.findViewById(R.id.checkmark);
			final TextView name = (TextView) _view.findViewById(R.id.name);

			name.setText(colorNameList.get((int) _position).get("name").toString());
			color = colorHexList.get((int) _position).get("hex").toString();
			linear.setBackgroundColor(Color.parseColor(color));
			// Both branches set the checkmark explicitly because a recycled row keeps whatever
			// visibility it had before.
			if (selectedPosition < 0) {
				checkmark.setVisibility(View.INVISIBLE);
			} else {
				if (selectedPosition == _position) {
					checkmark.setVisibility(View.VISIBLE);
				} else {
					checkmark.setVisibility(View.INVISIBLE);
				}
			}

			return _view;
		}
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

	/**
	 * Returns a value in [_min, _max] inclusive, for example 1..6 for _min 1 and _max 6; it needs
	 * _max ≥ _min.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}

	/**
	 * Returns, as doubles, the positions the ListView marks as checked; positions recorded as
	 * unchecked are skipped.
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}

	/**
	 * Converts dp to pixels with the screen density, for example 10 dp at density 2.0 gives 20.0
	 * px.
	 */
	@Deprecated
	public float getDip(int _input){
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

}
