/*
 * Runs the lock screen that asks for the master password or PIN before another screen may
 * continue, counting wrong attempts and enforcing timed lockouts. The attempt counters, unlock and
 * login times and login flags live in SharedPreferences as AES-GCM ciphertext. On API 23+ each
 * preference name is also the alias of its own Android Keystore AES key. Older devices keep one
 * AES key per alias, wrapped by a random key-encryption key that is itself RSA-encrypted with a
 * keystore key pair. At launch the code chooses the password prompt, the PIN prompt, a lockdown or
 * an immediate finish; _Login then hashes the input on a worker thread while a 50 ms timer task
 * waits for the result on the UI thread.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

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
 * State is shared by the UI thread, the Timer thread and short-lived worker threads. The crypto
 * helpers return through fields such as DecryptedText, EncryptedText and HashedPassword rather
 * than return values, so each result must be read before the next helper call overwrites it.
 */
public class EnterpasswordActivity extends AppCompatActivity {
	
	/**
	 * One Timer runs the lockdown countdown, the login polling task and the delayed finish;
	 * onDestroy cancels it, which stops any of them still scheduled.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout actionbar;
	private ScrollView vscroll1;
	private LinearLayout linear9;
	private ImageView back;
	private TextView actionbartext;
	private LinearLayout wholelinear;
	private LinearLayout enterpasslinear;
	private LinearLayout enterpinlinear;
	private LinearLayout linear8;
	private TextView numofattemptsleft;
	private TextView enterpasstxt;
	private HorizontalScrollView hscroll1;
	private LinearLayout passwordlinear;
	private EditText passwordedittext;
	private ImageView passwordvisibility;
	private TextView enterpintxt;
	private LinearLayout pinlinear;
	private EditText pinedittext;
	private Button login;
	
	private FirebaseAuth account;
	private OnCompleteListener<AuthResult> _account_create_user_listener;
	private OnCompleteListener<AuthResult> _account_sign_in_listener;
	private OnCompleteListener<Void> _account_reset_password_listener;
	private AlertDialog.Builder forgotPass;
	private SharedPreferences Settings;
	private AlertDialog.Builder noSecurityAnswer;
	private SharedPreferences temp;
	private SharedPreferences Secure;
	private SharedPreferences keysFile;
	
	private TimerTask timer;
	private TimerTask uhtimeout;
	private TimerTask delayBack;
	private TimerTask LockTimer;
	private TimerTask watchForTaskComplete;
	
	/**
	 * Field text captured on the UI thread before the worker thread hashes it, so the worker reads
	 * no view.
	 */
	private String input = "";
	/**
	 * Seconds of lock applied after a wrong attempt; copied from passwordLockLength and turned
	 * into unlockTime.
	 */
	private double time = 0;
	private String password = "";
	private String savedColor = "";
	private double num = 0;
	/**
	 * Epoch milliseconds before which logins stay locked; _OnSuccessfulLogin stores 0, and
	 * initializeLogic treats 0 as no pending lock.
	 */
	private double unlockTime = 0;
	/**
	 * Seconds shown on the login button during lockdown, decremented once per countdown tick; it
	 * may be fractional, and the button shows the truncated value.
	 */
	private double lockSecondsLeft = 0;
	/**
	 * Lowercased, trimmed intent extra naming the screen being unlocked; _checkIfLoggedIn compares
	 * it with fixed names such as "vault" and "locked settings", and it stays empty when the extra
	 * is missing.
	 */
	private String lockedActivity = "";
	private boolean passwordVisible = false;
	/**
	 * Lowercased, trimmed intent extra naming the screen to return to; _Back uses it to pick the
	 * destination.
	 */
	private String lastActivity = "";
	private boolean enterPassword = false;
	private boolean enterPin = false;
	private boolean usePin = false;
	/**
	 * Limit of wrong PINs, read from Settings; a count above maxPinTimes - 1 moves the user to the
	 * password prompt.
	 */
	private double maxPinTimes = 0;
	/**
	 * Wrong-PIN count, persisted as an encrypted decimal string under "pin times" and parsed back
	 * into a double.
	 */
	private double pinTimes = 0;
	private boolean lockdown = false;
	/**
	 * Timeouts in minutes and an epoch-millisecond login time, all held as strings and parsed with
	 * Double.parseDouble at each comparison in _checkIfLoggedIn.
	 */
	private String pinTimeout = "";
	private String loggedInTimeout = "";
	private String loggedInTime = "";
	private String pin = "";
	/**
	 * Limit of wrong passwords; a count above maxPasswordTimes - 1 starts a lockdown.
	 */
	private double maxPasswordTimes = 0;
	private double passwordLockLength = 0;
	/**
	 * Wrong-password count, stored the same way under "password times".
	 */
	private double passwordTimes = 0;
	private boolean devMode = false;
	private String TextToEncrypt = "";
	private String TextToDecrypt = "";
	/**
	 * EncryptedText, DecryptedText and their error fields are the outputs of the encryption
	 * helpers: each helper clears its pair on entry, leaves the text empty on failure and puts a
	 * message in the error field, so an empty error means success.
	 */
	private String EncryptedText = "";
	private String DecryptedText = "";
	private String EncryptionError = "";
	private String DecryptionError = "";
	
	private String HashSalt = "";
	/**
	 * Output of _PBKDF2: the derived 32-byte key as trimmed URL-safe Base64, or empty when
	 * derivation failed and PBKDF2Error holds the message.
	 */
	private String HashedPassword = "";
	private String PBKDF2Error = "";
	private boolean containsAlias = false;
	private TimerTask delayHideKeyboard;
	/**
	 * Seconds of lockdown imposed when the stored unlock time cannot be decrypted; initializeLogic
	 * sets 900, which is 15 minutes.
	 */
	private double TamperLockLength = 0;
	/**
	 * Set true by the login worker thread after its last write; the polling task checks it and
	 * then resets it, so each result is handled once.
	 */
	private boolean TaskComplete = false;
	/**
	 * Base64 of the plaintext key-encryption key on devices below API 23, loaded lazily by
	 * _GetKEK; empty means not loaded yet.
	 */
	private String KEK_L = "";
	/**
	 * Corner radius in pixels used each time the login button background is rebuilt.
	 */
	private double ButtonRoundedCorners = 0;
	/**
	 * Set true when _checkIfLoggedIn starts; if nothing there clears it, the stored
	 * key_encryption_key is removed at the end of that method.
	 */
	private boolean DelKeyEncryptionKey = false;
	
	/**
	 * Message text by key, filled by _LoadStrings_EN; lookups call toString() on the result, so a
	 * key missing from the map throws NullPointerException.
	 */
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	private HashMap<String, Object> LayoutStrings = new HashMap<>();
	private ArrayList<String> AllChars = new ArrayList<>();
	private ArrayList<String> PasswordChars = new ArrayList<>();
	/**
	 * Time snapshot refreshed before time comparisons; _OnSuccessfulLogin stores the snapshot
	 * taken when _Login started, not the moment the hash finished.
	 */
	private Calendar currentTime = Calendar.getInstance();
	/**
	 * One Intent reused for every navigation, with its class, flags and extras overwritten before
	 * each start.
	 */
	private Intent viewScreen = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.enterpassword);
		// Views must be bound here before initializeLogic, which reads, recolours and focuses them
		// straight away.
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * Binds the layout views, opens the SharedPreferences files and attaches the click listeners;
	 * no stored value is read yet.
	 */
	private void initialize(Bundle _savedInstanceState) {
		actionbar = findViewById(R.id.actionbar);
		vscroll1 = findViewById(R.id.vscroll1);
		linear9 = findViewById(R.id.linear9);
		back = findViewById(R.id.back);
		actionbartext = findViewById(R.id.actionbartext);
		wholelinear = findViewById(R.id.wholelinear);
		enterpasslinear = findViewById(R.id.enterpasslinear);
		enterpinlinear = findViewById(R.id.enterpinlinear);
		linear8 = findViewById(R.id.linear8);
		numofattemptsleft = findViewById(R.id.numofattemptsleft);
		enterpasstxt = findViewById(R.id.enterpasstxt);
		hscroll1 = findViewById(R.id.hscroll1);
		passwordlinear = findViewById(R.id.passwordlinear);
		passwordedittext = findViewById(R.id.passwordedittext);
		passwordvisibility = findViewById(R.id.passwordvisibility);
		enterpintxt = findViewById(R.id.enterpintxt);
		pinlinear = findViewById(R.id.pinlinear);
		pinedittext = findViewById(R.id.pinedittext);
		login = findViewById(R.id.login);
		forgotPass = new AlertDialog.Builder(this);
		// Settings holds user preferences, also encrypted per key, such as the theme colour,
		// attempt limits and timeouts.
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		noSecurityAnswer = new AlertDialog.Builder(this);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		account = FirebaseAuth.getInstance();
		// Secure holds the encrypted login state and attempt counters; keysFile holds, below API
		// 23, the RSA-wrapped key-encryption key and one wrapped AES key per preference name.
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_Back();
			}
		});
		
		passwordvisibility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_setPasswordVisible(!passwordVisible);
			}
		});
		
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Disabled before the attempt so a second tap or Go key cannot start another
				// worker; _Login re-enables it when it rejects a blank field or when the polling
				// task sees the worker finish.
				login.setEnabled(false);
				_Login();
			}
		});
		
		_account_create_user_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
				
			}
		};
		
		_account_sign_in_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
			}
		};
		
		_account_reset_password_listener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				
			}
		};
	}
	
	private void initializeLogic() {
		// Loaded first because every later label, snackbar and field error looks up these maps.
		_LoadLanguage();
		//change this depending on your preference
		ButtonRoundedCorners = 10;
		lastActivity = "";
		// A missing extra makes getStringExtra return null and toLowerCase throw; the catch leaves
		// the field empty.
		try {
			lastActivity = getIntent().getStringExtra("last activity").toLowerCase().trim();
		} catch (Exception e) {
			
		}
		lockedActivity = "";
		try {
			lockedActivity = getIntent().getStringExtra("locked activity").toLowerCase().trim();
		} catch (Exception e) {
			
		}
		_setElevation(actionbar, 10);
		// Ripple backgrounds for the back and visibility icons.
		_SetRipples();
		_setColor();
		// A numeric keypad with masked digits.
		pinedittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		TamperLockLength = 900;
		_checkIfDevModeOn();
		// If data_encryption_key cannot be decrypted, DecryptedText comes back empty and the user
		// is sent to NewpasswordActivity with the same last activity. finish() does not return
		// from this method, so the steps below still run on this instance.
		_GetEncryptedSettings(Secure, "data_encryption_key");
		if (DecryptedText.equals("")) {
			viewScreen.putExtra("last activity", lastActivity);
			viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewScreen.setClass(getApplicationContext(), NewpasswordActivity.class);
			startActivity(viewScreen);
			finish();
		}
		// Loads the attempt limits, repairs any counter that fails to decrypt, then loads the
		// counters and unlock time.
		_GetLoginValues();
		// The password prompt is the default; the branches below may replace it with the PIN
		// prompt or a lockdown.
		_setEnterPassword(true);
		// Fresh time for the lock check below; _setLockdown also reads this snapshot.
		currentTime = Calendar.getInstance();
		// if lockdown is on
		if (unlockTime > currentTime.getTimeInMillis()) {
			// Every wrong attempt pushes unlockTime ahead, so a future time alone is not a
			// lockdown; the count must also reach the limit. With maxPasswordTimes 5, a count of 5
			// gives 5 > 4 and locks, while 4 falls through to _checkIfLoggedIn.
			if (passwordTimes > maxPasswordTimes - 1) {
				_setLockdown(true);
			}
			else {
				// if not then check to see if the user is still logged in, if not and the PIN is enabled then show pin, if not then show password
				_checkIfLoggedIn();
			}
		}
		else {
			// The lock window has passed, so both counters go back to 0. A stored 0 is what
			// _OnSuccessfulLogin writes, so a saved login may still apply; any other past time was
			// written after a wrong attempt or by the tamper check, so the password prompt is
			// kept.
			_resetTimes();
			if (unlockTime == 0) {
				_checkIfLoggedIn();
			} else {
				_setEnterPassword(true);
			}
		}
		passwordedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				boolean _handled = false;
				// The keyboard's Go key acts like the login button. performClick ignores the disabled
				// state, so a running attempt is checked here.
				if (id == EditorInfo.IME_ACTION_GO && login.isEnabled()) {
					login.performClick();
					_handled = true; }
				return _handled; }
		});
		
		pinedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				boolean _handled = false;
				if (id == EditorInfo.IME_ACTION_GO && login.isEnabled()) {
					login.performClick();
					_handled = true; }
				return _handled; }
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown and polling tasks; a worker thread already started by _Login still
		// runs to its end.
		_timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		_Back();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		//if screenshots are disabled, disable screenshots
		if (!Settings.getString("enable flag_secure", "").equals("False")) {
			// FLAG_SECURE stays on unless the setting is exactly "False", so a missing setting
			// keeps screenshots blocked. It is applied in onStart, so a change made on another
			// screen takes effect on return.
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
		}
		else {
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		}
		// Reapplies the theme colour, which may have been changed elsewhere while this screen was
		// stopped.
		_setColor();
	}
	
	/**
	 * Leaves the lock screen without unlocking. Each branch starts the origin screen with
	 * FLAG_ACTIVITY_CLEAR_TOP and "lockscreen" as its last activity, except a locked settings
	 * screen, which only finishes this one.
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
			// Any other or missing origin returns to MainActivity.
			viewScreen.setClass(getApplicationContext(), MainActivity.class);
			viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// add the lock screen as the new previous activity
			viewScreen.putExtra("last activity", "lockscreen");
			startActivity(viewScreen);
			_HideKeyboardAndQuit();
		}
	}
	
	
	/**
	 * Runs on a new thread; with no focused view getCurrentFocus returns null, and the resulting
	 * NullPointerException is swallowed with any other failure.
	 */
	private void _hideKeyboard() {
		new Thread(new Runnable() {
			public void run() {
				try{
					View view = EnterpasswordActivity.this.getCurrentFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (Exception e){}
			}
		}).start();
	}
	
	
	/**
	 * View.setElevation takes pixels, so the value is applied as pixels without dp conversion;
	 * below API 21 nothing happens.
	 */
	private void _setElevation(final View _view, final double _dp) {
		if (Build.VERSION.SDK_INT >= 21) {
			float elevation = (float) _dp;
			_view.setElevation(elevation);
		}
	}
	
	
	private void _setImageButtonRipple () {
	}
	
	
	private void _rippleImageButton (final ImageView _image) {
		// Grey ripple background; setClickable makes the image react to touches.
		_image.setBackground(CircleDrawables.getSelectableDrawableFor(0xFFBDBDBD));
		_image.setClickable(true);
	}
	
	
	/**
	 * Switches the password field between masked and visible text and swaps the eye icon.
	 */
	private void _setPasswordVisible(final boolean _visible) {
		passwordVisible = _visible;
		if(passwordVisible) {
			passwordvisibility.setImageResource(R.drawable.ic_visibility_off_black);
			passwordedittext.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		else {
			passwordvisibility.setImageResource(R.drawable.ic_visibility_black);
			passwordedittext.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		// Changing the input type can move the cursor, so it is put back at the end of the text.
		passwordedittext.setSelection(passwordedittext.length());
	}
	
	
	/**
	 * Showing the PIN row first hides and clears the password row through
	 * _setEnterPassword(false), which does not call back here, so the two methods recurse at most
	 * one level. The label colour is reset to black, undoing the red set after a wrong PIN.
	 */
	private void _setEnterPin(final boolean _pin) {
		enterPin = _pin;
		enterpintxt.setTextColor(0xFF000000);
		if (enterPin == true) {
			//disable the password EditText and set the text to nothing
			_setEnterPassword(false);
			//enable the pin EditText and request focus
			enterpinlinear.setVisibility(View.VISIBLE);
			pinedittext.setEnabled(true);
			pinedittext.requestFocus();
			_ShowKeyboard(pinedittext);
			_updateTimesRemaining();
		}
		else {
			//disable the PIN and make the text nothing again
			enterpinlinear.setVisibility(View.GONE);
			pinedittext.setEnabled(false);
			pinedittext.setText("");
		}
	}
	
	
	/**
	 * Mirror of _setEnterPin for the password row; showing it also re-masks the password and
	 * refreshes the remaining-attempts text.
	 */
	private void _setEnterPassword(final boolean _password) {
		enterPassword = _password;
		enterpasstxt.setTextColor(0xFF000000);
		if (enterPassword == true) {
			//disable the PIN EditText and set the text to nothing
			_setEnterPin(false);
			_setPasswordVisible(false);
			//enable the password EditText and request focus
			enterpasslinear.setVisibility(View.VISIBLE);
			passwordedittext.setEnabled(true);
			passwordedittext.requestFocus();
			_ShowKeyboard(passwordedittext);
			_updateTimesRemaining();
		}
		else {
			//disable the password and make the text nothing again
			enterpasslinear.setVisibility(View.GONE);
			passwordedittext.setEnabled(false);
			passwordedittext.setText("");
		}
	}
	
	
	/**
	 * Re-reads the counter of the visible prompt from Secure rather than trusting the field. An
	 * empty decryption result makes parseDouble throw NumberFormatException.
	 */
	private void _updateTimesRemaining() {
		if (enterPassword) {
			_GetEncryptedSettings(Secure, "password times");
			passwordTimes = Double.parseDouble(DecryptedText);
			// Shows the limit minus the count: a limit of 5 with 2 wrong tries gives "Remaining
			// Attempts: 3". The label is hidden while the count is 0 and shown after a failure
			// only when the setting is "True".
			numofattemptsleft.setText(LayoutStrings.get("TEXTVIEW_REMAINING_ATTEMPTS").toString().concat(": ".concat(String.valueOf((long)(maxPasswordTimes - passwordTimes)))));
			if (passwordTimes > 0) {
				if (Settings.getString("show num of remaining attempts", "").equals("True")) {
					numofattemptsleft.setVisibility(View.VISIBLE);
				}
			}
			else {
				numofattemptsleft.setVisibility(View.GONE);
			}
		}
		else {
			if (enterPin) {
				_GetEncryptedSettings(Secure, "pin times");
				pinTimes = Double.parseDouble(DecryptedText);
				numofattemptsleft.setText(LayoutStrings.get("TEXTVIEW_REMAINING_ATTEMPTS").toString().concat(": ".concat(String.valueOf((long)(maxPinTimes - pinTimes)))));
				if (pinTimes > 0) {
					if (Settings.getString("show num of remaining attempts", "").equals("True")) {
						numofattemptsleft.setVisibility(View.VISIBLE);
					}
				}
				else {
					numofattemptsleft.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	/**
	 * true disables both inputs and the button, signs out of FirebaseAuth, marks the session
	 * logged out and starts a once-a-second countdown to the stored unlock time; false stops it,
	 * resets both counters and re-enables the inputs.
	 */
	private void _setLockdown(final boolean _lockdown) {
		lockdown = _lockdown;
		if (lockdown == true) {
			_EnableButton(login, false);
			passwordvisibility.setImageResource(R.drawable.ic_visibility_grey);
			passwordvisibility.setEnabled(false);
			//clear and disable the password EditText
			passwordedittext.setText("");
			passwordedittext.setEnabled(false);
			//clear and disable the PIN EditText
			pinedittext.setText("");
			pinedittext.setEnabled(false);
			_GetEncryptedSettings(Secure, "unlock time");
			unlockTime = Double.parseDouble(DecryptedText);
			// Uses the currentTime snapshot, not a fresh clock reading. With the unlock time
			// 30,500 ms ahead, the button shows 30, 29 and so on down to 0 over 31 ticks, and the
			// next tick ends the lockdown.
			lockSecondsLeft = (unlockTime - currentTime.getTimeInMillis()) / 1000;
			// sign out
			FirebaseAuth.getInstance().signOut();
			//when they start over in the main activity, make sure they need to relogin
			_SetEncryptedSettings(Secure, "logged in", "False");
			//lock the settings again
			_SetEncryptedSettings(Secure, "unlocked settings", "False");
			_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_LOCKED_OUT").toString(), "", 3);
			// Cancels any countdown already running, so a repeated call does not leave two tasks
			// ticking the same counter.
			_tryToCancelTimer(LockTimer);
			LockTimer = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (lockSecondsLeft > 0) {
								login.setText(String.valueOf((long) lockSecondsLeft));
								lockSecondsLeft--;
								// The keyboard is hidden on every tick while the inputs are
								// disabled.
								_hideKeyboard();
							} else {
								// Reached once the count drops to zero or below; this cancels the
								// task from inside its own run.
								_setLockdown(false);
							}
						}
					});
				}
			};
			// Starts at once and repeats every 1000 ms, so the first number appears immediately.
			_timer.scheduleAtFixedRate(LockTimer, 0, 1000);
		}
		else {
			_tryToCancelTimer(LockTimer);
			_resetTimes();
			_EnableButton(login, true);
			login.setText(LayoutStrings.get("BUTTON_LOGIN").toString());
			//re-enable the password input
			passwordedittext.setEnabled(true);
			passwordvisibility.setEnabled(true);
			passwordvisibility.setImageResource(R.drawable.ic_visibility_black);
			//re-enable the PIN input
			pinedittext.setEnabled(true);
		}
	}
	
	
	/**
	 * Writes 0 to both encrypted counters and to the fields, then refreshes the remaining-attempts
	 * label.
	 */
	private void _resetTimes() {
		// Reset the number of attempts back to 0
		_SetEncryptedSettings(Secure, "password times",  "0");
		_SetEncryptedSettings(Secure, "pin times", "0");
		passwordTimes = 0;
		pinTimes = 0;
		_updateTimesRemaining();
	}
	
	
	/**
	 * Acts only when a key_encryption_key is stored. For the listed screens it may finish at once
	 * for a login still inside its timeout, or offer the PIN; when neither happens the stored
	 * key_encryption_key is deleted, and in this class a correct password in _Login writes it
	 * again.
	 */
	private void _checkIfLoggedIn() {
		if (!Secure.getString("key_encryption_key", "").equals("")) {
			DelKeyEncryptionKey = true;
			//if the activity that requested that the user signs in is the main activity or the add activity etc
			if (lockedActivity.equals("vault") || lockedActivity.equals("add") || lockedActivity.equals("backup") || lockedActivity.equals("account details") || lockedActivity.equals("locked settings")) {
				// get the timeout and logged in time if logged in, else these 2 should be blank and "0"
				_GetEncryptedSettings(Secure, "logged in time");
				// Each value is read as a string here and parsed only in the comparisons below;
				// empty values fall back to "0" or to the default settings.
				loggedInTime = DecryptedText;
				_GetEncryptedSettings(Settings, "login timeout");
				loggedInTimeout = DecryptedText;
				_GetEncryptedSettings(Settings, "pin timeout");
				pinTimeout = DecryptedText;
				//fall back to defaults for missing values
				if (loggedInTime.trim().equals("")) {
					loggedInTime = "0";
				}
				if (loggedInTimeout.trim().equals("")) {
					_GetEncryptedSettings(Settings, "default login timeout");
					loggedInTimeout = DecryptedText;
				}
				if (pinTimeout.trim().equals("")) {
					_GetEncryptedSettings(Settings, "default pin timeout");
					pinTimeout = DecryptedText;
				}
				currentTime = Calendar.getInstance();
				// "account details" is absent from this list, so that screen skips the saved-login
				// check and goes straight to the PIN decision.
				if (lockedActivity.equals("vault") || lockedActivity.equals("add") || lockedActivity.equals("backup") || lockedActivity.equals("locked settings")) {
					//Check if the user is already logged in
					//get logged in value
					_GetEncryptedSettings(Secure, "logged in");
					// if logged in
					if (DecryptedText.equals("True")) {
						// if the login timeout has passed
						if (currentTime.getTimeInMillis() > Double.parseDouble(loggedInTime) + (Double.parseDouble(loggedInTimeout) * 60000)) {
							// Login timeout passed: a login at 1,000,000 ms with a 5-minute
							// timeout expires after 1,300,000 ms, so both unlock flags are cleared
							// and the prompt stays.
							_SetEncryptedSettings(Secure, "logged in", "False");
							_SetEncryptedSettings(Secure, "unlocked settings", "False");
							// A logged-in time of 0 means no earlier login was stored, so no
							// timeout message is shown then, nor for locked settings.
							if ((Double.parseDouble(loggedInTime) != 0) && !lockedActivity.equals("locked settings")) {
								_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_LOGIN_TIMEOUT").toString(), "", 2);
							}
						}
						else {
							// if autologin then update the logged in time
							_SetEncryptedSettings(Secure, "logged in time",  String.valueOf(currentTime.getTimeInMillis()));
							// Still inside the timeout, so the key is kept, the login time is
							// refreshed and the screen finishes. finish() does not return, so the
							// PIN check below still runs.
							DelKeyEncryptionKey = false;
							finish();
						}
					}
				}
				// The PIN is offered only when a PIN hash is stored, "use pin" is "True", the PIN
				// timeout since the last login has not passed, PIN failures are under the limit
				// and no password failure is counted. With a 10-minute PIN timeout, a check 11
				// minutes after login falls back to the password.
				_GetEncryptedSettings(Secure, "main pin");
                if (!DecryptedText.equals("")) {
					//check if pin is enabled
					_GetEncryptedSettings(Settings, "use pin");
					// if so then show pin screen
					if (DecryptedText.equals("True")) {
						// if the pin timeout has passed or the password or pin was entered wrong too many times
						if (currentTime.getTimeInMillis() > Double.parseDouble(loggedInTime) + (Double.parseDouble(pinTimeout) * 60000) || pinTimes > maxPinTimes - 1 || passwordTimes > 0) {
							_setEnterPassword(true);
						}
						else {
							DelKeyEncryptionKey = false;
							_setEnterPin(true);
						}
					}
					else {
						_setEnterPassword(true);
					}
				}
			}
			if (DelKeyEncryptionKey) {
				// commit() writes the removal synchronously, before any further step runs.
				Secure.edit().remove("key_encryption_key").commit();
			}
		}
	}
	
	
	/**
	 * Clears both counters and the lock, marks the session and settings unlocked, and stores the
	 * login time from the snapshot taken when _Login began, then closes the screen.
	 */
	private void _OnSuccessfulLogin() {
		//since the password was successful then the passwordTimes will be reset
		_resetTimes();
		// remove the lockdown because the password is correct
		_SetEncryptedSettings(Secure, "unlock time", "0");
		//mark the user as logged in
		_SetEncryptedSettings(Secure, "logged in", "True");
		//mark the settings as unlocked
		_SetEncryptedSettings(Secure, "unlocked settings", "True");
		//set the last logged in time to now
		_SetEncryptedSettings(Secure, "logged in time", String.valueOf(currentTime.getTimeInMillis()));
		_HideKeyboardAndQuit();
	}
	
	
	/**
	 * Starts the keyboard hide on its worker thread, then finishes 100 ms later on the UI thread
	 * through the shared Timer.
	 */
	private void _HideKeyboardAndQuit() {
		_hideKeyboard();
		delayHideKeyboard = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EnterpasswordActivity.this.finish();
					}
				});
			}
		};
		_timer.schedule(delayHideKeyboard, 100);
	}
	
	
	
	/**
	 * Derives a 256-bit PBKDF2-HMAC-SHA1 key from the text with the URL-safe Base64 salt; a
	 * fractional iteration count is truncated by the int cast.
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
			// Base64.encodeToString without NO_WRAP ends with a newline; trim removes it so the
			// result compares equal to stored hashes made the same way.
			HashedPassword = Base64.encodeToString(keyBytes, Base64.URL_SAFE);
			HashedPassword = HashedPassword.trim();
		} catch (Exception e) {
			// On any failure HashedPassword stays empty and PBKDF2Error holds the message.
			PBKDF2Error = e.getMessage();
		}
	}
	
	
	/**
	 * Encrypts text with the AES key named by the alias and leaves "IV&ciphertext", each part
	 * URL-safe Base64, in EncryptedText.
	 */
	private void _AES_Encrypt_KeyStore(final String _Alias, final String _clearText) {
		EncryptedText = "";
		EncryptionError = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)ks.getEntry(_Alias, null);
				SecretKey secretKey = secretKeyEntry.getSecretKey();
				
				Cipher Enc = Cipher.getInstance("AES/GCM/NoPadding");
				// Keystore keys require randomized encryption by default, so no IV is passed; the
				// provider picks one and getIV returns it for storage.
				Enc.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] encryption = Enc.doFinal(_clearText.getBytes("UTF-8"));
				byte[] encryptionIV = Enc.getIV();
				String iv = Base64.encodeToString(encryptionIV, Base64.URL_SAFE);
				String encryptedInfo = Base64.encodeToString(encryption, Base64.URL_SAFE);
				EncryptedText = iv.concat("&".concat(encryptedInfo));
			} else {
				// Below API 23 the alias key sits in keysFile as "IV&wrapped key" in default
				// Base64, wrapped by the key-encryption key with AES-GCM; it is unwrapped first
				// and then used like the keystore key.
				_GetKEK();
				String Info = keysFile.getString(_Alias, null);
				if (Info != null) {
					byte[] KEK = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec KEK_S = new SecretKeySpec(KEK, "AES");
					Arrays.fill(KEK, (byte)0);
					String[] keyData = Info.split("&");
					byte[] iv = Base64.decode(keyData[0], Base64.DEFAULT);
					byte[] key = Base64.decode(keyData[1], Base64.DEFAULT);
					Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
					cip.init(Cipher.DECRYPT_MODE, KEK_S, new GCMParameterSpec(128, iv));
					byte[] Decrypted = cip.doFinal(key);
					SecretKeySpec Dec = new SecretKeySpec(Decrypted, "AES");
					Arrays.fill(Decrypted, (byte)0);
					
					Cipher Enc = Cipher.getInstance("AES/GCM/NoPadding");
					Enc.init(Cipher.ENCRYPT_MODE, Dec);
					byte[] encryption = Enc.doFinal(_clearText.getBytes("UTF-8"));
					byte[] encryptionIV = Enc.getIV();
					String dataIV = Base64.encodeToString(encryptionIV, Base64.URL_SAFE);
					String encryptedInfo = Base64.encodeToString(encryption, Base64.URL_SAFE);
					EncryptedText = dataIV.concat("&".concat(encryptedInfo));
					Arrays.fill(Decrypted, (byte)0);
				} else {
					// No wrapped key exists for this alias, so an error message is set and
					// EncryptedText stays empty.
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore for the same alias. An empty input has no "&" part, so
	 * split[1] throws and DecryptionError is set; an edited IV or ciphertext fails the GCM tag
	 * check the same way, which is what _checkForTampering relies on.
	 */
	private void _AES_Decrypt_KeyStore(final String _Alias, final String _encryptedText) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)ks.getEntry(_Alias, null);
				SecretKey secretKey = secretKeyEntry.getSecretKey();
				
				String[] split = _encryptedText.split("&");
				byte[] iv = Base64.decode(split[0], Base64.URL_SAFE);
				byte[] encryption = Base64.decode(split[1], Base64.URL_SAFE);
				Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
				cip.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
				byte[] PlainText = cip.doFinal(encryption);
				DecryptedText = new String(PlainText, "UTF-8");
				Arrays.fill(PlainText, (byte)0);
			} else {
				_GetKEK();
				String Info = keysFile.getString(_Alias, null);
				if (Info != null) {
					byte[] KEK = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec KEK_S = new SecretKeySpec(KEK, "AES");
					Arrays.fill(KEK, (byte)0);
					String[] keyData = Info.split("&");
					byte[] keyIV = Base64.decode(keyData[0], Base64.DEFAULT);
					byte[] wrappedKey = Base64.decode(keyData[1], Base64.DEFAULT);
					Cipher keyCipher = Cipher.getInstance("AES/GCM/NoPadding");
					keyCipher.init(Cipher.DECRYPT_MODE, KEK_S, new GCMParameterSpec(128, keyIV));
					byte[] Decrypted = keyCipher.doFinal(wrappedKey);
					SecretKeySpec Dec = new SecretKeySpec(Decrypted, "AES");
					Arrays.fill(Decrypted, (byte)0);
					
					String[] split = _encryptedText.split("&");
					byte[] iv = Base64.decode(split[0], Base64.URL_SAFE);
					byte[] encryption = Base64.decode(split[1], Base64.URL_SAFE);
					Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
					cip.init(Cipher.DECRYPT_MODE, Dec, new GCMParameterSpec(128, iv));
					byte[] PlainText = cip.doFinal(encryption);
					DecryptedText = new String(PlainText, "UTF-8");
					Arrays.fill(Decrypted, (byte)0);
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
	 * The task is null before its first use; the resulting exception is ignored.
	 */
	private void _tryToCancelTimer(final TimerTask _timer) {
		try {
			_timer.cancel();
		} catch (Exception e) {
			//no timer is running, carry on
		}
	}

	/**
	 * Makes sure an AES key exists for the alias and creates nothing when one already does. On API
	 * 23+ it is a keystore AES/GCM key without padding. Below 23 it ensures a keystore RSA pair, a
	 * random 128-bit key-encryption key stored RSA-encrypted in keysFile, and a random 128-bit AES
	 * key for the alias wrapped by that key. Any failure shows a message and finishes the screen.
	 */
	private void _GenerateKeyStoreKey(final String _Alias) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			if (Build.VERSION.SDK_INT >= 23) {
				containsAlias = ks.containsAlias(_Alias);
				if (!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
					keyGenerator.init(new KeyGenParameterSpec.Builder(_Alias, KeyProperties.PURPOSE_ENCRYPT
							| KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
							.build());
					keyGenerator.generateKey();
				}
			} else {
				containsAlias = ks.containsAlias("RSA Key");
				if (!containsAlias) {
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// The self-signed certificate runs from now for 30 years, with a fixed serial
					// number of 10.
					end.add(Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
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
				if (keysFile.getString("KEK", "").equals("")) {
					byte[] KEK = new byte[16];
					SecureRandom rand = new SecureRandom();
					rand.nextBytes(KEK);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry("RSA Key", null);
					Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
					cipherOutputStream.write(KEK);
					// The RSA output is produced only when the stream closes, so close() must come
					// before toByteArray().
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					Arrays.fill(KEK, (byte)0);
					String Encrypted_KEK = Base64.encodeToString(vals, Base64.DEFAULT);
					keysFile.edit().putString("KEK", Encrypted_KEK).commit();
				}
				// Loads the plaintext key-encryption key into KEK_L, needed to wrap the alias key
				// below.
				_GetKEK();
				if (keysFile.getString(_Alias, "").equals("")) {
					byte[] KEK = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKeySpec KEK_S = new SecretKeySpec(KEK, "AES");
					Arrays.fill(KEK, (byte)0);
					byte[] Key = new byte[16];
					SecureRandom rand = new SecureRandom();
					rand.nextBytes(Key);
					Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
					cip.init(Cipher.ENCRYPT_MODE, KEK_S);
					byte[] Encrypted = cip.doFinal(Key);
					Arrays.fill(Key, (byte)0);
					byte[] iv = cip.getIV();
					String encodedIV = Base64.encodeToString(iv, Base64.DEFAULT);
					String key = Base64.encodeToString(Encrypted, Base64.DEFAULT);
					// Stored as "IV&wrapped key", the layout the encrypt and decrypt helpers split
					// on "&".
					encodedIV = encodedIV.concat("&".concat(key));
					keysFile.edit().putString(_Alias, encodedIV).commit();
				}
			}
		} catch (Exception e){
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	/**
	 * Ensures the alias key, encrypts, then stores the result under the same name used as the
	 * alias, so each preference has its own key. If encryption failed, the empty EncryptedText is
	 * stored, and later reads of it report a decryption error.
	 */
	private void _SetEncryptedSettings(SharedPreferences _targetFile, final String _key, final String _string) {
		_GenerateKeyStoreKey(_key);
		_AES_Encrypt_KeyStore(_key, _string);
		_targetFile.edit().putString(_key, EncryptedText).commit();
	}
	
	
	/**
	 * A missing preference reads as an empty string, which yields an empty DecryptedText with
	 * DecryptionError set.
	 */
	private void _GetEncryptedSettings(SharedPreferences _source, final String _key) {
		_AES_Decrypt_KeyStore(_key, _source.getString(_key, ""));
	}
	
	
	/**
	 * Treats any counter that fails to decrypt, whether edited, missing or without its key, as
	 * tampering and sets it to its worst value. A bad password count becomes the limit, with the
	 * unlock time now plus passwordLockLength, so 30 s puts it 30,000 ms ahead. A bad PIN count
	 * becomes its limit. A bad unlock time becomes now plus TamperLockLength and starts a
	 * lockdown.
	 */
	private void _checkForTampering() {
		// check if the password times file was edited by decrypting it and returning an error
		_GetEncryptedSettings(Secure, "password times");
		if (!DecryptionError.equals("")) {
			//set password times to max number of times
			passwordTimes = maxPasswordTimes;
			_SetEncryptedSettings(Secure, "password times",  String.valueOf((long)(passwordTimes)));
			//set password lock to the required time
			currentTime = Calendar.getInstance();
			unlockTime = currentTime.getTimeInMillis() + (passwordLockLength * 1000);
			_SetEncryptedSettings(Secure, "unlock time", String.valueOf((long)(unlockTime)));
		}
		//check if the pin times file was edited by decrypting it and returning an error
		_GetEncryptedSettings(Secure, "pin times");
		if (!DecryptionError.equals("")) {
			//set pin times to max number of times
			pinTimes = maxPinTimes;
			_SetEncryptedSettings(Secure, "pin times",  String.valueOf((long)(pinTimes)));
		}
		//check if the unlock time file was edited by decrypting it and returning an error
		_GetEncryptedSettings(Secure, "unlock time");
		// If the password count was repaired above, the unlock time was just rewritten and
		// decrypts here without error.
		if (!DecryptionError.equals("")) {
			//set password lock to the required time
			currentTime = Calendar.getInstance();
			unlockTime = currentTime.getTimeInMillis() + (TamperLockLength * 1000);
			_SetEncryptedSettings(Secure, "unlock time", String.valueOf((long)(unlockTime)));
			//put the system into lockdown
			_setLockdown(true);
		}
	}
	
	/**
	 * Below API 23, decrypts the stored key-encryption key with the keystore RSA private key and
	 * caches it as Base64 in KEK_L; later calls reuse the cache. On failure a message is shown and
	 * KEK_L stays empty, so the later unwrap steps throw and report errors.
	 */
	private void _GetKEK() {
		try{
			if (Build.VERSION.SDK_INT < 23) {
				if (KEK_L.equals("")) {
					KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
					ks.load(null);
					
					byte[] vals = Base64.decode(keysFile.getString("KEK", null), Base64.DEFAULT);// data is a byte array
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry("RSA Key", null);
					Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
					CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(vals), output);
					ArrayList<Byte> values = new ArrayList<>();
					int nextByte;
					// Reads until end of stream, collecting however many bytes RSA decryption
					// yields.
					while ((nextByte = cipherInputStream.read()) != -1) {
						values.add((byte)nextByte);
					}
					byte[] bytes = new byte[values.size()];
					for(int i = 0; i < bytes.length; i++) {
						bytes[i] = values.get(i);
					}
					KEK_L = Base64.encodeToString(bytes, Base64.DEFAULT);
					Arrays.fill(bytes, (byte)0);
				}
			}
		}
		catch(Exception e){
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
		}
	}

	/**
	 * Builds a rounded fill of the given colour with a 2 px border in the button's text colour,
	 * skipped when the text is white, inside a white ripple on API 21+.
	 */
	private void _SetButtonBackground (final View _view, final double _radius, final String _color) {
		Button btn = (Button) _view;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(_color));
		if (btn.getCurrentTextColor() != 0xFFFFFFFF) {
			gd.setStroke(2, btn.getCurrentTextColor());
		}
		gd.setCornerRadius((int)_radius);
		if (Build.VERSION.SDK_INT >= 21) {
			btn.setBackground(new RippleDrawable(
					new ColorStateList(new int[][]{new int[]{}}, new int[]{0xFFFFFFFF}), gd, null));
		} else {
			btn.setBackground(gd);
		}
	}
	
	
	/**
	 * Disabled buttons are drawn grey (#9E9E9E); enabled ones use the saved theme colour.
	 */
	private void _EnableButton (final View _view, final boolean _enabled) {
		_view.setEnabled(_enabled);
		if (_enabled) {
			_SetButtonBackground(_view, ButtonRoundedCorners, savedColor);
		}
		else {
			_SetButtonBackground(_view, ButtonRoundedCorners, "#9E9E9E");
		}
	}
	
	
	/**
	 * Applies the saved colour to the action bar and login button, and a 6% darker shade to the
	 * status bar on API 21+.
	 */
	private void _setColor () {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		if (Build.VERSION.SDK_INT >= 21) {
			// Expects "#RRGGBB"; a shorter or empty string makes substring throw.
			int R = Integer.valueOf(savedColor.substring(1, 3), 16);
			int G = Integer.valueOf(savedColor.substring(3, 5), 16);
			int B = Integer.parseInt(savedColor.substring(5, 7), 16);
			// Each channel drops by 6% and is rounded: #3F51B5 gives 63 to 59, 81 to 76 and 181 to
			// 170, so the status bar becomes #3B4CAA.
			int new_R = (int)Math.round(R - (R * 0.06));
			int new_G = (int)Math.round(G - (G * 0.06));
			int new_B = (int)Math.round(B - (B * 0.06));
			String newColor = String.format("#%02X%02X%02X",new_R, new_G, new_B);
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(newColor));
		}
		_setBackgroundColor(actionbar, savedColor);
		// Drawn with the saved colour, then redrawn by _EnableButton below, which picks grey when
		// the button is disabled, for example when onStart runs during a lockdown.
		_SetButtonBackground(login, ButtonRoundedCorners, savedColor);
		// redo the button background color using the enabled state of the button
		_EnableButton(login, login.isEnabled());
	}
	
	
	/**
	 * Shows an indefinite Snackbar on the first child of the content view, with an action labelled
	 * OK by default whose tap only dismisses it.
	 */
	private void _ShowSnackbar (final String _text, final String _actionText, final double _visibilityLengthInSeconds) {
		Snackbar s = Snackbar.make(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), _text, Snackbar.LENGTH_INDEFINITE)
		.setAction((_actionText.equals("") ? LanguageStrings.get("BUTTON_OK").toString() : _actionText), new View.OnClickListener() { @Override
																								 public void onClick(View v) { }
																			});
		if (_visibilityLengthInSeconds != 0) {
			// A nonzero length is cast to int before multiplying, so 2.5 s becomes 2000 ms; 0
			// keeps the Snackbar indefinite.
			s.setDuration((int)_visibilityLengthInSeconds * 1000);
		}
		s.show();
	}
	
	
	/**
	 * devMode is true only for the exact string "True"; a missing or undecryptable value leaves it
	 * false.
	 */
	private void _checkIfDevModeOn () {
		//check to see if dev mode is on, this should be off normally.
		_GetEncryptedSettings(Secure, "dev mode");
		if (DecryptedText.equals("True")) {
			devMode = true;
		}
		
		else {
			devMode = false;
		}
	}
	
	
	/**
	 * Does nothing during a lockdown. The password path proves the password by decrypting the
	 * stored data key with its PBKDF2 hash; the PIN path compares the PIN's PBKDF2 hash with the
	 * stored one. Both hash on a worker thread and handle the result in a TimerTask on the UI
	 * thread.
	 */
	private void _Login () {
		if (!lockdown) {
			currentTime = Calendar.getInstance();
			// if the user wants to use the password
			if (enterPassword) {
				input = passwordedittext.getText().toString();
				if (!input.equals("")) {
					// decrypt the data_encryption_key
					TaskComplete = false;
					new Thread(new Runnable() {
						public void run() {
							// The persisted count is read again, so the increment below starts
							// from the stored value.
							_GetEncryptedSettings(Secure, "password times");
							passwordTimes = Double.parseDouble(DecryptedText);
							// derive the key from the password with the stored salt and number of iterations
							_PBKDF2(input, Secure.getString("key_encryption_key_salt", ""), Double.parseDouble(Secure.getString("key_encryption_key_iteration_count", "")));
							_GetEncryptedSettings(Secure, "data_encryption_key");
							// data_encryption_key has two layers: the keystore layer was removed
							// just above, and the inner "iterations&salt&IV&ciphertext" value is
							// decrypted with the hash as its password. A wrong password fails the
							// GCM tag check and leaves DecryptedText empty.
							_AES_Decrypt(DecryptedText, HashedPassword);
							TaskComplete = true;
						}
					}).start();
					watchForTaskComplete = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (TaskComplete) {
										watchForTaskComplete.cancel();
										TaskComplete = false;
										login.setEnabled(true);
										// if existing password was decrypted
										if (!DecryptedText.equals("")) {
											// The decrypted key is dropped; only the fact that it
											// decrypted is used.
											DecryptedText = "";
											// since all data to main key decrypted then the password must be correct so create the new key_encryption_key from the password
											_SetEncryptedSettings(Secure, "key_encryption_key", HashedPassword);
											_OnSuccessfulLogin();
										} else {
											//increment number of attempts so that it can be only for a certain number of attempts
											passwordTimes++;
											// A wrong password raises the stored count, turns the
											// label red until a prompt resets it, logs out, and
											// sets a lock of passwordLockLength seconds from the
											// attempt time. With a limit of 3, the third failure
											// gives 3 > 2 and a lockdown starts.
											enterpasstxt.setTextColor(0xFFF44336);
											_SetEncryptedSettings(Secure, "password times", String.valueOf((long) passwordTimes));
											_updateTimesRemaining();
											// require new login because the user got the password wrong
											_SetEncryptedSettings(Secure, "logged in", "False");
											//make sure the unlock password button doesn't work until the password is entered again
											_SetEncryptedSettings(Secure, "unlocked settings", "False");
											_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_PASSWORD_INCORRECT").toString(), "", 2);
											passwordedittext.setText("");
											time = passwordLockLength;
											unlockTime = currentTime.getTimeInMillis() + (time * 1000);
											_SetEncryptedSettings(Secure, "unlock time", String.valueOf((long) unlockTime));
											if (passwordTimes > maxPasswordTimes - 1) {
												_setLockdown(true);
											}
										}
									}
								}
							});
						}
					};
					// Polls every 50 ms, starting at once. The first tick that sees TaskComplete
					// cancels the task and clears the flag, so ticks already queued on the UI
					// thread do nothing and each attempt is handled once.
					_timer.scheduleAtFixedRate(watchForTaskComplete, 0, 50);
				} else {
					// A blank field gets an inline error, and the button is enabled again since no
					// worker was started.
					_EdittextError(passwordedittext, LanguageStrings.get("MESSAGE_ERROR_PASSWORD_BLANK").toString());
					login.setEnabled(true);
				}
			} else {
				// if the user wants to use the pin
				if (enterPin) {
					input = pinedittext.getText().toString();
					if (!input.equals("")) {
						TaskComplete = false;
						new Thread(new Runnable() {
							public void run() {
								_GetEncryptedSettings(Secure, "pin times");
								pinTimes = Double.parseDouble(DecryptedText);
								_GetEncryptedSettings(Secure, "main pin");
								pin = DecryptedText;
								// The PIN has its own salt and iteration count; HashedPassword is
								// compared with the decrypted stored PIN hash once the worker is
								// done.
								_PBKDF2(input, Secure.getString("main pin salt", ""), Double.parseDouble(Secure.getString("main pin iteration count", "")));
								TaskComplete = true;
							}
						}).start();
						watchForTaskComplete = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (TaskComplete) {
											watchForTaskComplete.cancel();
											TaskComplete = false;
											login.setEnabled(true);
											//if the input pin is equal to the stored pin, then unlock this activity
											if (HashedPassword.equals(pin)) {
												_OnSuccessfulLogin();
											} else {
												//increment number of attempts so that it can be only for a certain number of attempts
												pinTimes++;
												// A wrong PIN costs one PIN attempt and also sets a
												// passwordLockLength lock from now. With maxPinTimes
												// 3, the third failure gives 3 > 2 and switches to
												// the password prompt instead of locking down.
												enterpintxt.setTextColor(0xFFF44336);
												_SetEncryptedSettings(Secure, "pin times", String.valueOf((long) pinTimes));
												_updateTimesRemaining();
												// require new login because the user got the pin wrong
												_SetEncryptedSettings(Secure, "logged in", "False");
												//make sure the unlock settings button doesn't work until the password is entered again
												_SetEncryptedSettings(Secure, "unlocked settings", "False");
												_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_PIN_INCORRECT").toString(), "", 2);
												pinedittext.setText("");
												time = passwordLockLength;
												unlockTime = currentTime.getTimeInMillis() + (time * 1000);
												_SetEncryptedSettings(Secure, "unlock time", String.valueOf((long) unlockTime));
												if (pinTimes > maxPinTimes - 1) {
													_setEnterPassword(true);
												}
											}
										}
									}
								});
							}
						};
						// Same 50 ms polling as the password path.
						_timer.scheduleAtFixedRate(watchForTaskComplete, 0, 50);
					} else {
						_EdittextError(pinedittext, LanguageStrings.get("MESSAGE_ERROR_PIN_BLANK").toString());
						login.setEnabled(true);
					}
				}
			}
		}
	}
	
	
	/**
	 * Color.parseColor throws IllegalArgumentException for a string that is not a colour.
	 */
	private void _setBackgroundColor (final View _view, final String _color) {
		_view.setBackgroundColor(
			Color.parseColor(_color
			)
		);
	}
	
	
	private void _SetRipples () {
		_rippleImageButton(back);
		_rippleImageButton(passwordvisibility);
	}
	
	
	private void _Encryption () {
	}
	
	
	/**
	 * Each call uses a fresh random 16-byte salt and 12-byte IV, PBKDF2-HMAC-SHA1 to a 256-bit AES
	 * key, and AES-GCM with a 128-bit tag. Returns "iterations&salt&IV&ciphertext", each part
	 * URL-safe Base64, so decrypt needs only the password.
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
		Arrays.fill(hash, (byte)0);
		Cipher writer = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		String iv_b64 = Base64.encodeToString(iv, Base64.URL_SAFE);
		writer.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = writer.doFinal(_text.getBytes("UTF-8"));
		String iterations = String.valueOf(_loops);
		// The iteration count is stored as Base64 of its decimal text, so 10000 is kept as the
		// Base64 of "10000".
		iterations = (Base64.encodeToString(iterations.getBytes("UTF-8"), Base64.URL_SAFE));
		return iterations.concat("&".concat(salt_b64.concat("&".concat(iv_b64.concat("&".concat(Base64.encodeToString(encrypted, Base64.URL_SAFE)))))));
	}
	
	/**
	 * Splits the four parts written by encrypt, derives the key again from their salt and count,
	 * and decrypts; a wrong password or an altered part fails the GCM tag check and throws.
	 */
	private String decrypt(final String _encrypted, final String _password) throws Exception {
		String[] pieces = _encrypted.split("&");
		byte[] iterationBytes = Base64.decode(pieces[0], Base64.URL_SAFE);
		int iterations = Integer.valueOf(new String(iterationBytes, "UTF-8"));
		byte[] salt = Base64.decode(pieces[1], Base64.URL_SAFE);
		byte[] iv = Base64.decode(pieces[2], Base64.URL_SAFE);
		byte[] encrypted = Base64.decode(pieces[3], Base64.URL_SAFE);
		PBEKeySpec spec = new PBEKeySpec(_password.toCharArray(), salt, iterations, 256);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] hash = factory.generateSecret(spec).getEncoded();
		SecretKeySpec key = new SecretKeySpec(hash, "AES");
		Arrays.fill(hash, (byte)0);
		Cipher reader = Cipher.getInstance("AES/GCM/NoPadding");
		reader.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] plaintext = reader.doFinal(encrypted);
		return new String(plaintext, "UTF-8");
	}
	
	
	/**
	 * Wraps encrypt in the shared-field convention: EncryptedText on success, EncryptionError on
	 * failure.
	 */
	private void _AES_Encrypt (final String _text, final String _passwordHash, final double _passwordIterations) {
		EncryptionError = "";
		EncryptedText = "";
		int loops = (int)_passwordIterations;
		try{
			EncryptedText = encrypt(_text, _passwordHash, loops);
			EncryptedText = EncryptedText.trim();
		}
		catch(Exception e){
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Same wrapper for decrypt; _Login reads an empty DecryptedText as a wrong password.
	 */
	private void _AES_Decrypt (final String _encrypted, final String _passwordHash) {
		DecryptionError = "";
		DecryptedText = "";
		try{
			DecryptedText = decrypt(_encrypted, _passwordHash);
			DecryptedText = DecryptedText.trim();
		}
		catch(Exception e){
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Loads the attempt limits and lock length from Settings, then the counters and unlock time
	 * from Secure. Each must decrypt to a number; an empty result makes parseDouble throw
	 * NumberFormatException, which nothing here catches.
	 */
	private void _GetLoginValues () {
		// the max number of times that the user can enter the WRONG password
		_GetEncryptedSettings(Settings, "max password attempts");
		maxPasswordTimes = Double.parseDouble(DecryptedText);
		// the number of seconds the user has to wait before trying to enter the password again
		_GetEncryptedSettings(Settings, "incorrect password lock length");
		passwordLockLength = Double.parseDouble(DecryptedText);
		_GetEncryptedSettings(Settings, "max pin attempts");
		maxPinTimes = Double.parseDouble(DecryptedText);
		
		// Runs before the counters are read, so any value it repairs is the one loaded below.
		_checkForTampering();
		// reset the login values to the number of previous times that the user attempted
		//get number of times that password was entered
		_GetEncryptedSettings(Secure, "password times");
		passwordTimes = Double.parseDouble(DecryptedText);
		//get number of times that pin was entered
		_GetEncryptedSettings(Secure, "pin times");
		pinTimes = Double.parseDouble(DecryptedText);
		// the date/time when the password login will be unlocked for another round of attempts
		_GetEncryptedSettings(Secure, "unlock time");
		unlockTime = Double.parseDouble(DecryptedText);
	}
	
	
	/**
	 * Builds the English string maps, then applies the layout ones to the views.
	 */
	private void _LoadLanguage () {
		_LoadStrings_EN();
		_SetLayoutStrings();
	}
	/**
	 * Replaces both maps with fresh ones on each call.
	 */
	private void _LoadStrings_EN () {
		_LoadLayoutStrings_EN();
		LanguageStrings = new HashMap<>();
		//buttons
		LanguageStrings.put("BUTTON_OK", "OK");
		//errors
		LanguageStrings.put("ERROR_GENERAL", "Something went wrong!");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		//messages
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_PASSWORD_BLANK", "You must enter your password!");
		LanguageStrings.put("MESSAGE_ERROR_PIN_BLANK", "You must enter your pin!");
		LanguageStrings.put("MESSAGE_INFO_LOCKED_OUT", "Try again later...");
		LanguageStrings.put("MESSAGE_INFO_LOGIN_TIMEOUT", "Login timed out");
		LanguageStrings.put("MESSAGE_INFO_PASSWORD_INCORRECT", "The password was incorrect.");
		LanguageStrings.put("MESSAGE_INFO_PIN_INCORRECT", "The pin was incorrect.");
	}
	private void _LoadLayoutStrings_EN () {
		LayoutStrings = new HashMap<>();
		LayoutStrings.put("BUTTON_LOGIN", "Login");
		LayoutStrings.put("EDITTEXT_PASSWORD_HINT", "Enter Password");
		LayoutStrings.put("EDITTEXT_PIN_HINT", "Enter Pin");
		LayoutStrings.put("TEXTVIEW_ACTION_BAR_TEXT", "Application Login");
		LayoutStrings.put("TEXTVIEW_REMAINING_ATTEMPTS", "Remaining Attempts");
		LayoutStrings.put("TEXTVIEW_ENTER_PASSWORD", "Enter your master password:");
		LayoutStrings.put("TEXTVIEW_ENTER_PIN", "Enter your pin to continue:");
	}
	/**
	 * Needs the views bound by initialize.
	 */
	private void _SetLayoutStrings () {
		actionbartext.setText(LayoutStrings.get("TEXTVIEW_ACTION_BAR_TEXT").toString());
		login.setText(LayoutStrings.get("BUTTON_LOGIN").toString());
		enterpasstxt.setText(LayoutStrings.get("TEXTVIEW_ENTER_PASSWORD").toString());
		enterpintxt.setText(LayoutStrings.get("TEXTVIEW_ENTER_PIN").toString());
		passwordedittext.setHint(LayoutStrings.get("EDITTEXT_PASSWORD_HINT").toString());
		pinedittext.setHint(LayoutStrings.get("EDITTEXT_PIN_HINT").toString());
	}
	/**
	 * SHOW_IMPLICIT lets the system decline the request; any failure is ignored.
	 */
	private void _ShowKeyboard (final View _edittext) {
		try {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(_edittext, InputMethodManager.SHOW_IMPLICIT);
		} catch(Exception e) {
			
		}
	}
	
	private void _EdittextError (final TextView _textview, final String _message) {
		_textview.setError(_message);
	}
	
	/**
	 * Builds ripple backgrounds for image buttons, with a pressed-state fallback below API 21.
	 */
	public static class CircleDrawables {
        
        /**
         * Creates ripple Drawable for Lollipop phones, create PressedStateDrawable for pre-Lollipop phones.
         *
         * @param color Ripple's hover color, for pre-Lollipop devices fixed pressed and focused colors are used.
         **/
        public static Drawable getSelectableDrawableFor(int color) {
            Drawable drawable;
            // Below API 21: white while pressed, transparent when focused or idle.
            if (Build.VERSION.SDK_INT < 21) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
                stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
                stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
                drawable = stateListDrawable;
            }
            else {
                // The ripple colour is drawn over transparent content, and the mask from
                // getRippleColor limits it to a rounded shape.
                ColorStateList colorStateList = ColorStateList.valueOf(color);
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#00ffffff"));
                Drawable rippleColor = getRippleColor(color);
                drawable = new RippleDrawable(colorStateList, colorDrawable, rippleColor);
            }
            return drawable;
        }
        
        
        /**
         * RoundRectShape reads its eight corner radii from the start of the array, here 80 px
         * each; for a ripple mask only the paint's alpha matters.
         */
        private static Drawable getRippleColor (int circleColor) {
            float[] outerRadii = new float[180];
            Arrays.fill(outerRadii, 80F);
			RoundRectShape r = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(r);
            shapeDrawable.getPaint().setColor(circleColor);
            return shapeDrawable;
        }
        
        
        private static int lightenOrDarken(@ColorInt int color, double fraction) {
            if (canLighten(color, fraction)) {
                return lighten(color, fraction);
            }
			else {
                return darken(color, fraction);
            }
        }
        
        private static int lighten(@ColorInt int color, double fraction) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            red = lightenColor(red, fraction);
            green = lightenColor(green, fraction);
            blue = lightenColor(blue, fraction);
            int alpha = Color.alpha(color);
            return Color.argb(alpha, red, green, blue);
        }
        
        private static int darken(@ColorInt int color, double fraction) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            red = darkenColor(red, fraction);
            green = darkenColor(green, fraction);
            blue = darkenColor(blue, fraction);
            int alpha = Color.alpha(color);
            return Color.argb(alpha, red, green, blue);
        }
        
        private static boolean canLighten(@ColorInt int color, double fraction) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            return canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction);
        }
        
        private static boolean canLightenComponent(int colorComponent, double fraction) {
            int red = Color.red(colorComponent);
            int green = Color.green(colorComponent);
            int blue = Color.blue(colorComponent);
            return red + (red * fraction) < 255 && green * fraction + green < 255 && blue + (blue * fraction) < 255;
        }
        
        /**
         * Scales the channel down by the fraction and clamps at 0: 200 with 0.1 gives 180.
         */
        private static int darkenColor(int color, double fraction) {
            return (int)Math.max(color - (color * fraction), 0);
        }
        
        /**
         * Scales up and clamps at 255: 200 with 0.1 gives 220, while 250 gives 275 and is clamped
         * to 255.
         */
        private static int lightenColor(int color, double fraction) {
            return (int)Math.min(color + color * fraction, 255);
        }
    }

	@Deprecated
	public void showMessage(String _s) {
		// Short toast shown on the application context.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// X of the view's top-left corner in window coordinates.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		// Y of the view's top-left corner in window coordinates.
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive on both ends: min 1 and max 6 give nextInt(6) + 1, so 1 to 6.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// Keeps only the positions whose checked value is true, converted to double.
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels for the current display; 16 dp at density 2.0 gives 32 px.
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
