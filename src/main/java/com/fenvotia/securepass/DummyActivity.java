package com.fenvotia.securepass;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the clear-clipboard notification with the extra "action" "protect clipboard": it
 * empties the clipboard, removes notification 1, says so briefly and closes.
 */
public class DummyActivity extends AppCompatActivity {
	
	private String action = "";
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.dummy);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
	}
	
	private void initializeLogic() {
		action = getIntent().getStringExtra("action");
		if ("protect clipboard".equals(action)) {
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", ""));
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
			SketchwareUtil.showMessage(getApplicationContext(), "Clipboard cleared");
		}
		finish();
	}
	
}
