/*
 * Drives the app through the Robolectric Device host to check that each settings switch, the
 * colour theme and the PIN change what other screens do, not only what the settings screen shows.
 * Every test starts from a freshly launched generator and moves between screens through the
 * navigation drawer and the back key. The helpers assume a fixed screen on top, and
 * Device.top(Class) fails the test with an AssertionError when another screen is there. Encrypted
 * values are written straight into the secure store to make the vault login lapse, so the lock
 * screen is reached without waiting.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import devicehost.Device;

/** The settings screen, its colour theme and the PIN, reached from the generator's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	
	/**
	 * Name of the preferences file that Encrypted reads and writes for the login time and the
	 * attempt counter.
	 */
	static final String SECURE = ".secure \uD83D\uDD12";
	private Device device;
	private MainActivity main;
	
	@Before
	public void start() {
		device = new Device();
		main = (MainActivity) device.launch();
	}
	
	private void drawer(int id) {
		((LinearLayout) device.top(MainActivity.class).findViewById(R.id._nav_view)).findViewById(id).performClick();
		// settle() runs posted work and pushes the activity the click started, so the caller can
		// read it with top().
		device.settle();
	}
	
	private void home() {
		while (!(device.top() instanceof MainActivity)) device.pressBack();
		main = device.top(MainActivity.class);
	}
	
	private SettingsActivity settings() {
		drawer(R.id.settingsbtn);
		return device.top(SettingsActivity.class);
	}
	
	private AlertDialog dialog() {
		// Returns whichever alert dialog was built last by any screen, so it may be stale; reset()
		// clears it where that matters.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	private void createMasterPassword() {
		NewpasswordActivity screen = device.top(NewpasswordActivity.class);
		((EditText) screen.findViewById(R.id.passwordedittext)).setText("correct horse");
		((EditText) screen.findViewById(R.id.confirmpasswordedittext)).setText("correct horse");
		screen.findViewById(R.id.createbtn).performClick();
		// waitFor settles repeatedly for up to 10 s, because the new-password screen may leave
		// only after background work.
		device.waitFor(() -> !(device.top() instanceof NewpasswordActivity));
	}
	
	private int barColor(int id) {
		// Throws ClassCastException if the bar's background is not a plain colour drawable.
		return ((ColorDrawable) device.top().findViewById(id).getBackground()).getColor();
	}
	
	@Test
	public void switchesShowTheirValuesAndReachTheGeneratorAndLockScreen() {
		SettingsActivity screen = settings();
		int[] onByDefault = {R.id.flagsecure, R.id.clearclipboard, R.id.showwhatsnew, R.id.warnduplicatename, R.id.warnpasswordshort, R.id.warnreusedpassword, R.id.warncompromised, R.id.remindbackup};
		for (int id : onByDefault) assertTrue(((CheckBox) screen.findViewById(id)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.autoaddfields)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.showattempts)).isChecked());
		// These four clicks invert their defaults: secure flag, clipboard clearing and What's New
		// go off and the attempts counter goes on.
		for (int id : new int[] {R.id.flagsecure, R.id.clearclipboard, R.id.showwhatsnew, R.id.showattempts}) {
			screen.findViewById(id).performClick();
		}
		home();
		((EditText) main.findViewById(R.id.passwordedittext)).setText("a password");
		// With the secure-window switch off, the generator's window must not carry FLAG_SECURE.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		main.findViewById(R.id.copy).performClick();
		// With clipboard clearing off, copying must post no notification at all.
		assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		drawer(R.id.vaultbtn);
		createMasterPassword();
		home();
		// Changes the stored version code in the app's data store before relaunching, which is the
		// situation the What's New switch governs.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(".app_data \uD83D\uDD12", 0).edit().putString("version code", "16").commit();
		main = (MainActivity) device.launch();
		assertNull("What's New stays off", ShadowAlertDialog.getLatestAlertDialog());
		// Encrypted.put throws a checked exception and this test declares none, so it is wrapped.
		try {
			// A login time six minutes back is past the login timeout, so the vault asks for the
			// password again.
			Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		drawer(R.id.vaultbtn);
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		((EditText) lock.findViewById(R.id.passwordedittext)).setText("wrong");
		lock.findViewById(R.id.login).performClick();
		// The login button is disabled while a password is checked; waiting for it to come back
		// means the wrong attempt has been handled.
		device.waitFor(() -> lock.findViewById(R.id.login).isEnabled());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.numofattemptsleft).getVisibility());
		home();
		screen = settings();
		for (int id : new int[] {R.id.flagsecure, R.id.showattempts}) {
			// Reopening settings shows the toggled values, so they were stored rather than only
			// shown.
			assertEquals(id == R.id.flagsecure ? false : true, ((CheckBox) screen.findViewById(id)).isChecked());
		}
	}
	
	private void fillAndSave(AddActivity add, String name, String... values) {
		((EditText) add.findViewById(R.id.nameedittext)).setText(name);
		ListView list = add.findViewById(R.id.fieldslist);
		for (int i = 0; i < values.length; i++) {
			// Settles before each row so the list has laid out row i; getChildAt(i) returns null
			// for a row that is not laid out yet.
			device.settle();
			EditText text = list.getChildAt(i).findViewById(R.id.edittext1);
			text.performClick();
			text.setText(values[i]);
			add.findViewById(R.id.nameedittext).requestFocus();
		}
		add.findViewById(R.id.savebtn).performClick();
		// Stops on leaving the add screen or on a warning dialog; a ProgressDialog is skipped so a
		// busy indicator does not end the wait.
		device.waitFor(() -> device.top() != add || (dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog)));
	}
	
	@Test
	public void switchesReachTheAddItemScreen() {
		SettingsActivity screen = settings();
		// Turns off all five warnings and the backup reminder, and turns on automatic fields.
		for (int id : new int[] {R.id.warnduplicatename, R.id.warnpasswordshort, R.id.warnreusedpassword, R.id.warncompromised, R.id.remindbackup, R.id.autoaddfields}) {
			screen.findViewById(id).performClick();
		}
		home();
		drawer(R.id.vaultbtn);
		createMasterPassword();
		// Two saves with the same name and the same short password would each be a duplicate,
		// short or reused case, yet both must go straight back to the vault.
		for (int i = 0; i < 2; i++) {
			device.top(ViewerActivity.class).findViewById(R.id.addbtn).performClick();
			device.settle();
			AddActivity add = device.top(AddActivity.class);
			ListView list = add.findViewById(R.id.fieldslist);
			assertEquals("Username", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("type"));
			assertEquals("Password", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("type"));
			// Clears the dialog from the previous pass so fillAndSave does not stop on it.
			ShadowAlertDialog.reset();
			fillAndSave(add, "Bank", "me", "short");
			assertTrue("saved without any warning", device.top() instanceof ViewerActivity);
		}
		// No backup reminder is shown, and no password-check error appears because the breach
		// check is off.
		assertFalse(ShadowToast.showedToast("Remember to backup this item"));
		assertFalse(ShadowToast.showedToast("Error checking the password!"));
	}
	
	@Test
	public void colourThemeReachesEveryBar() throws Exception {
		SettingsActivity screen = settings();
		screen.findViewById(R.id.colorthemebtn).performClick();
		device.settle();
		ChangecolorsActivity colours = device.top(ChangecolorsActivity.class);
		ListView list = colours.findViewById(R.id.colorlistview);
		// Picks the colour at list position 1; the bars below are all expected to carry its value.
		list.performItemClick(null, 1, 1);
		colours.findViewById(R.id.savebtn).performClick();
		device.settle();
		// Saving returns to the same settings instance, which must repaint its own bar without
		// being reopened.
		assertSame(screen, device.top());
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		home();
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		drawer(R.id.vaultbtn);
		createMasterPassword();
		device.top().findViewById(R.id.addbtn).performClick();
		device.settle();
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		device.pressBack();
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		device.top(ViewerActivity.class).findViewById(R.id.options).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		// Opens the screen behind the first item of the vault's options menu, whose bar is checked
		// too.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		device.settle();
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		home();
		drawer(R.id.backuprestorebtn);
		device.top(BackupActivity.class).findViewById(R.id.accountbtn).performClick();
		device.settle();
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
		home();
		// Forces the lock screen so its bar is checked as well.
		Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		drawer(R.id.vaultbtn);
		device.top(EnterpasswordActivity.class);
		assertEquals(0xFFE53935, barColor(R.id.actionbar));
	}
	
	@Test
	public void withoutPremiumTheColourSaveOffersThePremiumScreen() throws Exception {
		// With premium off, saving a colour must not change the stored colour.
		Encrypted.put(SECURE, "has premium", "False");
		SettingsActivity screen = settings();
		screen.findViewById(R.id.colorthemebtn).performClick();
		device.settle();
		ChangecolorsActivity colours = device.top(ChangecolorsActivity.class);
		((ListView) colours.findViewById(R.id.colorlistview)).performItemClick(null, 1, 1);
		colours.findViewById(R.id.savebtn).performClick();
		device.settle();
		assertEquals("Premium Feature", shadowOf(dialog()).getTitle().toString());
		// The dialog's positive button leads to the premium screen.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(device.screenText().contains("Premium is not active."));
		// The stored colour keeps its earlier value.
		assertEquals("#1E88E5", Encrypted.get("settings", "color"));
	}
	
	private void pinLogin(String pin) {
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		((EditText) lock.findViewById(R.id.pinedittext)).setText(pin);
		lock.findViewById(R.id.login).performClick();
		// && binds before ||: the wait ends when the lock screen is left, or when a wrong PIN has
		// been handled and the field cleared.
		device.waitFor(() -> device.top() != lock || lock.findViewById(R.id.login).isEnabled() && ((EditText) lock.findViewById(R.id.pinedittext)).getText().length() == 0);
	}
	
	@Test
	public void pinOpensTheVaultAfterTheLoginTimeout() throws Exception {
		SettingsActivity screen = settings();
		// With no master password yet, turning the PIN on first opens the new-password screen.
		screen.findViewById(R.id.usepin).performClick();
		device.settle();
		createMasterPassword();
		assertSame(screen, device.top());
		// After the master password is created the box stays unchecked, so a second click is
		// needed to set the PIN.
		assertFalse(((CheckBox) screen.findViewById(R.id.usepin)).isChecked());
		screen.findViewById(R.id.usepin).performClick();
		device.settle();
		// The PIN dialog's content view is the EditText itself.
		EditText pin = (EditText) shadowOf(dialog()).getView();
		pin.setText("2468");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(((CheckBox) screen.findViewById(R.id.usepin)).isChecked());
		assertEquals("True", Encrypted.get("settings", "use pin"));
		home();
		Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		drawer(R.id.vaultbtn);
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		// With the PIN on, the lock screen shows only the PIN entry.
		assertEquals(View.VISIBLE, lock.findViewById(R.id.enterpinlinear).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.enterpasslinear).getVisibility());
		pinLogin("2468");
		assertTrue(device.top() instanceof ViewerActivity);
		home();
		Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		drawer(R.id.vaultbtn);
		pinLogin("1111");
		assertTrue(device.screenText().contains("The pin was incorrect."));
		pinLogin("1111");
		pinLogin("1111");
		lock = device.top(EnterpasswordActivity.class);
		// After three wrong PINs the lock screen falls back to asking for the password.
		assertEquals("after the maximum the password is asked", View.VISIBLE, lock.findViewById(R.id.enterpasslinear).getVisibility());
		home();
		screen = settings();
		screen.findViewById(R.id.usepin).performClick();
		// Turning the switch off stores "False" at once, with no dialog.
		assertEquals("False", Encrypted.get("settings", "use pin"));
		home();
		Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		drawer(R.id.vaultbtn);
		assertEquals(View.VISIBLE, device.top(EnterpasswordActivity.class).findViewById(R.id.enterpasslinear).getVisibility());
	}
}
