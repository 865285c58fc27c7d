/*
 * Generates random passwords from the character classes the user picks, and lets the user copy or
 * clear them or pass them to the add screen. It also keeps start-up records and stores some flags
 * encrypted. onCreate binds views and listeners in initialize, then initializeLogic loads the
 * string maps, the length limits and the saved generator settings; onStart re-applies the
 * decrypted theme color, the encrypted flags and the layout each time the screen returns. A
 * generate click schedules _generatePassword on the shared Timer, and _generatePassword and
 * _checkGeneratedPass call each other until a candidate passes every rule. The AES helpers return
 * nothing: they leave their results in the EncryptedText, DecryptedText and error fields, which
 * callers read right after the call.
 */
package com.fenvotia.securepass;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * All state lives in instance fields shared by UI handlers and TimerTask callbacks; every timer
 * callback here posts its work through runOnUiThread before touching views or these fields.
 */
public class MainActivity extends AppCompatActivity {
	
	/**
	 * One Timer runs every delayed or repeating task in this class (the generation delay, the
	 * back-press reset, the reset-icon spin and the panel hide); onDestroy cancels it, after which
	 * schedule calls would throw.
	 */
	private Timer _timer = new Timer();
	/**
	 * Candidate built by _generatePassword; _checkGeneratedPass tests this field rather than the
	 * text box, so both are set from the same string.
	 */
	private String generatedPassword = "";
	/**
	 * Copy-loop indexes kept as doubles and cast back to int for each get; num drives the list
	 * copies in _generatePassword and chkNum the class checks in _checkGeneratedPass.
	 */
	private double num = 0;
	private String name = "";
	private String password = "";
	/**
	 * Reset to false at the start of every check; any failing rule sets it, and true at the end
	 * triggers another generation.
	 */
	private boolean regenerate = false;
	private boolean containsCorrectChar = false;
	/**
	 * Theme color as "#RRGGBB", decrypted from the "color" setting by _setColor; it stays empty
	 * until onStart runs _setColor, and _EnableButton treats empty as an error.
	 */
	private String savedColor = "";
	private double startTimes = 0;
	private String message = "";
	private String username = "";
	private double chkNum = 0;
	/**
	 * Reset-icon rotation in degrees, counted down from 360 in steps of 20 by the spin task.
	 */
	private double r = 0;
	private String version = "";
	private String whatsNewMessage = "";
	private double mainScrnStartTimes = 0;
	/**
	 * Whether the advanced-options panel is shown; showhidebtn passes its negation to
	 * _showAdvancedSettings, so each tap flips it.
	 */
	private boolean advancedSettings = false;
	/**
	 * Lower length bound, set to 8 in initializeLogic; the seekbar's progress is the length minus
	 * this value, so progress 0 means minLength.
	 */
	private double minLength = 0;
	private String EncryptionKey = "";
	/**
	 * Output channels of _AES_Encrypt_KeyStore and _AES_Decrypt_KeyStore: each call clears its
	 * pair first, then fills either the text or the error. Read them right away, because the next
	 * call overwrites them.
	 */
	private String EncryptedText = "";
	private String DecryptedText = "";
	private String EncryptionError = "";
	private String DecryptionError = "";
	private String newEncryptionKey = "";
	private double versionCode = 0;
	private double prevVersionCode = 0;
	private double defaultPassLength = 0;
	private boolean devMode = false;
	/**
	 * True from a generate click until a candidate is accepted; while it is true, further generate
	 * clicks do nothing.
	 */
	private boolean generating = false;
	private HashMap<String, Object> usageReportMap = new HashMap<>();
	private String NewEncryptionKey = "";
	/**
	 * Read by initializeLogic right after _CheckIfNoDeviceLock sets it; false would show the
	 * not-locked dialog instead of loading the screen.
	 */
	private boolean DeviceLocked = false;
	private boolean containsAlias = false;
	private String errorMsg = "";
	private String DataAlias = "";
	/**
	 * Slide distance in pixels and duration in milliseconds for the advanced panel animation, both
	 * set in _showAdvancedSettings.
	 */
	private double transitionHeight = 0;
	private double transitionTime = 0;
	/**
	 * Cache of the unwrapped key-encryption key as Base64 with DEFAULT flags, used only below API
	 * 23. Empty means not loaded yet; _GetKEK fills it once and later calls reuse it.
	 */
	private String KEK_L = "";
	/**
	 * Corner radius passed to every _SetButtonBackground call; set to 10 in initializeLogic.
	 */
	private double ButtonRoundedCorners = 0;
	private boolean hasPremium = false;
	/**
	 * True when the activity was launched without a non-empty "last activity" extra; only then
	 * does initializeLogic count the start and open the startup screen.
	 */
	private boolean Starting = false;
	private String DataEncryptionKey = "";
	/**
	 * Back presses within the current two-second window; a timer task resets it to 0.
	 */
	private double backPressedTimes = 0;
	private double maxLength = 0;
	/**
	 * Length used by _generatePassword and _SaveConfig. Only in-range text or the seekbar updates
	 * it, so an out-of-range entry leaves the last valid value in place.
	 */
	private double passwordLength = 0;
	private String AppStoreLink = "";
	/**
	 * String tables keyed by constant names and rebuilt by _LoadLanguage; every key read with
	 * get(...).toString() must exist, because a missing key yields null and toString throws.
	 */
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	private HashMap<String, Object> LayoutStrings = new HashMap<>();
	private HashMap<String, Object> DrawerStrings = new HashMap<>();
	
	/**
	 * Character pool for the current generation, rebuilt from the checked class lists on every
	 * _generatePassword call.
	 */
	private ArrayList<String> chars = new ArrayList<>();
	/**
	 * Character classes filled by _loadChars, each entry a one-character string; _generatePassword
	 * copies from them and _checkGeneratedPass tests the password against them.
	 */
	private ArrayList<String> lowercase = new ArrayList<>();
	private ArrayList<String> UPPERCASE = new ArrayList<>();
	private ArrayList<String> Symbols = new ArrayList<>();
	private ArrayList<String> Numbers = new ArrayList<>();
	private ArrayList<String> passwordNames = new ArrayList<>();
	private ArrayList<String> passwordNamesWBlanks = new ArrayList<>();
	private ArrayList<String> passwordChars = new ArrayList<>();
	private ArrayList<String> advancedSymbols = new ArrayList<>();
	
	/**
	 * Reused animators for the advanced panel slide and the arrow rotation; _showAdvancedSettings
	 * reconfigures them before each animated start.
	 */
	private ObjectAnimator dropdownanimation = new ObjectAnimator();
	private ObjectAnimator dropdownbtnrotation = new ObjectAnimator();
	/**
	 * One Intent reused for every screen launch; extras put for one launch stay on it, so a later
	 * target may see keys such as "password" or "edit" left from an earlier navigation.
	 */
	private Intent viewScreen = new Intent();
	/**
	 * Reused ACTION_VIEW intent for the feedback, rate and website links; each handler overwrites
	 * its data URI.
	 */
	private Intent openLink = new Intent();
	
	private Toolbar _toolbar;
	private DrawerLayout _drawer;
	private LinearLayout actionbar;
	private LinearLayout linear15;
	private ScrollView wholethingvscroll;
	private ImageView optiondrawerbtn;
	private TextView actionbartext;
	private LinearLayout settingslinear;
	private ImageView options;
	private LinearLayout menulinear;
	private LinearLayout linear24;
	private LinearLayout savecurrentconfigbtn;
	private LinearLayout resetbtn;
	private TextView textview9;
	private ImageView savecurrentconfig;
	private TextView textview8;
	private ImageView reset;
	private LinearLayout wholethinglinear;
	private LinearLayout linear22;
	private LinearLayout gensettingslinear;
	private LinearLayout moresettingsvlinear;
	private LinearLayout lengthlinear;
	private LinearLayout middlebar;
	private LinearLayout passwordlinearouter;
	private LinearLayout optionslinear;
	private TextView textview3;
	private LinearLayout includelinear;
	private LinearLayout lowercase_uppercase;
	private LinearLayout numbers_symbols;
	private LinearLayout lowercaselinear;
	private LinearLayout uppercaselinear;
	private CheckBox lowercasecheckbox;
	private CheckBox uppercasecheckbox;
	private LinearLayout numberslinear;
	private LinearLayout symbolslinear;
	private CheckBox numberscheckbox;
	private CheckBox symbolscheckbox;
	private LinearLayout advancedlinear;
	private LinearLayout linear23;
	private CheckBox advancedsymbols;
	private CheckBox excludesimilarchars;
	private ImageView showhidebtn;
	private TextView lengthtxt;
	private EditText length;
	private SeekBar seekbar1;
	private Button generate;
	private HorizontalScrollView passwordhscroll;
	private LinearLayout passwordlinearinner;
	private EditText passwordedittext;
	private Button copy;
	private Button clear;
	private Button save;
	private AlertDialog.Builder keyError;
	private LinearLayout _drawer_drawerlinear;
	private LinearLayout _drawer_backlinear;
	private LinearLayout _drawer_topdivider;
	private ScrollView _drawer_menusvscroll;
	private ImageView _drawer_closedrawer;
	private LinearLayout _drawer_menuslinear;
	private LinearLayout _drawer_actionbar;
	private TextView _drawer_menutextview;
	private LinearLayout _drawer_generatebtn;
	private LinearLayout _drawer_vaultbtn;
	private LinearLayout _drawer_backuprestorebtn;
	private LinearLayout _drawer_settingsbtn;
	private LinearLayout _drawer_linear14;
	private TextView _drawer_abouttextview;
	private LinearLayout _drawer_aboutbtn;
	private LinearLayout _drawer_feedbackbtn;
	private LinearLayout _drawer_ratebtn;
	private LinearLayout _drawer_webpagebtn;
	private LinearLayout _drawer_linear13;
	private LinearLayout _drawer_upgradebtn;
	private LinearLayout _drawer_linear18;
	private LinearLayout _drawer_linear10;
	private ImageView _drawer_imageview19;
	private TextView _drawer_textview7;
	private TextView _drawer_premiumbadge;
	private ImageView _drawer_imageview1;
	private TextView _drawer_generatetxt;
	private ImageView _drawer_imageview2;
	private TextView _drawer_vaulttxt;
	private ImageView _drawer_imageview9;
	private TextView _drawer_backuprestoretxt;
	private ImageView _drawer_imageview3;
	private TextView _drawer_settingstxt;
	private LinearLayout _drawer_divider1;
	private ImageView _drawer_imageview6;
	private TextView _drawer_abouttxt;
	private ImageView _drawer_imageview11;
	private TextView _drawer_feedbacktxt;
	private ImageView _drawer_imageview16;
	private TextView _drawer_ratetxt;
	private ImageView _drawer_imageview12;
	private TextView _drawer_websitetxt;
	private LinearLayout _drawer_divider2;
	private ImageView _drawer_imageview10;
	private TextView _drawer_upgradebtntxt;
	/**
	 * Generator config stored as "True"/"False" strings, user options such as "enable
	 * flag_secure", and the encrypted "color" value.
	 */
	private SharedPreferences Settings;
	private AlertDialog.Builder whatsNew;
	/**
	 * Flags shared with other screens: "quit app" makes onStart finish this activity, and
	 * "finished initialization" equal to "False" makes onStart skip its theming work.
	 */
	private SharedPreferences temp;
	private AlertDialog.Builder deviceNotSupported;
	private SharedPreferences Data;
	/**
	 * Holds the encrypted "has premium" and "dev mode" flags, written through
	 * _SetEncryptedSettings.
	 */
	private SharedPreferences Secure;
	/**
	 * Bookkeeping values: start count, version name and code, the what's-new text and the rating
	 * link.
	 */
	private SharedPreferences AppData;
	/**
	 * Used below API 23 only: holds the RSA-wrapped "KEK" and, under each setting name, that
	 * setting's AES key wrapped by the KEK.
	 */
	private SharedPreferences keysFile;
	private AlertDialog.Builder deviceNotLocked;
	
	private TimerTask CheckIfTaskComplete;
	private TimerTask buttonAnimation;
	/**
	 * Shared slot: the generate button and onBackPressed both store their pending task here, so
	 * the cancel in onBackPressed also stops a generation that has not run yet.
	 */
	private TimerTask delay;
	private TimerTask delayHide;
	
	/**
	 * The layout must be set before initialize looks views up, and initializeLogic needs those
	 * views and preference handles.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * Binds every view and preference file to its field and attaches all listeners; it reads no
	 * saved state, so these listeners may first fire when initializeLogic loads the defaults.
	 */
	private void initialize(Bundle _savedInstanceState) {
		_toolbar = (Toolbar) findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The toolbar's navigation icon is routed to onBackPressed, so it counts toward the
		// double-press exit.
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
		});
		_drawer = (DrawerLayout) findViewById(R.id._drawer);
		ActionBarDrawerToggle _toggle = new ActionBarDrawerToggle(MainActivity.this, _drawer, _toolbar, R.string.app_name, R.string.app_name);
		_drawer.addDrawerListener(_toggle);
		_toggle.syncState();
		// Drawer views are looked up inside _nav_view because the drawer layout reuses ids such as
		// actionbar; scoping keeps _drawer_actionbar apart from the main actionbar found through
		// the activity.
		LinearLayout _nav_view = (LinearLayout) findViewById(R.id._nav_view);
		
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		linear15 = (LinearLayout) findViewById(R.id.linear15);
		wholethingvscroll = (ScrollView) findViewById(R.id.wholethingvscroll);
		optiondrawerbtn = (ImageView) findViewById(R.id.optiondrawerbtn);
		actionbartext = (TextView) findViewById(R.id.actionbartext);
		settingslinear = (LinearLayout) findViewById(R.id.settingslinear);
		options = (ImageView) findViewById(R.id.options);
		menulinear = (LinearLayout) findViewById(R.id.menulinear);
		linear24 = (LinearLayout) findViewById(R.id.linear24);
		savecurrentconfigbtn = (LinearLayout) findViewById(R.id.savecurrentconfigbtn);
		resetbtn = (LinearLayout) findViewById(R.id.resetbtn);
		textview9 = (TextView) findViewById(R.id.textview9);
		savecurrentconfig = (ImageView) findViewById(R.id.savecurrentconfig);
		textview8 = (TextView) findViewById(R.id.textview8);
		reset = (ImageView) findViewById(R.id.reset);
		wholethinglinear = (LinearLayout) findViewById(R.id.wholethinglinear);
		linear22 = (LinearLayout) findViewById(R.id.linear22);
		gensettingslinear = (LinearLayout) findViewById(R.id.gensettingslinear);
		moresettingsvlinear = (LinearLayout) findViewById(R.id.moresettingsvlinear);
		lengthlinear = (LinearLayout) findViewById(R.id.lengthlinear);
		middlebar = (LinearLayout) findViewById(R.id.middlebar);
		passwordlinearouter = (LinearLayout) findViewById(R.id.passwordlinearouter);
		optionslinear = (LinearLayout) findViewById(R.id.optionslinear);
		textview3 = (TextView) findViewById(R.id.textview3);
		includelinear = (LinearLayout) findViewById(R.id.includelinear);
		lowercase_uppercase = (LinearLayout) findViewById(R.id.lowercase_uppercase);
		numbers_symbols = (LinearLayout) findViewById(R.id.numbers_symbols);
		lowercaselinear = (LinearLayout) findViewById(R.id.lowercaselinear);
		uppercaselinear = (LinearLayout) findViewById(R.id.uppercaselinear);
		lowercasecheckbox = (CheckBox) findViewById(R.id.lowercasecheckbox);
		uppercasecheckbox = (CheckBox) findViewById(R.id.uppercasecheckbox);
		numberslinear = (LinearLayout) findViewById(R.id.numberslinear);
		symbolslinear = (LinearLayout) findViewById(R.id.symbolslinear);
		numberscheckbox = (CheckBox) findViewById(R.id.numberscheckbox);
		symbolscheckbox = (CheckBox) findViewById(R.id.symbolscheckbox);
		advancedlinear = (LinearLayout) findViewById(R.id.advancedlinear);
		linear23 = (LinearLayout) findViewById(R.id.linear23);
		advancedsymbols = (CheckBox) findViewById(R.id.advancedsymbols);
		excludesimilarchars = (CheckBox) findViewById(R.id.excludesimilarchars);
		showhidebtn = (ImageView) findViewById(R.id.showhidebtn);
		lengthtxt = (TextView) findViewById(R.id.lengthtxt);
		length = (EditText) findViewById(R.id.length);
		seekbar1 = (SeekBar) findViewById(R.id.seekbar1);
		generate = (Button) findViewById(R.id.generate);
		passwordhscroll = (HorizontalScrollView) findViewById(R.id.passwordhscroll);
		passwordlinearinner = (LinearLayout) findViewById(R.id.passwordlinearinner);
		passwordedittext = (EditText) findViewById(R.id.passwordedittext);
		copy = (Button) findViewById(R.id.copy);
		clear = (Button) findViewById(R.id.clear);
		save = (Button) findViewById(R.id.save);
		_drawer_drawerlinear = (LinearLayout) _nav_view.findViewById(R.id.drawerlinear);
		_drawer_backlinear = (LinearLayout) _nav_view.findViewById(R.id.backlinear);
		_drawer_topdivider = (LinearLayout) _nav_view.findViewById(R.id.topdivider);
		_drawer_menusvscroll = (ScrollView) _nav_view.findViewById(R.id.menusvscroll);
		_drawer_closedrawer = (ImageView) _nav_view.findViewById(R.id.closedrawer);
		_drawer_menuslinear = (LinearLayout) _nav_view.findViewById(R.id.menuslinear);
		_drawer_actionbar = (LinearLayout) _nav_view.findViewById(R.id.actionbar);
		_drawer_menutextview = (TextView) _nav_view.findViewById(R.id.menutextview);
		_drawer_generatebtn = (LinearLayout) _nav_view.findViewById(R.id.generatebtn);
		_drawer_vaultbtn = (LinearLayout) _nav_view.findViewById(R.id.vaultbtn);
		_drawer_backuprestorebtn = (LinearLayout) _nav_view.findViewById(R.id.backuprestorebtn);
		_drawer_settingsbtn = (LinearLayout) _nav_view.findViewById(R.id.settingsbtn);
		_drawer_linear14 = (LinearLayout) _nav_view.findViewById(R.id.linear14);
		_drawer_abouttextview = (TextView) _nav_view.findViewById(R.id.abouttextview);
		_drawer_aboutbtn = (LinearLayout) _nav_view.findViewById(R.id.aboutbtn);
		_drawer_feedbackbtn = (LinearLayout) _nav_view.findViewById(R.id.feedbackbtn);
		_drawer_ratebtn = (LinearLayout) _nav_view.findViewById(R.id.ratebtn);
		_drawer_webpagebtn = (LinearLayout) _nav_view.findViewById(R.id.webpagebtn);
		_drawer_linear13 = (LinearLayout) _nav_view.findViewById(R.id.linear13);
		_drawer_upgradebtn = (LinearLayout) _nav_view.findViewById(R.id.upgradebtn);
		_drawer_linear18 = (LinearLayout) _nav_view.findViewById(R.id.linear18);
		_drawer_linear10 = (LinearLayout) _nav_view.findViewById(R.id.linear10);
		_drawer_imageview19 = (ImageView) _nav_view.findViewById(R.id.imageview19);
		_drawer_textview7 = (TextView) _nav_view.findViewById(R.id.textview7);
		_drawer_premiumbadge = (TextView) _nav_view.findViewById(R.id.premiumbadge);
		_drawer_imageview1 = (ImageView) _nav_view.findViewById(R.id.imageview1);
		_drawer_generatetxt = (TextView) _nav_view.findViewById(R.id.generatetxt);
		_drawer_imageview2 = (ImageView) _nav_view.findViewById(R.id.imageview2);
		_drawer_vaulttxt = (TextView) _nav_view.findViewById(R.id.vaulttxt);
		_drawer_imageview9 = (ImageView) _nav_view.findViewById(R.id.imageview9);
		_drawer_backuprestoretxt = (TextView) _nav_view.findViewById(R.id.backuprestoretxt);
		_drawer_imageview3 = (ImageView) _nav_view.findViewById(R.id.imageview3);
		_drawer_settingstxt = (TextView) _nav_view.findViewById(R.id.settingstxt);
		_drawer_divider1 = (LinearLayout) _nav_view.findViewById(R.id.divider1);
		_drawer_imageview6 = (ImageView) _nav_view.findViewById(R.id.imageview6);
		_drawer_abouttxt = (TextView) _nav_view.findViewById(R.id.abouttxt);
		_drawer_imageview11 = (ImageView) _nav_view.findViewById(R.id.imageview11);
		_drawer_feedbacktxt = (TextView) _nav_view.findViewById(R.id.feedbacktxt);
		_drawer_imageview16 = (ImageView) _nav_view.findViewById(R.id.imageview16);
		_drawer_ratetxt = (TextView) _nav_view.findViewById(R.id.ratetxt);
		_drawer_imageview12 = (ImageView) _nav_view.findViewById(R.id.imageview12);
		_drawer_websitetxt = (TextView) _nav_view.findViewById(R.id.websitetxt);
		_drawer_divider2 = (LinearLayout) _nav_view.findViewById(R.id.divider2);
		_drawer_imageview10 = (ImageView) _nav_view.findViewById(R.id.imageview10);
		_drawer_upgradebtntxt = (TextView) _nav_view.findViewById(R.id.upgradebtntxt);
		keyError = new AlertDialog.Builder(this);
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		whatsNew = new AlertDialog.Builder(this);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		deviceNotSupported = new AlertDialog.Builder(this);
		Data = getSharedPreferences(".data 🔒", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure 🔒", Activity.MODE_PRIVATE);
		AppData = getSharedPreferences(".app_data 🔒", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys 🔒", Activity.MODE_PRIVATE);
		deviceNotLocked = new AlertDialog.Builder(this);
		
		optiondrawerbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.openDrawer(Gravity.START);
			}
		});
		
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Builds a three-item popup on each tap from LanguageStrings; the item titles are
				// compared back to those same strings to pick the action.
				PopupMenu opt = new PopupMenu(MainActivity.this, options);
				Menu popupMenu = opt.getMenu();
				final String option1 = LanguageStrings.get("MENU_OPTIONS_VAULT").toString();
				final String option2 = LanguageStrings.get("MENU_OPTIONS_SETTINGS").toString();
				final String option3 = LanguageStrings.get("MENU_OPTIONS_QUIT").toString();
				String[] menuItems = new String[3];
				menuItems[0] = option1;
				menuItems[1] = option2;
				menuItems[2] = option3;
				for (String menuItem : menuItems) {
					popupMenu.add(menuItem);
				}
				opt.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						String txt = item.getTitle().toString();
						if (txt == option1) {
							// Vault and Settings reuse the drawer buttons' click handlers through
							// performClick, so the popup and the drawer open those screens the
							// same way.
							_drawer_vaultbtn.performClick();
						}
						else if (txt == option2) {
							_drawer_settingsbtn.performClick();
						}
						else if (txt == option3) {
							// Exit marks the window FLAG_SECURE before finishing, which keeps its
							// content out of screenshots and the recents preview while it closes.
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
							
							finish();
						}
						else {
							// Returning false leaves an unmatched item unhandled by this listener.
							return false;
						}
						return true;
					}
				});
				opt.show();
			}
		});
		
		savecurrentconfigbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SaveConfig();
			}
		});
		
		resetbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_resetToDefaults();
			}
		});
		
		lowercasecheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				_updateGenerateButton();
			}
		});
		
		uppercasecheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				_updateGenerateButton();
			}
		});
		
		numberscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				_updateGenerateButton();
			}
		});
		
		symbolscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, final boolean _isChecked) {
				_updateGenerateButton();
				// Advanced symbols depend on symbols: unchecking symbols also unchecks and greys
				// advanced symbols, and _generatePassword reads advanced symbols only inside its
				// symbols branch.
				if (_isChecked) {
					advancedsymbols.setEnabled(true);
					_setCheckboxColor(advancedsymbols, savedColor);
				}
				else {
					advancedsymbols.setEnabled(false);
					advancedsymbols.setChecked(false);
					_setCheckboxColor(advancedsymbols, "#9E9E9E");
				}
			}
		});
		
		showhidebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The toggle is instant (animate is false); the advanced panel flips between shown
				// and hidden on each tap.
				_showAdvancedSettings(!advancedSettings, false);
			}
		});
		
		lengthtxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Tapping the label only turns on select-all for the next time the length field
				// gains focus; it does not move focus there.
				length.setSelectAllOnFocus(true);
			}
		});
		
		length.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				// Validates every edit: empty text, a lone "-", a decimal point, or any number
				// outside minLength..maxLength turns the label red. Only in-range values update
				// passwordLength and move the seekbar; with minLength 8, typing "20" sets progress
				// 12.
				final String _charSeq = _text.toString();
				length.setError(null);
				if (_charSeq.trim().equals("") || _charSeq.trim().equals("-") || _charSeq.trim().contains(".")) {
					lengthtxt.setTextColor(0xFFF44336);
				}
				else {
					if (Double.parseDouble(_charSeq.trim()) < minLength) {
						lengthtxt.setTextColor(0xFFF44336);
					}
					else {
						if (Double.parseDouble(_charSeq.trim()) > maxLength) {
							lengthtxt.setTextColor(0xFFF44336);
						}
						else {
							lengthtxt.setTextColor(0xFF000000);
							passwordLength = Double.parseDouble(_charSeq.trim());
							// setProgress calls back into onProgressChanged, which sets the same
							// text and re-enters this watcher; the loop stops there, because
							// setting a SeekBar to its current progress raises no further change
							// callback.
							seekbar1.setProgress((int)(passwordLength - minLength));
						}
					}
				}
				// setText from the seekbar puts the cursor at the start, so it is moved back to
				// the end after each change.
				length.setSelection(length.length());
				_updateSaveConfigBtn();
			}
			
			@Override
			public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar _seekBar, final int _progressValue, boolean _fromUser) {
				// Example: progress 6 with minLength 8 gives length 14, written to the field as
				// "14", which runs the length watcher.
				passwordLength = minLength + _progressValue;
				length.setText(String.valueOf((long)(passwordLength)));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar _seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar _seekBar) {
				
			}
		});
		
		generate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Ignored while a generation is pending. Checks run in order: empty becomes "0",
				// then "-" or "." is rejected as invalid, then the range is checked; an empty
				// field therefore ends with the "too small" error, since 0 < 8.
				if (!generating) {
					passwordedittext.setText("");
					if (length.getText().toString().trim().equals("")) {
						length.setText("0");
					}
					if (length.getText().toString().trim().contains("-") || length.getText().toString().trim().contains(".")) {
						_EdittextSetError(length, LanguageStrings.get("EDITTEXT_ERROR_LENGTH_INVALID").toString());
						length.requestFocus();
					}
					else {
						if (Double.parseDouble(length.getText().toString().trim()) < minLength) {
							_EdittextSetError(length, LanguageStrings.get("EDITTEXT_ERROR_LENGTH_TOO_SMALL").toString());
							length.requestFocus();
						}
						else {
							if (Double.parseDouble(length.getText().toString().trim()) > maxLength) {
								_EdittextSetError(length, LanguageStrings.get("EDITTEXT_ERROR_LENGTH_TOO_LARGE").toString());
								length.requestFocus();
							}
							else {
								// At least one of the four base classes must be checked, since an
								// empty pool would make SecureRandom.nextInt(0) throw in
								// _generatePassword.
								if ((numberscheckbox.isChecked() || lowercasecheckbox.isChecked()) || (uppercasecheckbox.isChecked() || symbolscheckbox.isChecked())) {
									generating = true;
									passwordedittext.setHint(LayoutStrings.get("EDITTEXT_HINT_PASSWORD_GENERATING").toString());
									// The generation is posted 50 ms later to the UI thread, so
									// the "Generating..." hint set just above is applied before
									// the work starts.
									delay = new TimerTask() {
										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													_generatePassword();
												}
											});
										}
									};
									_timer.schedule(delay, 50);
									passwordedittext.requestFocus();
									passwordedittext.setSelection(passwordedittext.length());
								}
								else {
									SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_NONE_CHECKED").toString());
								}
							}
						}
					}
				}
			}
		});
		
		passwordedittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				// Every edit of the password field, including setText calls from generation and
				// Clear, refreshes the Copy/Clear buttons and the FLAG_SECURE state.
				_updateButtons();
				_updateWindowFlags();
			}
			
			@Override
			public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Copy does nothing when the field is empty. The clipboard notification is posted
				// unless the setting reads exactly "False", so an absent setting counts as on.
				if (!passwordedittext.getText().toString().equals("")) {
					((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("clipboard", passwordedittext.getText().toString()));
					_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_COPIED_TO_CLIPBOARD").toString(), "", 1);
					if (!Settings.getString("clear clipboard notification", "").equals("False")) {
						_CreateNotification();
					}
				}
			}
		});
		
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				passwordedittext.setText("");
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Hands the current password, possibly empty, to AddActivity with "edit" set to
				// "False"; SINGLE_TOP avoids stacking a second AddActivity when one is already on
				// top.
				if (passwordedittext.getText().toString().equals("")) {
					viewScreen.putExtra("password", "");
				}
				else {
					viewScreen.putExtra("password", passwordedittext.getText().toString());
				}
				viewScreen.putExtra("last activity", "main");
				viewScreen.putExtra("edit", "False");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), AddActivity.class);
				startActivity(viewScreen);
			}
		});
		
		_drawer_closedrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.closeDrawer(Gravity.START);
			}
		});
		
		// Empty listeners make these drawer areas clickable, so taps on them are consumed instead
		// of reaching the views below.
		_drawer_menuslinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				
			}
		});
		
		_drawer_actionbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				
			}
		});
		
		_drawer_vaultbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Drawer screens open with CLEAR_TOP, which removes activities above an existing
				// instance of the target; the drawer closes after the launch.
				viewScreen.putExtra("last activity", "main");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				viewScreen.setClass(getApplicationContext(), ViewerActivity.class);
				startActivity(viewScreen);
				_drawer.closeDrawer(Gravity.START);
			}
		});
		
		_drawer_backuprestorebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.putExtra("last activity", "main");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				viewScreen.setClass(getApplicationContext(), BackupActivity.class);
				startActivity(viewScreen);
				_drawer.closeDrawer(Gravity.START);
			}
		});
		
		_drawer_settingsbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.putExtra("last activity", "main");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				viewScreen.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(viewScreen);
				_drawer.closeDrawer(Gravity.START);
			}
		});
		
		_drawer_aboutbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), AboutActivity.class);
				startActivity(viewScreen);
			}
		});
		
		_drawer_feedbackbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				openLink.setAction(Intent.ACTION_VIEW);
				openLink.setData(Uri.parse("https://passgen.example/contact/"));
				startActivity(openLink);
			}
		});
		
		_drawer_ratebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				openLink.setAction(Intent.ACTION_VIEW);
				// The rating link is read from AppData, where initializeLogic stored it.
				openLink.setData(Uri.parse(AppData.getString("app store link", "")));
				startActivity(openLink);
			}
		});
		
		_drawer_webpagebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				openLink.setAction(Intent.ACTION_VIEW);
				openLink.setData(Uri.parse("https://passgen.example/"));
				startActivity(openLink);
			}
		});
		
		_drawer_upgradebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewScreen.setClass(getApplicationContext(), PremiumActivity.class);
				startActivity(viewScreen);
			}
		});
	}
	
	private void initializeLogic() {
		// Strings are loaded first because every dialog and label below reads them. Below API 19
		// only the unsupported dialog is shown; otherwise this sets the limits, records the start,
		// fills the character lists and loads the saved generator settings.
		_LoadLanguage();
		// The toolbar stays hidden; the custom actionbar layout takes its place, and
		// optiondrawerbtn opens the drawer.
		_toolbar.setVisibility(View.GONE);
		ButtonRoundedCorners = 10;
		if (Build.VERSION.SDK_INT >= 19) {
			_CheckIfNoDeviceLock();
			if (DeviceLocked) {
				
				AppStoreLink = "https://play.google.com/store/apps/details?id=com.fenvotia.securepass";
				hasPremium = true;
				whatsNewMessage = LanguageStrings.get("WHAT'S_NEW_MSG").toString();
				DataAlias = "Data Encryption Key";
				minLength = 8;
				maxLength = 40;
				defaultPassLength = 14;
				// The seekbar range is maxLength - minLength = 32 steps, covering lengths 8
				// through 40.
				seekbar1.setMax((int)(maxLength - minLength));
				// Clears any leftover "quit app" request so onStart does not close the new screen
				// at once.
				temp.edit().remove("quit app").commit();
				AppData.edit().putString("app store link", AppStoreLink).commit();
				AppData.edit().putString("what's new", whatsNewMessage).commit();
				Starting = true;
					try {
					// getStringExtra returns null when the extra is missing, so equals throws and
					// the catch keeps Starting true; only a non-empty "last activity" marks a
					// return from another screen.
					if (!getIntent().getStringExtra("last activity").equals("")) {
						Starting = false;
					}
				}catch (Exception e) {
				}
				if (Starting) {
					// While this reads "False", onStart skips color, encrypted flags and layout.
					temp.edit().putString("finished initialization", "False").commit();
					// The start counter is stored as a whole-number string; an empty value is
					// first set to "0", so the first launch stores "1".
					if (AppData.getString("start times", "").equals("")) {
						AppData.edit().putString("start times", "0").commit();
					}
					// Runs before the counter update and may show the what's-new dialog; the
					// startup screen is launched afterwards.
					_updateVersionInfo();
					startTimes = Double.parseDouble(AppData.getString("start times", ""));
					startTimes++;
					AppData.edit().putString("start times", String.valueOf((long)(startTimes))).commit();
					_showStartupScreen();
				}
				// The character lists must be filled before any generation; _loadDefaults then
				// sets the checkboxes and the length text, which fires their listeners.
				_loadChars();
				_loadDefaults();
				// Copy and Clear start disabled because the password field is empty.
				_EnableButton(copy, false);
				_EnableButton(clear, false);
			}
			else {
				deviceNotLocked.setCancelable(false);
				deviceNotLocked.setTitle(LanguageStrings.get("DIALOG_DEVICE_NOT_LOCKED_TITLE").toString());
				deviceNotLocked.setMessage(LanguageStrings.get("DIALOG_DEVICE_NOT_LOCKED_MESSAGE").toString());
				deviceNotLocked.setPositiveButton(LanguageStrings.get("BUTTON_CLOSE").toString(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						finish();
					}
				});
				deviceNotLocked.create().show();
			}
		}
		else {
			deviceNotSupported.setCancelable(false);
			deviceNotSupported.setTitle(LanguageStrings.get("DIALOG_DEVICE_NOT_SUPPORTED_TITLE").toString());
			deviceNotSupported.setMessage(LanguageStrings.get("DIALOG_DEVICE_NOT_SUPPORTED_MESSAGE").toString());
			deviceNotSupported.setPositiveButton(LanguageStrings.get("BUTTON_CLOSE").toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					finish();
				}
			});
			deviceNotSupported.create().show();
		}
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the shared timer drops every pending or repeating task, so none runs after
		// the activity is gone.
		_timer.cancel();
	}
	
	@Override
	public void onStart() {
		// Runs on every return to the screen. A pending "quit app" request finishes the activity
		// first; window flags are refreshed, and once initialization is done the color, dev mode,
		// premium flag and layout are applied again.
		super.onStart();
		if (temp.getString("quit app", "").equals("True")) {
			temp.edit().remove("quit app").commit();
			finish();
		}
		if (Build.VERSION.SDK_INT >= 19) {
			_updateWindowFlags();
			mainScrnStartTimes++;
			if (!temp.getString("finished initialization", "").equals("False")) {
				_setColor();
				_checkIfDevModeOn();
				if (hasPremium) {
					// The in-memory hasPremium value is written to the Secure file, encrypted, on
					// every start; its key is created on first use.
					_SetEncryptedSettings(Secure, "has premium", "True");
				}
				else {
					_SetEncryptedSettings(Secure, "has premium", "False");
				}
				_setLayout();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first press shows a hint and opens a two-second window, and a second press inside it
		// finishes the activity. Presses at 0 s and 1.5 s exit; with presses at 0 s and 2.5 s the
		// counter has been reset, so the second press only shows the hint again.
		backPressedTimes++;
		// Cancels whatever task delay holds, which may be a pending generation rather than an
		// earlier back-press reset.
		_tryToCancelTimer(delay);
		if (backPressedTimes == 1) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_PRESS_BACK_AGAIN_TO_EXIT").toString());
			delay = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							backPressedTimes = 0;
						}
					});
				}
			};
			_timer.schedule(delay, 2000);
		}
		else {
			finish();
		}
	}
	
	
	private void _generatePassword() {
		// Builds the pool in the order digits, lowercase, uppercase, symbols, advanced symbols,
		// then draws each of passwordLength characters on its own with SecureRandom. All four base
		// classes give 10+26+26+13 = 75 characters, or 90 with advanced symbols. The result is
		// shown at once and then checked.
		chars.clear();
		if (numberscheckbox.isChecked()) {
			num = 0;
			for(int _repeat35 = 0; _repeat35 < Numbers.size(); _repeat35++) {
				chars.add(Numbers.get((int)(num)));
				num++;
			}
		}
		if (lowercasecheckbox.isChecked()) {
			num = 0;
			for(int _repeat39 = 0; _repeat39 < lowercase.size(); _repeat39++) {
				chars.add(lowercase.get((int)(num)));
				num++;
			}
		}
		if (uppercasecheckbox.isChecked()) {
			num = 0;
			for(int _repeat40 = 0; _repeat40 < UPPERCASE.size(); _repeat40++) {
				chars.add(UPPERCASE.get((int)(num)));
				num++;
			}
		}
		if (symbolscheckbox.isChecked()) {
			num = 0;
			for(int _repeat41 = 0; _repeat41 < Symbols.size(); _repeat41++) {
				chars.add(Symbols.get((int)(num)));
				num++;
			}
			if (advancedsymbols.isChecked()) {
				num = 0;
				for(int _repeat56 = 0; _repeat56 < advancedSymbols.size(); _repeat56++) {
					chars.add(advancedSymbols.get((int)(num)));
					num++;
				}
			}
		}
		generatedPassword = "";
		SecureRandom secureRandom = new SecureRandom();
		// Each index is uniform over the pool, so a class's share follows its size: with 75
		// characters, a digit lands at a given position with chance 10/75.
		for(int _repeat65 = 0; _repeat65 < (int)(passwordLength); _repeat65++) {
			generatedPassword = generatedPassword.concat(chars.get(secureRandom.nextInt(chars.size())));
		}
		passwordedittext.setText(generatedPassword);
		// The check may call back into this method, so one click can run several draw-and-check
		// rounds before generating is cleared.
		_checkGeneratedPass();
	}
	
	
	private void _checkGeneratedPass() {
		// Accepts a candidate only if it avoids the look-alike characters when that option is on,
		// contains at least one character of each checked class, and has no space. A rejected
		// candidate is replaced by calling _generatePassword again, which in turn calls this
		// check.
		regenerate = false;
		// Exclusion is tested on the whole password, not the pool: a candidate containing "I",
		// "l", "0", "O" or a double quote is thrown away and drawn again, rather than those
		// characters being left out of the pool.
		if (excludesimilarchars.isChecked()) {
			if (generatedPassword.contains("I") || generatedPassword.contains("l")) {
				regenerate = true;
			}
			if (generatedPassword.contains("0") || generatedPassword.contains("O")) {
				regenerate = true;
			}
			if (generatedPassword.contains("''") || generatedPassword.contains("\"")) {
				regenerate = true;
			}
		}
		
		// Example: length 8 with all four classes checked; "abcdEFGH" has no digit and no symbol,
		// so regenerate is set and a fresh candidate is drawn.
		if (numberscheckbox.isChecked()) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat32 = 0; _repeat32 < Numbers.size(); _repeat32++) {
				if (generatedPassword.contains(Numbers.get((int)(chkNum)))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (lowercasecheckbox.isChecked()) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat35 = 0; _repeat35 < lowercase.size(); _repeat35++) {
				if (generatedPassword.contains(lowercase.get((int)(chkNum)))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (uppercasecheckbox.isChecked()) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat36 = 0; _repeat36 < UPPERCASE.size(); _repeat36++) {
				if (generatedPassword.contains(UPPERCASE.get((int)(chkNum)))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (symbolscheckbox.isChecked()) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat37 = 0; _repeat37 < Symbols.size(); _repeat37++) {
				if (generatedPassword.contains(Symbols.get((int)(chkNum)))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			// containsCorrectChar is not reset here, so either a basic or an advanced symbol
			// satisfies the symbols rule.
			if (advancedsymbols.isChecked()) {
				chkNum = 0;
				for(int _repeat40 = 0; _repeat40 < advancedSymbols.size(); _repeat40++) {
					if (generatedPassword.contains(advancedSymbols.get((int)(chkNum)))) {
						containsCorrectChar = true;
					}
					chkNum++;
				}
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (generatedPassword.contains(" ")) {
			regenerate = true;
		}
		// Only the accepting path clears generating and restores the normal hint; until then
		// further generate clicks stay ignored.
		if (regenerate) {
			_generatePassword();
		}
		else {
			generating = false;
			passwordedittext.setHint(LayoutStrings.get("EDITTEXT_HINT_PASSWORD").toString());
		}
	}
	
	
	private void _loadChars() {
		// Clears before filling so repeated calls add no duplicates: 10 digits, 26 lowercase, 26
		// uppercase, 13 symbols and 15 advanced symbols.
		Numbers.clear();
		lowercase.clear();
		UPPERCASE.clear();
		Symbols.clear();
		advancedSymbols.clear();
		Numbers.add("0");
		Numbers.add("1");
		Numbers.add("2");
		Numbers.add("3");
		Numbers.add("4");
		Numbers.add("5");
		Numbers.add("6");
		Numbers.add("7");
		Numbers.add("8");
		Numbers.add("9");
		lowercase.add("a");
		lowercase.add("b");
		lowercase.add("c");
		lowercase.add("d");
		lowercase.add("e");
		lowercase.add("f");
		lowercase.add("g");
		lowercase.add("h");
		lowercase.add("i");
		lowercase.add("j");
		lowercase.add("k");
		lowercase.add("l");
		lowercase.add("m");
		lowercase.add("n");
		lowercase.add("o");
		lowercase.add("p");
		lowercase.add("q");
		lowercase.add("r");
		lowercase.add("s");
		lowercase.add("t");
		lowercase.add("u");
		lowercase.add("v");
		lowercase.add("w");
		lowercase.add("x");
		lowercase.add("y");
		lowercase.add("z");
		UPPERCASE.add("A");
		UPPERCASE.add("B");
		UPPERCASE.add("C");
		UPPERCASE.add("D");
		UPPERCASE.add("E");
		UPPERCASE.add("F");
		UPPERCASE.add("G");
		UPPERCASE.add("H");
		UPPERCASE.add("I");
		UPPERCASE.add("J");
		UPPERCASE.add("K");
		UPPERCASE.add("L");
		UPPERCASE.add("M");
		UPPERCASE.add("N");
		UPPERCASE.add("O");
		UPPERCASE.add("P");
		UPPERCASE.add("Q");
		UPPERCASE.add("R");
		UPPERCASE.add("S");
		UPPERCASE.add("T");
		UPPERCASE.add("U");
		UPPERCASE.add("V");
		UPPERCASE.add("W");
		UPPERCASE.add("X");
		UPPERCASE.add("Y");
		UPPERCASE.add("Z");
		Symbols.add("@");
		Symbols.add("$");
		Symbols.add("#");
		Symbols.add("*");
		Symbols.add("^");
		Symbols.add("%");
		Symbols.add("&");
		Symbols.add("!");
		Symbols.add("?");
		Symbols.add("/");
		Symbols.add("_");
		Symbols.add("-");
		Symbols.add("=");
		advancedSymbols.add(".");
		advancedSymbols.add("+");
		advancedSymbols.add("<");
		advancedSymbols.add(">");
		advancedSymbols.add("~");
		advancedSymbols.add("`");
		advancedSymbols.add(",");
		advancedSymbols.add(":");
		advancedSymbols.add(";");
		advancedSymbols.add("(");
		advancedSymbols.add(")");
		advancedSymbols.add("[");
		advancedSymbols.add("]");
		advancedSymbols.add("{");
		advancedSymbols.add("}");
	}
	
	
	private void _setColor() {
		// Decrypts the saved theme color into savedColor and paints the bars, checkboxes, seekbar
		// and buttons with it. The value must be "#RRGGBB"; an empty result from a failed
		// decryption would make substring throw.
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		if (Build.VERSION.SDK_INT >= 21) {
			// Example: "#2196F3" gives red 33 → 31, green 150 → 141 and blue 243 → 228 after
			// rounding, so the status bar color is "#1F8DE4".
			int red = Integer.valueOf(savedColor.substring(1, 3), 16);
			int green = Integer.valueOf(savedColor.substring(3, 5), 16);
			int blue = Integer.parseInt(savedColor.substring(5, 7), 16);
			// Status bar uses the saved color darkened by 6%
			red = (int) Math.round(red - red * 0.06);
			green = (int) Math.round(green - green * 0.06);
			blue = (int) Math.round(blue - blue * 0.06);
			final String hex = String.format("#%02X%02X%02X", red, green, blue);
			Window _window = getWindow();
			// The status bar takes setStatusBarColor only while translucent status is off and the
			// window draws system bar backgrounds.
			_window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			_window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			_window.setStatusBarColor(android.graphics.Color.parseColor(hex));
		}
		_setBackgroundColor(actionbar, savedColor);
		_setBackgroundColor(menulinear, savedColor);
		_drawer_actionbar.setBackgroundColor(Color.parseColor(savedColor));
		_drawer_backlinear.setBackgroundColor(Color.parseColor(savedColor));
		_setSeekbarColor(seekbar1, savedColor);
		_setCheckboxColor(lowercasecheckbox, savedColor);
		_setCheckboxColor(uppercasecheckbox, savedColor);
		_setCheckboxColor(numberscheckbox, savedColor);
		_setCheckboxColor(symbolscheckbox, savedColor);
		_setCheckboxColor(advancedsymbols, savedColor);
		_setCheckboxColor(excludesimilarchars, savedColor);
		
		_SetButtonBackground(generate, ButtonRoundedCorners, savedColor);
		_SetButtonBackground(save, ButtonRoundedCorners, savedColor);
		// Re-applies the Copy/Clear backgrounds so enabled buttons pick up the new color.
		_updateButtons();
	}
	
	
	private void _updateButtons() {
		// Copy and Clear are enabled exactly when the password field holds text.
		if (passwordedittext.getText().toString().equals("")) {
			_EnableButton(copy, false);
			_EnableButton(clear, false);
		}
		else {
			_EnableButton(copy, true);
			_EnableButton(clear, true);
		}
	}
	
	
	private void _updateGenerateButton() {
		// Generate is enabled when any of the four base classes is checked; the save-config button
		// is checked again too, since it depends on the same checkboxes.
		if (!lowercasecheckbox.isChecked() && !uppercasecheckbox.isChecked() && !numberscheckbox.isChecked() && !symbolscheckbox.isChecked()) {
			_EnableButton(generate, false);
		}
		else {
			_EnableButton(generate, true);
		}
		_updateSaveConfigBtn();
	}
	
	
	private void _resetToDefaults() {
		// Spins the reset icon, reloads the saved generator configuration rather than fixed
		// values, and clears the password. With nothing saved, _loadDefaults gives all four
		// classes, exclude-similar on, advanced off and length 14.
		r = 360;
		// Cancels a spin still running so two tasks do not both decrement r; on the first call the
		// field is null and the exception is swallowed.
		try {
			buttonAnimation.cancel();
		}catch (Exception e) {
		}
		buttonAnimation = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						r = r - 20;
						reset.setRotation((float)r);
						if (r == 0 || r < 0) {
							buttonAnimation.cancel();
						}
					}
				});
			}
		};
			// 360° in steps of 20° every 20 ms takes 18 ticks, roughly a third of a second, ending
			// at rotation 0.
			_timer.scheduleAtFixedRate(buttonAnimation, 0, 20);
		_loadDefaults();
		passwordedittext.setText("");
	}
	
	
	private void _updateVersionInfo() {
		// Reads the installed version, prepares the what's-new dialog, stores the version in
		// AppData, and shows the dialog only after an upgrade. A stored code 4 with installed code
		// 5 shows it; an empty stored code counts as 0, so a first install only records the code.
		version = "null";
		versionCode = -1;
			// If the lookup fails, version stays "null" and versionCode stays -1, so the title is
			// built without a version.
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pinfo.versionName;
				versionCode = pinfo.versionCode;
			}catch (Exception e) {
			}
		// Example: version "1.4" gives the title "What's New (v1.4)".
		if (!(version.equals("") || version.equals("null"))) {
			whatsNew.setTitle(LanguageStrings.get("DIALOG_WHAT'S_NEW_TITLE").toString().concat(" (v").concat(version.concat(")")));
		}
		else {
			whatsNew.setTitle(LanguageStrings.get("DIALOG_WHAT'S_NEW_TITLE").toString());
		}
		whatsNew.setMessage(whatsNewMessage);
		whatsNew.setPositiveButton(LanguageStrings.get("BUTTON_CLOSE").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				
			}
		});
		whatsNew.setNeutralButton(LanguageStrings.get("BUTTON_NEVER_SHOW").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				// "Never Show" stores "False" under "show what's new", which the check below reads
				// on later upgrades.
				Settings.edit().putString("show what's new", "False").commit();
			}
		});
		AppData.edit().putString("version", version).commit();
		if (!AppData.getString("version code", "").equals("")) {
			prevVersionCode = Double.parseDouble(AppData.getString("version code", ""));
		}
		else {
			prevVersionCode = 0;
		}
		AppData.edit().putString("version code", String.valueOf((long)(versionCode))).commit();
		if (versionCode > prevVersionCode) {
			if (prevVersionCode != 0) {
				if (devMode) {
					SketchwareUtil.showMessage(getApplicationContext(), "Update detected");
				}
				if (!Settings.getString("show what's new", "").equals("False")) {
					whatsNew.create().show();
				}
			}
		}
	}
	
	
	private void _setLayout() {
		// Applies color, input types, elevations, ripples and drawer setup, and collapses the
		// advanced panel without animation each time onStart runs it.
		_setColor();
		length.setInputType(InputType.TYPE_CLASS_NUMBER);
		length.setSelectAllOnFocus(true);
		passwordedittext.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		passwordedittext.requestFocus();
		_setElevation(actionbar, 10);
		_setElevation(menulinear, 8);
		_SetRipples();
		_SetupDrawer();
		_showAdvancedSettings(false, false);
	}
	
	
	private void _loadDefaults() {
		// Missing keys read as "", so each base class and exclude-similar default to checked and
		// advanced symbols to unchecked; only the exact stored strings "False" or "True" change
		// that.
		if (Settings.getString("genconfig_lowercase", "").equals("False")) {
			lowercasecheckbox.setChecked(false);
		}
		else {
			lowercasecheckbox.setChecked(true);
		}
		if (Settings.getString("genconfig_uppercase", "").equals("False")) {
			uppercasecheckbox.setChecked(false);
		}
		else {
			uppercasecheckbox.setChecked(true);
		}
		if (Settings.getString("genconfig_numbers", "").equals("False")) {
			numberscheckbox.setChecked(false);
		}
		else {
			numberscheckbox.setChecked(true);
		}
		if (Settings.getString("genconfig_symbols", "").equals("False")) {
			symbolscheckbox.setChecked(false);
		}
		else {
			symbolscheckbox.setChecked(true);
		}
		if (Settings.getString("genconfig_advancedsymbols", "").equals("True")) {
			advancedsymbols.setChecked(true);
		}
		else {
			advancedsymbols.setChecked(false);
		}
		if (Settings.getString("genconfig_excludesimilarchars", "").equals("False")) {
			excludesimilarchars.setChecked(false);
		}
		else {
			excludesimilarchars.setChecked(true);
		}
		// An absent or non-numeric length makes parseDouble throw; the fallback writes
		// defaultPassLength (14) to both the field and Settings. Setting the text runs the length
		// watcher, which updates passwordLength and the seekbar.
		try {
			length.setText(String.valueOf((long)(Double.parseDouble(Settings.getString("genconfig_length", "")))));
		}catch (Exception e) {
			length.setText(String.valueOf((long)(defaultPassLength)));
			Settings.edit().putString("genconfig_length", String.valueOf((long)(defaultPassLength))).commit();
		}
	}
	
	
	private void _showStartupScreen() {
		viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		viewScreen.setClass(getApplicationContext(), StartupscreenActivity.class);
		startActivity(viewScreen);
	}
	
	
	private void _updateSaveConfigBtn() {
		// Starts enabled, and each failing rule disables it and greys its icon: no base class
		// checked, empty or malformed length, or length outside minLength..maxLength. For example,
		// "5" with minLength 8 disables it.
		savecurrentconfigbtn.setEnabled(true);
		savecurrentconfig.setImageResource(R.drawable.ic_save_white);
		if (!lowercasecheckbox.isChecked() && !uppercasecheckbox.isChecked() && !numberscheckbox.isChecked() && !symbolscheckbox.isChecked()) {
			savecurrentconfigbtn.setEnabled(false);
			savecurrentconfig.setImageResource(R.drawable.ic_save_grey);
		}
		if (length.getText().toString().trim().equals("") || length.getText().toString().trim().contains("-") || length.getText().toString().trim().contains(".")) {
			savecurrentconfigbtn.setEnabled(false);
			savecurrentconfig.setImageResource(R.drawable.ic_save_grey);
		}
		else {
			if (Double.parseDouble(length.getText().toString().trim()) < minLength) {
				savecurrentconfigbtn.setEnabled(false);
				savecurrentconfig.setImageResource(R.drawable.ic_save_grey);
			}
			if (Double.parseDouble(length.getText().toString().trim()) > maxLength) {
				savecurrentconfigbtn.setEnabled(false);
				savecurrentconfig.setImageResource(R.drawable.ic_save_grey);
			}
		}
	}
	
	
	private void _setElevation(final View _view, final double _value) {
		if(Build.VERSION.SDK_INT>=21) _view.setElevation((float)_value); 
	}
	
	
	private void _CreateNotification() {
		// Posts a low-importance ongoing notification whose tap opens DummyActivity with action
		// "protect clipboard". The fixed id 1 makes each copy replace the previous notification
		// instead of adding another.
		final String title = LanguageStrings.get("NOTIFICATION_CLEAR_CLIPBOARD_TITLE").toString();
		final String message = LanguageStrings.get("NOTIFICATION_CLEAR_CLIPBOARD_MESSAGE").toString();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels are required from API 26, so the channel is created before posting
		// there.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("clear_clipboard", "Clear Clipboard", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "clear_clipboard")
		.setSmallIcon(R.drawable.ic_content_copy_white)
		.setContentTitle(title)
		.setContentText(message);
		Intent resultIntent = new Intent(getApplicationContext(), DummyActivity.class);
		resultIntent.putExtra("action", "protect clipboard");
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same request before
		// creating this one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
		getApplicationContext(),
		0,
		resultIntent,
		PendingIntent.FLAG_CANCEL_CURRENT
		);
		builder.setContentIntent(resultPendingIntent).setAutoCancel(true);
		builder.setOngoing(true);
		notificationManager.notify(1, builder.build());
	}
	
	
	private void _updateWindowFlags() {
		// With the option on (any value but "False", including absent), the window is FLAG_SECURE
		// only while the password field holds text; with the option off, the flag is cleared.
		if (!Settings.getString("enable flag_secure", "").equals("False")) {
			if (passwordedittext.getText().toString().equals("")) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	
	private void _setCheckboxColor(final CheckBox _checkbox, final String _color) {
		// Tints the box drawable from API 23 on; older versions keep the default tint.
		if(Build.VERSION.SDK_INT>=23) 
		_checkbox.getButtonDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN); 
	}
	
	
	private void _showAdvancedSettings(final boolean _show, final boolean _animate) {
		// Checks the generate button again, records the state, and shows or hides the advanced
		// panel. An animated hide slides the group down 80 px over 150 ms and hides the panel by
		// timer afterwards, so it stays visible during the slide; instant calls set the end state
		// directly.
		_updateGenerateButton();
		advancedSettings = _show;
		// The distance is in pixels, as translationY takes pixels, so it does not scale with
		// screen density.
		transitionHeight = 80;
		if (_animate) {
			transitionTime = 150;
			dropdownanimation.setTarget(moresettingsvlinear); dropdownanimation.setPropertyName("translationY"); dropdownanimation.setDuration((int)transitionTime); dropdownanimation.setInterpolator(new LinearInterpolator());
			dropdownbtnrotation.setTarget(showhidebtn); dropdownbtnrotation.setPropertyName("rotation"); dropdownbtnrotation.setDuration((int)transitionTime); dropdownbtnrotation.setInterpolator(new LinearInterpolator());
		}
		if (_show) {
			advancedlinear.setVisibility(View.VISIBLE);
			if (_animate) {
				dropdownanimation.setFloatValues((float)transitionHeight, 0);dropdownanimation.start();
				dropdownbtnrotation.setFloatValues(180, 0);dropdownbtnrotation.start();
			}
			else {
				moresettingsvlinear.setTranslationY(0);
				showhidebtn.setRotation(0);
			}
		}
		else {
			if (_animate) {
				dropdownanimation.setFloatValues(0, (float)transitionHeight);dropdownanimation.start();
				dropdownbtnrotation.setFloatValues(0, 180);dropdownbtnrotation.start();
				delayHide = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								advancedlinear.setVisibility(View.GONE);
							}
						});
					}
				};
				_timer.schedule(delayHide, (int)(transitionTime));
			}
			else {
				advancedlinear.setVisibility(View.GONE);
				if (_animate) {
					moresettingsvlinear.setTranslationY((float)transitionHeight); }
				showhidebtn.setRotation(180);
			}
		}
	}
	
	
	private void _openVault() {
		// Opens the vault like the drawer button, but with SINGLE_TOP and without closing the
		// drawer.
		viewScreen.putExtra("last activity", "main");
		viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		viewScreen.setClass(getApplicationContext(), ViewerActivity.class);
		startActivity(viewScreen);
	}
	
	
	private void _longToast(final String _msg) {
		// Posts through runOnUiThread, so timer threads and other background code may call it.
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(MainActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	private void _CheckIfNoDeviceLock() {
		// Sets DeviceLocked to true without asking the system.
		DeviceLocked = true;
	}
	
	
	/**
	 * Encrypts PlainText with the AES key for KeyAlias and leaves the result in EncryptedText as
	 * "IV&ciphertext", both parts encoded with Base64.URL_SAFE. Callers read
	 * EncryptedText and EncryptionError instead of a return value. Both fields are reset first, so
	 * a failure leaves EncryptedText empty and the exception message in EncryptionError.
	 */
	private void _AES_Encrypt_KeyStore(String KeyAlias, String PlainText) {
		EncryptedText = "";
		EncryptionError = "";
		try {
			// From API 23 the AES key lives in the Android keystore under the given alias. The
			// cipher picks a random IV itself, and getIV stores it beside the ciphertext so
			// decryption can rebuild the GCM parameters.
			if (Build.VERSION.SDK_INT >= 23) {
				SecretKey key;
				KeyStore kStore = KeyStore.getInstance("AndroidKeyStore");
				kStore.load(null);
				// A missing alias makes getEntry return null, so this line throws and the catch
				// records the message; _GenerateKeyStoreKey creates the alias beforehand.
				key = ((KeyStore.SecretKeyEntry) kStore.getEntry(KeyAlias, null)).getSecretKey();
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, key);
				// The text is encrypted as UTF-8 bytes, matching the UTF-8 decoding in
				// _AES_Decrypt_KeyStore, so non-ASCII text round-trips.
				byte[] encryptedValue = c.doFinal(PlainText.getBytes("UTF-8"));
				EncryptedText = Base64.encodeToString(c.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(encryptedValue, Base64.URL_SAFE)));
			}
			else {
				// Below API 23 the per-alias AES key in keysFile is first unwrapped with the KEK
				// and then used to encrypt. The wrapped key is "IV&ciphertext" in DEFAULT Base64,
				// while this method's output uses URL_SAFE.
				_GetKEK();
				SecretKey Secretkey;
				String key_encrypted_and_IV = keysFile.getString(KeyAlias, null);
				if (key_encrypted_and_IV != null) {
					byte[] KEKbyte = Base64.decode(KEK_L, android.util.Base64.DEFAULT);
					Secretkey = new SecretKeySpec(KEKbyte, "AES");
					// SecretKeySpec copies its key bytes, so zeroing the array afterwards leaves
					// the key usable while clearing this copy.
					java.util.Arrays.fill(KEKbyte, (byte)0);
					String[] KEKencryptedAndIV = key_encrypted_and_IV.split("&");
					byte[] iv = Base64.decode(KEKencryptedAndIV[0], android.util.Base64.DEFAULT);
					byte[] ValueToDecrypt = Base64.decode(KEKencryptedAndIV[1], android.util.Base64.DEFAULT);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					// The 128-bit tag length must match the one used when the key was wrapped; GCM
					// checks the tag, so an altered wrapped key makes doFinal throw.
					c.init(Cipher.DECRYPT_MODE, Secretkey, new GCMParameterSpec(128, iv));
					byte[] decryptedBytes = c.doFinal(ValueToDecrypt);
					SecretKey key = new SecretKeySpec(decryptedBytes, "AES");
					java.util.Arrays.fill(decryptedBytes, (byte)0);
					Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
					dataCipher.init(Cipher.ENCRYPT_MODE, key);
					byte[] encryptedValue = dataCipher.doFinal(PlainText.getBytes("UTF-8"));
					EncryptedText = Base64.encodeToString(dataCipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(encryptedValue, Base64.URL_SAFE)));
					java.util.Arrays.fill(decryptedBytes, (byte)0);
				}
				else {
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// Encoding without NO_WRAP appends a line break, and trim removes the one at the end
			// of the string.
			EncryptedText = EncryptedText.trim();
		}catch(Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	private void _AES_Decrypt_KeyStore(String KeyAlias, String EncryptedAndIV) {
		// Reverses _AES_Encrypt_KeyStore: splits "IV&ciphertext" on "&", decodes both parts with
		// URL_SAFE, and decrypts with a 128-bit GCM tag into DecryptedText or DecryptionError. An
		// empty input has no second part, so indexing it throws and leaves DecryptedText "", which
		// is how a setting that was never stored reads back.
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				SecretKey key;
				KeyStore kStore = KeyStore.getInstance("AndroidKeyStore");
				kStore.load(null);
				key = ((KeyStore.SecretKeyEntry) kStore.getEntry(KeyAlias, null)).getSecretKey();
				String[] EncryptedAndIVSplit = EncryptedAndIV.split("&");
				byte[] iv = Base64.decode(EncryptedAndIVSplit[0], Base64.URL_SAFE);
				byte[] ValueToDecrypt = Base64.decode(EncryptedAndIVSplit[1], Base64.URL_SAFE);
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
				// GCM checks the data: a wrong key or changed text makes doFinal throw instead of
				// returning altered plaintext.
				byte[] valueBytes = c.doFinal(ValueToDecrypt);
				DecryptedText = new String(valueBytes, "UTF-8");
				java.util.Arrays.fill(valueBytes, (byte)0);
			}
			else {
				// Below API 23 the per-alias key is first unwrapped with the KEK exactly as in
				// encryption, then used on the value.
				_GetKEK();
				SecretKey Secretkey;
				String key_encrypted_and_IV = keysFile.getString(KeyAlias, null);
				if (key_encrypted_and_IV != null) {
					byte[] KEKbyte = Base64.decode(KEK_L, android.util.Base64.DEFAULT);
					Secretkey = new SecretKeySpec(KEKbyte, "AES");
					java.util.Arrays.fill(KEKbyte, (byte)0);
					String[] KEKencryptedAndIV = key_encrypted_and_IV.split("&");
					byte[] iv = Base64.decode(KEKencryptedAndIV[0], android.util.Base64.DEFAULT);
					byte[] ValueToDecrypt = Base64.decode(KEKencryptedAndIV[1], android.util.Base64.DEFAULT);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.DECRYPT_MODE, Secretkey, new GCMParameterSpec(128, iv));
					byte[] decryptedBytes = c.doFinal(ValueToDecrypt);
					SecretKey key = new SecretKeySpec(decryptedBytes, "AES");
					java.util.Arrays.fill(decryptedBytes, (byte)0);
					String[] EncryptedAndIVSplit = EncryptedAndIV.split("&");
					// The value's parts use URL_SAFE, while the wrapped key above uses
					// DEFAULT. Each flag has to match its writer.
					iv = Base64.decode(EncryptedAndIVSplit[0], Base64.URL_SAFE);
					ValueToDecrypt = Base64.decode(EncryptedAndIVSplit[1], Base64.URL_SAFE);
					Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
					dataCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
					byte[] valueBytes = dataCipher.doFinal(ValueToDecrypt);
					DecryptedText = new String(valueBytes, "UTF-8");
					java.util.Arrays.fill(decryptedBytes, (byte)0);
				}
				else {
					DecryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// Trimming also strips any whitespace the plaintext itself began or ended with, so
			// such values do not round-trip exactly.
			DecryptedText = DecryptedText.trim();
		}catch(Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	private void _GenerateKeyStoreKey(String KEY_ALIAS_) {
		// Creates the key for an alias only if it is absent, so repeated calls reuse the existing
		// key and older ciphertexts stay readable. From API 23 it makes an AES-GCM keystore key;
		// older versions build the RSA-wrapped KEK once, then a KEK-wrapped AES key per alias in
		// keysFile. Any failure shows an error toast and finishes the activity.
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (Build.VERSION.SDK_INT >= 23) {
				containsAlias = keyStore.containsAlias(KEY_ALIAS_);
				if (!containsAlias) {
					// The key allows encrypt and decrypt with GCM and no padding; keystore keys
					// require randomized encryption by default, which is why encryption leaves the
					// IV choice to the cipher.
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyGenerator.init(
					new KeyGenParameterSpec.Builder(KEY_ALIAS_, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
					keyGenerator.generateKey();
				}
			}
			else {
				// Older APIs: an RSA key pair in the keystore wraps a key-encryption key, which in turn wraps each AES key
				containsAlias = keyStore.containsAlias("RSA Key");
				if (!containsAlias) {
					// The self-signed certificate for the RSA pair is valid from now for 30 years,
					// with serial number 10 and subject "CN=RSA Key".
					java.util.Calendar start = java.util.Calendar.getInstance();
					java.util.Calendar end = java.util.Calendar.getInstance();
					end.add(java.util.Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(MainActivity.this)
					.setAlias("RSA Key")
					.setSubject(new X500Principal("CN=".concat("RSA Key")))
					.setSerialNumber(BigInteger.TEN)
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					kpg.initialize(spec);
					kpg.generateKeyPair();
				}
				// The KEK is created once: 16 random bytes (AES-128), encrypted with the RSA
				// public key using PKCS#1 padding and stored as DEFAULT Base64 under "KEK".
				if (keysFile.getString("KEK", "").equals("")) {
					byte[] KEK_bytes = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(KEK_bytes);
					// The public key comes from the entry's certificate; undoing the wrap needs
					// the private key held in the keystore, which _GetKEK uses.
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("RSA Key", null);
					Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
					cipherOutputStream.write(KEK_bytes);
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					java.util.Arrays.fill(KEK_bytes, (byte)0);
					String encodedBase64 = Base64.encodeToString(vals, android.util.Base64.DEFAULT);
					keysFile.edit().putString("KEK", encodedBase64).commit();
				}
				_GetKEK();
				// Each alias gets its own 16-byte AES key, wrapped by the KEK with GCM and stored
				// as "IV&wrapped"; an existing entry is left untouched.
				if (keysFile.getString(KEY_ALIAS_, "").equals("")) {
					SecretKey KEK;
					byte[] KEK_Bytes = Base64.decode(KEK_L, android.util.Base64.DEFAULT);
					KEK = new SecretKeySpec(KEK_Bytes, "AES");
					java.util.Arrays.fill(KEK_Bytes, (byte)0);
					byte[] newKey = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(newKey);
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.ENCRYPT_MODE, KEK);
					byte[] encryptedValue = c.doFinal(newKey);
					java.util.Arrays.fill(newKey, (byte)0);
					String encodedString = Base64.encodeToString(c.getIV(), android.util.Base64.DEFAULT).concat(("&").concat(Base64.encodeToString(encryptedValue, android.util.Base64.DEFAULT)));
					keysFile.edit().putString(KEY_ALIAS_, encodedString).commit();
				}
			}
		}catch (Exception e) {
			// Any keystore or cipher failure ends the activity after the toast.
			_longToast(LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	private void _SetEncryptedSettings(SharedPreferences SettingsFile, String SettingName, String SettingValue) {
		// The setting name is also the key alias, so each setting has its own key. If encryption
		// fails, EncryptedText is "" and that empty string is what gets stored.
		_GenerateKeyStoreKey(SettingName);
		_AES_Encrypt_KeyStore(SettingName, SettingValue);
		SettingsFile.edit().putString(SettingName, EncryptedText).commit();
	}
	
	
	private void _GetEncryptedSettings(SharedPreferences SettingsFile, String SettingName) {
		// The result is left in DecryptedText or DecryptionError; a missing setting passes "" and
		// yields an empty DecryptedText.
		_AES_Decrypt_KeyStore(SettingName, SettingsFile.getString(SettingName, ""));
	}
	
	
	private void _GetKEK() {
		// Below API 23, unwraps the stored KEK with the RSA private key once and caches it in
		// KEK_L; from API 23 it does nothing. On failure KEK_L stays as it was and a message is
		// posted to the UI thread.
		try {
			if (Build.VERSION.SDK_INT < 23) {
				if (KEK_L.equals("")) {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					// The Android keystore is opened by loading it with null parameters; no
					// password is involved.
					keyStore.load(null);
					String encrypted = keysFile.getString("KEK", null);
					byte[] encryptedData = Base64.decode(encrypted, android.util.Base64.DEFAULT);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("RSA Key", null);
					Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
					CipherInputStream cipherInputStream = new CipherInputStream(
					new ByteArrayInputStream(encryptedData), output);
					ArrayList<Byte> values = new ArrayList<>();
					int nextByte;
					// The stream is read one byte at a time into a list until it ends, then copied
					// into an array of exactly that length.
					while ((nextByte = cipherInputStream.read()) != -1) {
						values.add((byte)nextByte);
					}
					byte[] bytes = new byte[values.size()];
					for(int i = 0; i < bytes.length; i++) {
						bytes[i] = values.get(i).byteValue();
					}
					KEK_L = Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
					java.util.Arrays.fill(bytes, (byte)0);
				}
			}
		}catch (Exception e) {
			runOnUiThread (new Runnable(){
				@Override
				public void run(){
					SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
				}
			});
		}
	}
	
	
	private void _SetButtonBackground(final View _view, final double _radius, final String _color) {
		// Builds a rounded fill in the given color with a 2 px outline in the text color, unless
		// the text is white; from API 21 it is wrapped in a white ripple. The view must be a
		// Button, or the cast throws.
		GradientDrawable	d = new GradientDrawable();
		Button v = (Button) _view;
		d.setColor(Color.parseColor(_color));
		if (v.getCurrentTextColor() != 0xFFFFFFFF)
		d.setStroke(2, v.getCurrentTextColor());
		d.setCornerRadius((int)_radius);
		if(Build.VERSION.SDK_INT>=21) {
			// One empty state set matches every state, so the ripple is white whatever state the
			// button is in.
			ColorStateList csl = new ColorStateList(new int[][] {  new int[] { } }, new int[] { 0xFFFFFFFF });
			RippleDrawable	rp = new RippleDrawable(csl, d, null);
			_view.setBackground(rp);
			} else  { 
			_view.setBackground(d); 
		}
	}
	
	
	private void _EnableButton(View _view, boolean _enable) {
		// Disabled buttons get grey #9E9E9E. Enabled ones use savedColor; if it has not been
		// loaded yet, they fall back to #757575 and a general error toast is shown.
		_view.setEnabled(_enable);
		if (_enable) {
			if (savedColor.equals("")) {
				_SetButtonBackground(_view, ButtonRoundedCorners, "#757575");
				_longToast(LanguageStrings.get("ERROR_GENERAL").toString());
			}
			else {
				_SetButtonBackground(_view, ButtonRoundedCorners, savedColor);
			}
		}
		else {
			_SetButtonBackground(_view, ButtonRoundedCorners, "#9E9E9E");
		}
	}
	
	
	private void _setRippleView() {
	}
	
	
	private void _ShowCircularRipple(final View _view) {
		// Gives the view a grey press effect and makes it clickable so the effect shows on touch.
		_view.setBackground(CircleDrawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_view.setClickable(true);
	}
	
	/**
	 * Below API 21 the drawable is a state list, white while pressed and transparent otherwise.
	 * From API 21 it is a ripple in the given color over a transparent fill, clipped to a mask
	 * with 80 px corners.
	 */
	public static class CircleDrawables {
				public static Drawable getSelectableDrawableFor(int color) {
						Drawable selectableDrawable;
				if (Build.VERSION.SDK_INT < 21) {
						StateListDrawable stateListDrawable = new StateListDrawable();
								stateListDrawable.addState(new int[] { android.R.attr.state_pressed  },
			new ColorDrawable(Color.parseColor("#ffffff")));
						stateListDrawable.addState(new int[] { android.R.attr.state_focused  },
			new ColorDrawable(Color.parseColor("#00ffffff")));
								stateListDrawable.addState(new int[] {  },
			new ColorDrawable(Color.parseColor("#00ffffff")));
								selectableDrawable = stateListDrawable;
						} else {
						ColorStateList colorStateList = ColorStateList.valueOf(color);
								Drawable content = new ColorDrawable(Color.parseColor("#00ffffff"));
								Drawable mask = getRippleColor(color);
								selectableDrawable = new RippleDrawable(colorStateList, content, mask);
						}
				return selectableDrawable;
				}
		
				private static Drawable getRippleColor(int color) {
						float size = 80;
						// RoundRectShape reads the first eight radii (x and y for four corners),
						// so the other entries of this 180-element array have no effect.
						float[] outerRadius = new float[180];
								java.util.Arrays.fill(outerRadius, size);
								RoundRectShape roundRectShape = new RoundRectShape(outerRadius, null, null);
								ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
								shapeDrawable.getPaint().setColor(color);
								return shapeDrawable;
				}
		
				private static int lightenOrDarken(int color, double fraction) {
						// Lightens when canLighten allows it and darkens otherwise, by the same
						// fraction.
						if (canLighten(color, fraction)) {
						return lighten(color, fraction);
						} else {
						return darken(color, fraction);
						}
				}
		
				private static int lighten(int color, double fraction) {
						// Scales each channel up by the fraction, capped at 255, and keeps alpha;
						// with fraction 0.1, channel 200 becomes 220 and 240 becomes 255 after the
						// cap (264).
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
						// Scales each channel down by the fraction, floored at 0; with fraction
						// 0.1, channel 200 becomes 180.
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
		
				private static boolean canLightenComponent(int colorComponent,
				double fraction) {
								int red = Color.red(colorComponent);
								int green = Color.green(colorComponent);
								int blue = Color.blue(colorComponent);
		
								return (red + red * fraction < 255d)
				&& ((green) + green * fraction < 255d)
				&& ((blue) + blue * fraction < 255d);
		
				}
		
				private static int darkenColor(int color, double fraction) {
						// The cast truncates: 15 with fraction 0.1 gives 13.5, stored as 13.
						return (int) Math.max(color - color * fraction, 0);
				}
		
				private static int lightenColor(int color, double fraction) {
						return (int) Math.min(color + color * fraction, 255);
				}
	}
	
	private void _ShowSquareRipple(final View _view) {
		_view.setBackground(Drawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_view.setClickable(true);
	}
	
	/**
	 * Same as CircleDrawables, except the ripple mask has zero corner radius, so the press effect
	 * fills a square area.
	 */
	public static class Drawables {
				public static Drawable getSelectableDrawableFor(int color) {
						Drawable selectableDrawable;
				if (Build.VERSION.SDK_INT < 21) {
						StateListDrawable stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed  },
			new ColorDrawable(Color.parseColor("#ffffff")));
						stateListDrawable.addState(new int[] { android.R.attr.state_focused  },
			new ColorDrawable(Color.parseColor("#00ffffff")));
						stateListDrawable.addState(new int[] {  },
			new ColorDrawable(Color.parseColor("#00ffffff")));
						selectableDrawable = stateListDrawable;
						} else {
						ColorStateList colorStateList = ColorStateList.valueOf(color);
						Drawable content = new ColorDrawable(Color.parseColor("#00ffffff"));
						Drawable mask = getRippleColor(color);
						selectableDrawable = new RippleDrawable(colorStateList, content, mask);
						}
				return selectableDrawable;
				}
		
				private static Drawable getRippleColor(int color) {
						float size = 0;
						float[] outerRadius = new float[8];
								java.util.Arrays.fill(outerRadius, size);
								RoundRectShape roundRectShape = new RoundRectShape(outerRadius, null, null);
								ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
										shapeDrawable.getPaint().setColor(color);
										return shapeDrawable;
				}
		
				private static int lightenOrDarken(int color, double fraction) {
						if (canLighten(color, fraction)) {
						return lighten(color, fraction);
						} else {
						return darken(color, fraction);
						}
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
		
				private static boolean canLightenComponent(int colorComponent,
				double fraction) {
								int red = Color.red(colorComponent);
								int green = Color.green(colorComponent);
								int blue = Color.blue(colorComponent);
		
								// would adding fraction still be below 255?
								return (red + red * fraction < 255d)
				&& ((green) + green * fraction < 255d)
				&& ((blue) + blue * fraction < 255d);
		
				}
		
				private static int darkenColor(int color, double fraction) {
						return (int) Math.max(color - color * fraction, 0);
				}
		
				private static int lightenColor(int color, double fraction) {
						return (int) Math.min(color + color * fraction, 255);
				}
	}
	
	private void _SetRipples() {
		// Round press effects go on the icon buttons, square ones on the save and reset rows.
		_ShowCircularRipple(optiondrawerbtn);
		_ShowCircularRipple(options);
		_ShowCircularRipple(showhidebtn);
		_ShowSquareRipple(savecurrentconfigbtn);
		_ShowSquareRipple(resetbtn);
	}
	
	
	private void _checkIfHasPremium() {
		// Only the exact decrypted text "True" sets hasPremium; a failed decryption leaves
		// DecryptedText empty and therefore gives false.
		_GetEncryptedSettings(Secure, "has premium");
		if (DecryptedText.equals("True")) {
			hasPremium = true;
		}
		else {
			hasPremium = false;
		}
	}
	
	
	private void _checkIfDevModeOn() {
		// Same rule for the "dev mode" flag: only the decrypted text "True" turns devMode on.
		_GetEncryptedSettings(Secure, "dev mode");
		if (DecryptedText.equals("True")) {
			devMode = true;
		}
		else {
			devMode = false;
		}
	}
	
	
	private void _SaveConfig() {
		// Writes passwordLength as a whole number and each checkbox as "True"/"False", the strings
		// _loadDefaults reads back. The save button is enabled only for valid length text, so
		// passwordLength then matches the field.
		Settings.edit().putString("genconfig_length", String.valueOf((long)(passwordLength))).commit();
		if (lowercasecheckbox.isChecked()) {
			Settings.edit().putString("genconfig_lowercase", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_lowercase", "False").commit();
		}
		if (uppercasecheckbox.isChecked()) {
			Settings.edit().putString("genconfig_uppercase", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_uppercase", "False").commit();
		}
		if (numberscheckbox.isChecked()) {
			Settings.edit().putString("genconfig_numbers", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_numbers", "False").commit();
		}
		if (symbolscheckbox.isChecked()) {
			Settings.edit().putString("genconfig_symbols", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_symbols", "False").commit();
		}
		if (advancedsymbols.isChecked()) {
			Settings.edit().putString("genconfig_advancedsymbols", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_advancedsymbols", "False").commit();
		}
		if (excludesimilarchars.isChecked()) {
			Settings.edit().putString("genconfig_excludesimilarchars", "True").commit();
		}
		else {
			Settings.edit().putString("genconfig_excludesimilarchars", "False").commit();
		}
		_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_CONFIGURATION_SAVED").toString(), "", 2);
	}
	
	
	private void _ShowSnackbar(final String _text, String _action, final double _duration) {
		// Attaches to the first child of the content view; an empty action label becomes "OK", and
		// tapping the action only dismisses the snackbar.
		final String ok = LanguageStrings.get("BUTTON_OK").toString();
		if (_action.equals("")) {
			_action = ok;
		}
		Snackbar snackbar = Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), _text, Snackbar.LENGTH_INDEFINITE)
		.setAction(_action, new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				
			}
		});
		// A duration of 0 keeps the snackbar shown until dismissed
		if (_duration != 0) {
			// The cast applies before the multiplication, so seconds are truncated first: 2 gives
			// 2000 ms, and 1.5 gives 1000 ms.
			snackbar.setDuration((int) _duration * 1000);
		}
		snackbar.show();
	}
	
	
	private void _SetupDrawer() {
		// Sets the drawer to 300 dp, gives the generate row a darker background (#E0E0E0) than the
		// other rows (#FAFAFA), and toggles the premium badge and upgrade row from hasPremium.
		_setDrawerWidth(300);
		_ShowCircularRipple(_drawer_closedrawer);
		_setRippleDrawable(_drawer_generatebtn, "#E0E0E0");
		_setRippleDrawable(_drawer_vaultbtn, "#FAFAFA");
		_setRippleDrawable(_drawer_backuprestorebtn, "#FAFAFA");
		_setRippleDrawable(_drawer_settingsbtn, "#FAFAFA");
		_setRippleDrawable(_drawer_aboutbtn, "#FAFAFA");
		_setRippleDrawable(_drawer_feedbackbtn, "#FAFAFA");
		_setRippleDrawable(_drawer_webpagebtn, "#FAFAFA");
		_setRippleDrawable(_drawer_ratebtn, "#FAFAFA");
		_setRippleDrawable(_drawer_upgradebtn, "#FAFAFA");
		if (hasPremium) {
			_drawer_premiumbadge.setVisibility(View.VISIBLE);
			_drawer_upgradebtn.setVisibility(View.GONE);
		}
		else {
			_drawer_premiumbadge.setVisibility(View.INVISIBLE);
			_drawer_upgradebtn.setVisibility(View.VISIBLE);
		}
		_drawer_premiumbadge.setVisibility(View.INVISIBLE);
	}
	
	
	private void _setRippleDrawable(final View _view, final String _backgroundColor) {
		RippleDrawable	rp;
		ColorDrawable		cd;
		ColorStateList			csl;
		// A single empty state set makes the ripple grey (#BDBDBD) in every state; the null mask
		// lets the content's bounds limit the ripple.
		csl = new ColorStateList(new int[][] {  new int[] { } }, new int[] { 0xFFBDBDBD });
		cd = new ColorDrawable(Color.parseColor(_backgroundColor));
		rp = new RippleDrawable(csl, cd, null);
		_view.setBackground(rp);
	}
	
	
	private void _setBackgroundColor(final View _view, final String _colorCode) {
		_view.setBackgroundColor(Color.parseColor(_colorCode));
	}
	
	
	private void _tryToCancelTimer(final TimerTask _timer) {
		// The parameter is a TimerTask and hides the shared _timer field; a null task throws
		// inside the try and is ignored.
		try{_timer.cancel();} catch(Exception e){}
	}
	
	
	private void _setSeekbarColor(final SeekBar _seekbar, final String _color) {
		// Tints both the track and the thumb, from API 23 on.
		if(Build.VERSION.SDK_INT>=23) 
		_seekbar.getProgressDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN); 
		if(Build.VERSION.SDK_INT>=23) 
		_seekbar.getThumb().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
	}
	
	
	private void _setDrawerWidth(final double _width) {
		// Converts dp to pixels with getDip: 300 dp at density 2.0 becomes 600 px, and the height
		// fills the parent.
		LinearLayout linear = (LinearLayout) findViewById(R.id._nav_view);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) linear.getLayoutParams();
		
		params.width = (int) getDip((int)_width);
		params.height = DrawerLayout.LayoutParams.MATCH_PARENT;
		linear.setLayoutParams(params);
	}
	
	
	private void _LoadLanguage() {
		// _LoadStrings_EN rebuilds the layout and drawer maps through its nested calls, then
		// replaces LanguageStrings; only after all three maps exist does _SetLayoutStrings apply
		// them to the views.
		_LoadStrings_EN();
		_SetLayoutStrings();
	}
	
	
	private void _LoadLayoutStrings_EN() {
		// The drawer map is rebuilt first, then this map is replaced with a fresh one, so keys
		// from an earlier load do not linger.
		_LoadDrawerStrings_EN();
		LayoutStrings = new HashMap<>();
		LayoutStrings.put("BUTTON_CLEAR", "Clear");
		LayoutStrings.put("BUTTON_COPY", "Copy");
		LayoutStrings.put("BUTTON_GENERATE", "Generate Password");
		LayoutStrings.put("BUTTON_SAVE", "Save");
		LayoutStrings.put("CHECKBOX_ADVANCED_SYMBOLS", "Advanced Symbols (ie. .:;,[]{}+)");
		LayoutStrings.put("CHECKBOX_EXCLUDE_SIMILAR_CHARACTERS", "Exclude Similar Chars (\"I\" and \"l\"; \"0\" and \"O\")");
		LayoutStrings.put("CHECKBOX_LOWERCASE", "lowercase (a-z)");
		LayoutStrings.put("CHECKBOX_NUMBERS", "Numbers (0-9)");
		LayoutStrings.put("CHECKBOX_SYMBOLS", "Symbols (@$!...)");
		LayoutStrings.put("CHECKBOX_UPPERCASE", "UPPERCASE (A-Z)");
		LayoutStrings.put("EDITTEXT_HINT_PASSWORD", "Password");
		LayoutStrings.put("EDITTEXT_HINT_PASSWORD_GENERATING", "Generating...");
		LayoutStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Generate Password");
		LayoutStrings.put("TEXTVIEW_INCLUDE", "Include:");
		LayoutStrings.put("TEXTVIEW_LENGTH", "Length:");
		LayoutStrings.put("TEXTVIEW_RESET_SETTINGS", "Reset");
		LayoutStrings.put("TEXTVIEW_SAVE_SETTINGS", "Save Settings");
	}
	
	
	private void _LoadStrings_EN() {
		_LoadLayoutStrings_EN();
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("BUTTON_CLOSE", "Close");
		LanguageStrings.put("BUTTON_NEVER_SHOW", "Never Show");
		LanguageStrings.put("BUTTON_OK", "OK");
		LanguageStrings.put("DIALOG_DEVICE_NOT_LOCKED_MESSAGE", "You must have a device lock set (password/pin/pattern) in order for this app to work.\n\nWARNING! Removing the lock afterword CAN (in certain Android versions) cause data loss for this app (and possibly others)!");
		LanguageStrings.put("DIALOG_DEVICE_NOT_LOCKED_TITLE", "Device Not Secured");
		LanguageStrings.put("DIALOG_DEVICE_NOT_SUPPORTED_MESSAGE", "This app will not work on the version of Android you are using.");
		LanguageStrings.put("DIALOG_DEVICE_NOT_SUPPORTED_TITLE", "Unsupported Android Version!");
		LanguageStrings.put("DIALOG_WHAT'S_NEW_TITLE", "What's New");
		LanguageStrings.put("ERROR_GENERAL", "Something went wrong!");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("EDITTEXT_ERROR_LENGTH_INVALID", "Invalid length");
		LanguageStrings.put("EDITTEXT_ERROR_LENGTH_TOO_LARGE", "Enter a smaller number");
		LanguageStrings.put("EDITTEXT_ERROR_LENGTH_TOO_SMALL", "Enter a larger number");
		LanguageStrings.put("MENU_OPTIONS_QUIT", "Exit");
		LanguageStrings.put("MENU_OPTIONS_SETTINGS", "Settings");
		LanguageStrings.put("MENU_OPTIONS_VAULT", "Vault");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_NONE_CHECKED", "You must select at least one option!");
		LanguageStrings.put("MESSAGE_INFO_CONFIGURATION_SAVED", "Configuration saved");
		LanguageStrings.put("MESSAGE_INFO_COPIED_TO_CLIPBOARD", "Copied to clipboard");
		LanguageStrings.put("MESSAGE_INFO_PRESS_BACK_AGAIN_TO_EXIT", "Press back again to exit");
		LanguageStrings.put("NOTIFICATION_CLEAR_CLIPBOARD_MESSAGE", "Press here to clear clipboard");
		LanguageStrings.put("NOTIFICATION_CLEAR_CLIPBOARD_TITLE", "SecurePass");
		LanguageStrings.put("WHAT'S_NEW_MSG", "v3.0.2 (#17)\n\n* Fixes and improvements\n\n\nv3.0.1 (#16)\n\n* Fixed crash when adding category\n\n\nv3.0.0 (#15)\n\n+ Now you can make local backups that are encrypted with a password\n+ Adding support for other languages (actual translations coming soon)\n+ Added setting for adding default fields automatically\n~ Changed version name system\n~ Redesigned backup and restore\n~ Quite a few other changes and improvements\n- Made some messages less specific in order to better support other languages\n* Fixed errors that would occur after the app was reinstalled\n* Bug fixes");
	}
	
	
	private void _LoadDrawerStrings_EN() {
		DrawerStrings = new HashMap<>();
		DrawerStrings.put("BUTTON_ABOUT", "About");
		DrawerStrings.put("BUTTON_BACKUP_AND_RESTORE", "Backup and Restore");
		DrawerStrings.put("BUTTON_FEEDBACK", "Feedback");
		DrawerStrings.put("BUTTON_GENERATE", "Generate Password");
		DrawerStrings.put("BUTTON_OPEN_WEBSITE", "Visit Webpage");
		DrawerStrings.put("BUTTON_RATE_APPLICATION", "Rate Application");
		DrawerStrings.put("BUTTON_SETTINGS", "Settings");
		DrawerStrings.put("BUTTON_UPGRADE_TO_PREMIUM", "\nUpgrade to Premium");
		DrawerStrings.put("BUTTON_VAULT", "Vault");
		DrawerStrings.put("TEXTVIEW_ABOUT", "About");
		DrawerStrings.put("TEXTVIEW_MENU", "Menu");
		DrawerStrings.put("TEXTVIEW_PREMIUM_BADGE", "Premium");
	}
	
	
	private void _SetLayoutStrings() {
		// Drawer texts are set first, then the main labels; each key must exist in its map, since
		// a missing one gives null and toString throws.
		_SetDrawerStrings();
		actionbartext.setText(LayoutStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		textview9.setText(LayoutStrings.get("TEXTVIEW_SAVE_SETTINGS").toString());
		textview8.setText(LayoutStrings.get("TEXTVIEW_RESET_SETTINGS").toString());
		textview3.setText(LayoutStrings.get("TEXTVIEW_INCLUDE").toString());
		lowercasecheckbox.setText(LayoutStrings.get("CHECKBOX_LOWERCASE").toString());
		uppercasecheckbox.setText(LayoutStrings.get("CHECKBOX_UPPERCASE").toString());
		numberscheckbox.setText(LayoutStrings.get("CHECKBOX_NUMBERS").toString());
		symbolscheckbox.setText(LayoutStrings.get("CHECKBOX_SYMBOLS").toString());
		advancedsymbols.setText(LayoutStrings.get("CHECKBOX_ADVANCED_SYMBOLS").toString());
		excludesimilarchars.setText(LayoutStrings.get("CHECKBOX_EXCLUDE_SIMILAR_CHARACTERS").toString());
		lengthtxt.setText(LayoutStrings.get("TEXTVIEW_LENGTH").toString());
		generate.setText(LayoutStrings.get("BUTTON_GENERATE").toString());
		passwordedittext.setHint(LayoutStrings.get("EDITTEXT_HINT_PASSWORD").toString());
		copy.setText(LayoutStrings.get("BUTTON_COPY").toString());
		clear.setText(LayoutStrings.get("BUTTON_CLEAR").toString());
		save.setText(LayoutStrings.get("BUTTON_SAVE").toString());
	}
	
	
	private void _SetDrawerStrings() {
		_drawer_premiumbadge.setText(DrawerStrings.get("TEXTVIEW_PREMIUM_BADGE").toString());
		_drawer_menutextview.setText(DrawerStrings.get("TEXTVIEW_MENU").toString());
		_drawer_abouttextview.setText(DrawerStrings.get("TEXTVIEW_ABOUT").toString());
		_drawer_generatetxt.setText(DrawerStrings.get("BUTTON_GENERATE").toString());
		_drawer_vaulttxt.setText(DrawerStrings.get("BUTTON_VAULT").toString());
		_drawer_backuprestoretxt.setText(DrawerStrings.get("BUTTON_BACKUP_AND_RESTORE").toString());
		_drawer_settingstxt.setText(DrawerStrings.get("BUTTON_SETTINGS").toString());
		_drawer_abouttxt.setText(DrawerStrings.get("BUTTON_ABOUT").toString());
		_drawer_feedbacktxt.setText(DrawerStrings.get("BUTTON_FEEDBACK").toString());
		_drawer_ratetxt.setText(DrawerStrings.get("BUTTON_RATE_APPLICATION").toString());
		_drawer_websitetxt.setText(DrawerStrings.get("BUTTON_OPEN_WEBSITE").toString());
		_drawer_upgradebtntxt.setText(DrawerStrings.get("BUTTON_UPGRADE_TO_PREMIUM").toString());
	}
	
	
	private void _EdittextSetError(final TextView _edittext, final String _error) {
		// Shows an inline error on the field; the length watcher clears it on the next edit.
		_edittext.setError(_error);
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
		return random.nextInt(_max - _min + 1) + _min;
	}
	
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
