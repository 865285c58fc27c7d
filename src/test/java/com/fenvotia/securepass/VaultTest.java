/*
 * Checks the vault's first use, the lock screen's attempt counting, lockout and countdown, and
 * that closed screens stop their timers. Each test launches the generator, opens the vault from
 * its drawer and moves through screens with the Device host's settle and waitFor. A login time six
 * minutes in the past, written by leaveAndTimeOut, brings back the lock screen on the next
 * opening. Some tests write raw preferences to set values or to damage the encrypted attempt
 * counter, and then check what the lock screen does.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import devicehost.Device;

/** The vault, the master password and the lock screen, reached from the generator's drawer. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
	
	private Device device;
	private MainActivity main;
	
	@Before
	public void start() {
		device = new Device();
		main = (MainActivity) device.launch();
	}
	
	private SharedPreferences prefs(String name) {
		// Raw SharedPreferences, bypassing Encrypted, so tests can write values exactly as given,
		// including ones that do not decrypt.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	private void openVault() {
		((LinearLayout) main.findViewById(R.id._nav_view)).findViewById(R.id.vaultbtn).performClick();
		device.settle();
	}
	
	private void createMasterPassword(String password) {
		openVault();
		NewpasswordActivity screen = device.top(NewpasswordActivity.class);
		((EditText) screen.findViewById(R.id.passwordedittext)).setText(password);
		((EditText) screen.findViewById(R.id.confirmpasswordedittext)).setText(password);
		screen.findViewById(R.id.createbtn).performClick();
		// Waits for the vault itself, not only for the new-password screen to leave.
		device.waitFor(() -> device.top() instanceof ViewerActivity);
	}
	
	private void login(String password) {
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		((EditText) lock.findViewById(R.id.passwordedittext)).setText(password);
		lock.findViewById(R.id.login).performClick();
		EditText field = lock.findViewById(R.id.passwordedittext);
		// Ends on leaving the lock screen, on lockout (field disabled), or once a wrong attempt is
		// handled (button enabled, field cleared).
		device.waitFor(() -> device.top() != lock || !field.isEnabled() || (lock.findViewById(R.id.login).isEnabled() && field.getText().length() == 0));
	}
	
	@Test
	public void firstUseAsksForAMasterPasswordThenShowsTheEmptyVault() {
		openVault();
		NewpasswordActivity screen = device.top(NewpasswordActivity.class);
		EditText password = screen.findViewById(R.id.passwordedittext);
		EditText confirm = screen.findViewById(R.id.confirmpasswordedittext);
		screen.findViewById(R.id.createbtn).performClick();
		// An empty password is refused with an error on the first field.
		assertNotNull(password.getError());
		password.setText("correct horse");
		confirm.setText("correct house");
		screen.findViewById(R.id.createbtn).performClick();
		// A confirmation that does not match puts the error on the confirm field.
		assertNotNull(confirm.getError());
		confirm.setText("correct horse");
		screen.findViewById(R.id.createbtn).performClick();
		device.waitFor(() -> device.top() instanceof ViewerActivity);
		assertTrue(device.screenText().contains("Your vault is empty."));
	}
	
	static final String SECURE = ".secure \uD83D\uDD12";
	
	/** Leaves the vault and lets the login time out, so the next opening asks again. */
	private void leaveAndTimeOut() throws Exception {
		// Presses back until the generator is on top, so openVault uses its drawer.
		while (!(device.top() instanceof MainActivity)) {
			device.pressBack();
		}
		main = device.top(MainActivity.class);
		Encrypted.put(SECURE, "logged in time", String.valueOf(System.currentTimeMillis() - 6 * 60000));
	}
	
	@Test
	public void lockScreenCountsWrongPasswordsAndOpensWithTheRightOne() throws Exception {
		createMasterPassword("correct horse");
		openVault();
		// Right after creation the login has not timed out, so no password is asked.
		assertTrue("within the login timeout no password is asked", device.top() instanceof ViewerActivity);
		leaveAndTimeOut();
		prefs("settings").edit().putString("show num of remaining attempts", "True").commit();
		openVault();
		login("wrong horse");
		assertTrue(device.screenText().contains("The password was incorrect."));
		// One wrong attempt of the five allowed leaves 4.
		assertTrue(device.screenText().contains("Remaining Attempts: 4"));
		login("correct horse");
		assertTrue(device.top() instanceof ViewerActivity);
	}
	
	@Test
	public void goPressedTwiceMakesOneAttempt() throws Exception {
		createMasterPassword("correct horse");
		leaveAndTimeOut();
		openVault();
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		EditText field = lock.findViewById(R.id.passwordedittext);
		field.setText("wrong horse");
		// Threads running before the presses are recorded, so only those the presses start are
		// joined below.
		List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		// This thread is the UI thread: held here, it lets the worker end while poll ticks queue up
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join();
		}
		Thread.sleep(300);
		device.waitFor(() -> lock.findViewById(R.id.login).isEnabled() && field.getText().length() == 0);
		// Lets any timer work from the second press run before the counter is read.
		device.pass(300);
		// Two GO presses must count as a single attempt, so the counter reads 1 and no lockout
		// follows.
		assertEquals("1", Encrypted.get(SECURE, "password times"));
		assertSame(lock, device.top());
		assertTrue(field.isEnabled());
	}
	
	/** Adds the timer threads running now that were not running before. */
	private static void noteTimers(List<Thread> before, List<Thread> seen) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && !before.contains(thread) && !seen.contains(thread)) seen.add(thread);
		}
	}
	
	@Test
	public void closedScreensStopTheirTimers() throws Exception {
		createMasterPassword("correct horse");
		leaveAndTimeOut();
		device.pressBack();
		device.pressBack();
		List<Thread> before = new ArrayList<>();
		// Timers alive before the relaunch go into before and are never counted.
		noteTimers(new ArrayList<>(), before);
		List<Thread> seen = new ArrayList<>();
		main = (MainActivity) device.launch();
		noteTimers(before, seen);
		openVault();
		noteTimers(before, seen);
		login("correct horse");
		device.top(ViewerActivity.class).findViewById(R.id.addbtn).performClick();
		device.settle();
		noteTimers(before, seen);
		device.pressBack();
		ViewerActivity vault = device.top(ViewerActivity.class);
		vault.findViewById(R.id.options).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		device.settle();
		noteTimers(before, seen);
		// Four new timers: generator, lock screen, add screen and categories.
		assertEquals("generator, lock screen, add and categories", 4, seen.size());
		while (device.top() != null) {
			device.pressBack();
		}
		// Each timer thread must end once every screen has closed.
		device.waitFor(() -> seen.stream().noneMatch(Thread::isAlive));
	}
	
	@Test
	public void fifthWrongPasswordLocksUntilTheCountdownEnds() throws Exception {
		createMasterPassword("correct horse");
		// The lock length of 3 makes the countdown short enough for waitFor's 10 s limit.
		Encrypted.put("settings", "incorrect password lock length", "3");
		leaveAndTimeOut();
		openVault();
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		for (int i = 0; i < 5; i++) {
			login("wrong");
		}
		Button button = lock.findViewById(R.id.login);
		assertFalse(button.isEnabled());
		assertFalse(lock.findViewById(R.id.passwordedittext).isEnabled());
		// During lockout the button shows the countdown, a digit from 1 to 3.
		assertTrue(button.getText().toString().matches("[123]"));
		// The button is enabled again when the countdown ends, and it shows "Login" once more.
		device.waitFor(() -> button.isEnabled());
		assertEquals("Login", button.getText().toString());
		login("correct horse");
		assertTrue(device.top() instanceof ViewerActivity);
	}
	
	@Test
	public void aCounterThatNoLongerDecryptsLocks() throws Exception {
		createMasterPassword("correct horse");
		leaveAndTimeOut();
		// A value that no longer decrypts stands for a counter that was edited.
		prefs(SECURE).edit().putString("password times", "edited").commit();
		openVault();
		EnterpasswordActivity lock = device.top(EnterpasswordActivity.class);
		assertFalse(lock.findViewById(R.id.login).isEnabled());
		assertFalse(lock.findViewById(R.id.passwordedittext).isEnabled());
		// The unreadable counter is replaced by 5, the maximum, so the lock screen opens already
		// locked.
		assertEquals("5", Encrypted.get(SECURE, "password times"));
	}
	
	@Test
	public void backFromTheLockScreenGoesToTheLastScreen() throws Exception {
		createMasterPassword("correct horse");
		leaveAndTimeOut();
		openVault();
		device.top(EnterpasswordActivity.class).findViewById(R.id.back).performClick();
		device.waitFor(() -> device.top() instanceof MainActivity);
		// Only the generator is left, so the lock screen finished and nothing else was pushed.
		assertEquals(1, device.stack.size());
	}
}
