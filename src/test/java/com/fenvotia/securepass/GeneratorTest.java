/*
 * Exercises the generator screen that opens at launch, under Robolectric through a Device. The
 * tests check generated text, length validation, the seekbar link, saved options, the clipboard
 * notification, FLAG_SECURE, drawer and menu navigation, back-to-exit and the update dialog. The
 * helpers read views from the MainActivity last returned by launch() and kept in main. launch()
 * must therefore come before view() or generate(), and each new launch() replaces main.
 * Preferences are read and written straight through the application context, so a test can seed
 * settings before launching.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import devicehost.Device;

/** The generator screen, reached as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {
	
	private Device device;
	private MainActivity main;
	
	/**
	 * The Device is built without launching, so a test can write preferences first, as the
	 * switched-off-settings test does.
	 */
	@Before
	public void start() {
		device = new Device();
	}
	
	private void launch() {
		main = (MainActivity) device.launch();
	}
	
	/**
	 * The cast to T happens where the result is assigned, so a wrong view type throws
	 * ClassCastException at the caller.
	 */
	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}
	
	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * The output is cleared first, so the wait can tell a new password from the old one. The wait
	 * ends when either a password appears or the length field shows an error, and in the error
	 * case "" is returned.
	 */
	private String generate(String length) {
		EditText password = view(R.id.passwordedittext);
		password.setText("");
		((EditText) view(R.id.length)).setText(length);
		view(R.id.generate).performClick();
		device.waitFor(() -> !password.getText().toString().isEmpty() || ((EditText) view(R.id.length)).getError() != null);
		return password.getText().toString();
	}
	
	/**
	 * Returns true when text holds at least one character of set, and false for an empty set.
	 */
	private static boolean any(String text, String set) {
		for (char c : set.toCharArray()) {
			if (text.indexOf(c) >= 0) return true;
		}
		return false;
	}
	
	@Test
	public void firstLaunchRunsStartupAndShowsDefaults() {
		launch();
		assertEquals(1, device.stack.size());
		assertEquals("True", prefs("temp").getString("finished initialization", ""));
		assertFalse(prefs("settings").getString("max password attempts", "").isEmpty());
		assertEquals(0xFF1E88E5, ((ColorDrawable) view(R.id.actionbar).getBackground()).getColor());
		assertEquals("14", ((EditText) view(R.id.length)).getText().toString());
		for (int id : new int[] {R.id.lowercasecheckbox, R.id.uppercasecheckbox, R.id.numberscheckbox, R.id.symbolscheckbox, R.id.excludesimilarchars}) {
			assertTrue(((CheckBox) view(id)).isChecked());
		}
		assertFalse(((CheckBox) view(R.id.advancedsymbols)).isChecked());
		String stored = prefs("settings").getString("max password attempts", "");
		launch();
		assertEquals("a second start keeps the stored defaults", stored, prefs("settings").getString("max password attempts", ""));
	}
	
	@Test
	public void everyLengthGivesThatManyCharactersFromEachSet() {
		launch();
		String all = "";
		for (int length = 8; length <= 40; length++) {
			String password = generate(String.valueOf(length));
			all += password;
			assertEquals(length, password.length());
			assertTrue(password, any(password, "123456789"));
			assertTrue(password, any(password, "abcdefghijkmnopqrstuvwxyz"));
			assertTrue(password, any(password, "ABCDEFGHJKLMNPQRSTUVWXYZ"));
			assertTrue(password, any(password, "@$#*^%&!?/_-="));
			assertFalse(password, any(password, " Il0O"));
			assertFalse(password, any(password, ".+<>~`,:;()[]{}"));
		}
		for (char symbol : "@$#*^%&!?/_-=".toCharArray()) {
			assertTrue("every symbol is drawn: " + symbol, all.indexOf(symbol) >= 0);
		}
	}
	
	@Test
	public void advancedSymbolsOnlyWithSymbols() {
		launch();
		((CheckBox) view(R.id.advancedsymbols)).setChecked(true);
		assertTrue(any(generate("40") + generate("40") + generate("40"), ".+<>~`,:;()[]{}"));
		((CheckBox) view(R.id.symbolscheckbox)).setChecked(false);
		assertFalse(((CheckBox) view(R.id.advancedsymbols)).isChecked());
		assertFalse(view(R.id.advancedsymbols).isEnabled());
		String password = generate("40");
		assertFalse(password, any(password, "@$#*^%&!?/_-=.+<>~`,:;()[]{}"));
	}
	
	@Test
	public void badLengthsShowTheirErrors() {
		launch();
		String[][] cases = {{"", "Enter a larger number"}, {"7", "Enter a larger number"}, {"41", "Enter a smaller number"}, {"-5", "Invalid length"}, {"1.5", "Invalid length"}};
		for (String[] c : cases) {
			assertEquals(c[0], "", generate(c[0]));
			assertEquals(c[0], c[1], ((EditText) view(R.id.length)).getError().toString());
		}
		for (int id : new int[] {R.id.lowercasecheckbox, R.id.uppercasecheckbox, R.id.numberscheckbox, R.id.symbolscheckbox}) {
			((CheckBox) view(id)).setChecked(false);
		}
		assertFalse(view(R.id.generate).isEnabled());
		assertFalse(view(R.id.savecurrentconfigbtn).isEnabled());
		((EditText) view(R.id.length)).setText("14");
		view(R.id.generate).performClick();
		device.pass(200);
		assertEquals("", ((EditText) view(R.id.passwordedittext)).getText().toString());
		assertEquals("You must select at least one option!", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void lengthFieldAndSeekbarFollowEachOther() {
		launch();
		SeekBar seekbar = view(R.id.seekbar1);
		EditText length = view(R.id.length);
		assertEquals(6, seekbar.getProgress());
		seekbar.setProgress(32);
		assertEquals("40", length.getText().toString());
		length.setText("9");
		assertEquals(1, seekbar.getProgress());
		assertEquals(9, generate("9").length());
	}
	
	@Test
	public void copyClearAndTheClipboardNotification() {
		launch();
		assertFalse(view(R.id.copy).isEnabled());
		assertFalse(view(R.id.clear).isEnabled());
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		String password = generate("14");
		assertTrue(view(R.id.copy).isEnabled());
		assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		view(R.id.copy).performClick();
		device.settle();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(device.screenText().contains("Copied to clipboard"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(1);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		RuntimeEnvironment.getApplication().startActivity(opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		device.settle();
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(shadowOf(notifications).getNotification(1));
		view(R.id.clear).performClick();
		assertEquals("", ((EditText) view(R.id.passwordedittext)).getText().toString());
		assertFalse(view(R.id.copy).isEnabled());
		assertFalse(view(R.id.clear).isEnabled());
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}
	
	@Test
	public void switchedOffSettingsLeaveNotificationAndFlagSecureOff() {
		prefs("settings").edit().putString("clear clipboard notification", "False").putString("enable flag_secure", "False").commit();
		launch();
		generate("14");
		view(R.id.copy).performClick();
		device.settle();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}
	
	@Test
	public void saveSettingsAndResetBringThemBack() {
		launch();
		view(R.id.showhidebtn).performClick();
		assertEquals(View.VISIBLE, view(R.id.advancedlinear).getVisibility());
		((CheckBox) view(R.id.numberscheckbox)).setChecked(false);
		((CheckBox) view(R.id.advancedsymbols)).setChecked(true);
		((EditText) view(R.id.length)).setText("20");
		view(R.id.savecurrentconfigbtn).performClick();
		device.settle();
		assertTrue(device.screenText().contains("Configuration saved"));
		view(R.id.showhidebtn).performClick();
		assertEquals(View.GONE, view(R.id.advancedlinear).getVisibility());
		((EditText) view(R.id.length)).setText("30");
		((CheckBox) view(R.id.numberscheckbox)).setChecked(true);
		view(R.id.resetbtn).performClick();
		assertEquals("20", ((EditText) view(R.id.length)).getText().toString());
		assertFalse(((CheckBox) view(R.id.numberscheckbox)).isChecked());
		launch();
		assertEquals("20", ((EditText) view(R.id.length)).getText().toString());
		assertFalse(((CheckBox) view(R.id.numberscheckbox)).isChecked());
		assertTrue(((CheckBox) view(R.id.advancedsymbols)).isChecked());
	}
	
	@Test
	public void drawerEntriesOpenTheirScreensAndLinks() {
		launch();
		assertEquals(View.GONE, main.findViewById(R.id.upgradebtn).getVisibility());
		LinearLayout nav = view(R.id._nav_view);
		nav.findViewById(R.id.aboutbtn).performClick();
		device.settle();
		assertTrue(device.screenText().contains("Version 3.0.2 (17)"));
		device.top().findViewById(R.id.back).performClick();
		device.settle();
		assertSame(main, device.top());
		for (int id : new int[] {R.id.feedbackbtn, R.id.ratebtn, R.id.webpagebtn}) {
			nav.findViewById(id).performClick();
			device.settle();
		}
		assertEquals(3, device.outsideIntents.size());
		assertEquals("https://passgen.example/contact/", device.outsideIntents.get(0).getDataString());
		assertTrue(device.outsideIntents.get(1).getDataString().endsWith("id=com.fenvotia.securepass"));
		assertEquals("https://passgen.example/", device.outsideIntents.get(2).getDataString());
		nav.findViewById(R.id.settingsbtn).performClick();
		device.settle();
		assertTrue(device.top() instanceof SettingsActivity);
		device.pressBack();
		nav.findViewById(R.id.backuprestorebtn).performClick();
		device.settle();
		assertTrue(device.stack.get(1).get() instanceof BackupActivity);
	}
	
	@Test
	public void optionsMenuAndBackToExit() {
		launch();
		view(R.id.options).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Exit", menu.getMenu().getItem(2).getTitle().toString());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		device.settle();
		assertTrue(device.stack.get(1).get() instanceof ViewerActivity);
		device.pressBack();
		// main is re-read from the top of the stack, so the identity check below compares against
		// the screen actually showing.
		main = device.top(MainActivity.class);
		device.pressBack();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertSame(main, device.top());
		device.pressBack();
		assertNull(device.top());
		launch();
		view(R.id.options).performClick();
		menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
		device.settle();
		assertNull(device.top());
	}
	
	@Test
	public void whatsNewShowsOnceAfterAnUpdate() {
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		prefs(".app_data \uD83D\uDD12").edit().putString("version code", "16").commit();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("What's New (v3.0.2)", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		// The reset leaves the tracker empty, so the null check sees only dialogs from the next
		// launch.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		prefs(".app_data \uD83D\uDD12").edit().putString("version code", "16").commit();
		launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		device.settle();
		ShadowAlertDialog.reset();
		prefs(".app_data \uD83D\uDD12").edit().putString("version code", "16").commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
