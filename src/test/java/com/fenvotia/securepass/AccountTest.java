/*
 * Robolectric tests that drive the account screen through its widgets and dialogs: creating an
 * account, logging in, the forgot-password request and the remembered email. Each test starts
 * signed out with a new random email address. It first creates a master password, because the
 * Backup and Restore button leads there before BackupActivity. openAccount, fill, acceptDisclaimer
 * and createAccount build on each other, and createAccount leaves the test facing the first result
 * dialog. dialog() returns the most recent AlertDialog, so the code clears it with
 * ShadowAlertDialog.reset() before a click whose dialog it waits for. The stub server's maps,
 * trustedDevices and deletionRequests, show what reached the backend.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import devicehost.Device;
import stubserver.StubServer;

/** The account screen, reached from Backup and Restore. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	
	private Device device;
	private AccountloginActivity account;
	private String email;
	
	@Before
	public void start() {
		// Signing out first makes the screen open in its create or login mode, not with a user
		// left signed in by an earlier test in the same process.
		FirebaseAuth.getInstance().signOut();
		// Eight characters of a random UUID make the address new on each run, so creating the
		// account never meets an existing one.
		email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		device = new Device();
		device.launch();
		((LinearLayout) device.top().findViewById(R.id._nav_view)).findViewById(R.id.backuprestorebtn).performClick();
		device.settle();
		NewpasswordActivity screen = device.top(NewpasswordActivity.class);
		((EditText) screen.findViewById(R.id.passwordedittext)).setText("correct horse");
		((EditText) screen.findViewById(R.id.confirmpasswordedittext)).setText("correct horse");
		screen.findViewById(R.id.createbtn).performClick();
		// Creating the password does not finish within one settle, so the wait is on the condition
		// that BackupActivity is on top.
		device.waitFor(() -> device.top() instanceof BackupActivity);
	}
	
	private void openAccount() {
		device.top(BackupActivity.class).findViewById(R.id.accountbtn).performClick();
		device.settle();
		account = device.top(AccountloginActivity.class);
	}
	
	/**
	 * This returns the same dialog object until a newer one is shown or ShadowAlertDialog is
	 * reset, so callers must reset before the click they want to observe.
	 */
	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	private EditText field(int id) {
		return account.findViewById(id);
	}
	
	private void fill(String mail, String password, String confirm) {
		field(R.id.emailedittext).setText(mail);
		field(R.id.passwordedittext).setText(password);
		field(R.id.confirmpassedittext).setText(confirm);
	}
	
	/** Reads the disclaimer for the four seconds it asks, then agrees. */
	private void acceptDisclaimer() {
		account.findViewById(R.id.disclaimertxt).performClick();
		// 4200 ms covers the four-second reading time plus 200 ms, so the positive button counts
		// as an informed agreement.
		device.pass(4200);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}
	
	private void createAccount(String password) {
		openAccount();
		acceptDisclaimer();
		fill(email, password, password);
		// Without this reset, the disclaimer dialog just answered would still be the latest one
		// and would end the wait below at once.
		ShadowAlertDialog.reset();
		account.findViewById(R.id.loginorregisterbtn).performClick();
		// ProgressDialog is a subclass of AlertDialog and shows while the request runs, so it is
		// excluded to wait for the result dialog itself.
		device.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
	}
	
	@Test
	public void createAccountRefusesBadInputThenCreatesAndVerifies() {
		openAccount();
		assertEquals("Create Account", ((android.widget.TextView) account.findViewById(R.id.title)).getText().toString());
		// One click reports all three problems together: the email has no dot after the @, the
		// passwords differ, and the disclaimer is not accepted.
		fill("bad@mail", "Short1", "Short2");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		assertEquals(View.VISIBLE, account.findViewById(R.id.emailerrortxt).getVisibility());
		assertEquals("Please enter a valid email address!", field(R.id.emailedittext).getError().toString());
		assertEquals("The passwords do not match!", field(R.id.passwordedittext).getError().toString());
		assertEquals(View.VISIBLE, account.findViewById(R.id.mustacceptdisclaimer).getVisibility());
		// With matching passwords, the length rule comes next: "Short1" has 6 characters, under
		// the 12 required.
		fill(email, "Short1", "Short1");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		assertEquals("Your password must be at least 12 characters long!", field(R.id.passwordedittext).getError().toString());
		((CheckBox) account.findViewById(R.id.acceptdisclaimer)).setChecked(true);
		device.settle();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// "alllowercase12" has 14 characters, so it passes the length rule. Once the disclaimer is
		// read, the missing uppercase letter is what the next click reports.
		fill(email, "alllowercase12", "alllowercase12");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		assertEquals(View.VISIBLE, account.findViewById(R.id.readdisclaimererror).getVisibility());
		acceptDisclaimer();
		assertEquals(View.GONE, account.findViewById(R.id.readdisclaimererror).getVisibility());
		account.findViewById(R.id.loginorregisterbtn).performClick();
		assertEquals("Your password needs to contain at least 1 uppercase and 1 lowercase letter!", field(R.id.passwordedittext).getError().toString());
		// This value passes the format rules but still gets the "Insecure Password!" dialog, and
		// its positive button returns to the form.
		fill(email, "Summer2024!Summer", "Summer2024!Summer");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
		assertEquals("Insecure Password!", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fill(email, "A Very Good Passw0rd", "A Very Good Passw0rd");
		ShadowAlertDialog.reset();
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
		assertEquals("Verify Email", shadowOf(dialog()).getTitle().toString());
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		// The uid exists only after the account is created, and registering the device on the stub
		// server finishes asynchronously, so the test waits for it.
		device.waitFor(() -> StubServer.trustedDevices.containsKey(uid));
		// The progress dialog shown during creation is captured here so the last assertion can
		// check that it closed.
		android.app.Dialog creating = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog && d.isShowing()).findFirst().get();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.waitFor(() -> device.top() instanceof BackupActivity);
		assertTrue(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
		assertFalse("the earlier progress dialog is closed", creating.isShowing());
	}
	
	@Test
	public void loginChecksThePasswordTheEmailAndTheDevice() throws Exception {
		createAccount("A Very Good Passw0rd");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.waitFor(() -> device.top() instanceof BackupActivity);
		// Signing out makes openAccount show "Account Login" instead of "Create Account".
		FirebaseAuth.getInstance().signOut();
		openAccount();
		assertEquals("Account Login", ((android.widget.TextView) account.findViewById(R.id.title)).getText().toString());
		// Login uses only the email and password, so the confirm field is left empty.
		fill(email, "A Wrong Passw0rd", "");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> device.screenText().contains("The password was incorrect."));
		fill("nobody@example.com", "A Very Good Passw0rd", "");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> device.screenText().contains("There is no account associated with this email address."));
		fill(email, "A Very Good Passw0rd", "");
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> device.top() instanceof BackupActivity);
		FirebaseAuth.getInstance().signOut();
		// Removing the stored "device id" makes the next login count as a new device, which brings
		// up the "New Device Verification" dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences(".secure \uD83D\uDD12", Context.MODE_PRIVATE).edit().remove("device id").commit();
		openAccount();
		fill(email, "A Very Good Passw0rd", "");
		ShadowAlertDialog.reset();
		account.findViewById(R.id.loginorregisterbtn).performClick();
		device.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
		assertEquals("New Device Verification", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.waitFor(() -> device.top() instanceof BackupActivity);
	}
	
	@Test
	public void forgotPasswordSendsTheDeletionRequest() {
		openAccount();
		// switchaction changes the screen's mode before the forgot-password link is used.
		account.findViewById(R.id.switchaction).performClick();
		field(R.id.emailedittext).setText("not an email");
		account.findViewById(R.id.forgotpasstxt).performClick();
		device.settle();
		// In the forgot-password dialog the negative button goes ahead with the request, so it is
		// pressed in both rounds.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals("Please enter a valid email!", ShadowToast.getTextOfLatestToast());
		field(R.id.emailedittext).setText(email);
		account.findViewById(R.id.forgotpasstxt).performClick();
		device.settle();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals("Confirmation", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The request counts as sent once the stub server has recorded this address.
		device.waitFor(() -> StubServer.deletionRequests.contains(email));
		assertEquals("Request Sent", shadowOf(dialog()).getTitle().toString());
	}
	
	@Test
	public void rememberEmailFillsItInAndUntickedStaysUnticked() {
		createAccount("A Very Good Passw0rd");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.waitFor(() -> device.top() instanceof BackupActivity);
		FirebaseAuth.getInstance().signOut();
		openAccount();
		// After the account is created, the box starts ticked and the email is filled in.
		// Unticking it and pressing back is saved, so the next opening shows an unticked box and
		// an empty field.
		assertTrue(((CheckBox) account.findViewById(R.id.rememberemail)).isChecked());
		assertEquals(email, field(R.id.emailedittext).getText().toString());
		((CheckBox) account.findViewById(R.id.rememberemail)).setChecked(false);
		device.pressBack();
		device.waitFor(() -> device.top() instanceof BackupActivity);
		openAccount();
		assertFalse(((CheckBox) account.findViewById(R.id.rememberemail)).isChecked());
		assertEquals("", field(R.id.emailedittext).getText().toString());
	}
}
