/*
 * Robolectric tests for adding and editing vault items through AddActivity: field types, save-time
 * checks and warnings, the password generator, leaving with unsaved input, generator Save from the
 * main screen, and categories. openVault creates the master password when the device has none and
 * lands on ViewerActivity. openAdd, addField, setField and save then drive AddActivity. field()
 * reads the adapter's map for a row through its keys "type", "value" and "visible". vaultNames()
 * reads the names the vault list shows. save resets the dialog shadow and waits until AddActivity
 * leaves the top or a non-progress dialog is showing, so the caller can answer whichever warning
 * came.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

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

/** Adding and editing vault items, reached from the vault and from the generator's Save. */
@RunWith(RobolectricTestRunner.class)
public class AddItemTest {
	
	private Device device;
	private MainActivity main;
	
	@Before
	public void start() {
		device = new Device();
		main = (MainActivity) device.launch();
	}
	
	private void openVault() {
		((LinearLayout) main.findViewById(R.id._nav_view)).findViewById(R.id.vaultbtn).performClick();
		device.settle();
		// Only the first opening on a fresh device passes through NewpasswordActivity, so later
		// calls in the same test go straight to the vault.
		if (device.top() instanceof NewpasswordActivity) {
			NewpasswordActivity screen = (NewpasswordActivity) device.top();
			((EditText) screen.findViewById(R.id.passwordedittext)).setText("correct horse");
			((EditText) screen.findViewById(R.id.confirmpasswordedittext)).setText("correct horse");
			screen.findViewById(R.id.createbtn).performClick();
			device.waitFor(() -> device.top() instanceof ViewerActivity);
		}
	}
	
	private AddActivity openAdd() {
		device.top(ViewerActivity.class).findViewById(R.id.addbtn).performClick();
		device.settle();
		return device.top(AddActivity.class);
	}
	
	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	private void addField(AddActivity add, String type) {
		add.findViewById(R.id.addfieldbtn).performClick();
		device.settle();
		List<CharSequence> items = new ArrayList<>();
		// The dialog's items are copied into a list so the type can be found by its label. A label
		// missing from the list gives index -1.
		for (CharSequence item : shadowOf(dialog()).getItems()) items.add(item);
		shadowOf(dialog()).clickOnItem(items.indexOf(type));
		device.settle();
	}
	
	private View row(AddActivity add, int position) {
		ListView list = add.findViewById(R.id.fieldslist);
		device.settle();
		// getChildAt counts only the visible children, so the adapter position is shifted by the
		// first visible one. For example, position 2 with position 1 first visible gives child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
	
	private void setField(AddActivity add, int position, String value) {
		EditText text = row(add, position).findViewById(R.id.edittext1);
		text.performClick();
		text.setText(value);
		// Focus is moved off the row after typing, and the tests later read the value from the
		// adapter map rather than from the EditText.
		add.findViewById(R.id.nameedittext).requestFocus();
		device.settle();
	}
	
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> field(AddActivity add, int position) {
		return (HashMap<String, Object>) ((ListView) add.findViewById(R.id.fieldslist)).getAdapter().getItem(position);
	}
	
	private int fieldCount(AddActivity add) {
		return ((ListView) add.findViewById(R.id.fieldslist)).getAdapter().getCount();
	}
	
	private void save(AddActivity add) {
		ShadowAlertDialog.reset();
		add.findViewById(R.id.savebtn).performClick();
		// AddActivity leaving the top means the item was saved, and a showing non-progress dialog
		// means a warning needs an answer. Either one ends the wait.
		device.waitFor(() -> device.top() != add || (dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog)));
	}
	
	private void chooseIcon(AddActivity add, int id) {
		add.findViewById(R.id.icon).performClick();
		device.settle();
		device.top(ChoosesiconActivity.class).findViewById(id).performClick();
		device.settle();
	}
	
	private void createCategory(AddActivity add, String name) {
		add.findViewById(R.id.addfolderbtn).performClick();
		device.settle();
		LinearLayout view = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) view.getChildAt(0)).setText(name);
		((RadioGroup) view.getChildAt(2)).check(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}
	
	private List<String> vaultNames() {
		ListView list = device.top(ViewerActivity.class).findViewById(R.id.itemlist);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
		return names;
	}
	
	@Test
	public void addAnItemThenEditIt() {
		openVault();
		AddActivity add = openAdd();
		((EditText) add.findViewById(R.id.nameedittext)).setText("Mail");
		addField(add, "Username");
		setField(add, 0, "me@example.com");
		addField(add, "Password");
		setField(add, 1, "a long password 1");
		createCategory(add, "Work");
		assertEquals("Work", ((Spinner) add.findViewById(R.id.selectfolder)).getSelectedItem().toString());
		chooseIcon(add, R.id.icon2);
		// The icon's scale is 1 for a chosen icon, and it becomes 0.5 after noiconbtn, as checked
		// below.
		assertEquals(1f, add.findViewById(R.id.icon).getScaleX(), 0f);
		save(add);
		assertTrue(ShadowToast.showedToast("Item saved"));
		assertEquals(List.of("Mail"), vaultNames());
		ListView list = device.top(ViewerActivity.class).findViewById(R.id.itemlist);
		list.performItemClick(null, 0, 0);
		device.settle();
		AddActivity edit = device.top(AddActivity.class);
		assertEquals("Mail", ((EditText) edit.findViewById(R.id.nameedittext)).getText().toString());
		assertEquals("me@example.com", field(edit, 0).get("value"));
		assertEquals("Password", field(edit, 1).get("type"));
		assertEquals("a long password 1", field(edit, 1).get("value"));
		assertEquals("Work", ((Spinner) edit.findViewById(R.id.selectfolder)).getSelectedItem().toString());
		assertEquals(1f, edit.findViewById(R.id.icon).getScaleX(), 0f);
		chooseIcon(edit, R.id.noiconbtn);
		assertEquals(0.5f, edit.findViewById(R.id.icon).getScaleX(), 0f);
		((EditText) edit.findViewById(R.id.nameedittext)).setText("Mail 2");
		save(edit);
		assertTrue(ShadowToast.showedToast("Changes saved"));
		assertEquals(List.of("Mail 2"), vaultNames());
	}
	
	private void answer(int button) {
		dialog().getButton(button).performClick();
		device.settle();
	}
	
	private void addItem(String name, String password) {
		AddActivity add = openAdd();
		((EditText) add.findViewById(R.id.nameedittext)).setText(name);
		addField(add, "Password");
		setField(add, 0, password);
		save(add);
		// Each warning is answered with the negative button until AddActivity leaves the top. For
		// the warnings these callers meet, that answer lets the save go on.
		while (device.top() == add) {
			answer(AlertDialog.BUTTON_NEGATIVE);
			device.waitFor(() -> device.top() != add || (dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog)));
		}
	}
	
	@Test
	public void anIndexThatNoLongerDecryptsIsNotReplaced() {
		openVault();
		addItem("Bank", "shared secret 1");
		android.content.SharedPreferences data = main.getSharedPreferences(".data \uD83D\uDD12", Context.MODE_PRIVATE);
		String index = data.getString("indexes", "");
		// A leading "x" makes the stored index fail to decrypt. Save then shows "Decryption
		// Error!" and must not overwrite the value, and the 500 ms pause leaves time for any late
		// write before the check.
		data.edit().putString("indexes", "x" + index).commit();
		AddActivity add = openAdd();
		((EditText) add.findViewById(R.id.nameedittext)).setText("Mail");
		addField(add, "Username");
		setField(add, 0, "me");
		add.findViewById(R.id.savebtn).performClick();
		device.waitFor(() -> ShadowToast.showedToast("Decryption Error!"));
		device.pass(500);
		assertSame(add, device.top());
		assertEquals("x" + index, data.getString("indexes", ""));
	}
	
	@Test
	public void saveRefusesBlanksThenWarnsInTurn() {
		openVault();
		addItem("Bank", "shared secret 1");
		AddActivity add = openAdd();
		EditText name = add.findViewById(R.id.nameedittext);
		addField(add, "Password");
		// The checks come in this order: a missing name puts an error on the name box, then an
		// empty field gives a toast, and only then do the dialogs below appear.
		add.findViewById(R.id.savebtn).performClick();
		assertEquals("You must enter a name!", name.getError().toString());
		name.setText("Bank");
		add.findViewById(R.id.savebtn).performClick();
		assertEquals("Please fill out or remove empty fields", ShadowToast.getTextOfLatestToast());
		setField(add, 0, "short");
		save(add);
		assertEquals("Duplicate Name", shadowOf(dialog()).getTitle().toString());
		// On "Duplicate Name" the negative button stops the save and the positive one goes on to
		// the next check. On the length warning that follows, the positive button cancels.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertSame(add, device.top());
		save(add);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Your password should be longer for better security!", shadowOf(dialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertSame("Cancel stops", add, device.top());
		// Reusing the password already stored for "Bank" brings the "already used" warning. Its
		// negative button saves, so the vault lists two items named Bank.
		setField(add, 0, "shared secret 1");
		save(add);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You have already used this password"));
		answer(AlertDialog.BUTTON_NEGATIVE);
		device.waitFor(() -> device.top() != add);
		assertEquals(List.of("Bank", "Bank"), vaultNames());
	}
	
	@Test
	public void fieldsCanBeRetypedRemovedReorderedShownAndDashed() {
		openVault();
		AddActivity add = openAdd();
		addField(add, "Username");
		addField(add, "Password");
		addField(add, "Card Number");
		assertEquals(3, fieldCount(add));
		// The type chooser lists the row's current type first and leaves out "Password" while it
		// is open here.
		row(add, 0).findViewById(R.id.edit).performClick();
		device.settle();
		List<CharSequence> choices = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog()).getItems()) choices.add(item);
		assertEquals("Username", choices.get(0).toString());
		assertFalse(choices.contains("Password"));
		shadowOf(dialog()).clickOnItem(choices.indexOf("Email"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Email", field(add, 0).get("type"));
		add.findViewById(R.id.sortbtn).performClick();
		device.settle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.sortlinearbtnslinear).getVisibility());
		// The result matches Email moving from row 0 down, down and then up: [Email, Password,
		// Card Number] becomes [Password, Email, Card], then [Password, Card, Email], then
		// [Password, Email, Card Number].
		add.findViewById(R.id.down).performClick();
		add.findViewById(R.id.down).performClick();
		add.findViewById(R.id.up).performClick();
		add.findViewById(R.id.donesorting).performClick();
		device.settle();
		assertEquals(List.of("Password", "Email", "Card Number"), List.of(field(add, 0).get("type"), field(add, 1).get("type"), field(add, 2).get("type")));
		// Visibility is kept as the strings "True" and "False", and the eye button switches it.
		assertEquals("True", field(add, 0).get("visible"));
		row(add, 0).findViewById(R.id.visibility).performClick();
		device.settle();
		assertEquals("False", field(add, 0).get("visible"));
		setField(add, 2, "1234");
		EditText card = row(add, 2).findViewById(R.id.edittext1);
		// The cursor goes to the end of "1234", so the dash button's "-" lands there and gives
		// "1234-".
		card.setSelection(4);
		row(add, 2).findViewById(R.id.dash).performClick();
		device.settle();
		assertEquals("1234-", field(add, 2).get("value"));
		// Removing row 1 (Email) moves Card Number up to position 1.
		row(add, 1).findViewById(R.id.remove).performClick();
		device.settle();
		assertEquals(2, fieldCount(add));
		assertEquals("Card Number", field(add, 1).get("type"));
	}
	
	@Test
	public void passwordGeneratorDialogFillsAndCopies() {
		openVault();
		AddActivity add = openAdd();
		addField(add, "Password");
		row(add, 0).findViewById(R.id.generatenewpassword).performClick();
		device.settle();
		AlertDialog generator = dialog();
		View view = shadowOf(generator).getView();
		TextView generated = view.findViewById(R.id.generatedpassword);
		// The generator starts at 14 characters, and typing a length regenerates at once. 41 shows
		// lengtherror and keeps the 20-character result, which after unticking numbers and symbols
		// holds only letters.
		assertEquals(14, generated.getText().length());
		((EditText) view.findViewById(R.id.lengthedittext)).setText("20");
		assertEquals(20, generated.getText().length());
		((EditText) view.findViewById(R.id.lengthedittext)).setText("41");
		assertEquals(View.VISIBLE, view.findViewById(R.id.lengtherror).getVisibility());
		((android.widget.CheckBox) view.findViewById(R.id.numbers)).setChecked(false);
		((android.widget.CheckBox) view.findViewById(R.id.symbols)).setChecked(false);
		String password = generated.getText().toString();
		assertTrue(password, password.matches("[A-Za-z]{20}"));
		// The neutral button copies the password to the clipboard. The positive button, used
		// below, puts a fresh generated password into the field.
		generator.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		device.settle();
		ClipboardManager clipboard = (ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row(add, 0).findViewById(R.id.generatenewpassword).performClick();
		device.settle();
		String second = ((TextView) shadowOf(dialog()).getView().findViewById(R.id.generatedpassword)).getText().toString();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(second, field(add, 0).get("value"));
	}
	
	@Test
	public void leavingWithUnsavedInputAsksFirst() {
		openVault();
		AddActivity add = openAdd();
		device.pressBack();
		// An item with no input closes without asking. Once a name is typed, both back and
		// cancelbtn ask "Quit?": its negative button stays and its positive button leaves without
		// saving.
		assertTrue("an empty item closes at once", device.top() instanceof ViewerActivity);
		add = openAdd();
		((EditText) add.findViewById(R.id.nameedittext)).setText("Draft");
		device.pressBack();
		assertEquals("Quit?", shadowOf(dialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertSame(add, device.top());
		add.findViewById(R.id.cancelbtn).performClick();
		device.settle();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(device.top() instanceof ViewerActivity);
		assertEquals(List.of(), vaultNames());
	}
	
	@Test
	public void generatorSaveOpensAddWithThePasswordBehindTheLockScreen() {
		openVault();
		while (!(device.top() instanceof MainActivity)) device.pressBack();
		main = device.top(MainActivity.class);
		((EditText) main.findViewById(R.id.passwordedittext)).setText("generated Pass-1");
		main.findViewById(R.id.save).performClick();
		device.settle();
		assertTrue("within the login timeout the lock screen lets it through", device.top() instanceof AddActivity);
		AddActivity add = device.top(AddActivity.class);
		assertEquals("Password", field(add, 0).get("type"));
		assertEquals("generated Pass-1", field(add, 0).get("value"));
	}
	
	@Test
	public void categoriesAreManagedFromTheVaultMenu() {
		openVault();
		AddActivity add = openAdd();
		createCategory(add, "Work");
		// "work" is refused as a copy of "Work", so the duplicate check ignores case. The single
		// space is refused as a blank name. After each refusal the dialog stays open and needs its
		// negative button.
		createCategory(add, "work");
		assertEquals("That category already exists!", ShadowToast.getTextOfLatestToast());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		createCategory(add, " ");
		assertEquals("You must enter the category name!", ShadowToast.getTextOfLatestToast());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		((EditText) add.findViewById(R.id.nameedittext)).setText("Mail");
		addField(add, "Username");
		setField(add, 0, "me");
		save(add);
		ViewerActivity vault = device.top(ViewerActivity.class);
		vault.findViewById(R.id.options).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		// Item 0 is the only entry in the vault's popup menu, manage categories, and its listener
		// is called directly.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		// ManagefoldersActivity is waited on until linear1 is visible, so the folder list is
		// filled before it is used.
		device.waitFor(() -> device.top() instanceof ManagefoldersActivity && device.top().findViewById(R.id.linear1).getVisibility() == View.VISIBLE);
		ManagefoldersActivity folders = device.top(ManagefoldersActivity.class);
		folders.findViewById(R.id._fab).performClick();
		device.settle();
		LinearLayout view = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) view.getChildAt(0)).setText("Games");
		answer(AlertDialog.BUTTON_POSITIVE);
		ListView list = folders.findViewById(R.id.folderlist);
		// The list holds Work and Games. Position 1 is Work, the category Mail was saved under, as
		// the in-use warning for it shows after it is renamed to Office.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		device.settle();
		view = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) view.getChildAt(0)).setText("Office");
		((RadioGroup) view.getChildAt(2)).check(5);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(device.screenText().contains("Office"));
		// Deleting a category that an item uses asks again. Its negative button keeps the
		// category, while deleting position 0 (Games) goes through and leaves one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		device.settle();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("This category is being used"));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		device.settle();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		device.pressBack();
		add = openAdd();
		Spinner spinner = add.findViewById(R.id.selectfolder);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Office", spinner.getAdapter().getItem(1).toString());
	}
	
	@Test
	public void breachedPasswordWarnsWithTheServersCount() {
		openVault();
		AddActivity add = openAdd();
		((EditText) add.findViewById(R.id.nameedittext)).setText("Shop");
		addField(add, "Password");
		setField(add, 0, "Password12345");
		save(add);
		// The stub server reports "Password12345" as found 3 times, and that count appears in the
		// message. The positive button cancels and the negative button saves.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("data breaches 3 times!"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertSame("Cancel does not save", add, device.top());
		save(add);
		answer(AlertDialog.BUTTON_NEGATIVE);
		device.waitFor(() -> device.top() instanceof ViewerActivity);
		assertEquals(List.of("Shop"), vaultNames());
	}
	
	@Test
	public void unreachableBreachServiceSavesAfterSayingSo() {
		openVault();
		// With the stub server stopped, the breach check fails, and the item is saved after the
		// "Error checking the password!" toast. The finally block restarts the server for later
		// tests and wraps its checked exception.
		stubserver.StubServer.stop();
		try {
			addItem("Shop", "Password12345");
		} finally {
			try {
				stubserver.StubServer.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(ShadowToast.showedToast("Error checking the password!"));
		assertEquals(List.of("Shop"), vaultNames());
	}
}
