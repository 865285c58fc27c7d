/*
 * Screen for creating a vault item or editing an existing one: a name, an optional icon, an
 * optional folder and an ordered list of typed fields held in FieldsToSave and shown by
 * FieldslistAdapter. initializeLogic loads the strings, folders and field types, and in edit mode
 * decrypts the stored item back into rows. Saving runs a chain of checks: a background load of the
 * other items, then the duplicate-name, short-password, reused-password and breached-password
 * checks, and last _savePassword. Each value is stored under two AES-GCM layers: an inner one
 * keyed by PBKDF2 from the data encryption key, and an outer one keyed by the Android keystore.
 * Most helpers return through shared fields (ReturnedIndex/FoundIndex, EncryptedText/DecryptedText
 * and the error strings), so callers must read those fields right after the call, before another
 * helper overwrites them.
 */
package com.fenvotia.securepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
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

public class AddActivity extends AppCompatActivity {
	
	/**
	 * Every delayed or repeating task in this screen runs on this one Timer: the polls, the
	 * keyboard delays, the breach-check timeout and the toast throttle. onDestroy cancels it,
	 * after which nothing more can be scheduled on it.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout actionbar;
	private ScrollView vscroll1;
	private LinearLayout sortlinearbtnslinear;
	private LinearLayout listandmenulinear;
	private ImageView back;
	private TextView actionbartext;
	private LinearLayout linear14;
	private LinearLayout savebtn;
	private TextView savebtntxt;
	private ImageView savebtnimage;
	private LinearLayout linear8;
	private LinearLayout namelinear;
	private LinearLayout folderlinear;
	private LinearLayout iconbackground;
	private LinearLayout linear21;
	private ImageView icon;
	private TextView nametxt;
	private EditText nameedittext;
	private TextView foldertextview;
	private LinearLayout foldercolor;
	private Spinner selectfolder;
	private ImageView addfolderbtn;
	private LinearLayout linear22;
	private ImageView up;
	private ImageView down;
	private LinearLayout linear23;
	private LinearLayout donesorting;
	private TextView textview6;
	private ImageView imageview1;
	private ListView fieldslist;
	private LinearLayout addfieldlinear;
	private LinearLayout linear18;
	private LinearLayout cancelbtn;
	private LinearLayout sortbtn;
	private LinearLayout addfieldbtn;
	private TextView textview5;
	private ImageView cancelimage;
	private TextView textview4;
	private ImageView sortimage;
	private TextView textview3;
	private ImageView addfieldimage;
	private AlertDialog.Builder alertSmallPassword;
	/**
	 * Options are plain "True"/"False" strings. Most warning checks test for "False", so a missing
	 * option counts as on; "automatically add fields" tests for "True", so it counts as off until
	 * set.
	 */
	private SharedPreferences Settings;
	private AlertDialog.Builder warnPassExists;
	private SharedPreferences temp;
	/**
	 * Holds each item's encrypted entries under keys made of the item ID plus a suffix such as
	 * "_name" or "_fields", together with the encrypted "indexes" map and the folder list.
	 */
	private SharedPreferences Data;
	/**
	 * Holds values encrypted with the keystore alone: the wrapped data key, the key that unwraps
	 * it, and the premium and dev-mode flags.
	 */
	private SharedPreferences Secure;
	private AlertDialog.Builder DuplicateName;
	/**
	 * Used only below API 23: holds the RSA-wrapped key encryption key under "KEK", and for each
	 * alias a random AES key wrapped by that key encryption key.
	 */
	private SharedPreferences keysFile;
	private RequestNetwork haveibeenpwned_api;
	private AlertDialog.Builder alertPasswordPwned;
	private AlertDialog.Builder confirmQuit;
	
	/**
	 * Reused by two polls that never run together: waiting for the _LoadItems thread, and waiting
	 * for the breach-check response. Each poll cancels itself once its flag is set.
	 */
	private TimerTask watchForTaskComplete;
	private TimerTask progCancel;
	private TimerTask delayHideKeyboard;
	private TimerTask delayShowKeyboard;
	private TimerTask connectionTimeout;
	private TimerTask toastTimeout;
	private RequestNetwork.RequestListener _haveibeenpwned_api_request_listener;
	
	/**
	 * Trimmed text of the name box, captured when Save is tapped. It is used for the duplicate
	 * check and then written encrypted by _savePassword.
	 */
	private String name = "";
	private String password = "";
	private String savedColor = "";
	private double num = 0;
	private String message = "";
	private String username = "";
	private String selectedIcon = "";
	private double ldNum = 0;
	private String type = "";
	private String url = "";
	private String defaultURLSecurity = "";
	private boolean nameHasFocus = false;
	private boolean choseIcon = false;
	private String imageString = "";
	private String ImageEncodeError = "";
	private String ImageDecodeError = "";
	private String TextToEncrypt = "";
	private String TextToDecrypt = "";
	private String EncryptedText = "";
	private String DecryptedText = "";
	private String EncryptionError = "";
	private String DecryptionError = "";
	private boolean containsAlias = false;
	private String DataAlias = "";
	/**
	 * ID of the item being written. A new item gets the current time in milliseconds; an edit
	 * reuses ItemToEditID.
	 */
	private String itemID = "";
	/**
	 * Maps the position as decimal text ("0", "1", ...) to an item ID. _LoadItems reads keys 0 to
	 * size-1, and a new item is added under key size, so the keys must stay contiguous.
	 */
	private HashMap<String, Object> indexes = new HashMap<>();
	/**
	 * Base64 of the unwrapped key encryption key, used below API 23. Once filled, _GetKEK skips
	 * the RSA unwrap for the rest of this screen's life.
	 */
	private String KEK_L = "";
	/**
	 * Set by the save worker thread when _LoadItems returns, and polled every 50 ms on the UI
	 * thread.
	 */
	private boolean TaskComplete = false;
	/**
	 * Row index that the adapter gives focus to on its next bind, or -1 for the name box. It is a
	 * double but always holds whole numbers.
	 */
	private double currentlyFocusedPos = 0;
	private double typeNum = 0;
	private double saveItemsNum = 0;
	private String ItemToEditID = "";
	private boolean Editing = false;
	private double loadFieldsNum = 0;
	private double IndexToEdit = 0;
	private double prevFocusedPosition = 0;
	/**
	 * Row marked with a checkbox in sort mode; the up and down buttons move this row and the mark
	 * moves with it.
	 */
	private double selectedPosition = 0;
	private boolean Sorting = false;
	private String swap_value_1 = "";
	private String swap_value_2 = "";
	/**
	 * Secret passed to the inner PBKDF2 layer. Empty means not loaded yet, and
	 * _GetDataEncryptionKey fills it on first use.
	 */
	private String DataEncryptionKey = "";
	private String swapValue1 = "";
	private String swapValue2 = "";
	/**
	 * Output of _GetIndexOfKeyValue: the index of the first match, or -1 with FoundIndex false.
	 */
	private double ReturnedIndex = 0;
	private boolean FoundIndex = false;
	/**
	 * Tells the progCancel poll to close the progress dialog it is watching.
	 */
	private boolean cancelProgDialog = false;
	private double selectedItem = 0;
	private String NewFolderName = "";
	private String NewFolderColor = "";
	private boolean hasBlankField = false;
	private String currentFolder = "";
	private boolean foldersUpdated = false;
	private double ButtonRoundedCorners = 0;
	private String generatedPassword = "";
	private boolean regenerate = false;
	private double chkNum = 0;
	private boolean containsCorrectChar = false;
	private boolean generating = false;
	private boolean useLowercase = false;
	private boolean useUppercase = false;
	private boolean useNumbers = false;
	private boolean useSymbols = false;
	private boolean avoidSimilarChars = false;
	private boolean useAdvancedSymbols = false;
	/**
	 * Length of generated passwords, 14 by default. The dialog only accepts values from minLength
	 * to maxLength.
	 */
	private double passwordLength = 0;
	private HashMap<String, Object> swapmap1 = new HashMap<>();
	private HashMap<String, Object> swapmap2 = new HashMap<>();
	private double minLength = 0;
	private double maxLength = 0;
	private String enteredLength = "";
	/**
	 * Limits the "select at least one option" toast to one per second while checkbox changes keep
	 * triggering generation.
	 */
	private boolean isShowingToast = false;
	private double charHighlightNum = 0;
	private String currentChar = "";
	private String highlightColor = "";
	/**
	 * Upper-case hex SHA-1 of the password being checked. Only its first five characters are sent;
	 * the full hash is matched locally.
	 */
	private String PasswordHash = "";
	private HashMap<String, Object> request = new HashMap<>();
	private String HashedResult = "";
	/**
	 * Full 40-character hash mapped to the breach count as text, built from the lines of the range
	 * response.
	 */
	private HashMap<String, Object> response = new HashMap<>();
	private double numOfHashes = 0;
	private double currentHashNum = 0;
	private String currentHash = "";
	private boolean CheckPasswordDone = false;
	private boolean CheckPasswordError = false;
	private boolean devMode = false;
	private String CheckPasswordErrMsg = "";
	private String errorMsg = "";
	private boolean FoundInDataBreach = false;
	private double TimesSeenInBreach = 0;
	private boolean connected = false;
	private boolean hasPremium = false;
	private boolean loadNames = false;
	private HashMap<String, Object> tempmap = new HashMap<>();
	private HashMap<String, Object> field = new HashMap<>();
	private boolean AllEmpty = false;
	private double fieldNum = 0;
	private HashMap<String, Object> LanguageStrings = new HashMap<>();
	private HashMap<String, Object> LayoutStrings = new HashMap<>();
	private String spaceChar = "";
	private String string = "";
	private String fieldTypeName = "";
	
	private ArrayList<String> passwordNames = new ArrayList<>();
	private ArrayList<String> passwordList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> ListMap = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> Folders = new ArrayList<>();
	private ArrayList<String> FolderNames = new ArrayList<>();
	/**
	 * Scratch list: holds decrypted field JSON while loading, and the trimmed type/value maps
	 * while saving.
	 */
	private ArrayList<HashMap<String, Object>> Fields = new ArrayList<>();
	private ArrayList<String> folderColors = new ArrayList<>();
	private ArrayList<String> FolderNamesLowercase = new ArrayList<>();
	private ArrayList<String> Numbers = new ArrayList<>();
	private ArrayList<String> lowercase = new ArrayList<>();
	private ArrayList<String> UPPERCASE = new ArrayList<>();
	private ArrayList<String> Symbols = new ArrayList<>();
	private ArrayList<String> advancedSymbols = new ArrayList<>();
	private ArrayList<String> chars = new ArrayList<>();
	/**
	 * Rows shown in the field list, each a map with "type", "value" and "visible" ("True" or
	 * "False"). The adapter holds this same list, so changes made here appear once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<HashMap<String, Object>> FieldsToSave = new ArrayList<>();
	private ArrayList<String> hashesList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> ItemNames = new ArrayList<>();
	/**
	 * All eleven field types in a fixed order, each with a stored "type" key and a display "name".
	 */
	private ArrayList<HashMap<String, Object>> AllFieldTypes = new ArrayList<>();
	/**
	 * Types not yet used by any row. It stays index-parallel with AvailableFieldNames, so a dialog
	 * choice at index i maps to entry i here.
	 */
	private ArrayList<HashMap<String, Object>> AvailableFieldTypes = new ArrayList<>();
	private ArrayList<String> AvailableFieldNames = new ArrayList<>();
	private ArrayList<String> folderColorNames = new ArrayList<>();
	
	/**
	 * One Intent reused for every screen launch, so extras set for an earlier launch are still
	 * present on later ones.
	 */
	private Intent viewScreen = new Intent();
	private Calendar createItemID = Calendar.getInstance();
	private Calendar createFolderID = Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// The layout has to be set before initialize looks up views, and initializeLogic needs
		// both the views and their listeners.
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.add);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		vscroll1 = (ScrollView) findViewById(R.id.vscroll1);
		sortlinearbtnslinear = (LinearLayout) findViewById(R.id.sortlinearbtnslinear);
		listandmenulinear = (LinearLayout) findViewById(R.id.listandmenulinear);
		back = (ImageView) findViewById(R.id.back);
		actionbartext = (TextView) findViewById(R.id.actionbartext);
		linear14 = (LinearLayout) findViewById(R.id.linear14);
		savebtn = (LinearLayout) findViewById(R.id.savebtn);
		savebtntxt = (TextView) findViewById(R.id.savebtntxt);
		savebtnimage = (ImageView) findViewById(R.id.savebtnimage);
		linear8 = (LinearLayout) findViewById(R.id.linear8);
		namelinear = (LinearLayout) findViewById(R.id.namelinear);
		folderlinear = (LinearLayout) findViewById(R.id.folderlinear);
		iconbackground = (LinearLayout) findViewById(R.id.iconbackground);
		linear21 = (LinearLayout) findViewById(R.id.linear21);
		icon = (ImageView) findViewById(R.id.icon);
		nametxt = (TextView) findViewById(R.id.nametxt);
		nameedittext = (EditText) findViewById(R.id.nameedittext);
		foldertextview = (TextView) findViewById(R.id.foldertextview);
		foldercolor = (LinearLayout) findViewById(R.id.foldercolor);
		selectfolder = (Spinner) findViewById(R.id.selectfolder);
		addfolderbtn = (ImageView) findViewById(R.id.addfolderbtn);
		linear22 = (LinearLayout) findViewById(R.id.linear22);
		up = (ImageView) findViewById(R.id.up);
		down = (ImageView) findViewById(R.id.down);
		linear23 = (LinearLayout) findViewById(R.id.linear23);
		donesorting = (LinearLayout) findViewById(R.id.donesorting);
		textview6 = (TextView) findViewById(R.id.textview6);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		fieldslist = (ListView) findViewById(R.id.fieldslist);
		addfieldlinear = (LinearLayout) findViewById(R.id.addfieldlinear);
		linear18 = (LinearLayout) findViewById(R.id.linear18);
		cancelbtn = (LinearLayout) findViewById(R.id.cancelbtn);
		sortbtn = (LinearLayout) findViewById(R.id.sortbtn);
		addfieldbtn = (LinearLayout) findViewById(R.id.addfieldbtn);
		textview5 = (TextView) findViewById(R.id.textview5);
		cancelimage = (ImageView) findViewById(R.id.cancelimage);
		textview4 = (TextView) findViewById(R.id.textview4);
		sortimage = (ImageView) findViewById(R.id.sortimage);
		textview3 = (TextView) findViewById(R.id.textview3);
		addfieldimage = (ImageView) findViewById(R.id.addfieldimage);
		alertSmallPassword = new AlertDialog.Builder(this);
		// Shared preference files opened once here and used by all the load and save helpers
		// below.
		Settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		warnPassExists = new AlertDialog.Builder(this);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		Data = getSharedPreferences(".data \ud83d\udd12", Activity.MODE_PRIVATE);
		Secure = getSharedPreferences(".secure \ud83d\udd12", Activity.MODE_PRIVATE);
		DuplicateName = new AlertDialog.Builder(this);
		keysFile = getSharedPreferences(".keys \ud83d\udd12", Activity.MODE_PRIVATE);
		// Request helper for the breach-check API; its results reach the screen through the
		// listener set up at the end of initialize.
		haveibeenpwned_api = new RequestNetwork(this);
		alertPasswordPwned = new AlertDialog.Builder(this);
		confirmQuit = new AlertDialog.Builder(this);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_quit();
			}
		});
		
		savebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Moving focus to the name box makes the focused field row lose focus, and its
				// focus handler then copies the typed text into FieldsToSave before the values are
				// checked here.
				nameedittext.requestFocus();
				name = nameedittext.getText().toString().trim();
				if (!name.equals("")) {
					// With no rows nothing happens at all; _UpdateButtons normally keeps Save
					// disabled in that case.
					if (FieldsToSave.size() != 0) {
						num = 0;
						hasBlankField = false;
						// Stops at the first empty value, leaving num at that row. For values
						// ["x", "", "y"] num ends at 1, and that row gets focus after the refresh.
						for(int _repeat37 = 0; _repeat37 < FieldsToSave.size(); _repeat37++) {
							if (FieldsToSave.get((int)num).get("value").toString().equals("")) {
								hasBlankField = true;
								break;
							}
							num++;
						}
						if (hasBlankField) {
							currentlyFocusedPos = num;
							SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_HAS_EMPTY_FIELDS").toString());
							((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
						}
						else {
							// Disabled so a second tap cannot start another background load while
							// this one runs; the poll enables it again when the load finishes.
							savebtn.setEnabled(false);
							_showProgDialog(true, "", LanguageStrings.get("MESSAGE_LOADING").toString(), false);
							TaskComplete = false;
							// _LoadItems decrypts every stored item, so it runs off the UI thread.
							// It fills passwordNames and passwordList for the checks that follow.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									_LoadItems();
									TaskComplete = true;
								}
							});
							thread.start();
							// Runs on the UI thread every 50 ms. Once the worker sets
							// TaskComplete, it cancels itself, closes the dialog and carries on
							// with the check chain.
							watchForTaskComplete = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (TaskComplete) {
												watchForTaskComplete.cancel();
												TaskComplete = false;
												_showProgDialog(false, "", "", true);
												// Exact, case-sensitive match against the names
												// gathered from other items. The item being edited
												// is skipped when _LoadItems builds the list.
												if (passwordNames.contains(name)) {
													// Unless the option is "False", asks first. Save
													// continues to the length check, and Cancel leaves
													// everything as it was.
													if (!Settings.getString("warn if duplicate name", "").equals("False")) {
														DuplicateName.setTitle(LanguageStrings.get("DIALOG_DUPLICATE_NAME_TITLE").toString());
														DuplicateName.setMessage(LanguageStrings.get("DIALOG_DUPLICATE_NAME_MESSAGE").toString());
														DuplicateName.setPositiveButton(LanguageStrings.get("BUTTON_SAVE").toString(), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface _dialog, int _which) {
																_checkIfTooSmall();
															}
														});
														DuplicateName.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface _dialog, int _which) {
																
															}
														});
														DuplicateName.create().show();
													}
													else {
														_checkIfTooSmall();
													}
												}
												else {
													_checkIfTooSmall();
												}
												savebtn.setEnabled(true);
											}
										}
									});
								}
							};
							_timer.scheduleAtFixedRate(watchForTaskComplete, 0, 50);
						}
					}
				}
				else {
					// -1 keeps the next list rebind from taking focus away from the name box that
					// now shows the error.
					currentlyFocusedPos = -1;
					_EdittextError(nameedittext, LanguageStrings.get("MESSAGE_ERROR_NAME_BLANK").toString());
				}
			}
		});
		
		iconbackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_IconClicked();
			}
		});
		
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_IconClicked();
			}
		});
		
		nameedittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				currentlyFocusedPos = -1;
			}
		});
		// Re-evaluated on every keystroke so that FLAG_SECURE turns on as soon as anything has
		// been typed.
		nameedittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				String _charSeq = _text.toString();
				_updateWindowFlags();
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		selectfolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> _parent, View _view, final int _position, long _id) {
				// Position 0 is the "None" entry that _LoadFolders puts first, and it has no
				// color.
				if (_position == 0) {
					foldercolor.setBackgroundColor(0x00000000);
				}
				else {
					// FolderNames is sorted but Folders is not, so the selected name is looked up
					// in Folders to find its color. An empty color clears the swatch.
					_GetIndexOfKeyValue(Folders, "name", FolderNames.get(_position));
					if (Folders.get((int)ReturnedIndex).get("color").toString().equals("")) {
						foldercolor.setBackgroundColor(0x00000000);
					}
					else {
						_RoundedCorners(foldercolor, 10, Folders.get((int)ReturnedIndex).get("color").toString());
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> _parent) {
				
			}
		});
		
		addfolderbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_ShowAddFolderDialog();
			}
		});
		
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SortUp();
			}
		});
		
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SortDown();
			}
		});
		
		donesorting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SetSort(false);
			}
		});
		
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_quit();
			}
		});
		
		sortbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Sort mode starts on the row being edited, or on row 0 when the name box has
				// focus.
				selectedPosition = 0;
				if (currentlyFocusedPos != -1) {
					selectedPosition = currentlyFocusedPos;
				}
				nameedittext.requestFocus();
				_HideKeyboard();
				_SetSort(true);
			}
		});
		
		addfieldbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_ShowAddFieldsDialog();
			}
		});
		
		// Runs when the range request finishes. Its flags are read by the watchForTaskComplete
		// poll set up in _checkIfPwned.
		_haveibeenpwned_api_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response) {
				// Reset before parsing because _LoadResponseHashes sets it again if the body
				// cannot be parsed.
				CheckPasswordError = false;
				_LoadResponseHashes(_response);
				FoundInDataBreach = false;
				if (!CheckPasswordError) {
					// The password counts as breached only if its full hash appears among the
					// parsed response keys.
					if (hashesList.contains(PasswordHash)) {
						try {
							FoundInDataBreach = true;
							TimesSeenInBreach = Double.parseDouble(response.get(PasswordHash).toString());
						} catch(Exception _eption) {
							CheckPasswordError = true;
						};
					}
				}
				// Set last, after FoundInDataBreach and TimesSeenInBreach hold their final values,
				// because the poll acts as soon as it sees this flag.
				CheckPasswordDone = true;
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				// A network failure is reported as a check error; the poll then shows a toast and
				// saves anyway.
				FoundInDataBreach = false;
				CheckPasswordError = true;
				CheckPasswordDone = true;
			}
		};
	}
	
	private void initializeLogic() {
		// Joins the pieces of the breach warning message.
		spaceChar = " ";
		// Must run first, since nearly every later step reads LanguageStrings or LayoutStrings.
		_LoadLanguage();
		sortlinearbtnslinear.setVisibility(View.GONE);
		cancelimage.setColorFilter(0xffc62828, PorterDuff.Mode.MULTIPLY);
		ButtonRoundedCorners = 10;
		_loadChars();
		// Defaults for the password generator: all four character classes and a length of 14.
		useLowercase = true;
		useUppercase = true;
		useNumbers = true;
		useSymbols = true;
		avoidSimilarChars = true;
		useAdvancedSymbols = false;
		passwordLength = 14;
		_setElevation(actionbar, 10);
		_setElevation(namelinear, 2);
		_setElevation(folderlinear, 2);
		_setElevation(sortlinearbtnslinear, 2);
		_setElevation(fieldslist, 0);
		_setElevation(addfieldlinear, 2);
		// Both flags are read through the keystore layer, so key errors show up as the flags being
		// off.
		_checkIfDevModeOn();
		_checkIfHasPremium();
		_SetRipples();
		currentlyFocusedPos = -1;
		// Keystore alias of the outer encryption layer used by _SetEncryptedData.
		DataAlias = "Data Encryption Key";
		defaultURLSecurity = "https://";
		Editing = false;
		// Stays true unless the "names" extra parses, in which case _LoadItems does not need to
		// decrypt every name.
		loadNames = true;
		FieldsToSave.clear();
		_RemoveListHighlight(fieldslist);
		// FOCUS_AFTER_DESCENDANTS lets the EditText inside each row take focus instead of the row
		// itself.
		fieldslist.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Names are capped at 128 characters.
		nameedittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
		nameedittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		nameedittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View _view, final boolean _focused) {
				if (FieldsToSave.size() == 0) {
					// With no rows the keyboard shows Done; with rows it shows Next, which moves
					// into the first row.
					nameedittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				else {
					nameedittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				if (_focused) {
					currentlyFocusedPos = -1;
					nameedittext.setSelection(nameedittext.length());
				}
			}
		});
		nameedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView _textView, final int _actionId, KeyEvent _event) {
				boolean _return = false;
				// Next gives focus to row 0, and the refresh makes the adapter request focus on it
				// while binding.
				if (_actionId == EditorInfo.IME_ACTION_NEXT) {
					_ShowKeyboard(nameedittext);
					if ((!Sorting) && FieldsToSave.size() > 0) {
						currentlyFocusedPos = 0;
						_refreshListview();
					}
					_return = true;
				}
				return _return;
			}
		});
		nameedittext.requestFocus();
		try {
			// A missing "edit" extra makes the call throw, which lands in the catch and keeps add
			// mode.
			if (getIntent().getStringExtra("edit").equals("True")) {
				Editing = true;
				ItemToEditID = getIntent().getStringExtra("item ID");
				actionbartext.setText(LayoutStrings.get("TEXTVIEW_ACTION_BAR_TEXT_EDIT").toString());
			}
		} catch(Exception _eption) {
			Editing = false;
			ItemToEditID = "";
		}
		try {
			// Expects a JSON list of maps with a "name" key. If the extra is absent or unreadable,
			// the catch leaves loadNames true and _LoadItems gathers the names itself.
			ItemNames = new Gson().fromJson(getIntent().getStringExtra("names"), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			passwordNames.clear();
			num = 0;
			for(int _repeat32 = 0; _repeat32 < ItemNames.size(); _repeat32++) {
				passwordNames.add(ItemNames.get((int)num).get("name").toString());
				num++;
			}
			loadNames = false;
		} catch(Exception _eption) {
			loadNames = true;
		}
		_LoadFolderColors();
		// Must run before the adapter is built, because the spinner adapter wraps the FolderNames
		// list.
		_LoadFolders();
		selectfolder.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, FolderNames));
		selectfolder.setSelection(0);
		// Runs before edit loading and auto-add, because _AddField looks types up in
		// AvailableFieldTypes.
		_LoadTypes();
		if (Editing) {
			// Each part of the item is stored separately under its ID plus a suffix and is
			// decrypted into DecryptedText.
			_GetEncryptedData(Data, ItemToEditID.concat("_name"));
			nameedittext.setText(DecryptedText);
			nameedittext.setSelection(nameedittext.length());
			nametxt.setVisibility(View.VISIBLE);
			Fields.clear();
			_GetEncryptedData(Data, ItemToEditID.concat("_fields"));
			Fields = new Gson().fromJson(DecryptedText, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			DecryptedText = "";
			loadFieldsNum = 0;
			for(int _repeat65 = 0; _repeat65 < Fields.size(); _repeat65++) {
				field = new HashMap<>();
				field.put("value", Fields.get((int)loadFieldsNum).get("value").toString());
				// Loaded rows start masked ("visible" "False") and keep only type and value.
				field.put("visible", "False");
				field.put("type", Fields.get((int)loadFieldsNum).get("type").toString());
				FieldsToSave.add(field);
				field = new HashMap<>();
				loadFieldsNum++;
			}
			Fields.clear();
			_GetEncryptedData(Data, ItemToEditID.concat("_icon"));
			selectedIcon = DecryptedText;
			_setIcon();
			_GetEncryptedData(Data, ItemToEditID.concat("_folder"));
			if (DecryptedText.equals("")) {
				selectfolder.setSelection(0);
			}
			else {
				try {
					// The item stores the folder ID. It is mapped to a name and then to a position
					// in the sorted list. An unknown ID gives index -1, so the get throws, and the
					// catch leaves the "None" selection made earlier.
					_GetIndexOfKeyValue(Folders, "id", DecryptedText);
					selectfolder.setSelection(FolderNames.indexOf(Folders.get((int)ReturnedIndex).get("name").toString()));
				} catch(Exception _eption) {
					
				}
			}
		}
		else {
			// Adds a Username row and a Password row. At this point AvailableFieldTypes still
			// holds all eleven types, so the looked-up indexes are valid.
			if (Settings.getString("automatically add fields", "").equals("True")) {
				_GetIndexOfKeyValue(AvailableFieldTypes, "type", "Username");
				_AddField(ReturnedIndex);
				_GetIndexOfKeyValue(AvailableFieldTypes, "type", "Password");
				_AddField(ReturnedIndex);
			}
			if (getIntent().getStringExtra("last activity").equals("main")) {
				// A password passed in from the main screen fills the existing Password row, or a
				// new Password row if there is none.
				if (!getIntent().getStringExtra("password").equals("")) {
					_GetIndexOfKeyValue(FieldsToSave, "type", "Password");
					if (!FoundIndex) {
						_GetIndexOfKeyValue(AvailableFieldTypes, "type", "Password");
						_AddField(ReturnedIndex);
					}
					_GetIndexOfKeyValue(FieldsToSave, "type", "Password");
					FieldsToSave.get((int)ReturnedIndex).put("value", getIntent().getStringExtra("password"));
					nameedittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				// Opens the password entry screen on top of this one and tells it which screen it
				// is locking.
				viewScreen.putExtra("last activity", getIntent().getStringExtra("last activity"));
				viewScreen.putExtra("locked activity", "add");
				viewScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				viewScreen.setClass(getApplicationContext(), EnterpasswordActivity.class);
				startActivity(viewScreen);
			}
		}
		// Drops the last decrypted value so it does not stay in a field.
		DecryptedText = "";
		// Available types are recomputed from the final rows before the buttons are updated, and
		// the adapter is attached last so its first bind sees the rows as they now are.
		_UpdateAvailableTypes();
		_UpdateButtons();
		fieldslist.setAdapter(new FieldslistAdapter(FieldsToSave));
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the shared Timer so no pending poll or delay runs against a destroyed screen.
		_timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		// While sorting, Back only leaves sort mode.
		if (Sorting) {
			_SetSort(false);
		}
		else {
			_quit();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including on return from the icon chooser.
		_updateWindowFlags();
		_setColor();
		// _IconClicked sets choseIcon. The chooser's result comes back in the "selected icon" temp
		// entry, which is removed once read so it is not picked up again.
		if (choseIcon) {
			selectedIcon = temp.getString("selected icon", "");
			temp.edit().remove("selected icon").commit();
		}
		choseIcon = false;
		_setIcon();
		((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Taking focus to the name box makes the focused row save its text, but it also sets the
		// position to -1; saving and restoring the position keeps the same row focused on return.
		prevFocusedPosition = currentlyFocusedPos;
		nameedittext.requestFocus();
		currentlyFocusedPos = prevFocusedPosition;
	}
	
	private void _saveButtonUpdate() {
		// Enabled only with a non-blank name and at least one field row.
		if (nameedittext.getText().toString().trim().equals("") || FieldsToSave.size() == 0) {
			savebtn.setEnabled(false);
			savebtnimage.setImageResource(R.drawable.ic_save_grey);
			savebtntxt.setTextColor(0xff9e9e9e);
		}
		else {
			savebtn.setEnabled(true);
			savebtnimage.setImageResource(R.drawable.ic_save_white);
			savebtntxt.setTextColor(0xffffffff);
		}
	}
	
	
	private void _setIcon() {
		// With no icon, shows a half-size add image on light grey. Otherwise it decodes the Base64
		// bitmap and tints the background if decoding threw.
		if (selectedIcon.equals("")) {
			icon.setImageResource(R.drawable.ic_add_black);
			iconbackground.setBackgroundColor(0xffeeeeee);
			icon.setScaleX(0.5f);
			icon.setScaleY(0.5f);
		}
		else {
			iconbackground.setBackgroundColor(0x00000000);
			icon.setScaleX(1);
			icon.setScaleY(1);
			_DecodeImage(selectedIcon, icon);
			if (!ImageDecodeError.equals("")) {
				iconbackground.setBackgroundColor(0xffef9a9a);
			}
		}
		// The ripple is set again because the background changes above.
		_showSquareRipple(icon);
	}
	
	
	private void _checkIfPassExists() {
		// Runs after the length check. It compares the first Password row with the passwords of
		// other items that _LoadItems collected.
		if (Settings.getString("warn if reused password", "").equals("False")) {
			_checkIfPwned();
		}
		else {
			_GetIndexOfKeyValue(FieldsToSave, "type", "Password");
			if (FoundIndex) {
				if (passwordList.contains(FieldsToSave.get((int)ReturnedIndex).get("value").toString())) {
					warnPassExists.setTitle(LanguageStrings.get("DIALOG_WARNING_TITLE").toString());
					warnPassExists.setMessage(LanguageStrings.get("DIALOG_PASSWORD_ALREADY_USED_MESSAGE").toString());
					// Cancel is the positive button and does nothing. The red Ignore button
					// carries on to the breach check.
					warnPassExists.setPositiveButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							
						}
					});
					warnPassExists.setNegativeButton(LanguageStrings.get("BUTTON_IGNORE").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							_checkIfPwned();
						}
					});
					warnPassExists.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
				}
				else {
					_checkIfPwned();
				}
				// Cleared once compared; _LoadItems builds it again on the next save.
				passwordList.clear();
			}
			else {
				_checkIfPwned();
			}
		}
	}
	
	
	private void _checkIfTooSmall() {
		// Warns when the first Password row is non-empty and shorter than 8 characters. "abc123"
		// (6) warns, while an empty value skips the warning.
		if (Settings.getString("warn if password short", "").equals("False")) {
			_checkIfPassExists();
		}
		else {
			_GetIndexOfKeyValue(FieldsToSave, "type", "Password");
			if (FoundIndex) {
				if ((FieldsToSave.get((int)ReturnedIndex).get("value").toString().length() < 8) && (!FieldsToSave.get((int)ReturnedIndex).get("value").toString().equals(""))) {
					alertSmallPassword.setTitle(LanguageStrings.get("DIALOG_WARNING_TITLE").toString());
					alertSmallPassword.setMessage(LanguageStrings.get("DIALOG_PASSWORD_TOO_SHORT_MESSAGE").toString());
					alertSmallPassword.setPositiveButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							
						}
					});
					alertSmallPassword.setNegativeButton(LanguageStrings.get("BUTTON_IGNORE").toString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							_checkIfPassExists();
						}
					});
					alertSmallPassword.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
				}
				else {
					_checkIfPassExists();
				}
			}
			else {
				_checkIfPassExists();
			}
		}
	}
	
	
	private void _quit() {
		// Taking focus to the name box saves the focused row's text first, so the emptiness test
		// below sees it.
		_HideKeyboard();
		nameedittext.requestFocus();
		// The name is not trimmed here, so a name of only spaces still asks for confirmation.
		if (nameedittext.getText().toString().equals("") && selectedIcon.equals("") && selectfolder.getSelectedItemPosition() == 0) {
			AllEmpty = true;
			fieldNum = 0;
			// Any non-empty row value counts as unsaved input.
			for(int _repeat12 = 0; _repeat12 < FieldsToSave.size(); _repeat12++) {
				if (!FieldsToSave.get((int)fieldNum).get("value").toString().equals("")) {
					AllEmpty = false;
					break;
				}
				fieldNum++;
			}
			if (AllEmpty) {
				// Stops a save poll that may still be running, so it cannot continue after the
				// screen closes.
				_TryToCancelTimer(watchForTaskComplete);
				finish();
			}
			else {
				_ShowQuitConfirmation();
			}
		}
		else {
			_ShowQuitConfirmation();
		}
	}
	
	
	private void _updateWindowFlags() {
		// FLAG_SECURE keeps the window out of screenshots and screen recording. It is set once
		// anything has been entered, unless the option is "False".
		if (!Settings.getString("enable flag_secure", "").equals("False")) {
			if (nameedittext.getText().toString().equals("") && FieldsToSave.size() == 0 && selectedIcon.equals("") && selectfolder.getSelectedItemPosition() == 0) {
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
	
	
	private void _setElevation(final View _view, final double _elevation) {
		// View elevation exists only from API 21, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 21) {
			_view.setElevation((float) _elevation);
		}
	}
	
	
	private void _longToast(final String _msg) {
		// Posts to the UI thread so the worker thread and timer tasks can call it too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AddActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	private void _savePassword() {
		// Also sets DecryptionError if the stored index could not be decrypted.
		_GetIndexes();
		if (Editing) {
			itemID = ItemToEditID;
		}
		else {
			// A stored index that failed to decrypt would be replaced by one holding only this
			// item, so nothing is saved and the screen stays open.
			if (!DecryptionError.equals("") && !Data.getString("indexes", "").equals("")) {
				return;
			}
			// New IDs are the current time in milliseconds. The index key is the current count:
			// with keys "0" to "2" stored, the new item goes under "3".
			createItemID = Calendar.getInstance();
			itemID = (String.valueOf(createItemID.getTimeInMillis()));
			indexes.put(String.valueOf(indexes.size()), itemID);
			// The index is written before the item's own entries.
			_UpdateIndexes();
		}
		_SetEncryptedData(Data, itemID.concat("_name"), name);
		Fields.clear();
		saveItemsNum = 0;
		// Only value and type are saved; the "visible" flag is left out.
		for(int _repeat27 = 0; _repeat27 < FieldsToSave.size(); _repeat27++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("value", FieldsToSave.get((int)saveItemsNum).get("value").toString());
			Fields.add(map);
			Fields.get((int)saveItemsNum).put("type", FieldsToSave.get((int)saveItemsNum).get("type").toString());
			saveItemsNum++;
		}
		_SetEncryptedData(Data, itemID.concat("_fields"), new Gson().toJson(Fields));
		_SetEncryptedData(Data, itemID.concat("_icon"), selectedIcon);
		// The "None" entry is stored as an empty folder; any other folder is stored by its ID, so
		// renaming a folder does not break the link.
		if (FolderNames.get(selectfolder.getSelectedItemPosition()).equals("None")) {
			_SetEncryptedData(Data, itemID.concat("_folder"), "");
		}
		else {
			_GetIndexOfKeyValue(Folders, "name", FolderNames.get(selectfolder.getSelectedItemPosition()));
			_SetEncryptedData(Data, itemID.concat("_folder"), Folders.get((int)ReturnedIndex).get("id").toString());
		}
		if (!EncryptionError.equals("")) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GENERAL").toString());
			return;
		}
		if (Editing) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_CHANGES_SAVED").toString());
		}
		else {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_ITEM_SAVED").toString());
		}
		// The backup reminder shows unless the option is "False".
		if (!Settings.getString("remind to backup", "").equals("False")) {
			_longToast(LanguageStrings.get("MESSAGE_INFO_BACKUP_REMINDER").toString());
		}
		_HideKeyboard();
		// These temp entries tell a later screen whether to reload the whole item list or to treat
		// the change as an edit.
		if (Editing) {
			temp.edit().putString("load items", "False").commit();
			temp.edit().putString("editing", "True").commit();
		}
		else {
			temp.edit().putString("load items", "True").commit();
		}
		finish();
	}
	
	
	private void _HideKeyboard() {
		// Runs on its own thread. Any failure, such as there being no focused view, is swallowed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					View view = AddActivity.this.getCurrentFocus();
					InputMethodManager imm = (InputMethodManager) AddActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				catch (Exception e) {
					
				}
			}
		});
		thread.start();
	}
	
	
	private void _DecodeImage(final String _Data, final ImageView _imageview) {
		ImageDecodeError = "";
		try {
			// Icons are stored as Base64 image bytes. ImageDecodeError stays "" unless decoding
			// throws.
			byte [] encodeByte=Base64.decode(_Data,Base64.DEFAULT);
			_imageview.setImageBitmap(BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length));
		} catch (Exception e) {
			ImageDecodeError = e.getMessage();
		}
	}
	
	
	private void _AES_Encrypt_KeyStore(final String _Alias, final String _Text) {
		EncryptedText = "";
		EncryptionError = "";
		try {
			// From API 23 the AES key lives in the Android keystore under the alias, and the
			// cipher picks a fresh IV. The output is "iv&ciphertext", each part URL-safe Base64.
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(_Alias, null)).getSecretKey();
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] encryptedTextBytes = cipher.doFinal(_Text.getBytes("UTF-8"));
				EncryptedText = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(encryptedTextBytes, Base64.URL_SAFE)));
			}
			else {
				// Below API 23 the alias entry in keysFile holds "iv&wrappedKey". The wrapped key
				// is unwrapped with the key encryption key and then used for the same GCM
				// encryption, giving the same output format.
				_GetKEK();
				String savedCipher = keysFile.getString(_Alias, null);
				if (savedCipher != null) {
					byte[] key = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey keyEncryptionKey = new SecretKeySpec(key, "AES");
					Arrays.fill(key, (byte) 0);
					String[] cipherValues = savedCipher.split("&");
					byte[] iv = Base64.decode(cipherValues[0], Base64.DEFAULT);
					byte[] encryptedKey = Base64.decode(cipherValues[1], Base64.DEFAULT);
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, keyEncryptionKey, new GCMParameterSpec(128, iv));
					byte[] decryptedKey = cipher.doFinal(encryptedKey);
					SecretKey secretKey = new SecretKeySpec(decryptedKey, "AES");
					Arrays.fill(decryptedKey, (byte) 0);
					cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					byte[] encryptedTextBytes = cipher.doFinal(_Text.getBytes("UTF-8"));
					EncryptedText = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE).concat("&".concat(Base64.encodeToString(encryptedTextBytes, Base64.URL_SAFE)));
					Arrays.fill(decryptedKey, (byte) 0);
				}
				else {
					// No wrapped key stored under the alias gives the localized error, and
					// EncryptedText stays "".
					EncryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// Android Base64 without NO_WRAP ends with a line break, which is trimmed off.
			EncryptedText = EncryptedText.trim();
		} catch (Exception e) {
			EncryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Reverses _AES_Encrypt_KeyStore. Input without "&", such as "" for a missing preference,
	 * throws on the second part, so DecryptionError is set and DecryptedText stays "".
	 */
	private void _AES_Decrypt_KeyStore(final String _Alias, final String _EncryptedText) {
		DecryptionError = "";
		DecryptedText = "";
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(_Alias, null)).getSecretKey();
				String[] data = _EncryptedText.split("&");
				byte[] iv = Base64.decode(data[0], Base64.URL_SAFE);
				byte[] encryptedTextBytes = Base64.decode(data[1], Base64.URL_SAFE);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				// 128 is the GCM tag length in bits; the IV comes from the stored first part.
				cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
				byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);
				DecryptedText = new String(decryptedTextBytes, "UTF-8");
				Arrays.fill(decryptedTextBytes, (byte) 0);
			}
			else {
				_GetKEK();
				String savedCipher = keysFile.getString(_Alias, null);
				if (savedCipher != null) {
					byte[] key = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey keyEncryptionKey = new SecretKeySpec(key, "AES");
					Arrays.fill(key, (byte) 0);
					String[] cipherValues = savedCipher.split("&");
					byte[] iv = Base64.decode(cipherValues[0], Base64.DEFAULT);
					byte[] encryptedKey = Base64.decode(cipherValues[1], Base64.DEFAULT);
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, keyEncryptionKey, new GCMParameterSpec(128, iv));
					byte[] decryptedKey = cipher.doFinal(encryptedKey);
					SecretKey secretKey = new SecretKeySpec(decryptedKey, "AES");
					Arrays.fill(decryptedKey, (byte) 0);
					String[] data = _EncryptedText.split("&");
					iv = Base64.decode(data[0], Base64.URL_SAFE);
					byte[] encryptedTextBytes = Base64.decode(data[1], Base64.URL_SAFE);
					cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
					byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);
					DecryptedText = new String(decryptedTextBytes, "UTF-8");
					Arrays.fill(decryptedKey, (byte) 0);
				}
				else {
					DecryptionError = LanguageStrings.get("ERROR_NO_ENCRYPTION_KEY").toString();
				}
			}
			// On any failure DecryptedText stays "", which callers check for.
			DecryptedText = DecryptedText.trim();
		} catch (Exception e) {
			DecryptionError = e.getMessage();
		}
	}
	
	
	/**
	 * Creates the keys for an alias only if they are missing, so it can run before every write.
	 * Any failure shows an error and closes the screen.
	 */
	private void _GenerateKeyStoreKey(final String _Alias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (Build.VERSION.SDK_INT >= 23) {
				// From API 23 a single keystore AES key per alias is enough, set up for GCM
				// without padding.
				containsAlias = keyStore.containsAlias(_Alias);
				if (!containsAlias) {
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyGenerator.init(new KeyGenParameterSpec.Builder(_Alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
					keyGenerator.generateKey();
				}
			}
			else {
				// Below API 23 a single RSA pair named "RSA Key" wraps the key encryption key. It
				// is made once, with a validity of thirty years from now.
				containsAlias = keyStore.containsAlias("RSA Key");
				if (!containsAlias) {
					Calendar startDate = Calendar.getInstance();
					Calendar endDate = Calendar.getInstance();
					endDate.add(Calendar.YEAR, 30);
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this).setAlias("RSA Key")
					.setSubject(new X500Principal("CN=".concat("RSA Key"))).setSerialNumber(BigInteger.TEN)
					.setStartDate(startDate.getTime()).setEndDate(endDate.getTime())
					.build();
					KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					generator.initialize(spec);
					generator.generateKeyPair();
				}
				String savedCipher = keysFile.getString("KEK", "");
				if (savedCipher.equals("")) {
					// A random 16-byte key encryption key is wrapped with the RSA public key and
					// stored as "KEK". One 16-byte value fits in a single PKCS#1 block.
					byte[] key = new byte[16];
					SecureRandom random = new SecureRandom();
					random.nextBytes(key);
					String alias = "RSA Key";
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
					Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(
					outputStream, input);
					cipherOutputStream.write(key);
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					Arrays.fill(key, (byte) 0);
					String encryptedKEK = Base64.encodeToString(vals, Base64.DEFAULT);
					keysFile.edit().putString("KEK", encryptedKEK).commit();
				}
				// Loads the key encryption key just stored, or one stored earlier, into KEK_L for
				// the step below.
				_GetKEK();
				savedCipher = keysFile.getString(_Alias, "");
				if (savedCipher.equals("")) {
					byte[] key = Base64.decode(KEK_L, Base64.DEFAULT);
					SecretKey keyEncryptionKey = new SecretKeySpec(key, "AES");
					Arrays.fill(key, (byte) 0);
					// Each alias gets its own random 16-byte AES key, wrapped with the key
					// encryption key under GCM and stored as "iv&wrappedKey".
					byte[] keyBytes = new byte[16];
					SecureRandom random = new SecureRandom();
					random.nextBytes(keyBytes);
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
					byte[] encryptedKeyBytes = cipher.doFinal(keyBytes);
					Arrays.fill(keyBytes, (byte) 0);
					savedCipher = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT).concat("&".concat(Base64.encodeToString(encryptedKeyBytes, Base64.DEFAULT)));
					keysFile.edit().putString(_Alias, savedCipher).commit();
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_CREATING_KEY").toString());
			finish();
		}
	}
	
	
	/**
	 * Two layers: the inner four-part PBKDF2 format with one iteration under DataEncryptionKey,
	 * then keystore AES over that text. The preference is written only when the outer layer
	 * reports no error.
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
	 * Removes the layers in the opposite order, outer first. If the outer layer fails, the inner
	 * step gets "" and fails too, leaving DecryptedText "".
	 */
	private void _GetEncryptedData(final SharedPreferences _sp, final String _key) {
		_GetDataEncryptionKey();
		_AES_Decrypt_KeyStore(DataAlias, _sp.getString(_key, ""));
		_AES_Decrypt(DecryptedText, DataEncryptionKey);
	}
	
	
	private void _UpdateIndexes() {
		_SetEncryptedData(Data, "indexes", new Gson().toJson(indexes));
	}
	
	
	/**
	 * Starts from an empty map. A missing entry leaves it empty; a failed decryption shows a toast
	 * and also leaves it empty, with DecryptionError set for _savePassword to see.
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
	 * Only below API 23, and only while KEK_L is empty. It reads "KEK", decrypts it with the RSA
	 * private key and caches it as Base64.
	 */
	private void _GetKEK() {
		try {
			if (Build.VERSION.SDK_INT < 23) {
				if (KEK_L.equals("")) {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					String savedCipher = keysFile.getString("KEK", null);
					byte[] encryptedKEK = Base64.decode(savedCipher, Base64.DEFAULT);
					final String alias = "RSA Key";
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
					Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
					CipherInputStream cipherInputStream = new CipherInputStream(
					new ByteArrayInputStream(encryptedKEK), output);
					ArrayList<Byte> values = new ArrayList<Byte>();
					int nextByte;
					// Reads the decrypted bytes one at a time until the stream ends, so the key
					// length comes from the data.
					while ((nextByte = cipherInputStream.read()) != -1) {
						values.add((byte)nextByte);
					}
					byte[] key = new byte[values.size()];
					for(int i = 0; i < key.length; i++) {
						key[i] = values.get(i).byteValue();
					}
					KEK_L = Base64.encodeToString(key, Base64.DEFAULT);
					Arrays.fill(key, (byte) 0);
				}
			}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY").toString());
		}
	}
	
	
	private void _setRippleView() {
		
	}
	
	
	private void _ShowCircularRipple(final View _v) {
		// Grey ripple with rounded edges; making the view clickable lets the ripple show on touch.
		_v.setBackground(CircleDrawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_v.setClickable(true);
	}
	
	
	private void _showSquareRipple(final View _v) {
		// Same as the circular ripple, but with square corners.
		_v.setBackground(Drawables.getSelectableDrawableFor(Color.parseColor("#BDBDBD")));
		_v.setClickable(true);
	}
	
	
	/**
	 * Swallows any exception, including the null pointer when the task was never created.
	 */
	private void _TryToCancelTimer(final TimerTask _task) {
		try {
			_task.cancel();
		} catch (Exception e) {
			
		}
	}
	
	
	private void _refreshListview() {
		((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
	}
	
	
	/**
	 * Rebuilds both lists in AllFieldTypes order, leaving out every type already used by a row, so
	 * each type can be used once. With Username and Password rows, nine types remain, starting
	 * with URL, Email and Pin.
	 */
	private void _UpdateAvailableTypes() {
		AvailableFieldTypes.clear();
		AvailableFieldNames.clear();
		typeNum = 0;
		for(int _repeat15 = 0; _repeat15 < AllFieldTypes.size(); _repeat15++) {
			_GetIndexOfKeyValue(FieldsToSave, "type", AllFieldTypes.get((int)typeNum).get("type").toString());
			if (!FoundIndex) {
				_AddIndexToListMap(AllFieldTypes, typeNum, AvailableFieldTypes);
				AvailableFieldNames.add(AllFieldTypes.get((int)typeNum).get("name").toString());
			}
			typeNum++;
		}
	}
	
	
	private void _performClick(final View _view) {
		_view.performClick();
	}
	
	
	/**
	 * Entering sort mode greys out Sort and Add Field and shows the up/down bar; leaving restores
	 * the buttons from the current state. The refresh shows or hides the row checkboxes.
	 */
	private void _SetSort(final boolean _enable) {
		Sorting = _enable;
		_SetSortFieldsEnabled(!_enable);
		if (_enable) {
			sortlinearbtnslinear.setVisibility(View.VISIBLE);
			_SetAddFieldEnabled(false);
		}
		else {
			sortlinearbtnslinear.setVisibility(View.GONE);
			_UpdateButtons();
		}
		_refreshListview();
	}
	
	
	/**
	 * Add Field is disabled when every type is in use or while sorting. Sorting needs at least
	 * two fields and drops out of sort mode below that. Save needs at least one field.
	 */
	private void _UpdateButtons() {
		if (AvailableFieldTypes.size() <= 0 || Sorting) {
			_SetAddFieldEnabled(false);
		}
		else {
			_SetAddFieldEnabled(true);
		}
		if (FieldsToSave.size() > 1) {
			_SetSortFieldsEnabled(!Sorting);
		}
		else {
			if (Sorting) {
				// _SetSort(false) calls this method again, and that nested call ends because
				// Sorting is now false.
				_SetSort(false);
			}
			_SetSortFieldsEnabled(false);
		}
		if (FieldsToSave.size() == 0) {
			_SetSaveBtnEnabled(false);
		}
		else {
			_SetSaveBtnEnabled(true);
		}
	}
	
	
	/**
	 * Swaps the marked row with the one above and moves the mark with it; nothing happens at row
	 * 0. From position 2, rows 1 and 2 swap and the mark moves to 1.
	 */
	private void _SortUp() {
		if (Sorting) {
			if (!(selectedPosition == 0)) {
				_SwapListMapIndexes(FieldsToSave, selectedPosition, selectedPosition - 1);
				selectedPosition--;
				_refreshListview();
			}
		}
	}
	
	
	/**
	 * Moves the marked row down one; nothing happens at the last row.
	 */
	private void _SortDown() {
		if (Sorting) {
			if (!(selectedPosition == FieldsToSave.size() - 1)) {
				_SwapListMapIndexes(FieldsToSave, selectedPosition, selectedPosition + 1);
				selectedPosition++;
				_refreshListview();
			}
		}
	}
	
	
	private void _SetAddFieldEnabled(final boolean _enable) {
		addfieldbtn.setEnabled(_enable);
		if (_enable) {
			addfieldimage.setImageResource(R.drawable.ic_add_black);
			textview3.setTextColor(0xff000000);
		}
		else {
			addfieldimage.setImageResource(R.drawable.ic_add_grey);
			textview3.setTextColor(0xff9e9e9e);
		}
	}
	
	
	private void _SetSortFieldsEnabled(final boolean _enable) {
		sortbtn.setEnabled(_enable);
		if (_enable) {
			sortimage.setImageResource(R.drawable.ic_swap_vert_black);
			textview4.setTextColor(0xff000000);
		}
		else {
			sortimage.setImageResource(R.drawable.ic_swap_vert_grey);
			textview4.setTextColor(0xff9e9e9e);
		}
	}
	
	
	private void _SetSaveBtnEnabled(final boolean _enable) {
		savebtn.setEnabled(_enable);
		if (_enable) {
			savebtnimage.setImageResource(R.drawable.ic_check_white);
			savebtntxt.setTextColor(0xffffffff);
		}
		else {
			savebtnimage.setImageResource(R.drawable.ic_check_grey);
			savebtntxt.setTextColor(0xff9e9e9e);
		}
	}
	
	
	/**
	 * Settings use one keystore layer, with the setting's key itself as the alias, so each setting
	 * has its own AES key.
	 */
	private void _SetEncryptedSettings(final SharedPreferences _sp, final String _key, final String _Text) {
		_GenerateKeyStoreKey(_key);
		_AES_Encrypt_KeyStore(_key, _Text);
		_sp.edit().putString(_key, EncryptedText).commit();
	}
	
	
	/**
	 * The result is left in DecryptedText, or "" on failure.
	 */
	private void _GetEncryptedSettings(final SharedPreferences _sp, final String _key) {
		_AES_Decrypt_KeyStore(_key, _sp.getString(_key, ""));
	}
	
	
	private void _setBackgroundColor(final View _view, final String _color) {
		_view.setBackgroundColor(Color.parseColor(_color));
	}
	
	
	private void _SetRipples() {
		_ShowCircularRipple(back);
		_ShowCircularRipple(up);
		_ShowCircularRipple(down);
		_setRippleDrawable(icon, "#E0E0E0");
		_setRippleDrawable(iconbackground, "#E0E0E0");
		_showSquareRipple(savebtn);
		_showSquareRipple(cancelbtn);
		_showSquareRipple(donesorting);
		_showSquareRipple(addfieldbtn);
		_showSquareRipple(sortbtn);
		_showSquareRipple(addfolderbtn);
	}
	
	
	private void _RemoveListHighlight(final ListView _listview) {
		// A transparent selector stops whole rows from flashing when tapped.
		_listview.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}
	
	
	private void _Encryption() {
		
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
		
		// PBKDF2 with HMAC-SHA1 turns the secret and the salt into 256 bits, a 32-byte AES key.
		KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, iterations, outputKeyLength);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();
		SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
		// The derived key bytes are zero-filled once the key object has been built.
		Arrays.fill(keyBytes, (byte) 0);
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		
		byte[] IV = new byte[12];
		random.nextBytes(IV);
		String IVString = Base64.encodeToString(IV, Base64.URL_SAFE);
		
		// 128-bit authentication tag with the 12-byte random IV.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, IV));
		byte[] encryptedBytes = cipher.doFinal(msg.getBytes("UTF-8"));
		
		String encodedMsg = Base64.encodeToString(encryptedBytes, Base64.URL_SAFE);
		
		return Base64.encodeToString(String.valueOf(iterations).getBytes("UTF-8"), Base64.URL_SAFE) + "&" + saltString + "&"
		+ IVString + "&" + encodedMsg;
	}
	
	
	private String decrypt(String msg, String pass) throws Exception{
		
		// Expects the four parts written by encrypt. The iteration count is read from the data, so
		// text made with any count decrypts; "MQ==" gives the text "1".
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
		// A wrong secret or altered data fails the tag check and throws, and the caller turns that
		// into an error string.
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, IV));
		byte[] decrypted = cipher.doFinal(encryptedBytes);
		return new String(decrypted, "UTF-8");
	}
	
	
	/**
	 * The double count is truncated to int; _SetEncryptedData passes 1.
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
	 * The stored data key is itself inner-format ciphertext. It is unwrapped with the stored key
	 * encryption key, and both come out of the keystore layer. The result is cached, and if any
	 * step fails it stays "" and the next call tries again.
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
	
	
	private void _setColorFilter(final ImageView _imageview, final String _color) {
		_imageview.setColorFilter(Color.parseColor(_color));
	}
	
	
	private void _setTextColor(final TextView _textview, final String _color) {
		_textview.setTextColor(Color.parseColor(_color));
	}
	
	
	/**
	 * Folders are stored with the settings layer, not the two-layer item format. Names are sorted
	 * without regard to case, with "None" inserted at position 0; Folders keeps its stored order,
	 * so lookups go by name.
	 */
	private void _LoadFolders() {
		Folders.clear();
		FolderNames.clear();
		FolderNamesLowercase.clear();
		_GetEncryptedSettings(Data, "folders");
		if (!DecryptedText.equals("")) {
			Folders = new Gson().fromJson(DecryptedText, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			ldNum = 0;
			for(int _repeat9 = 0; _repeat9 < Folders.size(); _repeat9++) {
				FolderNames.add(Folders.get((int)ldNum).get("name").toString());
				// A lower-case copy of each name is kept so duplicate folder names can be found
				// regardless of case.
				FolderNamesLowercase.add(Folders.get((int)ldNum).get("name").toString().toLowerCase());
				ldNum++;
			}
		}
		_SortListString(FolderNames, true);
		FolderNames.add(0, "None");
	}
	
	
	private void _SortListString(final ArrayList<String> _list, final boolean _ascending) {
		// Sorts without regard to case; descending order is the ascending result reversed.
		Collections.sort(_list, String.CASE_INSENSITIVE_ORDER);
		if (!_ascending) {
			Collections.reverse(_list);
		}
	}
	
	
	/**
	 * Linear search for the first map whose value under the key, as text, equals the given value.
	 * Maps lacking the key throw inside the loop and are skipped. For types [Username, Password],
	 * "Password" gives 1 and "Pin" gives -1.
	 */
	private void _GetIndexOfKeyValue(final ArrayList<HashMap<String, Object>> _list, final String _key, final String _value) {
		FoundIndex = false;
		ReturnedIndex = 0;
		for(int _repeat12 = 0; _repeat12 < _list.size(); _repeat12++) {
			try {
				if (_list.get((int)ReturnedIndex).get(_key).toString().equals(_value)) {
					FoundIndex = true;
					break;
				}
			} catch(Exception _eption) {
				
			}
			ReturnedIndex++;
		}
		if (!FoundIndex) {
			ReturnedIndex = -1;
		}
	}
	
	
	/**
	 * Showing creates a new dialog and a 25 ms poll. Hiding creates nothing: it only sets
	 * cancelProgDialog, and the poll then cancels the dialog and itself.
	 */
	private void _showProgDialog(final boolean _visible, final String _title, final String _msg, final boolean _cancelable) {
		cancelProgDialog = !_visible;
		if (_visible) {
			final ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMax(100);
			progDialog.setMessage(_msg);
			progDialog.setIndeterminate(true);
			progDialog.setCancelable(_cancelable);
			if (!_title.equals("")) {
				progDialog.setTitle(_title);
			}
			
			progDialog.show();
			progCancel = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (cancelProgDialog) {
								try {
									progDialog.cancel();
								} catch (Exception e) {
									
								}
								progCancel.cancel();
							}
						}
					});
				}
			};
			_timer.scheduleAtFixedRate(progCancel, 0, 25);
		}
	}
	
	
	/**
	 * The snackbar is anchored to the first child of the content root. A time of 2 becomes 2000
	 * ms; 0 keeps it until dismissed; blank button text falls back to OK.
	 */
	private void _ShowSnackbar(final String _message, final String _ButtonText, final double _timeInSec) {
		String _actionText;
		if (_ButtonText.equals("")) {
			_actionText = LanguageStrings.get("BUTTON_OK").toString();
		}
		else {
			_actionText = _ButtonText;
		}
		Snackbar snackbar = Snackbar.make(((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0), _message, Snackbar.LENGTH_INDEFINITE).setAction(_actionText, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		if (_timeInSec != 0) {
			snackbar.setDuration((int)_timeInSec * 1000);
		}
		snackbar.show();
	}
	
	
	/**
	 * Lists only unused types. The list is rebuilt just before, so the tapped index matches
	 * AvailableFieldTypes. The new row gets focus and is scrolled into view.
	 */
	private void _ShowAddFieldsDialog() {
		_UpdateAvailableTypes();
		final String[] selectFieldTypes = AvailableFieldNames.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LanguageStrings.get("DIALOG_SELECT_FIELD_TYPE_TITLE").toString());
		builder.setItems(selectFieldTypes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				selectedItem = item;
				_AddField(selectedItem);
				nameedittext.requestFocus();
				currentlyFocusedPos = FieldsToSave.size() - 1;
				((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
				fieldslist.smoothScrollToPosition(FieldsToSave.size() - 1);
				_UpdateAvailableTypes();
				_UpdateButtons();
			}
		}).setPositiveButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * The row's current type is put at index 0 of both lists so it appears first and preselected;
	 * the chosen index then maps into AvailableFieldTypes.
	 */
	private void _ShowEditFieldsDialog() {
		_UpdateAvailableTypes();
		HashMap<String, Object> map = new HashMap<>();
		map.put("type", FieldsToSave.get((int)IndexToEdit).get("type").toString());
		AvailableFieldTypes.add(0, map);
		_GetFieldName(FieldsToSave.get((int)IndexToEdit).get("type").toString());
		AvailableFieldNames.add(0, fieldTypeName);
		selectedItem = 0;
		final String[] selectFieldTypes = AvailableFieldNames.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LanguageStrings.get("DIALOG_SELECT_FIELD_TYPE_TITLE").toString());
		builder.setSingleChoiceItems(selectFieldTypes, (int)selectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				selectedItem = item;
			}
		}).setPositiveButton(LanguageStrings.get("BUTTON_OK").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A URL row loses its value whenever OK is pressed, even if the same type is kept.
				if (FieldsToSave.get((int)IndexToEdit).get("type").toString().equals("URL") || FieldsToSave.get((int)IndexToEdit).get("type").toString().equals("URL")) {
					FieldsToSave.get((int)IndexToEdit).put("value", "");
				}
				FieldsToSave.get((int)IndexToEdit).put("type", AvailableFieldTypes.get((int)selectedItem).get("type").toString());
				currentlyFocusedPos = IndexToEdit;
				((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
				_UpdateAvailableTypes();
				_UpdateButtons();
			}
		}).setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * The dialog is built in code. The radio button IDs are the color indexes, so a checked ID
	 * selects the matching entry in colorTypeValues, and index 0 ("None") has an empty color.
	 */
	private void _ShowAddFolderDialog() {
		NewFolderName = "";
		NewFolderColor = "";
		selectedItem = 0;
		final String[] colorTypes = folderColorNames.toArray(new String[0]);
		final String[] colorTypeValues = folderColors.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout basicview = new LinearLayout(this);
		LinearLayout.LayoutParams layPar1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		basicview.setLayoutParams(layPar1);
		basicview.setOrientation(LinearLayout.VERTICAL);
		basicview.setPadding(40, 0, 40, 0);
		final EditText name = new EditText(this);
		TextView textview1 = new TextView(this);
		RadioGroup radio = new RadioGroup(this);
		basicview.addView(name);
		basicview.addView(textview1);
		basicview.addView(radio);
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		name.setHint(LayoutStrings.get("EDITTEXT_NEW_CATEGORY_NAME_HINT").toString());
		textview1.setText(LayoutStrings.get("TEXTVIEW_NEW_CATEGORY_COLOR").toString());
		textview1.setTypeface(Typeface.DEFAULT_BOLD);
		textview1.setTextSize(16);
		// The same params object is shared with the container layout
		layPar1.setMargins(16, 24, 16, 16);
		textview1.setLayoutParams(layPar1);
		for(int _repeat11 = 0; _repeat11 < colorTypes.length; _repeat11++) {
			RadioButton rbtn = new RadioButton(this);
			rbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			rbtn.setText(colorTypes[_repeat11]);
			if (_repeat11 == 0) {
				rbtn.setChecked(true);
			}
			else {
				rbtn.setTextColor(Color.parseColor("#FFFFFF"));
				// Each color option is drawn on a swatch of its own color.
				_RoundedCorners(rbtn, 30, colorTypeValues[_repeat11]);
			}
			rbtn.setId(_repeat11);
			radio.addView(rbtn);
		}
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectedItem = checkedId;
				if (selectedItem == 0) {
					name.setBackgroundColor(0x00000000);
				}
				else {
					// The name box takes the chosen color as a preview.
					_RoundedCorners(name, 30, colorTypeValues[(int)(selectedItem)]);
				}
			}
		});
		builder.setTitle(LanguageStrings.get("DIALOG_NEW_CATEGORY_TITLE").toString());
		builder.setView(basicview);
		builder.setPositiveButton(LanguageStrings.get("BUTTON_CREATE").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				NewFolderName = name.getText().toString().trim();
				NewFolderColor = colorTypeValues[(int)(selectedItem)];
				if (!NewFolderName.equals("")) {
					// The duplicate test ignores case, so "Work" is refused when "work" exists. A
					// blank or duplicate name shows a message and opens the dialog again.
					if (!FolderNamesLowercase.contains(NewFolderName.toLowerCase())) {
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
						// The keyboard is hidden 200 ms later, after the dialog has closed.
						_timer.schedule(delayHideKeyboard, 200);
						_AddFolder(NewFolderName, NewFolderColor);
						_ShowSnackbar(LanguageStrings.get("MESSAGE_INFO_CATEGORY_CREATED").toString(), "", 2);
					}
					else {
						SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_CATEGORY_ALREADY_EXISTS").toString());
						_ShowAddFolderDialog();
					}
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_CATEGORY_NAME_BLANK").toString());
					_ShowAddFolderDialog();
				}
			}
		}).setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		name.requestFocus();
		delayShowKeyboard = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							InputMethodManager imm = (InputMethodManager) AddActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
						} catch (Exception e) {

						}
					}
				});
			}
		};
		// The keyboard is shown after 100 ms, once the dialog is on screen and the name box can
		// take input.
		_timer.schedule(delayShowKeyboard, 100);
	}
	
	
	/**
	 * The new folder's ID is the current time in milliseconds. The list is written with the
	 * settings layer so that _LoadFolders can read it.
	 */
	private void _AddFolder(final String _name, final String _color) {
		if (!FolderNames.contains(_name) && !_name.equals("")) {
			createFolderID = Calendar.getInstance();
			FolderNames.add(_name);
			FolderNamesLowercase.add(_name.toLowerCase());
			HashMap<String, Object> map = new HashMap<>();
			map.put("name", _name);
			Folders.add(map);
			Folders.get(Folders.size() - 1).put("id", String.valueOf(createFolderID.getTimeInMillis()));
			Folders.get(Folders.size() - 1).put("color", _color);
			_SetEncryptedSettings(Data, "folders", new Gson().toJson(Folders));
			// "None" is taken off, the names are sorted again, "None" goes back at position 0, and
			// the new folder is selected.
			FolderNames.remove(0);
			_SortListString(FolderNames, true);
			FolderNames.add(0, LanguageStrings.get("WORDS_NONE").toString());
			selectfolder.setSelection(FolderNames.indexOf(_name));
		}
	}
	
	
	private void _setRippleDrawable(final View _view, final String _color) {
		// Grey ripple drawn over a solid background of the given color.
		_view.setBackground(new RippleDrawable(new ColorStateList(new int[][] {new int[] {}}, new int[] {Color.parseColor("#BDBDBD")}), new ColorDrawable(Color.parseColor(_color)), null));
	}
	
	
	/**
	 * Runs on the save worker thread. It walks index keys "0" to size-1, skips the item being
	 * edited and collects names when needed, plus each item's first Password value while the reuse
	 * warning is on.
	 */
	private void _LoadItems() {
		_GetIndexes();
		if (loadNames) {
			passwordNames.clear();
		}
		passwordList.clear();
		ldNum = 0;
		itemID = "";
		for(int _repeat13 = 0; _repeat13 < indexes.size(); _repeat13++) {
			// The cast to long makes the key "0" rather than the "0.0" that String.valueOf gives
			// for a double.
			itemID = indexes.get(String.valueOf((long)(ldNum))).toString();
			if (!(Editing && ItemToEditID.equals(itemID))) {
				if (loadNames) {
					_GetEncryptedData(Data, itemID.concat("_name"));
					passwordNames.add(DecryptedText);
				}
				if (!Settings.getString("warn if reused password", "").equals("False")) {
					// A broken item is skipped, so one bad entry does not stop the others from
					// loading.
					try {
						Fields.clear();
						_GetEncryptedData(Data, itemID.concat("_fields"));
						Fields = new Gson().fromJson(DecryptedText, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
						_GetIndexOfKeyValue(Fields, "type", "Password");
						if (FoundIndex) {
							passwordList.add(Fields.get((int)ReturnedIndex).get("value").toString());
						}
					} catch(Exception _eption) {
						
					}
				}
				DecryptedText = "";
			}
			ldNum++;
		}
	}
	
	
	/**
	 * Expects the stored color as "#" plus six hex digits. The status bar gets a 6% darker shade:
	 * #3F51B5 gives 63→59, 81→76, 181→170, which is "#3B4CAA".
	 */
	private void _setColor() {
		_GetEncryptedSettings(Settings, "color");
		savedColor = DecryptedText;
		if (Build.VERSION.SDK_INT >= 21) {
			final int darken = 6; // percent
			// main color
			int baseColor = Color.rgb(Integer.valueOf(savedColor.substring( 1, 3 ), 16),
			Integer.valueOf(savedColor.substring( 3, 5 ), 16),
			Integer.valueOf(savedColor.substring( 5, 7 ), 16));
			int newRed = (int) Math.round(Color.red(baseColor) - (Color.red(baseColor)*darken/100.0));
			int newGreen = (int) Math.round(Color.green(baseColor) - (Color.green(baseColor)*darken/100.0));
			int newBlue = (int) Math.round(Color.blue(baseColor) - (Color.blue(baseColor)*darken/100.0));
			int newColor = Color.rgb(newRed, newGreen, newBlue);
			int red = Color.red(newColor);
			int green = Color.green(newColor);
			int blue = Color.blue(newColor);
			String hexColor = String.format("#%02X%02X%02X", red, green, blue);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.parseColor(hexColor));
		}
		_setBackgroundColor(actionbar, savedColor);
		_setTextColor(nametxt, savedColor);
		_setTextColor(foldertextview, savedColor);
		_setColorFilter(up, savedColor);
		_setColorFilter(down, savedColor);
	}
	
	
	/**
	 * Slider progress 0–32 maps to lengths 8–40; progress 6 gives 14. The slider and the length
	 * box update each other, and every change generates a new password. Fill writes the result
	 * into the row at _position.
	 */
	private void _ShowPasswordGen(final double _position) {
		minLength = 8;
		maxLength = 40;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View passwordgenview = getLayoutInflater().inflate(R.layout.password_generator, null);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(passwordgenview);
		final TextView generatedpasswordtxt = (TextView) passwordgenview.findViewById(R.id.generatedpassword);
		final ImageView generatebtn = (ImageView) passwordgenview.findViewById(R.id.generate);
		final CheckBox lowercase = (CheckBox) passwordgenview.findViewById(R.id.lowercase);
		final CheckBox uppercase = (CheckBox) passwordgenview.findViewById(R.id.uppercase);
		final CheckBox numbers = (CheckBox) passwordgenview.findViewById(R.id.numbers);
		final CheckBox symbols = (CheckBox) passwordgenview.findViewById(R.id.symbols);
		TextView textview3 = (TextView) passwordgenview.findViewById(R.id.textview3);
		TextView textview1 = (TextView) passwordgenview.findViewById(R.id.textview1);
		TextView textview5 = (TextView) passwordgenview.findViewById(R.id.textview5);
		final EditText lengthedittext = (EditText) passwordgenview.findViewById(R.id.lengthedittext);
		lengthedittext.setFocusableInTouchMode(true);
		lengthedittext.setInputType(InputType.TYPE_CLASS_NUMBER);
		final TextView lengtherror = (TextView) passwordgenview.findViewById(R.id.lengtherror);
		lengtherror.setVisibility(View.GONE);
		final SeekBar lengthslider = (SeekBar) passwordgenview.findViewById(R.id.lengthseekbar);
		lengthslider.setMax((int)(maxLength - minLength));
		_ShowCircularRipple(generatebtn);
		_setCheckboxColor(lowercase, savedColor);
		_setCheckboxColor(uppercase, savedColor);
		_setCheckboxColor(numbers, savedColor);
		_setCheckboxColor(symbols, savedColor);
		_setSeekbarColor(lengthslider, savedColor);
		generatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_generatePassword();
				generatedpasswordtxt.setText(generatedPassword);
				charHighlightNum = 0;
				for(int _repeat15 = 0; _repeat15 < generatedPassword.length(); _repeat15++) {
					// Colors each character by class: grey-blue for digits, red for symbols, dark
					// grey for capitals and black for the rest.
					currentChar = generatedPassword.substring((int)(charHighlightNum), (int)(charHighlightNum + 1));
					if (Numbers.contains(currentChar)) {
						highlightColor = "#607D8B";
					}
					else {
						if (Symbols.contains(currentChar)) {
							highlightColor = "#B71C1C";
						}
						else {
							if (UPPERCASE.contains(currentChar)) {
								highlightColor = "#424242";
							}
							else {
								highlightColor = "#000000";
							}
						}
					}
					_HighlightTextview(generatedpasswordtxt, charHighlightNum, charHighlightNum + 1, highlightColor);
					charHighlightNum++;
				}
			}
		});
		
		lowercase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				useLowercase = _isChecked;
				generatebtn.performClick();
			}
		});
		
		uppercase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				useUppercase = _isChecked;
				generatebtn.performClick();
			}
		});
		
		numbers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				useNumbers = _isChecked;
				generatebtn.performClick();
			}
		});
		
		symbols.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				useSymbols = _isChecked;
				generatebtn.performClick();
			}
		});
		
		lengthslider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar _seekBar, final int _progressValue, final boolean _fromUser) {
				// Setting the text makes the watcher set the same progress back on the slider.
				passwordLength = minLength + _progressValue;
				lengthedittext.setText(String.valueOf((long)(passwordLength)));
				generatebtn.performClick();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar _seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar _seekBar) {
				
			}
		});
		
		lengthedittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				final String _charSeq = _text.toString();
				enteredLength = _charSeq;
				lengtherror.setVisibility(View.GONE);
				// Blank input, a lone "-" or a decimal point is refused without changing the
				// length.
				if (enteredLength.trim().equals("") || (enteredLength.trim().equals("-") || enteredLength.trim().contains("."))) {
					lengthedittext.setTextColor(0xFFF44336);
					string = LanguageStrings.get("MESSAGE_ERROR_LENGTH_BLANK").toString();
					lengtherror.setText("Enter a number!");
					lengtherror.setVisibility(View.VISIBLE);
				}
				else {
					// Values outside 8–40 show an error and leave passwordLength and the slider
					// unchanged.
					if (Double.parseDouble(enteredLength.trim()) < minLength) {
						lengthedittext.setTextColor(0xFFF44336);
						string = LanguageStrings.get("MESSAGE_ERROR_LENGTH_TOO_SMALL").toString();
						lengtherror.setText("Enter a larger number!");
						lengtherror.setVisibility(View.VISIBLE);
					}
					else {
						if (Double.parseDouble(enteredLength.trim()) > maxLength) {
							lengthedittext.setTextColor(0xFFF44336);
							lengtherror.setText(LanguageStrings.get("MESSAGE_ERROR_LENGTH_TOO_LARGE").toString());
							lengtherror.setVisibility(View.VISIBLE);
						}
						else {
							lengthedittext.setTextColor(0xFF000000);
							passwordLength = Double.parseDouble(enteredLength);
							lengthslider.setProgress((int)(passwordLength - minLength));
						}
					}
				}
				lengthedittext.setSelection(lengthedittext.length());
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		lowercase.setText(LayoutStrings.get("CHECKBOX_LOWERCASE").toString());
		uppercase.setText(LayoutStrings.get("CHECKBOX_UPPERCASE").toString());
		numbers.setText(LayoutStrings.get("CHECKBOX_NUMBERS").toString());
		symbols.setText(LayoutStrings.get("CHECKBOX_SYMBOLS").toString());
		textview3.setText(LayoutStrings.get("TEXTVIEW_LENGTH").toString());
		textview1.setText(LayoutStrings.get("TEXTVIEW_INCLUDE_1").toString());
		textview5.setText(LayoutStrings.get("TEXTVIEW_INCLUDE_2").toString());
		// Setting the checkboxes triggers their listeners, which generate a password whenever the
		// state changes.
		lowercase.setChecked(useLowercase);
		uppercase.setChecked(useUppercase);
		numbers.setChecked(useNumbers);
		symbols.setChecked(useSymbols);
		lengthedittext.setText(String.valueOf((long)(passwordLength)));
		lengthedittext.setSelection(lengthedittext.length());
		// Add action buttons
		builder.setPositiveButton(LanguageStrings.get("BUTTON_FILL").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				FieldsToSave.get((int)_position).put("value", generatedPassword);
				currentlyFocusedPos = _position;
				((BaseAdapter)fieldslist.getAdapter()).notifyDataSetChanged();
			}
		})
		.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		builder.setNeutralButton(LanguageStrings.get("BUTTON_COPY").toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText("clipboard", generatedPassword));
				SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_COPIED_TO_CLIPBOARD").toString());
			}
		});
		builder.setTitle(LanguageStrings.get("DIALOG_PASSWORD_GENERATOR_TITLE").toString());
		AlertDialog dialog = builder.create();
		dialog.show();
		// The buttons exist only once the dialog is shown, so they are colored after show.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(savedColor));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(savedColor));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor(savedColor));
		// Generates the first password as the dialog opens.
		_performClick(generatebtn);
	}
	
	
	private void _setCheckboxColor(final CheckBox _checkbox, final String _color) {
		// getButtonDrawable exists only from API 23, so older devices keep the default color.
		if (Build.VERSION.SDK_INT >= 23) {
			_checkbox.getButtonDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	private void _setSeekbarColor(final SeekBar _seekbar, final String _color) {
		if (Build.VERSION.SDK_INT >= 23) {
			_seekbar.getProgressDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
			_seekbar.getThumb().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	/**
	 * Lowercase leaves out "l" and uppercase leaves out "I", as the dialog's note says. That gives
	 * pools of 10 digits, 25 lowercase, 25 uppercase and 13 symbols.
	 */
	private void _loadChars() {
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
		Symbols.add("_");
		Symbols.add("-");
		Symbols.add("=");
		Symbols.add("/");
	}
	
	
	/**
	 * Builds the pool from the enabled classes and picks each character with SecureRandom; with
	 * all four enabled the pool holds 73 characters. The check below can call this method again.
	 * With no class enabled, it shows a toast and leaves the last password in place.
	 */
	private void _generatePassword() {
		chars.clear();
		if (useNumbers) {
			num = 0;
			for(int _repeat18 = 0; _repeat18 < Numbers.size(); _repeat18++) {
				chars.add(Numbers.get((int)num));
				num++;
			}
		}
		if (useLowercase) {
			num = 0;
			for(int _repeat19 = 0; _repeat19 < lowercase.size(); _repeat19++) {
				chars.add(lowercase.get((int)num));
				num++;
			}
		}
		if (useUppercase) {
			num = 0;
			for(int _repeat20 = 0; _repeat20 < UPPERCASE.size(); _repeat20++) {
				chars.add(UPPERCASE.get((int)num));
				num++;
			}
		}
		if (useSymbols) {
			num = 0;
			for(int _repeat29 = 0; _repeat29 < Symbols.size(); _repeat29++) {
				chars.add(Symbols.get((int)num));
				num++;
			}
		}
		if (useLowercase || (useUppercase || (useNumbers || useSymbols))) {
			generatedPassword = "";
			SecureRandom passwordRandom = new SecureRandom();
			for(int _repeat41 = 0; _repeat41 < (int)(passwordLength); _repeat41++) {
				generatedPassword = generatedPassword.concat(chars.get(passwordRandom.nextInt(chars.size())));
			}
			_checkGeneratedPass();
		}
		else {
			if (!isShowingToast) {
				isShowingToast = true;
				SketchwareUtil.showMessage(getApplicationContext(), LanguageStrings.get("MESSAGE_INFO_NONE_CHECKED").toString());
				toastTimeout = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isShowingToast = false;
							}
						});
					}
				};
				_timer.schedule(toastTimeout, 1000);
			}
		}
	}
	
	
	/**
	 * Every enabled class must appear at least once, otherwise a whole new password is made. For
	 * example, a 14-character result with no digit is thrown away.
	 */
	private void _checkGeneratedPass() {
		regenerate = false;
		if (useNumbers) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat9 = 0; _repeat9 < Numbers.size(); _repeat9++) {
				if (generatedPassword.contains(Numbers.get((int)chkNum))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (useLowercase) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat10 = 0; _repeat10 < lowercase.size(); _repeat10++) {
				if (generatedPassword.contains(lowercase.get((int)chkNum))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (useUppercase) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat11 = 0; _repeat11 < UPPERCASE.size(); _repeat11++) {
				if (generatedPassword.contains(UPPERCASE.get((int)chkNum))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (useSymbols) {
			chkNum = 0;
			containsCorrectChar = false;
			for(int _repeat24 = 0; _repeat24 < Symbols.size(); _repeat24++) {
				if (generatedPassword.contains(Symbols.get((int)chkNum))) {
					containsCorrectChar = true;
				}
				chkNum++;
			}
			if (!containsCorrectChar) {
				regenerate = true;
			}
		}
		if (generatedPassword.contains(" ")) {
			regenerate = true;
		}
		if (regenerate) {
			_generatePassword();
		}
	}
	
	
	/**
	 * Fills the view's background with the color, with rounded corners of the given radius.
	 */
	private void _RoundedCorners(final View _view, final double _radius, final String _color) {
		GradientDrawable radius = new GradientDrawable();
		radius.setColor(Color.parseColor(_color));
		radius.setCornerRadius((float)_radius);
		_view.setBackground(radius);
	}
	
	
	/**
	 * Works for adjacent indexes in either order. Swapping 1 and 2 in [A,B,C]: remove 2 → [A,B],
	 * add B at 2 → [A,B,B], remove 1 → [A,B], add C at 1 → [A,C,B].
	 */
	private void _SwapListMapIndexes(final ArrayList<HashMap<String, Object>> _list, final double _listIndex1, final double _listIndex2) {
		swapmap1 = _list.get((int)(_listIndex1));
		swapmap2 = _list.get((int)(_listIndex2));
		_list.remove((int)(_listIndex2));
		_list.add((int)(_listIndex2), swapmap1);
		_list.remove((int)(_listIndex1));
		_list.add((int)(_listIndex1), swapmap2);
	}
	
	
	private void _HighlightTextview(final TextView _textview, final double _start, final double _end, final String _HighlightColor) {
		// The span is built from the view's current text, so earlier character colors carry over
		// as each new one is added.
		SpannableString spannable = new SpannableString(_textview.getText());
		spannable.setSpan(new ForegroundColorSpan(Color.parseColor(_HighlightColor)), (int)(_start), (int)(_end), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		_textview.setText(spannable);
	}
	
	
	/**
	 * Only with premium and the option not "False". It hashes the first Password row and sends a
	 * range request. A 5-second timeout and a 50 ms poll race, and whichever finishes first
	 * cancels the other and goes on to save.
	 */
	private void _checkIfPwned() {
		if (hasPremium) {
			if (Settings.getString("warn if password compromised", "").equals("False")) {
				_savePassword();
			}
			else {
				_GetIndexOfKeyValue(FieldsToSave, "type", "Password");
				if (FoundIndex) {
					_networkConnected();
					if (connected) {
						_showProgDialog(true, "", LanguageStrings.get("MESSAGE_INFO_CHECKING_PASSWORD").toString(), false);
						CheckPasswordDone = false;
						CheckPasswordError = false;
						_HashText_SHA1(FieldsToSave.get((int)ReturnedIndex).get("value").toString());
						_ChkPwdHashForBreach(HashedResult);
						connectionTimeout = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The timeout cancels the poll first, so a late response
										// cannot save a second time.
										_tryToCancelTimer(watchForTaskComplete);
										_showProgDialog(false, "", "", true);
										_longToast(LanguageStrings.get("MESSAGE_ERROR_CHECKING_PASSWORD_TIMEOUT").toString());
										_savePassword();
									}
								});
							}
						};
						_timer.schedule(connectionTimeout, 5000);
						watchForTaskComplete = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (CheckPasswordDone) {
											// The response cancels the timeout for the same
											// reason, so only one path reaches _savePassword.
											_tryToCancelTimer(connectionTimeout);
											watchForTaskComplete.cancel();
											CheckPasswordDone = false;
											_showProgDialog(false, "", "", true);
											if (CheckPasswordError) {
												_longToast(LanguageStrings.get("MESSAGE_ERROR_CHECKING_PASSWORD").toString());
												_savePassword();
											}
											else {
												if (FoundInDataBreach) {
													message = LanguageStrings.get("MESSAGE_INFO_PASSWORD_COMPROMISED_1").toString();
													// The count is cast to long so 3.0 shows as "3". A
													// count of exactly 1 uses "time" and any other count
													// "times".
													message = message.concat(spaceChar.concat(String.valueOf((long)(TimesSeenInBreach))));
													if (TimesSeenInBreach == 1) {
														message = message.concat(spaceChar.concat(LanguageStrings.get("WORDS_TIME").toString().concat("!")));
													}
													else {
														message = message.concat(spaceChar.concat(LanguageStrings.get("WORDS_TIMES").toString().concat("!")));
													}
													message = message.concat(spaceChar).concat(LanguageStrings.get("MESSAGE_INFO_PASSWORD_COMPROMISED_2").toString());
													alertPasswordPwned.setTitle(LanguageStrings.get("DIALOG_WARNING_TITLE").toString());
													alertPasswordPwned.setMessage(message);
													alertPasswordPwned.setPositiveButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface _dialog, int _which) {
															
														}
													});
													alertPasswordPwned.setNegativeButton(LanguageStrings.get("BUTTON_IGNORE").toString(), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface _dialog, int _which) {
															_savePassword();
														}
													});
													alertPasswordPwned.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
												}
												else {
													_savePassword();
												}
											}
										}
									}
								});
							}
						};
						_timer.scheduleAtFixedRate(watchForTaskComplete, 0, 50);
					}
					else {
						// With no connection the check is skipped with a notice and the item is
						// saved.
						_longToast(LanguageStrings.get("MESSAGE_INFO_CHECKING_PASSWORD_SKIPPED_REASON_NO_INTERNET").toString());
						_savePassword();
					}
				}
				else {
					_savePassword();
				}
			}
		}
		else {
			// The breach check is a premium feature; without it the item is saved directly
			_savePassword();
		}
	}
	
	
	/**
	 * Sends a GET for the first five hex characters of the hash to the Pwned Passwords range
	 * endpoint, with a User-Agent header. An empty hash sends nothing, and only the timeout ends
	 * the wait.
	 */
	private void _ChkPwdHashForBreach(final String _Hash) {
		PasswordHash = _Hash;
		if (!PasswordHash.equals("")) {
			request = new HashMap<>();
			request.put("User-Agent", "SecurePass Password Manager");
			haveibeenpwned_api.setHeaders(request);
			haveibeenpwned_api.startRequestNetwork("GET", "https://api.pwnedpasswords.com/range/".concat(PasswordHash.substring(0, 5)), "", _haveibeenpwned_api_request_listener);
		}
	}
	
	
	private void _HashText_SHA1(final String _Text) {
		HashedResult = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(_Text.getBytes("UTF-8"));
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Adding 0x100 keeps two hex digits per byte: 0x0A becomes "10a", and substring(1)
				// gives "0a". The result is upper-cased to 40 characters.
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			HashedResult = sb.toString();
			HashedResult = HashedResult.toUpperCase();
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "Error getting SHA-1 hash!");
		}
	}
	
	
	/**
	 * Each line is "SUFFIX:COUNT", and the key is the five-character prefix joined with the
	 * suffix. The last character is cut from each count; a line "<35 hex>:3\r" gives count "3".
	 */
	private void _LoadResponseHashes(final String _input) {
		try {
			response = new HashMap<>();
			numOfHashes = -1;
			final String[] hashesArray = _input.split(
			"\n");
			numOfHashes = hashesArray.length;
			currentHashNum = 0;
			for(int _repeat13 = 0; _repeat13 < (int)(numOfHashes); _repeat13++) {
				currentHash = hashesArray[(int)currentHashNum];
				currentHash = currentHash.toUpperCase();
				response.put(HashedResult.substring(0, 5).concat(currentHash.substring(0, currentHash.indexOf(":"))), currentHash.substring(currentHash.indexOf(":") + 1, currentHash.length() - 1));
				currentHashNum++;
			}
			hashesList.clear();
			// The key list is what onResponse searches for the full hash.
			SketchwareUtil.getAllKeysFromMap(response, hashesList);
			
		} catch (Exception e) {
			errorMsg = e.getMessage();
			CheckPasswordDone = true;
			CheckPasswordError = true;
			if (devMode) {
				CheckPasswordErrMsg = errorMsg;
			}
			else {
				CheckPasswordErrMsg = LanguageStrings.get("MESSAGE_ERROR_CHECKING_PASSWORD").toString();
			}
		}
	}
	
	
	private void _tryToCancelTimer(final TimerTask _task) {
		try {
			_task.cancel();
		} catch (Exception e) {
			
		}
	}
	
	
	private void _networkConnected() {
		ConnectivityManager connMgr;
		connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Treats a connecting network as connected.
		connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	
	
	private void _checkIfHasPremium() {
		_GetEncryptedSettings(Secure, "has premium");
		// Only the exact text "True" enables premium; a failed decryption gives "" and leaves it
		// off.
		if (DecryptedText.equals("True")) {
			hasPremium = true;
		}
		else {
			hasPremium = false;
		}
	}
	
	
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
	 * A new row starts empty and unmasked. The index refers to AvailableFieldTypes, not
	 * AllFieldTypes.
	 */
	private void _AddField(final double _index) {
		field = new HashMap<>();
		field.put("type", AvailableFieldTypes.get((int)_index).get("type").toString());
		field.put("value", "");
		field.put("visible", "True");
		FieldsToSave.add(field);
		field = new HashMap<>();
	}
	
	
	private void _ShowKeyboard(final View _view) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * The stored "type" keys are fixed English words and only the display names come from the
	 * strings, so stored items stay valid whatever the language.
	 */
	private void _LoadTypes() {
		AllFieldTypes.clear();
		tempmap = new HashMap<>();
		tempmap.put("type", "URL");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_URL").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Email");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_EMAIL").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Username");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_USERNAME").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Password");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_PASSWORD").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Pin");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_PIN").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Security Code");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_SECURITY_CODE").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Account Number");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_ACCOUNT_NUMBER").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Card Number");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_CARD_NUMBER").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "ID Number");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_ID_NUMBER").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Registration Key");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_REGISTRATION_KEY").toString());
		AllFieldTypes.add(tempmap);
		tempmap = new HashMap<>();
		tempmap.put("type", "Product Key");
		tempmap.put("name", LanguageStrings.get("FIELD_TYPES_PRODUCT_KEY").toString());
		AllFieldTypes.add(tempmap);
		// Right after loading, every type is available; _UpdateAvailableTypes later removes the
		// ones in use.
		typeNum = 0;
		AvailableFieldTypes.clear();
		AvailableFieldNames.clear();
		for(int _repeat15 = 0; _repeat15 < AllFieldTypes.size(); _repeat15++) {
			_AddIndexToListMap(AllFieldTypes, typeNum, AvailableFieldTypes);
			AvailableFieldNames.add(AllFieldTypes.get((int)typeNum).get("name").toString());
			typeNum++;
		}
	}
	
	
	private void _AddIndexToListMap(final ArrayList<HashMap<String, Object>> _originalList, final double _Index, final ArrayList<HashMap<String, Object>> _NewList) {
		// The same map object is added to the new list, not a copy.
		tempmap = _originalList.get((int)(_Index));
		_NewList.add(tempmap);
	}
	
	
	private void _ShowQuitConfirmation() {
		confirmQuit.setTitle(LanguageStrings.get("DIALOG_CONFIRM_QUIT_WITHOUT_SAVING_TITLE").toString());
		confirmQuit.setMessage(LanguageStrings.get("DIALOG_CONFIRM_QUIT_WITHOUT_SAVING_MESSAGE").toString());
		confirmQuit.setPositiveButton(LanguageStrings.get("BUTTON_QUIT").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				// Stops a save poll that may still be running before the screen closes.
				_TryToCancelTimer(watchForTaskComplete);
				finish();
			}
		});
		confirmQuit.setNegativeButton(LanguageStrings.get("BUTTON_CANCEL").toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				
			}
		});
		confirmQuit.create().show();
	}
	
	
	/**
	 * A blank name turns the name label red. The current icon is saved to temp, and the chooser
	 * gets the name and folder name; choseIcon tells onStart to read the result back.
	 */
	private void _IconClicked() {
		if (nameedittext.getText().toString().trim().equals("")) {
			nametxt.setTextColor(0xfff44336);
		}
		temp.edit().putString("selected icon", selectedIcon).commit();
		viewScreen.putExtra("last activity", "add");
		viewScreen.putExtra("name", nameedittext.getText().toString().trim());
		if (selectfolder.getSelectedItemPosition() == 0) {
			viewScreen.putExtra("foldername", "");
		}
		else {
			viewScreen.putExtra("foldername", FolderNames.get(selectfolder.getSelectedItemPosition()));
		}
		viewScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		viewScreen.setClass(getApplicationContext(), ChoosesiconActivity.class);
		startActivity(viewScreen);
		choseIcon = true;
	}
	
	
	/**
	 * Only English strings exist; layout strings are loaded inside _LoadStrings_EN and then
	 * applied to the views.
	 */
	private void _LoadLanguage() {
		_LoadStrings_EN();
		_SetLayoutStrings();
	}
	
	
	private void _LoadStrings_EN() {
		_LoadLayoutStrings_EN();
		LanguageStrings = new HashMap<>();
		LanguageStrings.put("BUTTON_CANCEL", "Cancel");
		LanguageStrings.put("BUTTON_COPY", "Copy");
		LanguageStrings.put("BUTTON_CREATE", "Create");
		LanguageStrings.put("BUTTON_FILL", "Fill");
		LanguageStrings.put("BUTTON_IGNORE", "Ignore");
		LanguageStrings.put("BUTTON_OK", "OK");
		LanguageStrings.put("BUTTON_QUIT", "Quit");
		LanguageStrings.put("BUTTON_SAVE", "Save");
		LanguageStrings.put("COLORS_RED", "Red");
		LanguageStrings.put("COLORS_ORANGE", "Orange");
		LanguageStrings.put("COLORS_YELLOW", "Yellow");
		LanguageStrings.put("COLORS_GREEN", "Green");
		LanguageStrings.put("COLORS_BLUE", "Blue");
		LanguageStrings.put("COLORS_PURPLE", "Purple");
		LanguageStrings.put("DIALOG_CONFIRM_QUIT_WITHOUT_SAVING_MESSAGE", "Are you sure you want to quit without saving?");
		LanguageStrings.put("DIALOG_CONFIRM_QUIT_WITHOUT_SAVING_TITLE", "Quit?");
		LanguageStrings.put("DIALOG_DUPLICATE_NAME_MESSAGE", "You have already used this name before. Do you want to save anyway?");
		LanguageStrings.put("DIALOG_DUPLICATE_NAME_TITLE", "Duplicate Name");
		LanguageStrings.put("DIALOG_NEW_CATEGORY_TITLE", "New Category");
		LanguageStrings.put("DIALOG_PASSWORD_ALREADY_USED_MESSAGE", "You have already used this password for at least one item in your vault! It is very insecure to use the same password for multiple accounts!");
		LanguageStrings.put("DIALOG_PASSWORD_GENERATOR_TITLE", "Password Generator");
		LanguageStrings.put("DIALOG_PASSWORD_TOO_SHORT_MESSAGE", "Your password should be longer for better security!");
		LanguageStrings.put("DIALOG_SELECT_FIELD_TYPE_TITLE", "Select Field Type");
		LanguageStrings.put("DIALOG_WARNING_TITLE", "Warning!");
		LanguageStrings.put("ERROR_NO_ENCRYPTION_KEY", "Encryption key not found!");
		LanguageStrings.put("FIELD_TYPES_ACCOUNT_NUMBER", "Account Number");
		LanguageStrings.put("FIELD_TYPES_CARD_NUMBER", "Card Number");
		LanguageStrings.put("FIELD_TYPES_EMAIL", "Email");
		LanguageStrings.put("FIELD_TYPES_ID_NUMBER", "ID Number");
		LanguageStrings.put("FIELD_TYPES_PASSWORD", "Password");
		LanguageStrings.put("FIELD_TYPES_PIN", "Pin");
		LanguageStrings.put("FIELD_TYPES_PRODUCT_KEY", "Product Key");
		LanguageStrings.put("FIELD_TYPES_REGISTRATION_KEY", "Registration Key");
		LanguageStrings.put("FIELD_TYPES_SECURITY_CODE", "Security Code");
		LanguageStrings.put("FIELD_TYPES_URL", "URL");
		LanguageStrings.put("FIELD_TYPES_USERNAME", "Username");
		LanguageStrings.put("MESSAGE_ERROR_CHECKING_PASSWORD", "Error checking the password!");
		LanguageStrings.put("MESSAGE_ERROR_CHECKING_PASSWORD_TIMEOUT", "Password check timed out");
		LanguageStrings.put("MESSAGE_ERROR_CREATING_KEY", "Error creating key!");
		LanguageStrings.put("MESSAGE_ERROR_GENERAL", "Something went wrong!");
		LanguageStrings.put("MESSAGE_ERROR_GETTING_KEY_ENCRYPTION_KEY", "Error getting Key Encryption Key!");
		LanguageStrings.put("MESSAGE_ERROR_HAS_EMPTY_FIELDS", "Please fill out or remove empty fields");
		LanguageStrings.put("MESSAGE_ERROR_LENGTH_BLANK", "Enter a number!");
		LanguageStrings.put("MESSAGE_ERROR_LENGTH_TOO_LARGE", "Enter a smaller number!");
		LanguageStrings.put("MESSAGE_ERROR_LENGTH_TOO_SMALL", "Enter a larger number!");
		LanguageStrings.put("MESSAGE_ERROR_NAME_BLANK", "You must enter a name!");
		LanguageStrings.put("MESSAGE_LOADING", "Loading...");
		LanguageStrings.put("MESSAGE_INFO_BACKUP_REMINDER", "Remember to backup this item");
		LanguageStrings.put("MESSAGE_INFO_CATEGORY_ALREADY_EXISTS", "That category already exists!");
		LanguageStrings.put("MESSAGE_INFO_CATEGORY_CREATED", "New category created");
		LanguageStrings.put("MESSAGE_INFO_CATEGORY_NAME_BLANK", "You must enter the category name!");
		LanguageStrings.put("MESSAGE_INFO_CHANGES_SAVED", "Changes saved");
		LanguageStrings.put("MESSAGE_INFO_CHECKING_PASSWORD", "Checking password...");
		LanguageStrings.put("MESSAGE_INFO_CHECKING_PASSWORD_SKIPPED_REASON_NO_INTERNET", "Skipped compromised password check, because there is no internet connection.");
		LanguageStrings.put("MESSAGE_INFO_COPIED_TO_CLIPBOARD", "Copied to clipboard");
		LanguageStrings.put("MESSAGE_INFO_ITEM_SAVED", "Item saved");
		LanguageStrings.put("MESSAGE_INFO_NONE_CHECKED", "You must select at least one option!");
		LanguageStrings.put("MESSAGE_INFO_PASSWORD_COMPROMISED_1", "This password is compromised, since it has appeared in data breaches");
		LanguageStrings.put("MESSAGE_INFO_PASSWORD_COMPROMISED_2", "You should pick a different password and never use this one anywhere.");
		LanguageStrings.put("WORDS_NONE", "None");
		LanguageStrings.put("WORDS_TIME", "time");
		LanguageStrings.put("WORDS_TIMES", "times");
	}
	
	
	private void _LoadLayoutStrings_EN() {
		LayoutStrings = new HashMap<>();
		LayoutStrings.put("BUTTON_ADD_FIELD", "Add Field");
		LayoutStrings.put("BUTTON_CANCEL", "Cancel");
		LayoutStrings.put("BUTTON_DONE", "Done");
		LayoutStrings.put("BUTTON_SAVE", "Save");
		LayoutStrings.put("BUTTON_SORT", "Change Order");
		LayoutStrings.put("CHECKBOX_LOWERCASE", "lowercase (a-z)");
		LayoutStrings.put("CHECKBOX_NUMBERS", "Numbers (0-9)");
		LayoutStrings.put("CHECKBOX_SYMBOLS", "Symbols (@#$_&?*...)");
		LayoutStrings.put("CHECKBOX_UPPERCASE", "UPPERCASE (A-Z)");
		LayoutStrings.put("EDITTEXT_NAME_HINT", "Enter Name");
		LayoutStrings.put("EDITTEXT_NEW_CATEGORY_NAME_HINT", "Enter Name");
		LayoutStrings.put("EDITTEXT_FIELD_HINT_1", "Enter");
		LayoutStrings.put("TEXTVIEW_ACTION_BAR_TEXT_ADD", "Add Item");
		LayoutStrings.put("TEXTVIEW_ACTION_BAR_TEXT_EDIT", "Edit Item");
		LayoutStrings.put("TEXTVIEW_CATEGORY", "Category:");
		LayoutStrings.put("TEXTVIEW_INCLUDE_1", "What to include: *");
		LayoutStrings.put("TEXTVIEW_INCLUDE_2", "* excludes ambiguous capital i and lowercase L");
		LayoutStrings.put("TEXTVIEW_LENGTH", "Length:");
		LayoutStrings.put("TEXTVIEW_NAME", "Name");
		LayoutStrings.put("TEXTVIEW_NEW_CATEGORY_COLOR", "Color");
	}
	
	
	private void _SetLayoutStrings() {
		actionbartext.setText(LayoutStrings.get("TEXTVIEW_ACTION_BAR_TEXT_ADD").toString());
		nametxt.setText(LayoutStrings.get("TEXTVIEW_NAME").toString());
		nameedittext.setHint(LayoutStrings.get("EDITTEXT_NAME_HINT").toString());
		savebtntxt.setText(LayoutStrings.get("BUTTON_SAVE").toString());
		foldertextview.setText(LayoutStrings.get("TEXTVIEW_CATEGORY").toString());
		textview6.setText(LayoutStrings.get("BUTTON_DONE").toString());
		textview5.setText(LayoutStrings.get("BUTTON_CANCEL").toString());
		textview4.setText(LayoutStrings.get("BUTTON_SORT").toString());
		textview3.setText(LayoutStrings.get("BUTTON_ADD_FIELD").toString());
	}
	
	
	private void _EdittextError(final TextView _edittext, final String _message) {
		_edittext.setError(_message);
	}
	
	
	/**
	 * Parallel lists: index i in folderColors is the color named at index i in folderColorNames,
	 * and index 0 ("None") has an empty color.
	 */
	private void _LoadFolderColors() {
		folderColors.clear();
		folderColors.add("");
		folderColors.add("#E57373");
		folderColors.add("#FFB74D");
		folderColors.add("#FFEE58");
		folderColors.add("#81C784");
		folderColors.add("#64B5F6");
		folderColors.add("#CE93D8");
		folderColorNames.clear();
		folderColorNames.add(LanguageStrings.get("WORDS_NONE").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_RED").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_ORANGE").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_YELLOW").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_GREEN").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_BLUE").toString());
		folderColorNames.add(LanguageStrings.get("COLORS_PURPLE").toString());
	}
	
	
	/**
	 * Maps a stored type key to its display name, ignoring case. Unknown types are shown exactly
	 * as stored.
	 */
	private void _GetFieldName(final String _type) {
		if (_type.toLowerCase().equals("password")) {
			fieldTypeName = LanguageStrings.get("FIELD_TYPES_PASSWORD").toString();
		}
		else {
			if (_type.toLowerCase().equals("pin")) {
				fieldTypeName = LanguageStrings.get("FIELD_TYPES_PIN").toString();
			}
			else {
				if (_type.toLowerCase().equals("username")) {
					fieldTypeName = LanguageStrings.get("FIELD_TYPES_USERNAME").toString();
				}
				else {
					if (_type.toLowerCase().equals("email")) {
						fieldTypeName = LanguageStrings.get("FIELD_TYPES_EMAIL").toString();
					}
					else {
						if (_type.toLowerCase().equals("url")) {
							fieldTypeName = LanguageStrings.get("FIELD_TYPES_URL").toString();
						}
						else {
							if (_type.toLowerCase().equals("account number")) {
								fieldTypeName = LanguageStrings.get("FIELD_TYPES_ACCOUNT_NUMBER").toString();
							}
							else {
								if (_type.toLowerCase().equals("card number")) {
									fieldTypeName = LanguageStrings.get("FIELD_TYPES_CARD_NUMBER").toString();
								}
								else {
									if (_type.toLowerCase().equals("id number")) {
										fieldTypeName = LanguageStrings.get("FIELD_TYPES_ID_NUMBER").toString();
									}
									else {
										if (_type.toLowerCase().equals("product key")) {
											fieldTypeName = LanguageStrings.get("FIELD_TYPES_PRODUCT_KEY").toString();
										}
										else {
											if (_type.toLowerCase().equals("registration key")) {
												fieldTypeName = LanguageStrings.get("FIELD_TYPES_REGISTRATION_KEY").toString();
											}
											else {
												if (_type.toLowerCase().equals("security code")) {
													fieldTypeName = LanguageStrings.get("FIELD_TYPES_SECURITY_CODE").toString();
												}
												else {
													fieldTypeName = _type;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Binds the rows of FieldsToSave (the same list object). Listeners are set again on every bind
	 * so that they capture the current position. Each row's controls and input type depend on its
	 * type and its "visible" flag.
	 */
	public class FieldslistAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> _data;
		
		public FieldslistAdapter(ArrayList<HashMap<String, Object>> _arr) {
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
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			if (_view == null) {
				// Recycled row views are reused; every state below is set explicitly so nothing
				// carries over from the row's last binding.
				_view = _inflater.inflate(R.layout.add_edit_item_fields, null);
			}
			
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final TextView type = (TextView) _view.findViewById(R.id.type);
			final CheckBox checkbox = (CheckBox) _view.findViewById(R.id.checkbox);
			final LinearLayout linear13 = (LinearLayout) _view.findViewById(R.id.linear13);
			final LinearLayout linear11 = (LinearLayout) _view.findViewById(R.id.linear11);
			final LinearLayout linear15 = (LinearLayout) _view.findViewById(R.id.linear15);
			final LinearLayout linear20 = (LinearLayout) _view.findViewById(R.id.linear20);
			final TextView textview1 = (TextView) _view.findViewById(R.id.textview1);
			final ImageView edit = (ImageView) _view.findViewById(R.id.edit);
			final EditText edittext1 = (EditText) _view.findViewById(R.id.edittext1);
			final ImageView clearfield = (ImageView) _view.findViewById(R.id.clearfield);
			final ImageView visibility = (ImageView) _view.findViewById(R.id.visibility);
			final ImageView generatenewpassword = (ImageView) _view.findViewById(R.id.generatenewpassword);
			final Button dash = (Button) _view.findViewById(R.id.dash);
			final ImageView remove = (ImageView) _view.findViewById(R.id.remove);
			
			_ShowCircularRipple(clearfield);
			_ShowCircularRipple(generatenewpassword);
			_ShowCircularRipple(visibility);
			_ShowCircularRipple(edit);
			_ShowCircularRipple(remove);
			
			// The type is kept in a hidden TextView so the listeners read the row's current type.
			type.setText(_data.get(_position).get("type").toString());
			type.setVisibility(View.GONE);
			edittext1.setEnabled(true);
			dash.setEnabled(true);
			visibility.setEnabled(true);
			edit.setEnabled(true);
			remove.setEnabled(true);
			checkbox.setChecked(false);
			_GetFieldName(type.getText().toString());
			textview1.setText(fieldTypeName);
			_setTextColor(textview1, savedColor);
			if (type.getText().toString().equals("Password")) {
				generatenewpassword.setVisibility(View.VISIBLE);
			}
			else {
				generatenewpassword.setVisibility(View.GONE);
			}
			if (type.getText().toString().equals("URL")) {
				edittext1.setHint("https://");
			}
			else {
				edittext1.setHint(LayoutStrings.get("EDITTEXT_FIELD_HINT_1").toString().concat(spaceChar.concat(type.getText().toString())));
			}
			visibility.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					currentlyFocusedPos = _position;
					edittext1.requestFocus();
					// Toggles masking and saves the typed text first, so the refresh does not
					// bring back an older value.
					if (_data.get(_position).get("visible").toString().equals("True")) {
						_data.get(_position).put("visible", "False");
					}
					else {
						_data.get(_position).put("visible", "True");
					}
					_data.get(_position).put("value", edittext1.getText().toString());
					_refreshListview();
				}
			});
			
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					_data.get(_position).put("value", edittext1.getText().toString());
					IndexToEdit = _position;
					_ShowEditFieldsDialog();
				}
			});
			
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					nameedittext.requestFocus();
					// Removing a row at or above the focused one moves focus up one. Focus on 3
					// with row 1 removed becomes 2, and -1 stays -1.
					_data.remove(_position);
					if (_position < currentlyFocusedPos || _position == currentlyFocusedPos) {
						if (currentlyFocusedPos > -1) {
							currentlyFocusedPos--;
						}
					}
					_UpdateAvailableTypes();
					_UpdateButtons();
					_refreshListview();
				}
			});
			
			clearfield.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					_data.get(_position).put("value", "");
					edittext1.setText("");
				}
			});
			
			dash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					currentlyFocusedPos = _position;
					edittext1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					edittext1.requestFocus();
					// Inserts a dash at the cursor; the input type is first switched to plain text
					// so the dash is accepted.
					edittext1.getText().insert(edittext1.getSelectionStart(), "-");
					_data.get(_position).put("value", edittext1.getText().toString());
					_refreshListview();
				}
			});
			
			generatenewpassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					_ShowPasswordGen(_position);
					nameedittext.requestFocus();
					selectedPosition = _position;
					_refreshListview();
				}
			});
			
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					selectedPosition = _position;
					_refreshListview();
				}
			});
			
			// setText only runs when the text differs, so the cursor is not reset and the watcher
			// does not fire needlessly.
			if (!edittext1.getText().toString().equals(_data.get(_position).get("value").toString())) {
				edittext1.setText(_data.get(_position).get("value").toString());
			}
			if (edittext1.getText().toString().equals("")) {
				clearfield.setVisibility(View.INVISIBLE);
			}
			else {
				clearfield.setVisibility(View.VISIBLE);
			}
			if (Sorting) {
				checkbox.setVisibility(View.VISIBLE);
				if (_position == selectedPosition) {
					checkbox.setChecked(true);
				}
				remove.setEnabled(false);
				remove.setImageResource(R.drawable.ic_delete_grey);
			}
			else {
				checkbox.setVisibility(View.GONE);
				remove.setImageResource(R.drawable.ic_delete_black);
			}
			// Restores focus to the row marked by currentlyFocusedPos.
			if (_position == currentlyFocusedPos) {
				edittext1.setFocusable(true);
				edittext1.setFocusableInTouchMode(true);
				edittext1.requestFocus();
			}
			edittext1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView _textView, final int _actionId, KeyEvent _event) {
					boolean _return = false;
					if (_actionId == EditorInfo.IME_ACTION_NEXT) {
						_data.get(_position).put("value", edittext1.getText().toString());
						// Next moves focus to the following row; on the last row it stays put.
						if (currentlyFocusedPos < _data.size() - 1) {
							currentlyFocusedPos++;
							_refreshListview();
						}
						_return = true;
					}
					return _return;
				}
			});
			
			edittext1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View _view, final boolean _focused) {
					if (_focused) {
						currentlyFocusedPos = _position;
						edittext1.setSelection(edittext1.length());
						// Every row but the last shows Next on the keyboard; the last shows Done.
						if (currentlyFocusedPos < _data.size() - 1) {
							edittext1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						}
						else {
							edittext1.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}
					}
					else {
						// When focus leaves and a row of this type still exists, the text is
						// saved. Otherwise the row was removed and the focus index is moved back.
						_GetIndexOfKeyValue(_data, "type", type.getText().toString());
						if (FoundIndex) {
							_data.get(_position).put("value", edittext1.getText().toString());
						}
						else {
							currentlyFocusedPos--;
						}
					}
				}
			});
			
			edittext1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					currentlyFocusedPos = _position;
					edittext1.setFocusable(true);
					edittext1.setFocusableInTouchMode(true);
					edittext1.requestFocus();
					_ShowKeyboard(edittext1);
				}
			});
			
			// Password and Security Code rows are masked or shown as text, and Pin rows as masked
			// or plain digits, following the "visible" flag.
			if (_data.get(_position).get("visible").toString().equals("False")) {
				visibility.setVisibility(View.VISIBLE);
				visibility.setImageResource(R.drawable.ic_visibility_black);
				if (type.getText().toString().equals("Password") || type.getText().toString().equals("Security Code")) {
					dash.setVisibility(View.GONE);
					edittext1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				if (type.getText().toString().equals("Pin")) {
					dash.setVisibility(View.GONE);
					edittext1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				}
			}
			else {
				visibility.setVisibility(View.VISIBLE);
				visibility.setImageResource(R.drawable.ic_visibility_off_black);
				if (type.getText().toString().equals("Password") || type.getText().toString().equals("Security Code")) {
					dash.setVisibility(View.GONE);
					edittext1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				if (type.getText().toString().equals("Pin")) {
					dash.setVisibility(View.GONE);
					edittext1.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			if (type.getText().toString().equals("URL")) {
				dash.setVisibility(View.GONE);
				visibility.setVisibility(View.GONE);
				edittext1.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			if (type.getText().toString().equals("Email") || type.getText().toString().equals("Username")) {
				dash.setVisibility(View.GONE);
				visibility.setVisibility(View.GONE);
				edittext1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			// Number-style types and key types show the dash button and no visibility toggle.
			if (type.getText().toString().equals("Account Number") || (type.getText().toString().equals("ID Number") || type.getText().toString().equals("Card Number"))) {
				dash.setVisibility(View.VISIBLE);
				visibility.setVisibility(View.GONE);
				edittext1.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			if (type.getText().toString().equals("Registration Key") || type.getText().toString().equals("Product Key")) {
				dash.setVisibility(View.VISIBLE);
				visibility.setVisibility(View.GONE);
				edittext1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT));
			}
			edittext1.setSelection(edittext1.length());
			// A recycled row keeps the watcher of its last binding, which is swapped for this one.
			if (edittext1.getTag() != null) {
				edittext1.removeTextChangedListener((TextWatcher) edittext1.getTag());
			}
			edittext1.setTag(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable _editable) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
					final String _charSeq = _text.toString();
					if (edittext1.getText().toString().equals("")) {
						clearfield.setVisibility(View.INVISIBLE);
					}
					else {
						clearfield.setVisibility(View.VISIBLE);
					}
					if (type.getText().toString().equals("URL")) {
						url = edittext1.getText().toString().toLowerCase().replace(" ", "").trim();
						if (!url.equals("")) {
							if (edittext1.getText().toString().equals("https://") || edittext1.getText().toString().equals("http://")) {
								url = "";
							}
							else {
								if (!(url.contains("https://") || url.contains("http://"))) {
									url = "https://".concat(url);
								}
							}
						}
						if (!url.equals(edittext1.getText().toString())) {
							edittext1.setText(url);
							edittext1.setSelection(edittext1.length());
						}
					}
				}
			});
			edittext1.addTextChangedListener((TextWatcher) edittext1.getTag());
			
			return _view;
		}
	}
	
	/**
	 * Builds the square touch feedback used by _showSquareRipple.
	 */
	public static class Drawables
	{
		public static Drawable getSelectableDrawableFor( int color )
		{
			Drawable drawable;
			// Before API 21 there is no ripple, so the background is white when pressed and
			// transparent otherwise.
			if ( Build.VERSION.SDK_INT < 21 )
			{
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				
				drawable = stateListDrawable;
			}
			else
			{
				// From API 21, a ripple in the given color over a transparent layer, with a square
				// shape as its mask.
				ColorStateList colorStateList = ColorStateList.valueOf(color);
				ColorDrawable mask = new ColorDrawable(Color.parseColor("#00ffffff"));
				Drawable drawable2 = getRippleColor(color);
				drawable = new RippleDrawable( colorStateList, mask, drawable2 );
			}
			return drawable;
		}
		
		private static Drawable getRippleColor( int color )
		{
			final float[] roundedCorners = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f }; 
			RoundRectShape rr = new RoundRectShape( roundedCorners, null, null );
			ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
			shapeDrawable.getPaint().setColor(color);
			return shapeDrawable;
		}
		
		private static int lightenOrDarken( int color, double fraction )
		{
			if ( canLighten(color, fraction) )
			{
				return lighten(color, fraction);
			}
			else
			{
				return darken(color, fraction);
			}
		}
		
		private static int lighten( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = lightenColor(red, fraction);
			green = lightenColor(green, fraction);
			blue = lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}
		
		private static int darken( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = darkenColor(red, fraction);
			green = darkenColor(green, fraction);
			blue = darkenColor(blue, fraction);
			int alpha = Color.alpha(color);
			
			return Color.argb(alpha, red, green, blue);
		}
		
		private static boolean canLighten( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction);
		}
		
		private static boolean canLightenComponent( int colorComponent, double fraction )
		{
			int red = Color.red(colorComponent);
			int green = Color.green(colorComponent);
			int blue = Color.blue(colorComponent);
			return red + (red * fraction) < 255 && green * fraction + green < 255 && blue + (blue * fraction) < 255;
		}
		
		/**
		 * Scales a component down and clamps it at 0: 200 with fraction 0.5 gives 100.
		 */
		private static int darkenColor( int color, double fraction )
		{
			return (int) Math.max(color - (color * fraction), 0);
		}
		
		/**
		 * Scales a component up and caps it at 255: 200 with fraction 0.5 gives 300, which is
		 * capped to 255.
		 */
		private static int lightenColor( int color, double fraction )
		{
			return (int) Math.min(color + (color * fraction), 255);
		}
	}
	/**
	 * Same as Drawables, but with rounded ripple corners.
	 */
	public static class CircleDrawables
	{
		public static Drawable getSelectableDrawableFor( int color )
		{
			Drawable drawable;
			if ( Build.VERSION.SDK_INT < 21 )
			{
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#ffffff")));
				stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#00ffffff")));
				stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#00ffffff")));
				
				drawable = stateListDrawable;
			}
			else
			{
				ColorStateList colorStateList = ColorStateList.valueOf(color);
				ColorDrawable mask = new ColorDrawable(Color.parseColor("#00ffffff"));
				Drawable drawable2 = getRippleColor(color);
				drawable = new RippleDrawable( colorStateList, mask, drawable2 );
			}
			return drawable;
		}
		
		private static Drawable getRippleColor( int color )
		{
			// RoundRectShape reads only the first eight radii; a radius of 80 on each corner gives
			// the rounded look.
			final float[] roundedCorners = new float[180];
			Arrays.fill(roundedCorners, 80f);
			RoundRectShape rr = new RoundRectShape( roundedCorners, null, null );
			ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
			shapeDrawable.getPaint().setColor(color);
			return shapeDrawable;
		}
		
		private static int lightenOrDarken( int color, double fraction )
		{
			if ( canLighten(color, fraction) )
			{
				return lighten(color, fraction);
			}
			else
			{
				return darken(color, fraction);
			}
		}
		
		private static int lighten( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = lightenColor(red, fraction);
			green = lightenColor(green, fraction);
			blue = lightenColor(blue, fraction);
			int alpha = Color.alpha(color);
			return Color.argb(alpha, red, green, blue);
		}
		
		private static int darken( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			red = darkenColor(red, fraction);
			green = darkenColor(green, fraction);
			blue = darkenColor(blue, fraction);
			int alpha = Color.alpha(color);
			
			return Color.argb(alpha, red, green, blue);
		}
		
		private static boolean canLighten( int color, double fraction )
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction);
		}
		
		private static boolean canLightenComponent( int colorComponent, double fraction )
		{
			int red = Color.red(colorComponent);
			int green = Color.green(colorComponent);
			int blue = Color.blue(colorComponent);
			return red + (red * fraction) < 255 && green * fraction + green < 255 && blue + (blue * fraction) < 255;
		}
		
		private static int darkenColor( int color, double fraction )
		{
			return (int) Math.max(color - (color * fraction), 0);
		}
		
		private static int lightenColor( int color, double fraction )
		{
			return (int) Math.min(color + (color * fraction), 255);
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
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive on both ends: 1 and 6 give nextInt(6) + 1, a value from 1 to 6.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		// Collects the positions whose checked state is true, as doubles.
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
		// Converts density-independent pixels to pixels for the current screen.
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
