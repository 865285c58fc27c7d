/*
 * Drives a sign-in and account-creation screen backed by FirebaseAuth. Text watchers validate the
 * email and password as they are typed. The submit button either signs in directly or, in create
 * mode, first rejects weak passwords and checks the password's SHA-1 range against the Pwned
 * Passwords range API before creating the user. After a successful sign-in or sign-up, the
 * password is stretched with PBKDF2, salted with the user ID, and stored with other values through
 * _SetEncryptedSettings, which encrypts each value with its own AES-GCM key. Helpers return
 * results by writing fields such as DecryptedText, HashedResult and emailValid. Asynchronous
 * replies are handed back through flags that TimerTasks on the shared _timer poll every 50 ms,
 * with separate 6-second timeout tasks.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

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
 * Fields below double as return slots for the private helpers: a helper such as
 * _AES_Decrypt_KeyStore or _checkEmail writes its result into a field and the caller reads it
 * right after the call, so two helpers that share a slot must not be interleaved.
 */
public class AccountloginActivity extends AppCompatActivity {
	
	/**
	 * Single Timer thread that runs every TimerTask of this screen; onDestroy cancels it, after
	 * which no task can be scheduled on it.
	 */
	private Timer _timer = new Timer();
	
	private String savedColor = "";
	private boolean createAccount = false;
	private String email = "";
	private String password = "";
	private String password2 = "";
	private boolean error = false;
	private boolean emailValid = false;
	private boolean emailHasFocus = false;
	private boolean devMode = false;
	private boolean finishedLoading = false;
	/**
	 * Count of failed sign-ins caused by a wrong password or an unknown account; _IncorrectLogin
	 * locks the form once it passes 5 and resets it to 0 after the lock.
	 */
	private double wrongTimes = 0;
	private String resetPassEmail = "";
	/**
	 * Error slots for the AES helpers: each helper clears its own slot first and fills it with the
	 * exception message on failure, so an empty string means the last call succeeded.
	 */
	private String EncryptionError = "";
	private String DecryptionError = "";
	/**
	 * Result slots of _AES_Encrypt_KeyStore and _AES_Decrypt_KeyStore; each call resets its slot
	 * to empty first, and the slot stays empty when the call fails.
	 */
	private String EncryptedText = "";
	private String DecryptedText = "";
	private boolean passwordVisible = false;
	private String emailSubject = "";
	private String emailMsg = "";
	private String version = "";
	private double versionCode = 0;
	private String contactEmailAddress = "";
	private double checkPassNumberCheck = 0;
	private String AccountPassword = "";
	private String lastActivity = "";
	/**
	 * Set by _GenerateKeyStoreKey to whether the keystore already held the needed alias before
	 * that call.
	 */
	private boolean containsAlias = false;
	private String HashSalt = "";
	/**
	 * URL-safe Base64 PBKDF2 output written by _PBKDF2 and stored encrypted under "account
	 * password".
	 */
	private String HashedPassword = "";
	private String PBKDF2Error = "";
	/**
	 * Pre-API-23 cache of the decrypted key-encryption key as Base64; empty means _GetKEK has not
	 * yet loaded it in this activity instance.
	 */
	private String KEK_L = "";
	private String B64EncodedText = "";
	private boolean EmailVerified = false;
	private double ButtonRoundedCorners = 0;
	/**
	 * Uppercase 40-character hex SHA-1 of the password being checked; its first five characters
	 * form the range query, and the whole string is the key searched for in hashesList.
	 */
	private String HashedResult = "";
	/**
	 * Maps each full hash rebuilt from the range reply to its count text; rebuilt by
	 * _LoadResponseHashes and cleared after each check.
	 */
	private HashMap<String, Object> response = new HashMap<>();
	private double numOfHashes = 0;
	private double currentHashNum = 0;
	private String currentHash = "";
	private String errorMsg = "";
	/**
	 * Handshake flags between the range-query listener (or the timeout task) and the
	 * CheckForPwnage poller: writers set CheckPasswordDone, and the poller clears it once it has
	 * acted on the other two.
	 */
	private boolean CheckPasswordDone = false;
	private boolean CheckPasswordError = false;
	private boolean PasswordPwned = false;
	private HashMap<String, Object> request = new HashMap<>();
	private String CheckPasswordErrMsg = "";
	/**
	 * Becomes true only after the disclaimer dialog has been open for 4 seconds; sign-up is
	 * refused until then.
	 */
	private boolean hasReadDisclaimer = false;
	private boolean PasswordInsecure = false;
	private String CloudFunctionsURL = "";
	/**
	 * Handshake between _checkIfDeviceTrusted_request_listener and the waitForDeviceCheck poller,
	 * following the same pattern as the password-check flags.
	 */
	private boolean checkDeviceComplete = false;
	private boolean checkDeviceError = false;
	private boolean DeviceTrusted = false;
	private String DeviceID = "";
	/**
	 * Last value passed to _CheckIfEmailVerified, reused when the verification dialog's Continue
	 * button repeats the check.
	 */
	private boolean checkDevice = false;
	private String DeviceModel = "";
	/**
	 * Text the progCancel poller re-applies to the progress dialog every 50 ms, so assigning this
	 * field changes the visible message without recreating the dialog.
	 */
	private String progMsg = "";
	private ProgressDialog prog;
	private ArrayList<HashMap<String, Object>> miscData = new ArrayList<>();
	/**
	 * Keys of response, filled by _LoadResponseHashes for the containment test in the range-query
	 * listener.
	 */
	private ArrayList<String> hashesList = new ArrayList<>();
	
	private LinearLayout actionbar;
	private LinearLayout wholelinear;
	private ImageView back;
	private TextView title;
	private TextView switchaction2;
	private ScrollView vscroll1;
	private ProgressBar progressbar1;
	private LinearLayout linear15;
	private LinearLayout emaillinear;
	private LinearLayout passwordlinear;
	private LinearLayout confirmpasslinear;
	private LinearLayout disclaimerlinear;
	private LinearLayout linear5;
	private LinearLayout linear3;
	private TextView emailerrortxt;
	private LinearLayout linear23;
	private TextView emailtxt;
	private EditText emailedittext;
	private LinearLayout linear27;
	private TextView passworderrortxt;
	private LinearLayout linear24;
	private ImageView passwordvisiblity;
	private TextView passwordtxt;
	private EditText passwordedittext;
	private LinearLayout linear25;
	private TextView verifypasswordtxt;
	private EditText confirmpassedittext;
	private LinearLayout linear21;
	private TextView mustacceptdisclaimer;
	private TextView readdisclaimererror;
	private CheckBox acceptdisclaimer;
	private TextView disclaimertxt;
	private Button loginorregisterbtn;
	private LinearLayout linear22;
	private TextView textview5;
	private Button switchaction;
	private CheckBox rememberemail;
	private TextView forgotpasstxt;
	
	private SharedPreferences Settings;
	private FirebaseAuth account;
	private OnCompleteListener<AuthResult> _account_create_user_listener;
	private OnCompleteListener<AuthResult> _account_sign_in_listener;
	private OnCompleteListener<Void> _account_reset_password_listener;
	private AlertDialog.Builder connectionTimeOut;
	private AlertDialog.Builder checkConnection;
	private SharedPreferences Secure;
	private SharedPreferences temp;
	private SharedPreferences keysFile;
	private AlertDialog.Builder verifyEmailDialog;
	private AlertDialog.Builder reloadError;
	private RequestNetwork checkhaveibeenpwned;
	private RequestNetwork.RequestListener _checkhaveibeenpwned_request_listener;
	private AlertDialog.Builder WarnIfPasswordPwned;
	private AlertDialog.Builder disclaimerDialog;
	private AlertDialog.Builder forgotPassInfo;
	private RequestNetwork checkIfDeviceTrusted;
	private RequestNetwork addTrustedDevice;
	private RequestNetwork.RequestListener _checkIfDeviceTrusted_request_listener;
	private RequestNetwork.RequestListener _addTrustedDevice_request_listener;
	private AlertDialog.Builder UntrustedDialog;
	private RequestNetwork send_email;
	private RequestNetwork.RequestListener _send_email_request_listener;
	private AlertDialog.Builder DeleteAccountMsg;
	private AlertDialog.Builder confirmSendEmail;
	
	private TimerTask CheckForPwnage;
	private TimerTask connectionTimeout;
	private TimerTask progCancel;
	private TimerTask lockTimer;
	private TimerTask delay;
	private TimerTask delayHideKeyboard;
	private TimerTask waitForDeviceCheck;
	private TimerTask watchForTaskComplete;
	
	private Intent viewScreen = new Intent();
	private Intent contactSupport = new Intent();
	
	/**
	 * Inflates the layout first because initialize looks up its views; initialize must finish
	 * before initializeLogic, which relies on the listeners and preference handles it creates.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.accountlogin);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * Binds views, opens the preference files and network helpers, and installs the listeners; it
	 * starts no network or auth call itself.
	 */
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		wholelinear = (LinearLayout) findViewById(R.id.wholelinear);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		switchaction2 = (TextView) findViewById(R.id.switchaction2);
		vscroll1 = (ScrollView) findViewById(R.id.vscroll1);
		progressbar1 = (ProgressBar) findViewById(R.id.progressbar1);
		linear15 = (LinearLayout) findViewById(R.id.linear15);
		emaillinear = (LinearLayout) findViewById(R.id.emaillinear);
		passwordlinear = (LinearLayout) findViewById(R.id.passwordlinear);
		confirmpasslinear = (LinearLayout) findViewById(R.id.confirmpasslinear);
		disclaimerlinear = (LinearLayout) findViewById(R.id.disclaimerlinear);
		linear5 = (LinearLayout) findViewById(R.id.linear5);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		emailerrortxt = (TextView) findViewById(R.id.emailerrortxt);
		linear23 = (LinearLayout) findViewById(R.id.linear23);
		emailtxt = (TextView) findViewById(R.id.emailtxt);
		emailedittext = (EditText) findViewById(R.id.emailedittext);
		linear27 = (LinearLayout) findViewById(R.id.linear27);
		passworderrortxt = (TextView) findViewById(R.id.passworderrortxt);
		linear24 = (LinearLayout) findViewById(R.id.linear24);
		passwordvisiblity = (ImageView) findViewById(R.id.passwordvisiblity);
		passwordtxt = (TextView) findViewById(R.id.passwordtxt);
		passwordedittext = (EditText) findViewById(R.id.passwordedittext);
		linear25 = (LinearLayout) findViewById(R.id.linear25);
		verifypasswordtxt = (TextView) findViewById(R.id.verifypasswordtxt);
		confirmpassedittext = (EditText) findViewById(R.id.confirmpassedittext);
		linear21 = (LinearLayout) findViewById(R.id.linear21);
		mustacceptdisclaimer = (TextView) findViewById(R.id.mustacceptdisclaimer);
		readdisclaimererror = (TextView) findViewById(R.id.readdisclaimererror);
		acceptdisclaimer = (CheckBox) findViewById(R.id.acceptdisclaimer);
		disclaimertxt = (TextView) findViewById(R.id.disclaimertxt);
		loginorregisterbtn = (Button) findViewById(R.id.loginorregisterbtn);
		linear22 = (LinearLayout) findViewById(R.id.linear22);
		textview5 = (TextView) findViewById(R.id.textview5);
		switchaction = (Button) findViewById(R.id.switchaction);
		rememberemail = (CheckBox) findViewById(R.id.rememberemail);
		forgotpasstxt = (TextView) findViewById(R.id.forgotpasstxt);
		// Plain settings file; values written through _SetEncryptedSettings are stored here as
		// encrypted strings, while "enable flag_secure" is read raw by _updateWindowFlags.
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		account = FirebaseAuth.getInstance();
		connectionTimeOut = new AlertDialog.Builder(this);
		checkConnection = new AlertDialog.Builder(this);
		// Holds the encrypted account data used here: email, password hash and salt, device ID and
		// the dev-mode flag.
		Secure = getSharedPreferences(".secure \uD83D\uDD12", Activity.MODE_PRIVATE);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		// Used on the pre-API-23 paths: it stores the RSA-encrypted key-encryption key under "KEK"
		// and one wrapped AES key per setting name.
		keysFile = getSharedPreferences(".keys \uD83D\uDD12", Activity.MODE_PRIVATE);
		verifyEmailDialog = new AlertDialog.Builder(this);
		reloadError = new AlertDialog.Builder(this);
		checkhaveibeenpwned = new RequestNetwork(this);
		WarnIfPasswordPwned = new AlertDialog.Builder(this);
		disclaimerDialog = new AlertDialog.Builder(this);
		forgotPassInfo = new AlertDialog.Builder(this);
		checkIfDeviceTrusted = new RequestNetwork(this);
		addTrustedDevice = new RequestNetwork(this);
		UntrustedDialog = new AlertDialog.Builder(this);
		send_email = new RequestNetwork(this);
		DeleteAccountMsg = new AlertDialog.Builder(this);
		confirmSendEmail = new AlertDialog.Builder(this);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_Back();
			}
		});
		
		switchaction2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_setCreateAccount(!createAccount);
			}
		});
		
		// Keeps the email field trimmed and shows the inline error while typing; an empty field
		// hides the error instead of flagging it.
		emailedittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				String _charSeqStr = _charSeq.toString();
				// Re-evaluates FLAG_SECURE on every keystroke so the window is protected as soon
				// as a credential field has text.
				_updateWindowFlags();
				if (!_charSeqStr.trim().equals(_charSeqStr)) {
					emailedittext.setText(_charSeqStr.trim());
				}
				else {
					if (!_charSeqStr.equals("")) {
						_checkEmail(_charSeqStr);
						if (emailValid) {
							emailerrortxt.setVisibility(View.GONE);
						}
						else {
							emailerrortxt.setVisibility(View.VISIBLE);
						}
					}
					else {
						emailerrortxt.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		passwordvisiblity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_setPasswordVisible(!passwordVisible);
			}
		});
		
		// Colours the password fields only in create mode. Under 12 characters they turn red; at
		// 12 or more the password turns dark green and the confirmation light green, unless a
		// non-empty confirmation differs, which turns both red. For example, 8 characters shows
		// red plus the length error, and 12 characters with an empty confirmation shows green.
		passwordedittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				String _charSeqStr = _charSeq.toString();
				_updateWindowFlags();
				// The length error is hidden first and shown again only for a non-empty short
				// password, so clearing the field also clears the error.
				passworderrortxt.setVisibility(View.GONE);
				if (createAccount) {
					if (_charSeqStr.length() < 12) {
						if (!_charSeqStr.equals("")) {
							passwordedittext.setTextColor(0xFFF44336);
							passworderrortxt.setVisibility(View.VISIBLE);
						}
						// The confirmation turns red whenever the password is short, even while
						// the password field is empty.
						confirmpassedittext.setTextColor(0xFFF44336);
					}
					else {
						passwordedittext.setTextColor(0xFF2E7D32);
						confirmpassedittext.setTextColor(0xFF4CAF50);
						if (!confirmpassedittext.getText().toString().equals("")) {
							if (!_charSeqStr.equals(confirmpassedittext.getText().toString())) {
								passwordedittext.setTextColor(0xFFF44336);
								confirmpassedittext.setTextColor(0xFFF44336);
							}
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		// Mirrors the password watcher from the confirmation side. A non-empty confirmation under
		// 12 characters, or one that differs from the password, turns both fields red. A matching
		// confirmation of 12 or more characters turns both light green.
		confirmpassedittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				String _charSeqStr = _charSeq.toString();
				_updateWindowFlags();
				if (createAccount) {
					if (_charSeqStr.length() < 12) {
						if (!_charSeqStr.equals("")) {
							passwordedittext.setTextColor(0xFFF44336);
							confirmpassedittext.setTextColor(0xFFF44336);
						}
					}
					else {
						if (!_charSeqStr.equals(passwordedittext.getText().toString())) {
							passwordedittext.setTextColor(0xFFF44336);
							confirmpassedittext.setTextColor(0xFFF44336);
						}
						else {
							passwordedittext.setTextColor(0xFF4CAF50);
							confirmpassedittext.setTextColor(0xFF4CAF50);
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		// Ticking the box before the disclaimer has been read opens the disclaimer. The read-error
		// label then stays visible until the 4-second timer in _showDisclaimer sets
		// hasReadDisclaimer, whether the box ends up ticked or not.
		acceptdisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				if (_isChecked) {
					mustacceptdisclaimer.setVisibility(View.GONE);
					if (!hasReadDisclaimer) {
						_showDisclaimer();
					}
				}
				if (hasReadDisclaimer) {
					readdisclaimererror.setVisibility(View.GONE);
				}
				else {
					mustacceptdisclaimer.setVisibility(View.GONE);
					readdisclaimererror.setVisibility(View.VISIBLE);
				}
			}
		});
		
		disclaimertxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_showDisclaimer();
			}
		});
		
		// Runs every check without returning early, so several errors can be set at once. Each
		// requestFocus overrides the previous one, so focus lands on the last failing field in
		// check order, and the email field wins over the password fields.
		loginorregisterbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				error = false;
				// Only the email is trimmed; passwords are taken exactly as typed, spaces
				// included.
				email = emailedittext.getText().toString().trim();
				password = passwordedittext.getText().toString();
				password2 = confirmpassedittext.getText().toString();
				if (createAccount) {
					if (!acceptdisclaimer.isChecked()) {
						error = true;
						mustacceptdisclaimer.setVisibility(View.VISIBLE);
						readdisclaimererror.setVisibility(View.GONE);
					}
					else {
						if (!hasReadDisclaimer) {
							error = true;
							readdisclaimererror.setVisibility(View.VISIBLE);
						}
					}
					if (password2.equals("")) {
						error = true;
						confirmpassedittext.setError("You must confirm your password!");
						confirmpassedittext.requestFocus();
					}
					// A later setError on the same field replaces the earlier message. An empty
					// password first gets the length error, which the empty-password message then
					// replaces, and a mismatch message replaces both.
					if (password.length() < 12) {
						error = true;
						passwordedittext.setError("Your password must be at least 12 characters long!");
						passwordedittext.requestFocus();
					}
					if (password.equals("")) {
						error = true;
						passwordedittext.setError("You must create a password!");
						passwordedittext.requestFocus();
					}
					if (!password.equals(password2)) {
						error = true;
						passwordedittext.setError("The passwords do not match!");
						passwordedittext.requestFocus();
					}
				}
				else {
					if (password.equals("")) {
						error = true;
						passwordedittext.setError("You must enter your password!");
						passwordedittext.requestFocus();
					}
				}
				// _checkEmail reports through emailValid. An empty email also fails it, and the
				// "Email is required!" message then replaces the format message.
				_checkEmail(email);
				if (!emailValid) {
					error = true;
					emailedittext.setError("Please enter a valid email address!");
					emailedittext.requestFocus();
				}
				if (email.equals("")) {
					error = true;
					emailedittext.setError("Email is required!");
					emailedittext.requestFocus();
				}
				if (!error) {
					if (createAccount) {
						// Sign-up is asynchronous: _CheckPassword runs the strength and breach
						// checks and calls createUserWithEmailAndPassword only after they pass.
						_CheckPassword();
					}
					else {
						
						// Shows a connection dialog if sign-in has not completed within 6 seconds;
						// the sign-in listener and the progCancel poller cancel this task. "Wait"
						// just dismisses the dialog while sign-in continues, and "Cancel" finishes
						// the screen.
						connectionTimeout = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										checkConnection.setTitle("Connection Timeout");
										checkConnection.setMessage("Check your internet connection and try again.");
										checkConnection.setPositiveButton("Wait", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface _dialog, int _which) {
												
											}
										});
										checkConnection.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface _dialog, int _which) {
												finish();
											}
										});
										checkConnection.create().show();
									}
								});
							}
						};
						_timer.schedule(connectionTimeout, 6000);
						// The progress dialog is shown after the timeout is scheduled so that its
						// poller can cancel connectionTimeout once loading finishes.
						_showProgDialog(true, "", "Logging in...");
						account.signInWithEmailAndPassword(email, password).addOnCompleteListener(AccountloginActivity.this, _account_sign_in_listener);
					}
				}
			}
		});
		
		switchaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_setCreateAccount(!createAccount);
			}
		});
		
		// Unticking removes the stored email at once and records "False"; ticking stores nothing
		// until the next successful sign-in or sign-up.
		rememberemail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				if (!_isChecked) {
					Secure.edit().remove("account email").commit();
					_SetEncryptedSettings(Settings, "account remember email", "False");
				}
			}
		});
		
		// Explains that the password cannot be reset, and offers to request account deletion for
		// the address currently in the email field.
		forgotpasstxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_hideKeyboard();
				forgotPassInfo.setTitle("Instructions");
				forgotPassInfo.setMessage("Since your backups are encrypted using your account password, there is no way to reset the password and recover the data.\n\nIf you understand that your cloud backups will be deleted, you can choose below to have a confirmation sent to your email.");
				forgotPassInfo.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						
					}
				});
				forgotPassInfo.setNegativeButton("Delete Account", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						_SendDelAccountVerif(false);
					}
				});
				// show() returns the dialog, and its buttons exist only once it is shown, so the
				// red colour has to be applied afterwards.
				AlertDialog di = forgotPassInfo.show();
				di.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
			}
		});
		
		// Parses the range-query reply into full hashes and flags a breach when the password's own
		// hash is among them; the CheckForPwnage poller acts on the flags.
		_checkhaveibeenpwned_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(final String _tag, final String _response) {
				
				// The error flag is cleared before parsing because _LoadResponseHashes sets it
				// again when the reply cannot be parsed.
				CheckPasswordError = false;
				_LoadResponseHashes(_response);
				// Keys are built as the five-character prefix plus each returned suffix, so this
				// compares complete 40-character hashes.
				if (hashesList.contains(HashedResult)) {
					PasswordPwned = true;
				}
				else {
					PasswordPwned = false;
				}
				// Both collections are emptied once the verdict is in, so no hashes from one check
				// carry into the next.
				hashesList.clear();
				response.clear();
				CheckPasswordDone = true;
				
			}
			
			// Outside dev mode the raw message is prefixed with "Network Error: ", except for
			// host-resolution failures, which are replaced by a connectivity hint.
			@Override
			public void onErrorResponse(final String _tag, final String _message) {
				
				CheckPasswordDone = true;
				CheckPasswordError = true;
				if (devMode) {
					CheckPasswordErrMsg = _message;
				}
				else {
					if (_message.contains("Unable to resolve host")) {
						CheckPasswordErrMsg = "A network error has occurred. Please check your internet connection and try again.";
					}
					else {
						CheckPasswordErrMsg = "Network Error: ".concat(_message);
					}
				}
				
			}
		};
		
		// Only the exact body "True" marks the device trusted; any other body, including an empty
		// one, counts as untrusted without being an error.
		_checkIfDeviceTrusted_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(final String _tag, final String _response) {
				
				if (_response.equals("True")) {
					DeviceTrusted = true;
				}
				else {
					DeviceTrusted = false;
				}
				checkDeviceError = false;
				checkDeviceComplete = true;
				
			}
			
			// A failed request is reported as complete with an error, so the waitForDeviceCheck
			// poller stops and shows a retry message.
			@Override
			public void onErrorResponse(final String _tag, final String _message) {
				
				checkDeviceError = true;
				checkDeviceComplete = true;
				DeviceTrusted = false;
				if (devMode) {
					SketchwareUtil.showMessage(getApplicationContext(), _message);
				}
				
			}
		};
		
		// Adding a trusted device is fire-and-forget: success is ignored, and failures are
		// reported only in dev mode.
		_addTrustedDevice_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(final String _tag, final String _response) {
				
			}
			
			@Override
			public void onErrorResponse(final String _tag, final String _message) {
				
				if (devMode) {
					SketchwareUtil.showMessage(getApplicationContext(), "Error adding device!");
					_longToast(_message);
				}
				
			}
		};
		
		// Verification and deletion email requests ignore the server's reply, whether it succeeds
		// or fails.
		_send_email_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(final String _tag, final String _response) {
				
			}
			
			@Override
			public void onErrorResponse(final String _tag, final String _message) {
				
			}
		};
		
		// On success this stores the remembered email and the PBKDF2 password hash, clears the
		// plaintext copies, registers this device as trusted and starts email verification. This
		// listener closes the progress dialog only on failure.
		_account_create_user_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
				_tryToCancelTimer(connectionTimeout);
				if (_success) {
					// The remember-email choice is stored as encrypted "True" or "False", and an
					// unticked box blanks the stored address.
					if (rememberemail.isChecked()) {
						_SetEncryptedSettings(Settings, "account remember email", "True");
						_SetEncryptedSettings(Secure, "account email", email);
					}
					else {
						_SetEncryptedSettings(Settings, "account remember email", "False");
						Secure.edit().putString("account email", "").commit();
					}
					// The salt is the Base64 of the user ID, so a given password always derives
					// the same hash for this account, which lets sign-in reproduce the value
					// stored here.
					_Base64Encode(FirebaseAuth.getInstance().getCurrentUser().getUid());
					// 5000 iterations here must match the count used by the sign-in listener,
					// since both write the same stored hash.
					_PBKDF2(password, B64EncodedText, 5000);
					_SetEncryptedSettings(Secure, "account password", HashedPassword);
					_SetEncryptedSettings(Secure, "account password salt", B64EncodedText);
					// Plaintext credentials are blanked only after hashing, because _PBKDF2 reads
					// password.
					email = "";
					password = "";
					password2 = "";
					_hideKeyboard();
					_ShowSnackbar("Account has been successfully created!", "", 3);
					_AddDeviceToTrusted(DeviceID);
					_SendVerifyEmail();
					_VerifyEmailDialog();
				}
				else {
					email = "";
					password = "";
					password2 = "";
					_showProgDialog(false, "", "");
					if (_errorMessage.toLowerCase().contains("network error")) {
						_ShowSnackbar("A network error has occurred. Check your internet connection and try again.", "", 0);
					}
					else {
						_longToast(_errorMessage);
					}
				}
			}
		};
		
		// Success mirrors account creation, then reloads the user to check email verification and
		// device trust. Failure messages are classified by substrings of the auth error text.
		_account_sign_in_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
				_tryToCancelTimer(connectionTimeout);
				if (_success) {
					if (rememberemail.isChecked()) {
						_SetEncryptedSettings(Settings, "account remember email", "True");
						_SetEncryptedSettings(Secure, "account email", email);
					}
					else {
						_SetEncryptedSettings(Settings, "account remember email", "False");
						Secure.edit().putString("account email", "").commit();
					}
					_Base64Encode(FirebaseAuth.getInstance().getCurrentUser().getUid());
					_PBKDF2(password, B64EncodedText, 5000);
					_SetEncryptedSettings(Secure, "account password", HashedPassword);
					_SetEncryptedSettings(Secure, "account password salt", B64EncodedText);
					email = "";
					password = "";
					password2 = "";
					_hideKeyboard();
					_CheckIfEmailVerified(true);
				}
				else {
					// The email is kept through the branches below and cleared at the end, on
					// every failure path.
					password = "";
					password2 = "";
					_showProgDialog(false, "", "");
					if (devMode) {
						_ShowSnackbar(_errorMessage, "", 0);
					}
					else {
						if (_errorMessage.toLowerCase().contains("network error")) {
							_ShowSnackbar("A network error has occurred. Check your internet connection and try again.", "", 0);
						}
						else {
							// Wrong-password and unknown-account failures count towards the
							// lockout in _IncorrectLogin; network and other errors do not.
							if (_errorMessage.toLowerCase().contains("password is invalid")) {
								_ShowSnackbar("The password was incorrect.", "", 2);
								passwordedittext.requestFocus();
								_IncorrectLogin();
							}
							else {
								if (_errorMessage.toLowerCase().contains("no user record")) {
									_ShowSnackbar("There is no account associated with this email address.", "", 5);
									emailedittext.requestFocus();
									_IncorrectLogin();
								}
								else {
									_ShowSnackbar(_errorMessage, "", 5);
								}
							}
						}
					}
					email = "";
				}
			}
		};
		
		// The outcome of a password-reset request is read but not acted on.
		_account_reset_password_listener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				
			}
		};
	}
	
	/**
	 * Runs once after initialize. The device ID is loaded before _checkIfLoggedIn because a
	 * signed-in start can lead to the device-trust request, which sends DeviceID.
	 */
	private void initializeLogic() {
		// Corner radius in pixels for buttons drawn by _SetButtonBackground.
		ButtonRoundedCorners = 10;
		CloudFunctionsURL = "https://cloud-functions.example/";
		try {
			// A missing extra yields null rather than an exception, so lastActivity can be null;
			// the catch does not turn that case into an empty string.
			lastActivity = getIntent().getStringExtra("last activity");
		}
		catch(Exception e) {
			lastActivity = "";
		}
		_GetDeviceID();
		_checkIfLoggedIn();
		_setElevation(actionbar, 10);
		_SetRipples();
		// devMode is consulted only by listeners, pollers and callbacks, which run after this
		// method returns, so reading it after starting the login check is still in time.
		_checkIfDevModeOn();
		emailedittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailedittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Puts the cursor at the end of the text on focus, so an autofilled address can be
				// edited from its end.
				if (hasFocus) {
					emailedittext.setSelection(emailedittext.length());
				}
			}
		});
		// The keyboard's Go action submits the form; _setCreateAccount puts IME_ACTION_GO on
		// whichever field is last in the current mode.
		passwordedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean _handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					loginorregisterbtn.performClick();
					_handled = true;
				}
				return _handled;
			}
		});
		confirmpassedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean _handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					loginorregisterbtn.performClick();
					_handled = true;
				}
				return _handled;
			}
		});
		// If no remember-email value is stored, the screen opens in create mode; any stored value,
		// "True" or "False", opens login mode.
		if (Settings.getString("account remember email", "").equals("")) {
			_setCreateAccount(true);
		}
		else {
			_setCreateAccount(false);
		}
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	/**
	 * Cancelling the shared timer drops every pending poller and timeout, so none of them touches
	 * the destroyed views.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		_timer.cancel();
	}
	
	/**
	 * Refreshes window protection and theme each time the screen becomes visible, then restores
	 * the remember-email box. The box is ticked by default when nothing is stored; otherwise it is
	 * ticked only if the stored value decrypts to "True", in which case the address is autofilled.
	 */
	@Override
	public void onStart() {
		super.onStart();
		_updateWindowFlags();
		_setColor();
		if (Settings.getString("account remember email", "").equals("")) {
			rememberemail.setChecked(true);
		}
		else {
			_GetEncryptedSettings(Settings, "account remember email");
			if (DecryptedText.equals("True")) {
				rememberemail.setChecked(true);
				_autofillLoginInfo();
			}
			else {
				rememberemail.setChecked(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		_Back();
	}
	
	/**
	 * Applies the stored theme colour, which must decrypt to a 7-character "#RRGGBB" string
	 * because the channels are cut out with substring. The status bar gets each channel reduced by
	 * 6%: for "#2196F3", red 33 becomes 31, green 150 becomes 141 and blue 243 becomes 228, giving
	 * "#1F8DE4".
	 */
	private void _setColor() {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		// Status-bar colouring and progress-bar tinting require API 21; the text and button
		// colours below are applied on every API level.
		if (Build.VERSION.SDK_INT >= 21) {
			int _red = Integer.valueOf(savedColor.substring(1, 3) ,16);
			int _green = Integer.valueOf(savedColor.substring(3, 5) ,16);
			int _blue = Integer.parseInt(savedColor.substring(5, 7) ,16);
			
			int _newRed = (int)Math.round(_red - _red * 0.06);
			int _newGreen = (int)Math.round(_green - _green * 0.06);
			int _newBlue = (int)Math.round(_blue - _blue * 0.06);
			
			String _newColor =  String.format("#%02X%02X%02X",_newRed, _newGreen, _newBlue);
			
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(_newColor));
			_setProgressBarColor(progressbar1, savedColor);
		}
		_setTextColor(emailtxt, savedColor);
		_setTextColor(passwordtxt, savedColor);
		_setTextColor(verifypasswordtxt, savedColor);
		_setBackgroundColor(actionbar, savedColor);
		_setTextColor(disclaimertxt, savedColor);
		_setCheckboxColor(acceptdisclaimer, savedColor);
		_setCheckboxColor(rememberemail, savedColor);
		_SetButtonBackground(loginorregisterbtn, ButtonRoundedCorners, savedColor);
		_setTextColor(switchaction, savedColor);
		// The secondary button gets a near-white fill. Its text was just set to the theme colour,
		// so _SetButtonBackground also gives it a border in that colour.
		_SetButtonBackground(switchaction, ButtonRoundedCorners, "#FAFAFA");
		_setTextColor(forgotpasstxt, savedColor);
	}
	
	
	private void _setImageButtonRipple() {
		
	}
	
	/**
	 * Gives the icon a grey ripple background and makes it clickable so the ripple shows on touch.
	 */
	private void _rippleImageButton(final ImageView _imageView) {
		_imageView.setBackground(CircleDrawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_imageView.setClickable(true);
	}

	/**
	 * Builds touch-feedback backgrounds. Before Lollipop this is a state list with a white pressed
	 * state; from Lollipop on it is a RippleDrawable over a transparent background with a rounded
	 * mask.
	 */
	public static class CircleDrawables {

        public static Drawable getSelectableDrawableFor(int color) {

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
                stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
                stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
                return stateListDrawable;
            } else {
                ColorStateList colorSL = ColorStateList.valueOf(color);
                Drawable transparentDrawable = new ColorDrawable(Color.parseColor("#00ffffff"));
                Drawable rippleColor = getRippleColor(color);
                return new RippleDrawable(colorSL, transparentDrawable, rippleColor);
            }

        }

        /**
         * Mask for the ripple: every corner radius is 80 pixels, so the ripple stays rounded
         * within the view's bounds.
         */
        private static Drawable getRippleColor(int color) {
            float[] outerRadii = new float[180];
            Arrays.fill(outerRadii, 80);
            final RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
            final ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
            final Paint paint = shapeDrawable.getPaint();
            paint.setColor(color);
            return shapeDrawable;
        }

        /**
         * Lightens the colour by the fraction when canLighten allows it, and darkens it otherwise.
         */
        private static int lightenOrDarken(int color, double fraction) {
            if (canLighten(color, fraction)) {
                return lighten(color, fraction);
            } else {
                return darken(color, fraction);
            }
        }

        /**
         * Scales each RGB channel up by the fraction and keeps alpha. For example, 200 with
         * fraction 0.1 becomes 220, while 240 would reach 264 and is capped at 255 by
         * lightenColor.
         */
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

        /**
         * Scales each RGB channel down by the fraction and keeps alpha; for example, 100 with 0.25
         * becomes 75.
         */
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

        /**
         * Lightening is allowed only when the component check passes for all three channels.
         */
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
                && green + (green * fraction) < 255
                && blue + (blue * fraction) < 255;
        }

        /**
         * Floors at 0 and truncates the fraction; 50 with 0.3 gives 35.
         */
        private static int darkenColor(int color, double fraction) {
            return (int) Math.max(color - (color * fraction), 0);
        }

        /**
         * Caps at 255 and truncates the fraction; 100 with 0.15 gives 115.
         */
        private static int lightenColor(int color, double fraction) {
            return (int) Math.min(color + (color * fraction), 255);
        }
    }
	
	/**
	 * Switches between create and login modes and resets the per-field feedback: text colours go
	 * back to black, error labels are hidden and passwords are masked again.
	 */
	private void _setCreateAccount(boolean _create) {
		createAccount = _create;
		emailerrortxt.setVisibility(View.GONE);
		passworderrortxt.setVisibility(View.GONE);
		passwordedittext.setTextColor(0xFF000000);
		confirmpassedittext.setTextColor(0xFF000000);
		_setPasswordVisible(false);
		if (_create) {
			loginorregisterbtn.setText("Sign Up");
			switchaction.setText("Login");
			switchaction2.setText("Or Login");
			title.setText("Create Account");
			confirmpasslinear.setVisibility(View.VISIBLE);
			disclaimerlinear.setVisibility(View.VISIBLE);
			mustacceptdisclaimer.setVisibility(View.GONE);
			readdisclaimererror.setVisibility(View.GONE);
			forgotpasstxt.setVisibility(View.GONE);
			// IME actions follow the visible fields: in create mode Go sits on the confirmation
			// field and in login mode on the password field, so in both modes Go fires from the
			// last field shown.
			passwordedittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			confirmpassedittext.setImeOptions(EditorInfo.IME_ACTION_GO);
		}
		else {
			loginorregisterbtn.setText("Login");
			switchaction.setText("Create Account");
			switchaction2.setText("Or Create Account");
			title.setText("Account Login");
			confirmpasslinear.setVisibility(View.GONE);
			disclaimerlinear.setVisibility(View.GONE);
			forgotpasstxt.setVisibility(View.VISIBLE);
			passwordedittext.setImeOptions(EditorInfo.IME_ACTION_GO);
			confirmpassedittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		// Which fields are visible has changed, so which fields count towards FLAG_SECURE has
		// changed too.
		_updateWindowFlags();
	}
	
	
	/**
	 * The toolbar arrow and the system back button both hide the keyboard before finishing.
	 */
	private void _Back() {
		_HideKeyboardAndQuit();
	}
	
	
	private void _setElevation(final View _view, final double _value) {
		if (Build.VERSION.SDK_INT >= 21) {
			_view.setElevation((float)_value);
		}
	}
	
	
	private void _checkEmail(final String _text) {
		if (_text.length() > 5 && _text.length() < 254 && _text.contains("@") && _text.contains(".")) {
			if (!_text.substring(0, 1).equals("@") && !_text.substring(_text.length() - 1, _text.length()).equals("@")) {
				if (!_text.substring(0, 1).equals(".") && !_text.substring(_text.length() - 1, _text.length()).equals(".")) {
					// The first character is not "@" here, so indexOf("@") is at least 1 and the
					// one-character substring before it is in range.
					if (_text.substring(_text.indexOf("@") - 1, _text.indexOf("@")).equals(".")) {
						emailValid = false;
					}
					else {
						if (_text.contains("..") && !_text.contains("\"")) {
							emailValid = false;
						}
						else {
							if (_text.contains(" ")) {
								emailValid = false;
							}
							else {
								emailValid = true;
							}
						}
					}
				}
				else {
					emailValid = false;
				}
			}
			else {
				emailValid = false;
			}
		}
		else {
			emailValid = false;
		}
	}
	
	
	/**
	 * If a user is already signed in, the form is hidden behind the spinner and the verification
	 * and device checks start at once; otherwise any stored password hash and salt are deleted.
	 * Exceptions are swallowed and leave the screen as it is.
	 */
	private void _checkIfLoggedIn() {
		try {
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				vscroll1.setVisibility(View.GONE);
				progressbar1.setVisibility(View.VISIBLE);
				switchaction2.setVisibility(View.GONE);
				_CheckIfEmailVerified(true);
			}
			else {
				progressbar1.setVisibility(View.GONE);
				switchaction2.setVisibility(View.VISIBLE);
				Secure.edit().remove("account password").commit();
				Secure.edit().remove("account password salt").commit();
			}
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Posts to the UI thread, so it can be called from network callbacks or timer tasks.
	 */
	private void _longToast(final String _msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AccountloginActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Passing false does not close anything directly. It sets finishedLoading, and the dialog's 50
	 * ms poller then cancels the dialog, cancels connectionTimeout and stops itself. When no
	 * poller is running, false only records the flag.
	 */
	private void _showProgDialog(final boolean _visible, final String _title, final String _msg) {
		finishedLoading = !_visible;
		if (_visible) {
			progMsg = _msg;
			// Only one dialog exists at a time; a previous one is dismissed before its replacement
			// is created.
			if (prog != null) {
				prog.dismiss();
			}
			prog = new ProgressDialog(this);
			prog.setMax(100);
			prog.setMessage(progMsg);
			prog.setIndeterminate(true);
			prog.setCancelable(false);
			if (!_title.equals("")) {
				prog.setTitle(_title);
			}
			
			prog.show();
			// The old poller is cancelled before a new one is scheduled, so at most one runs.
			_tryToCancelTimer(progCancel);
			progCancel = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Re-applying progMsg on each tick makes changes to that field
							// visible, as when the password check switches the text to "Creating
							// account...".
							prog.setMessage(progMsg);
							if (finishedLoading) {
								prog.cancel();
								_tryToCancelTimer(connectionTimeout);
								progCancel.cancel();
							}
						}
					});
				}
			};
			_timer.scheduleAtFixedRate(progCancel, 0, 50);
		}
	}
	
	
	/**
	 * Makes URLs, email addresses and phone numbers in the text clickable.
	 */
	private void _linkifyTextview(final TextView _textview) {
		_textview.setClickable(true);
		Linkify.addLinks(_textview, Linkify.ALL);
		_textview.setLinksClickable(true);
	}
	
	
	private void _setBackgroundColor(final View _view, final String _color) {
		_view.setBackgroundColor(Color.parseColor(_color));
	}
	
	
	private void _setTextColor(final TextView _textview, final String _color) {
		_textview.setTextColor(Color.parseColor(_color));
	}
	
	
	/**
	 * FLAG_SECURE is set unless the stored "enable flag_secure" value is exactly "False", or all
	 * credential fields visible in the current mode are empty. For example, in login mode an empty
	 * email and password clear the flag even if the hidden confirmation field still holds text.
	 */
	private void _updateWindowFlags() {
		if (!Settings.getString("enable flag_secure", "").equals("False")) {
			if (( createAccount && emailedittext.getText().toString().equals("") && passwordedittext.getText().toString().equals("") && confirmpassedittext.getText().toString().equals("") ) || ( !createAccount && emailedittext.getText().toString().equals("") && passwordedittext.getText().toString().equals("") )) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	
	/**
	 * Cancelling a task that was never assigned throws on null and is ignored, so callers need no
	 * null check.
	 */
	private void _tryToCancelTimer(final TimerTask _timer) {
		try {
			_timer.cancel();
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Changing the input type moves the cursor, so both fields' cursors are put back at the end
	 * afterwards.
	 */
	private void _setPasswordVisible(final boolean _visible) {
		passwordVisible = _visible;
		if (_visible) {
			passwordvisiblity.setImageResource(R.drawable.ic_visibility_off_black);
			passwordedittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			confirmpassedittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else {
			passwordvisiblity.setImageResource(R.drawable.ic_visibility_black);
			passwordedittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmpassedittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		passwordedittext.setSelection(passwordedittext.length());
		confirmpassedittext.setSelection(confirmpassedittext.length());
	}
	
	
	/**
	 * Runs on a new thread and swallows any failure, such as having no focused view, so it returns
	 * at once with no result.
	 */
	private void _hideKeyboard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
				  View view = AccountloginActivity.this.getCurrentFocus();
				  InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				} catch (Exception e) {
				 }
			}
		}).start();
	}
	
	
	private void _setCheckboxColor(final CheckBox _checkbox, final String _color) {
		// getButtonDrawable exists only from API 23, so older devices keep the default checkbox
		// colour.
		if (Build.VERSION.SDK_INT >= 23) {
			_checkbox.getButtonDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	/**
	 * Fills the email only into an empty field, only when the stored "logged in" flag decrypts to
	 * "True", and only when a stored address exists. DecryptedText is blanked after use so the
	 * address does not stay in the shared slot.
	 */
	private void _autofillLoginInfo() {
		if (emailedittext.getText().toString().equals("")) {
			_GetEncryptedSettings(Secure, "logged in");
			if (DecryptedText.equals("True")) {
				_GetEncryptedSettings(Secure, "account email");
				if (!DecryptedText.equals("")) {
					emailedittext.setText(DecryptedText);
					DecryptedText = "";
					passwordedittext.requestFocus();
					_hideKeyboard();
				}
			}
		}
	}
	
	
	/**
	 * finish runs 100 ms after the keyboard hide is requested, giving the background hide call
	 * time to run first.
	 */
	private void _HideKeyboardAndQuit() {
		_hideKeyboard();
		delayHideKeyboard = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		};
		_timer.schedule(delayHideKeyboard, 100);
	}
	
	
	private void _setShowConfirmPass(final boolean _visible) {
		
	}
	
	
	/**
	 * Encrypts text under the AES key for alias, writing "IV&ciphertext" (both URL-safe Base64) to
	 * EncryptedText or a message to EncryptionError. API 23+ uses the AndroidKeyStore key
	 * directly; older devices unwrap the alias's stored key with the key-encryption key and
	 * encrypt with that. The key must already exist, which _SetEncryptedSettings ensures by
	 * calling _GenerateKeyStoreKey first.
	 */
	private void _AES_Encrypt_KeyStore(final String _alias, final String _text) {
		EncryptedText = "";
		EncryptionError = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				
				javax.crypto.SecretKey secretKey;
				secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(_alias, null)).getSecretKey();
				
				javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
				// No IV is supplied, so the cipher generates a fresh one per call; it is read back
				// with getIV and stored beside the ciphertext.
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
				
				byte[] encryptedBytes = c.doFinal(_text.getBytes("UTF-8"));
				EncryptedText = android.util.Base64.encodeToString(c.getIV(), android.util.Base64.URL_SAFE).concat("&".concat(android.util.Base64.encodeToString(encryptedBytes, android.util.Base64.URL_SAFE)));
			}
			else {
				// Loads KEK_L once per activity instance; later calls reuse the cached value.
				_GetKEK();
				String _wrappedEncryptionKey = keysFile.getString(_alias, null);
				if (_wrappedEncryptionKey != null) {
					byte[] _decodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey _Key = new SecretKeySpec(_decodedKey, "AES");
					Arrays.fill(_decodedKey, (byte) 0);
					
					// Stored wrapped keys have the form "IV&wrappedKey" in default Base64, as
					// written by _GenerateKeyStoreKey.
					String[] _Elements = _wrappedEncryptionKey.split("&");
					byte[] _decodedIV = Base64.decode(_Elements[0], Base64.DEFAULT);
					byte[] _decodedWrappedKey = Base64.decode(_Elements[1], Base64.DEFAULT);
					
					Cipher _Unwrap = Cipher.getInstance("AES/GCM/NoPadding");
					// A 128-bit GCM tag makes the unwrap throw if the wrapped key or its IV has
					// been altered.
					_Unwrap.init(Cipher.DECRYPT_MODE, _Key, new GCMParameterSpec(128, _decodedIV));
					byte[] _unwrappedKey = _Unwrap.doFinal(_decodedWrappedKey);
					SecretKeySpec _dataKey = new SecretKeySpec(_unwrappedKey, "AES");
					Arrays.fill(_unwrappedKey, (byte) 0);
					
					Cipher _Cipher = Cipher.getInstance("AES/GCM/NoPadding");
					_Cipher.init(Cipher.ENCRYPT_MODE, _dataKey);
					byte[] encryptedBytes = _Cipher.doFinal(_text.getBytes("UTF-8"));
					EncryptedText = Base64.encodeToString(_Cipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(encryptedBytes, Base64.URL_SAFE)));
					Arrays.fill(_unwrappedKey, (byte) 0);
				}
				else {
					EncryptionError = "Encryption key not found!";
				}
			}
			// Trims the line break the Base64 encoder appends, so the stored string carries no
			// trailing whitespace.
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore, writing the plaintext to DecryptedText or a message to
	 * DecryptionError. For a setting never written, the text is empty and split yields one
	 * element, so reading the second element throws. An absent setting therefore comes back as an
	 * empty DecryptedText with an error message, and callers treat that empty result as "not set".
	 */
	private void _AES_Decrypt_KeyStore(final String _alias, final String _text) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				
				javax.crypto.SecretKey secretKey;
				secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(_alias, null)).getSecretKey();
				
				String[] _decryptionElements = _text.split("&");
				byte[] _iv = android.util.Base64.decode(_decryptionElements[0], android.util.Base64.URL_SAFE);
				byte[] _encryptedBytes = android.util.Base64.decode(_decryptionElements[1], android.util.Base64.URL_SAFE);
				
				javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
				// The IV stored with the ciphertext must be passed back. With the 128-bit tag, a
				// wrong key or altered data makes doFinal throw instead of returning garbage.
				c.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, _iv));
				byte[] decryptedBytes = c.doFinal(_encryptedBytes);
				DecryptedText = new String(decryptedBytes, "UTF-8");	
				// The plaintext byte array is zeroed once the String has been built.
				Arrays.fill(decryptedBytes, (byte) 0);
			}
			else {
				_GetKEK();
				String _wrappedEncryptionKey = keysFile.getString(_alias, null);
				if (_wrappedEncryptionKey != null) {
					byte[] _decodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey _Key = new SecretKeySpec(_decodedKey, "AES");
					Arrays.fill(_decodedKey, (byte) 0);
					
					String[] _Elements = _wrappedEncryptionKey.split("&");
					byte[] _decodedIV = Base64.decode(_Elements[0], Base64.DEFAULT);
					byte[] _decodedWrappedKey = Base64.decode(_Elements[1], Base64.DEFAULT);
					
					Cipher _Unwrap = Cipher.getInstance("AES/GCM/NoPadding");
					_Unwrap.init(Cipher.DECRYPT_MODE, _Key, new GCMParameterSpec(128, _decodedIV));
					byte[] _unwrappedKey = _Unwrap.doFinal(_decodedWrappedKey);
					SecretKeySpec _dataKey = new SecretKeySpec(_unwrappedKey, "AES");
					Arrays.fill(_unwrappedKey, (byte) 0);
					
					String[] _decryptionElements = _text.split("&");
					byte[] _iv = android.util.Base64.decode(_decryptionElements[0], android.util.Base64.URL_SAFE);
					byte[] _encryptedBytes = android.util.Base64.decode(_decryptionElements[1], android.util.Base64.URL_SAFE);
					
					Cipher _Cipher = Cipher.getInstance("AES/GCM/NoPadding");
					_Cipher.init(Cipher.DECRYPT_MODE, _dataKey, new GCMParameterSpec(128, _iv));
					byte[] decryptedBytes = _Cipher.doFinal(_encryptedBytes);
					DecryptedText = new String(decryptedBytes, "UTF-8");	
					Arrays.fill(_unwrappedKey, (byte) 0);
				}
				else {
					DecryptionError = "Encryption key not found!";
				}
			}
			// Trimming also strips leading and trailing spaces from the stored value itself.
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Creates the key material for alias if it is missing, so repeated calls change nothing. On
	 * API 23+ this is an AES-GCM key in AndroidKeyStore under the alias. On older devices, one
	 * shared RSA key pair protects a random 128-bit key-encryption key saved under "KEK", which in
	 * turn wraps a random 128-bit AES key per alias saved in keysFile. Any failure shows a message
	 * and finishes the activity.
	 */
	private void _GenerateKeyStoreKey(final String _alias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (Build.VERSION.SDK_INT >= 23) {
				// containsAlias records the state before generation, so it stays false when a key
				// is created now.
				containsAlias = keyStore.containsAlias(_alias);
				if (!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					
					keyGenerator.init(new KeyGenParameterSpec.Builder(_alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
					
					keyGenerator.generateKey();
				}
			}
			else {
				
				// One RSA pair named "RSA Key" serves every alias; its certificate is valid for 30
				// years from creation.
				containsAlias = keyStore.containsAlias("RSA Key");
				if (!containsAlias) {
				
					// Generate a key pair for encryption
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					end.add(Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
					.setAlias("RSA Key")
					.setSubject(new X500Principal("CN=" + "RSA Key"))
					.setSerialNumber(BigInteger.TEN)
					.setStartDate(start.getTime()).setEndDate(end.getTime())
					.build();
					
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					kpg.initialize(spec);
					kpg.generateKeyPair();
					
				}
				
				// The key-encryption key is created once. It is encrypted with the RSA public key
				// using PKCS1 padding, and only that ciphertext is stored.
				if (keysFile.getString("KEK", "").equals("")) {
					byte[] key_KEK = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key_KEK);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
					.getEntry("RSA Key", null);
					Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					c.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate()
					.getPublicKey());
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					CipherOutputStream outputStream = new CipherOutputStream(bytes, c);
					outputStream.write(key_KEK);
					outputStream.close();
					byte[] encryptedBytes = bytes.toByteArray();
					
					// The plaintext key bytes are zeroed once they have been encrypted.
					Arrays.fill(key_KEK, (byte) 0);
					String encryptedKEK_String = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
					keysFile.edit().putString("KEK", encryptedKEK_String).commit();
				}
				
				// The per-alias key below is wrapped with the key-encryption key, so that key has
				// to be loaded first.
				_GetKEK();
				
				// A missing entry gets a random 128-bit AES key, encrypted with AES-GCM under the
				// key-encryption key and saved as "IV&wrappedKey".
				if (keysFile.getString(_alias, "").equals("")) {
					byte[] _decodedKey = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey _Key = new SecretKeySpec(_decodedKey, "AES");
					Arrays.fill(_decodedKey, (byte) 0);
					
					byte[] key_encryption_key = new byte[16];
					SecureRandom secureRandom = new SecureRandom();
					secureRandom.nextBytes(key_encryption_key);
					
					Cipher cipher = Cipher.getInstance ("AES/GCM/NoPadding");
					cipher.init (Cipher.ENCRYPT_MODE, _Key);
					byte[] _wrappedKey = cipher.doFinal(key_encryption_key);
					
					Arrays.fill(key_encryption_key, (byte) 0);
					String __iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
					String __wrappedKey = Base64.encodeToString(_wrappedKey, Base64.DEFAULT);
					String _keystrings = __iv.concat("&".concat(__wrappedKey));
					keysFile.edit().putString(_alias, _keystrings).commit();
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "Error creating key!");
			finish();
		}
	}
	
	
	/**
	 * The setting name doubles as the key alias, so each value written here gets its own key. If
	 * encryption fails, EncryptedText is empty and an empty string is stored, which later reads
	 * back as not set.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _sharedpref, final String _key, final String _value) {
		_GenerateKeyStoreKey(_key);
		_AES_Encrypt_KeyStore(_key, _value);
		_sharedpref.edit().putString(_key, EncryptedText).commit();
	}
	
	
	/**
	 * The result lands in DecryptedText and DecryptionError; a missing entry yields empty text.
	 */
	private void _GetEncryptedSettings(final SharedPreferences _sharedpref, final String _key) {
		_AES_Decrypt_KeyStore(_key, _sharedpref.getString(_key, ""));
	}
	
	
	/**
	 * Writes _saltsize random bytes as URL-safe Base64 to HashSalt; 16 bytes give 24 characters
	 * plus the encoder's line break.
	 */
	private void _GenerateSalt(final double _saltsize) {
		HashSalt = "";
		SecureRandom random = new SecureRandom();
		byte[] _bytes = new byte[(int)_saltsize];
		random.nextBytes(_bytes);
		HashSalt = Base64.encodeToString(_bytes, Base64.URL_SAFE);
	}
	
	
	/**
	 * Runs PBKDF2 with HMAC-SHA1 and a 256-bit output, writing trimmed URL-safe Base64 to
	 * HashedPassword (32 bytes give 44 characters) or an error to PBKDF2Error. The salt argument
	 * is Base64 text and is decoded before use.
	 */
	private void _PBKDF2(final String _password, final String _salt, final double _iterations) {
		PBKDF2Error = "";
		HashedPassword = "";
		try {
			SecureRandom random = new SecureRandom();
			byte[] _encodeSalt = Base64.decode(_salt, Base64.URL_SAFE);
			PBEKeySpec spec = new PBEKeySpec(_password.toCharArray(), _encodeSalt, (int)_iterations, 256);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] _Hashedpassword = skf.generateSecret(spec).getEncoded();
			HashedPassword = Base64.encodeToString(_Hashedpassword, Base64.URL_SAFE);
			HashedPassword = HashedPassword.trim();
		} catch (Exception e) {
			PBKDF2Error = e.getMessage();
		}
	}
	
	
	/**
	 * Runs only below API 23 and only while KEK_L is empty. It decrypts the stored key-encryption
	 * key with the RSA private key and caches it in KEK_L. It depends on _GenerateKeyStoreKey
	 * having stored "KEK"; if that entry is absent, decoding fails and only an error message is
	 * shown.
	 */
	private void _GetKEK() {
		try {
			if (Build.VERSION.SDK_INT < 23) {
				if (KEK_L.equals("")) {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					
					byte[] encryptedKEK = Base64.decode(keysFile.getString("KEK", null), Base64.DEFAULT);
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("RSA Key", null);
					Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					c.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
					
					CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedKEK), c);
					ArrayList<Byte> values = new ArrayList<>();
					int nextByte;
					// Reads the decrypted stream one byte at a time until -1 marks its end, then
					// copies the boxed bytes into a plain array.
					while ((nextByte = cipherInputStream.read()) != -1) {
						values.add((byte) nextByte);
					}
					
					byte[] bytes = new byte[values.size()];
					for(int i = 0; i < bytes.length; i++) {
						bytes[i] = values.get(i);
					}
					KEK_L = android.util.Base64.encodeToString(bytes, Base64.DEFAULT);
					Arrays.fill(bytes, (byte) 0);
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "Error getting Key Encryption Key!");
		}
	}
	
	
	/**
	 * Writes the UTF-8 bytes of the text as default Base64, line break included, to
	 * B64EncodedText; the field stays empty on failure.
	 */
	private void _Base64Encode(final String _text) {
		B64EncodedText = "";
		try {
			byte[] data = _text.getBytes("UTF-8");
			B64EncodedText = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Non-cancelable prompt that repeats until the user acts. Continue reruns the verification
	 * check with the last checkDevice value. Resend sends another email and reopens this dialog,
	 * since any button dismisses it. Cancel signs out and deletes the stored email, hash and salt.
	 * A signed-in user is needed to read the address.
	 */
	private void _VerifyEmailDialog() {
		_hideKeyboard();
		_Dialog_setCancelable(verifyEmailDialog, false);
		verifyEmailDialog.setTitle("Verify Email");
		verifyEmailDialog.setMessage("A verification email has been sent to ".concat(FirebaseAuth.getInstance().getCurrentUser().getEmail().concat(". Please click the link to verify your email before continuing (don't forget to check the spam folder).\n\nIf you entered the wrong email, just press \"Cancel\" to create a new account. Unverified accounts are automatically deleted after a couple of days.")));
		verifyEmailDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				// The non-cancelable progress dialog is shown before the reload, so the user
				// cannot act while it runs.
				_showProgDialog(true, "", "Verifying...");
				_CheckIfEmailVerified(checkDevice);
			}
		});
		verifyEmailDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				FirebaseAuth.getInstance().signOut();
				Secure.edit().remove("account email").commit();
				Secure.edit().remove("account password").commit();
				Secure.edit().remove("account password salt").commit();
			}
		});
		verifyEmailDialog.setNeutralButton("Resend", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				_SendVerifyEmail();
				_VerifyEmailDialog();
			}
		});
		verifyEmailDialog.create().show();
	}
	
	
	/**
	 * Records the outcome as encrypted "True" or "False" in temp; _CheckIfEmailVerified reads that
	 * flag so it does not send a second email on its own.
	 */
	private void _SendVerifyEmail() {
		FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification().addOnCompleteListener(AccountloginActivity.this, new OnCompleteListener() {
			@Override
			public void onComplete(Task _task) {
				final boolean _success = _task.isSuccessful();
				if (_success) {
					_SetEncryptedSettings(temp, "verification email sent", "True");
					SketchwareUtil.showMessage(getApplicationContext(), "Verification email sent to ".concat(FirebaseAuth.getInstance().getCurrentUser().getEmail()));
				}
				else {
					_SetEncryptedSettings(temp, "verification email sent", "False");
					_longToast("There was an error sending the verification email!");
				}
			}
		});
	}
	
	
	/**
	 * Draws a rounded background in the given colour with a 2-pixel border in the button's text
	 * colour; the border is skipped when the text is white. On API 21+ a white ripple is layered
	 * over it. The view must be a Button because it is cast.
	 */
	private void _SetButtonBackground(final View _view, final double _radius, final String _color) {
		Button bt = (Button) _view;
		android.graphics.drawable.GradientDrawable back = new android.graphics.drawable.GradientDrawable();
		back.setColor(Color.parseColor(_color));
		if (bt.getCurrentTextColor() != 0xFFFFFFFF) {
			back.setStroke(2, bt.getCurrentTextColor());
		}
		back.setCornerRadius((int)_radius);
		if (Build.VERSION.SDK_INT >= 21) {
			_view.setBackground(new android.graphics.drawable.RippleDrawable(new android.content.res.ColorStateList(new int[][]{new int[]{}}, new int[]{0xFFFFFFFF}), back, null));
		}
		else {
			_view.setBackground(back);
		}
	}
	
	
	/**
	 * Disabled buttons are drawn grey; enabled ones return to the theme colour.
	 */
	private void _EnableButton(final View _view, final boolean _enable) {
		_view.setEnabled(_enable);
		if (_enable) {
			_SetButtonBackground(_view, ButtonRoundedCorners, savedColor);
		}
		else {
			_SetButtonBackground(_view, ButtonRoundedCorners, "#9E9E9E");
		}
	}
	
	
	/**
	 * The sixth counted failure (6 is above 5) covers the screen with a non-cancelable progress
	 * dialog. After 20 seconds the count resets to 0 and the dialog is hidden.
	 */
	private void _IncorrectLogin() {
		wrongTimes++;
		if (wrongTimes > 5) {
			_showProgDialog(true, "", "Please try again in a few seconds...");
			lockTimer = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wrongTimes = 0;
							_showProgDialog(false, "", "");
						}
					});
				}
			};
			_timer.schedule(lockTimer, 20000);
		}
	}
	
	
	/**
	 * Shows a Snackbar on the first child of the content view, with an action button that only
	 * dismisses it. A duration of 0 keeps it until dismissed. Otherwise the cast applies before
	 * the multiplication, so 2.5 seconds becomes 2000 ms.
	 */
	private void _ShowSnackbar(final String _msg, final String _buttontxt, final double _timeInSeconds) {
		String _btnTxtVal = "OK";
		if (!_buttontxt.equals("")) {
			_btnTxtVal = _buttontxt;
		}
		ViewGroup rootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		Snackbar _snack = Snackbar.make(rootLayout, _msg, Snackbar.LENGTH_INDEFINITE)
		.setAction(_btnTxtVal, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		if (_timeInSeconds!= 0) {
			_snack.setDuration((int)_timeInSeconds*1000);
		}
		_snack.show();
	}
	
	
	/**
	 * Dev mode is on only when the stored flag decrypts to exactly "True".
	 */
	private void _checkIfDevModeOn() {
		_GetEncryptedSettings(Secure, "dev mode");
		if (DecryptedText.equals("True")) {
			devMode = true;
		}
		else {
			devMode = false;
		}
	}
	
	
	/**
	 * Writes the uppercase hex SHA-1 of the UTF-8 text to HashedResult, or leaves it empty on
	 * failure. Adding 0x100 before formatting and then dropping the first digit keeps two digits
	 * per byte: 0x0A becomes "10a", then "0a".
	 */
	private void _HashText_SHA1(final String _string) {
		HashedResult = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(_string.getBytes("UTF-8"));
			final byte[] bytes = digest.digest();
			final StringBuilder builder = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				builder.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			HashedResult = builder.toString();
			HashedResult = HashedResult.toUpperCase();
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Splits the range reply into lines of "SUFFIX:COUNT" and prefixes each suffix with the first
	 * five characters of HashedResult to rebuild the full hash. All of these become keys in
	 * hashesList. Each value drops the line's last character, which is the carriage return of CRLF
	 * lines. A line without ":" makes substring throw, and that is reported as a failed check
	 * rather than as a result.
	 */
	private void _LoadResponseHashes(final String _string) {
		try {
			response = new HashMap<>();
			numOfHashes = -1;
			// split drops trailing empty strings, so a final newline does not add an empty entry.
			String [] _hashesArray = _string.split("\n");
			numOfHashes = _hashesArray.length;
			currentHashNum = 0;
			for(int _repeat64 = 0; _repeat64 < (int)(numOfHashes); _repeat64++) {
				currentHash = _hashesArray[(int)currentHashNum];
				currentHash = currentHash.toUpperCase();
				// Example: prefix "ABCDE" and line "F01…9:3\r" store the key "ABCDEF01…9" with the
				// value "3".
				response.put(HashedResult.substring(0, 5).concat(currentHash.substring(0, currentHash.indexOf(":"))), currentHash.substring(currentHash.indexOf(":") + 1, currentHash.length() - 1));
				currentHashNum++;
			}
			hashesList.clear();
			SketchwareUtil.getAllKeysFromMap(response, hashesList);
		} catch (Exception e) {
			errorMsg = e.getMessage();
			CheckPasswordDone = true;
			CheckPasswordError = true;
			if (devMode) {
				CheckPasswordErrMsg = errorMsg;
			}
			else {
				CheckPasswordErrMsg = "There was an error checking the password! Please try again later.";
			}
		}
	}
	
	
	/**
	 * Rejects weak passwords locally, then checks the password against the breach range service
	 * before creating the account. A 6-second timeout and a 50 ms poller turn the asynchronous
	 * reply into one of three outcomes: an error snackbar, a warning dialog or account creation.
	 */
	private void _CheckPassword() {
		PasswordInsecure = false;
		try {
			// A password that parses as a number, such as "123456789012", counts as insecure.
			double _passNumber = Double.parseDouble(password);
			PasswordInsecure = true;
		} catch (Exception e) {
			
		}
		// A password left unchanged by lower- or upper-casing lacks one of the two letter cases:
		// "password1234" fails the first test, "PASSWORD1234" the second, and "Password1234"
		// passes both.
		if (password.toLowerCase().equals(password)) {
			PasswordInsecure = true;
		}
		if (password.toUpperCase().equals(password)) {
			PasswordInsecure = true;
		}
		if (PasswordInsecure) {
			_EdittextError(passwordedittext, "Your password needs to contain at least 1 uppercase and 1 lowercase letter!");
			// The confirmation is cleared so the user has to retype it along with the new
			// password.
			confirmpassedittext.setText("");
		}
		else {
			
			_showProgDialog(true, "", "Checking password...");
			PasswordPwned = false;
			CheckPasswordErrMsg = "There was an error checking the password! Please try again later.";
			CheckPasswordDone = false;
			CheckPasswordError = false;
			// A previous check's timeout is cancelled so it cannot fail the new check.
			_tryToCancelTimer(connectionTimeout);
			connectionTimeout = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On timeout, the poller is told the check finished with an error.
							CheckPasswordDone = true;
							CheckPasswordError = true;
							CheckPasswordErrMsg = "The response timed out. Please check your internet connection and try again.";
						}
					});
				}
			};
			_timer.schedule(connectionTimeout, 6000);
			CheckForPwnage = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (CheckPasswordDone) {
								// The poller stops and clears the flag before acting, so the next
								// 50 ms tick cannot repeat the outcome.
								CheckForPwnage.cancel();
								CheckPasswordDone = false;
								_tryToCancelTimer(connectionTimeout);
								if (CheckPasswordError) {
									
									_showProgDialog(false, "", "");
									_ShowSnackbar(CheckPasswordErrMsg, "", 0);
								}
								else {
									if (!PasswordPwned) {
										// The existing progress dialog stays up and only its text
										// changes; the create-user listener closes it on failure.
										progMsg = "Creating account...";
										account.createUserWithEmailAndPassword(email, password).addOnCompleteListener(AccountloginActivity.this, _account_create_user_listener);
									}
									else {
										_showProgDialog(false, "", "");
										_Dialog_setCancelable(WarnIfPasswordPwned, false);
										WarnIfPasswordPwned.setTitle("Insecure Password!");
										WarnIfPasswordPwned.setMessage("The password you have just chosen, has previously been involved in a databreach on another site. This means that the password should NOT be used again anywhere!!\n\nYou must choose a different, more secure password. Otherwise your account security will be greatly compromised.");
										WarnIfPasswordPwned.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface _dialog, int _which) {
												
											}
										});
										WarnIfPasswordPwned.create().show();
										
									}
								}
							}
						}
					});
				}
			};
			_timer.scheduleAtFixedRate(CheckForPwnage, 0, 50);
			_HashText_SHA1(password);
			// If hashing failed, the flags are set directly, and the poller that is already
			// running reports the error.
			if (HashedResult.equals("")) {
				CheckPasswordDone = true;
				CheckPasswordError = true;
				CheckPasswordErrMsg = "There was an error hashing the password!";
			}
			else {
				request = new HashMap<>();
				request.put("User-Agent", "SecurePass - Password Manager (Android)");
				checkhaveibeenpwned.setHeaders(request);
				// Only the five-character prefix leaves the device; the reply lists the suffixes
				// of all hashes that share it, and the full hash is compared locally.
				checkhaveibeenpwned.startRequestNetwork("GET", "https://api.pwnedpasswords.com/range/".concat(HashedResult.substring(0, 5)), "", _checkhaveibeenpwned_request_listener);
			}
		}
	}
	
	
	private void _Dialog_setCancelable(final AlertDialog.Builder _builder, final boolean _cancelable) {
		_builder.setCancelable(_cancelable);
	}
	
	
	private void _setProgressBarColor(final ProgressBar _progbar, final String _color) {
		if (Build.VERSION.SDK_INT >= 21) {
			_progbar.getIndeterminateDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	/**
	 * Shows the non-cancelable disclaimer. While it is unread, each opening starts a 4-second
	 * timer that marks it read. Any button cancels that timer, so closing sooner leaves it unread,
	 * and the next opening starts a new 4 seconds.
	 */
	private void _showDisclaimer() {
		_Dialog_setCancelable(disclaimerDialog, false);
		disclaimerDialog.setTitle("Disclaimer");
		disclaimerDialog.setMessage("1) Your account, including your account password, is YOUR SOLE RESPONSIBILITY.\n\n2) You acknowledge that IF YOU FORGET YOUR ACCOUNT PASSWORD, I CANNOT HELP YOU RECOVER IT.\n\n3) I have tried my best to ensure the security and protection of your data, both in the cloud and the app, but I WILL NOT BE HELD RESPONSIBLE in the event of data loss, theft, etc.\n\n4) I have the right to, AT MY DISCRETION, discontinue product support, or delete accounts, data, etc., without warning.");
		disclaimerDialog.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				_tryToCancelTimer(delay);
				// Ticking the box runs the checkbox listener, which reopens this dialog while the
				// disclaimer is still unread.
				acceptdisclaimer.setChecked(true);
				if (!hasReadDisclaimer) {
					readdisclaimererror.setVisibility(View.VISIBLE);
				}
			}
		});
		disclaimerDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				_tryToCancelTimer(delay);
				if (!hasReadDisclaimer) {
					readdisclaimererror.setVisibility(View.VISIBLE);
				}
			}
		});
		disclaimerDialog.setNeutralButton("Disagree", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				_tryToCancelTimer(delay);
				acceptdisclaimer.setChecked(false);
				if (!hasReadDisclaimer) {
					readdisclaimererror.setVisibility(View.VISIBLE);
				}
			}
		});
		disclaimerDialog.create().show();
		// The timer is armed only while the disclaimer is unread; once it has been read, the
		// dialog opens without it.
		if (!hasReadDisclaimer) {
			delay = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hasReadDisclaimer = true;
							readdisclaimererror.setVisibility(View.GONE);
						}
					});
				}
			};
			_timer.schedule(delay, 4000);
		}
	}
	
	
	private void _SetRipples() {
		_rippleImageButton(back);
		_rippleImageButton(passwordvisiblity);
	}
	
	
	private void _EdittextError(final TextView _edittext, final String _text) {
		_edittext.setError(_text);
	}
	
	
	/**
	 * Resets the handshake flags, asks the cloud endpoint whether this device ID is trusted for
	 * the signed-in user, and polls the flags every 50 ms on the UI thread. A trusted device
	 * finishes the screen, an untrusted one triggers the verification email and dialog, and an
	 * error shows a retry message.
	 */
	private void _CheckIfDeviceTrusted() {
		checkDeviceComplete = false;
		checkDeviceError = false;
		DeviceTrusted = false;
		if (!DeviceID.equals("")) {
			checkIfDeviceTrusted.startRequestNetwork("GET", CloudFunctionsURL.concat("checkIfDeviceTrusted?uid=".concat(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("&deviceID=".concat(DeviceID)))), "", _checkIfDeviceTrusted_request_listener);
		}
		else {
			// An empty DeviceID is created and stored by _GetDeviceID, and the check then restarts
			// with it.
			_GetDeviceID();
			_CheckIfDeviceTrusted();
		}
		waitForDeviceCheck = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (checkDeviceComplete) {
							waitForDeviceCheck.cancel();
							// The poller cancels itself and clears the flag before acting, so the
							// outcome runs once per reply.
							checkDeviceComplete = false;
							_showProgDialog(false, "", "");
							if (!checkDeviceError) {
								if (DeviceTrusted) {
									_HideKeyboardAndQuit();
								}
								else {
									_SendEmailToVerify(false);
								}
							}
							else {
								if (devMode) {
									SketchwareUtil.showMessage(getApplicationContext(), "Error checking device!");
								}
								else {
									_ShowSnackbar("An error occurred! Please try again.", "", 0);
								}
							}
						}
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(waitForDeviceCheck, 0, 50);
	}
	
	
	/**
	 * Registers the device under the current user's UID, so a signed-in user is required.
	 */
	private void _AddDeviceToTrusted(final String _devID) {
		addTrustedDevice.startRequestNetwork("GET", CloudFunctionsURL.concat("addTrustedDevice?uid=".concat(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("&deviceID=".concat(_devID)))), "", _addTrustedDevice_request_listener);
	}
	
	
	/**
	 * Reads the stored device ID, or creates a random UUID and stores it encrypted when none
	 * exists, so later runs reuse it.
	 */
	private void _GetDeviceID() {
		_GetEncryptedSettings(Secure, "device id");
		DeviceID = DecryptedText;
		if (DeviceID.equals("")) {
			DeviceID = UUID.randomUUID().toString();
			_SetEncryptedSettings(Secure, "device id", DeviceID);
		}
	}
	
	
	/**
	 * Reloads the current user so the email-verification status is fresh, then routes the flow.
	 * For a verified user in create mode, BackupActivity also opens with the "last activity"
	 * extra; then either the device check runs or, when _checkDevice is false, the screen
	 * finishes. An unverified user sees the form and the verification dialog, with an email sent
	 * only if none is recorded as sent. A failed reload offers Retry, Cancel or Sign Out.
	 */
	private void _CheckIfEmailVerified(final boolean _checkDevice) {
		checkDevice = _checkDevice;
		FirebaseAuth.getInstance().getCurrentUser().reload().addOnCompleteListener(this, new OnCompleteListener() {
			@Override
			public void onComplete(Task _task) {
				final boolean _success = _task.isSuccessful();
				if (_success) {
					EmailVerified = FirebaseAuth.getInstance().getCurrentUser().isEmailVerified();
					// With a device check pending, the progress dialog stays up, since
					// _CheckIfDeviceTrusted closes it once the reply arrives.
					if (!_checkDevice) {
						_showProgDialog(false, "", "");
					}
					if (EmailVerified) {
						// The sent-flag is cleared so a later unverified account triggers its own
						// email.
						temp.edit().remove("verification email sent").commit();
						if (createAccount) {
							viewScreen.putExtra("last activity", getIntent().getStringExtra("last activity"));
							viewScreen.setClass(getApplicationContext(), BackupActivity.class);
							// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
							// BackupActivity in the task instead of stacking a second copy.
							viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(viewScreen);
						}
						if (_checkDevice) {
							_CheckIfDeviceTrusted();
						}
						else {
							_HideKeyboardAndQuit();
						}
					}
					else {
						vscroll1.setVisibility(View.VISIBLE);
						switchaction2.setVisibility(View.VISIBLE);
						_GetEncryptedSettings(temp, "verification email sent");
						if (!DecryptedText.equals("True")) {
							_SendVerifyEmail();
						}
						_VerifyEmailDialog();
					}
				}
				else {
					_showProgDialog(false, "", "");
					reloadError.setCancelable(false);
					reloadError.setTitle("Error");
					reloadError.setMessage("There was an error reloading the user! Check your internet connection and try again.");
					reloadError.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							progressbar1.setVisibility(View.GONE);
							_showProgDialog(true, "", "Verifying...");
							_CheckIfEmailVerified(_checkDevice);
						}
					});
					reloadError.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							_Back();
						}
					});
					reloadError.setNeutralButton("Sign Out", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							// Signing out also deletes the stored password hash and salt, the same
							// cleanup done when the screen starts signed out.
							FirebaseAuth.getInstance().signOut();
							Secure.edit().remove("account password").commit();
							Secure.edit().remove("account password salt").commit();
							vscroll1.setVisibility(View.VISIBLE);
							switchaction2.setVisibility(View.VISIBLE);
						}
					});
					reloadError.create().show();
				}
			}
		});
	}
	
	
	/**
	 * Non-cancelable prompt for an untrusted device. Continue reruns the trust check, Resend asks
	 * the endpoint to send the email again, and Cancel signs out and removes the stored hash and
	 * salt.
	 */
	private void _ShowDeviceNotTrusted() {
		_hideKeyboard();
		_Dialog_setCancelable(UntrustedDialog, false);
		UntrustedDialog.setTitle("New Device Verification");
		UntrustedDialog.setMessage("It looks like you are signing in from a new device, or one that you haven't signed in from for some time.\n\nAs an extra security step to protect your account, please click the link sent to your email to verify this device and add it to the whitelist.\n\nNote: If no email appears, check the spam folder.");
		UntrustedDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				progressbar1.setVisibility(View.GONE);
				_showProgDialog(true, "", "Verifying...");
				_CheckIfDeviceTrusted();
			}
		});
		UntrustedDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				FirebaseAuth.getInstance().signOut();
				Secure.edit().remove("account password").commit();
				Secure.edit().remove("account password salt").commit();
				vscroll1.setVisibility(View.VISIBLE);
				switchaction2.setVisibility(View.VISIBLE);
			}
		});
		UntrustedDialog.setNeutralButton("Resend", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				_SendEmailToVerify(true);
				SketchwareUtil.showMessage(getApplicationContext(), "Submitted resend request");
			}
		});
		UntrustedDialog.create().show();
	}
	
	
	private void _GetDeviceModel() {
		DeviceModel = "";
		// Manufacturer and model joined by " - ", sent as the device name in the verification
		// request.
		DeviceModel = Build.MANUFACTURER + " - " + Build.MODEL;
	}
	
	
	/**
	 * Asks the cloud endpoint to email a device-verification link for this UID and device ID,
	 * adding resending=True on a resend. It then shows the untrusted-device dialog straight away
	 * without waiting for the reply.
	 */
	private void _SendEmailToVerify(final boolean _resending) {
		_GetDeviceModel();
		if (_resending) {
			send_email.startRequestNetwork("POST", CloudFunctionsURL.concat("sendDeviceVerificationEmail?uid=".concat(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("&deviceID=".concat(DeviceID.concat("&deviceName=".concat(DeviceModel.concat("&resending=".concat("True")))))))), "", _send_email_request_listener);
		}
		else {
			send_email.startRequestNetwork("POST", CloudFunctionsURL.concat("sendDeviceVerificationEmail?uid=".concat(FirebaseAuth.getInstance().getCurrentUser().getUid().concat("&deviceID=".concat(DeviceID.concat("&deviceName=".concat(DeviceModel)))))), "", _send_email_request_listener);
		}
		_ShowDeviceNotTrusted();
	}
	
	
	/**
	 * Requests an account-deletion confirmation email. The address is URL-encoded with Uri.encode,
	 * and resending=True marks a repeat request.
	 */
	private void _DeleteAccountRequest(final String _email, final boolean _resending) {
		if (_resending) {
			send_email.startRequestNetwork("POST", CloudFunctionsURL.concat("sendDeleteAccountVerificationEmail?email=".concat(Uri.encode(_email).concat("&resending=".concat("True")))), "", _send_email_request_listener);
		}
		else {
			send_email.startRequestNetwork("POST", CloudFunctionsURL.concat("sendDeleteAccountVerificationEmail?email=".concat(Uri.encode(_email))), "", _send_email_request_listener);
		}
	}
	
	
	/**
	 * Validates the address currently in the email field, untrimmed, with _checkEmail; an invalid
	 * one focuses the field instead. Resend in the follow-up dialog reruns this method with
	 * resending set to true, so the confirmation appears again before the repeat request goes out.
	 */
	private void _SendDelAccountVerif(final boolean _resending) {
		_checkEmail(emailedittext.getText().toString());
		if (emailValid) {
			confirmSendEmail.setTitle("Confirmation");
			confirmSendEmail.setMessage("A confirmation email will be sent to ".concat(emailedittext.getText().toString().concat(" to confirm the account deletion.")));
			confirmSendEmail.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					_DeleteAccountRequest(emailedittext.getText().toString(), _resending);
					DeleteAccountMsg.setTitle("Request Sent");
					DeleteAccountMsg.setMessage("Please check your inbox. If you've previously sent the email, any requests will be ignored unless pressing \"Resend\".");
					DeleteAccountMsg.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							
						}
					});
					DeleteAccountMsg.setNegativeButton("Resend", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							_SendDelAccountVerif(true);
						}
					});
					DeleteAccountMsg.create().show();
				}
			});
			confirmSendEmail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					
				}
			});
			confirmSendEmail.create().show();
		}
		else {
			emailedittext.requestFocus();
			SketchwareUtil.showMessage(getApplicationContext(), "Please enter a valid email!");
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
	 * The range is inclusive: getRandom(1, 6) calls nextInt(6) and adds 1, giving values from 1 to
	 * 6.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Returns the positions whose checked value is true, as doubles; entries stored as false in
	 * the sparse array are skipped.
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
	 * Converts dp to pixels using the current display density; 10 dp at density 2.0 gives 20 px.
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
