package com.fenvotia.securepass;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devicehost.Device;

@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {
	
	private Device device;
	
	@Before
	public void start() {
		device = new Device();
	}
	
	@Test
	public void firstLaunchShowsDefaults() {
		MainActivity main = (MainActivity) device.launch();
		assertEquals(1, device.stack.size());
		assertEquals(0xFF1E88E5, ((ColorDrawable) main.findViewById(R.id.actionbar).getBackground()).getColor());
		assertEquals("14", ((EditText) main.findViewById(R.id.length)).getText().toString());
		for (int id : new int[] {R.id.lowercasecheckbox, R.id.uppercasecheckbox, R.id.numberscheckbox, R.id.symbolscheckbox, R.id.excludesimilarchars}) {
			assertTrue(((CheckBox) main.findViewById(id)).isChecked());
		}
		assertFalse(((CheckBox) main.findViewById(R.id.advancedsymbols)).isChecked());
	}
}
