/*
 * Drives backup and restore through the app's own screens under Robolectric, all through one
 * Device. The test saves an item with a username field, a new category and an icon, then backs it
 * up under a password. It then edits the item and tries restore, first with a wrong password and
 * then with the right one. drawer(), vaultNames() and backup() each begin by going back to the
 * generator screen, so they can run in any order after start(). saveItem() instead works on
 * whatever add/edit screen it is handed.
 */
package com.fenvotia.securepass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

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

/** Backup and restore, reached from the generator's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	
	private Device device;
	
	/**
	 * Every test gets a new Device that is already launched, so the generator screen is on top
	 * before any helper runs.
	 */
	@Before
	public void start() {
		device = new Device();
		device.launch();
	}
	
	/**
	 * Presses back until MainActivity is on top, because the drawer view is only looked up on that
	 * screen, then clicks the given drawer entry.
	 */
	private void drawer(int id) {
		while (!(device.top() instanceof MainActivity)) device.pressBack();
		((LinearLayout) device.top().findViewById(R.id._nav_view)).findViewById(id).performClick();
		device.settle();
		// When the entry leads to the new-master-password screen, the same text goes into both
		// fields, create is pressed, and the helper waits until that screen has left the top.
		if (device.top() instanceof NewpasswordActivity) {
			NewpasswordActivity screen = (NewpasswordActivity) device.top();
			((EditText) screen.findViewById(R.id.passwordedittext)).setText("correct horse");
			((EditText) screen.findViewById(R.id.confirmpasswordedittext)).setText("correct horse");
			screen.findViewById(R.id.createbtn).performClick();
			device.waitFor(() -> !(device.top() instanceof NewpasswordActivity));
		}
	}
	
	/**
	 * This is the newest dialog Robolectric has tracked, which can be one already dismissed. That
	 * is why saveItem resets the tracker before it relies on this.
	 */
	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	private void saveItem(AddActivity add, String name, String username, String category, int icon) {
		((EditText) add.findViewById(R.id.nameedittext)).setText(name);
		// A null category leaves the item's category alone. Otherwise the new-category dialog's
		// view is read by position: child 0 must be the name field and child 2 a RadioGroup, in
		// which the button with id 2 is checked before confirming.
		if (category != null) {
			add.findViewById(R.id.addfolderbtn).performClick();
			device.settle();
			LinearLayout view = (LinearLayout) shadowOf(dialog()).getView();
			((EditText) view.getChildAt(0)).setText(category);
			((RadioGroup) view.getChildAt(2)).check(2);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			device.settle();
		}
		// An icon of 0 keeps the current icon. Any other value is a view id clicked on the icon
		// chooser screen.
		if (icon != 0) {
			add.findViewById(R.id.icon).performClick();
			device.settle();
			device.top(ChoosesiconActivity.class).findViewById(icon).performClick();
			device.settle();
		}
		// Item 2 of the add-field dialog is picked. The username is then typed into the first row
		// of the fields list, which assumes the item had no fields before.
		if (username != null) {
			add.findViewById(R.id.addfieldbtn).performClick();
			device.settle();
			shadowOf(dialog()).clickOnItem(2);
			device.settle();
			EditText text = ((ListView) add.findViewById(R.id.fieldslist)).getChildAt(0).findViewById(R.id.edittext1);
			text.performClick();
			text.setText(username);
			add.findViewById(R.id.nameedittext).requestFocus();
		}
		// The reset makes the wait below react only to a dialog raised by this save. Saving either
		// leaves the screen or shows a dialog, whose positive button is then pressed before
		// waiting again for the screen to change.
		ShadowAlertDialog.reset();
		add.findViewById(R.id.savebtn).performClick();
		device.waitFor(() -> device.top() != add || (dialog() != null && dialog().isShowing()));
		if (device.top() == add) {
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			device.waitFor(() -> device.top() != add);
		}
	}
	
	/**
	 * Opens the vault and returns each list entry's toString() in adapter order, so an empty vault
	 * gives an empty list.
	 */
	private List<String> vaultNames() {
		drawer(R.id.vaultbtn);
		ListView list = device.top(ViewerActivity.class).findViewById(R.id.itemlist);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
		return names;
	}
	
	/**
	 * The button id picks create or restore. Both lead to a dialog whose view is the password
	 * EditText itself.
	 */
	private void backup(int button, String password) {
		drawer(R.id.backuprestorebtn);
		device.top(BackupActivity.class).findViewById(button).performClick();
		device.settle();
		((EditText) shadowOf(dialog()).getView()).setText(password);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}
	
	@Test
	public void restoreBringsBackItemsAndCategoriesOnlyWithTheRightPassword() {
		drawer(R.id.vaultbtn);
		device.top(ViewerActivity.class).findViewById(R.id.addbtn).performClick();
		device.settle();
		saveItem(device.top(AddActivity.class), "Mail", "me@example.com", "Work", R.id.icon3);
		backup(R.id.createbackupbtn, "backup secret");
		assertTrue(ShadowToast.showedToast("Backup created"));
		drawer(R.id.vaultbtn);
		((ListView) device.top().findViewById(R.id.itemlist)).performItemClick(null, 0, 0);
		device.settle();
		AddActivity edit = device.top(AddActivity.class);
		edit.findViewById(R.id.icon).performClick();
		device.settle();
		device.top(ChoosesiconActivity.class).findViewById(R.id.noiconbtn).performClick();
		device.settle();
		((Spinner) edit.findViewById(R.id.selectfolder)).setSelection(0);
		saveItem(edit, "Changed", null, "Home", 0);
		assertEquals(List.of("Changed"), vaultNames());
		backup(R.id.restorebackupbtn, "wrong secret");
		assertEquals("The password was incorrect or there is no backup. Nothing was changed.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Changed"), vaultNames());
		backup(R.id.restorebackupbtn, "backup secret");
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Mail"), vaultNames());
		((ListView) device.top().findViewById(R.id.itemlist)).performItemClick(null, 0, 0);
		device.settle();
		edit = device.top(AddActivity.class);
		assertEquals("me@example.com", ((HashMap<?, ?>) ((ListView) edit.findViewById(R.id.fieldslist)).getAdapter().getItem(0)).get("value"));
		assertEquals("Work", ((Spinner) edit.findViewById(R.id.selectfolder)).getSelectedItem().toString());
		assertEquals(1f, edit.findViewById(R.id.icon).getScaleX(), 0f);
		Spinner categories = edit.findViewById(R.id.selectfolder);
		// "Home" was created after the backup, yet it is still listed after restore, so restore
		// adds the backed-up categories without dropping newer ones.
		assertEquals(List.of("None", "Home", "Work"), List.of(categories.getAdapter().getItem(0), categories.getAdapter().getItem(1), categories.getAdapter().getItem(2)));
	}
}
