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
		for (CharSequence item : shadowOf(dialog()).getItems()) items.add(item);
		shadowOf(dialog()).clickOnItem(items.indexOf(type));
		device.settle();
	}
	
	private View row(AddActivity add, int position) {
		ListView list = add.findViewById(R.id.fieldslist);
		device.settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
	
	private void setField(AddActivity add, int position, String value) {
		EditText text = row(add, position).findViewById(R.id.edittext1);
		text.performClick();
		text.setText(value);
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
}
