package com.fenvotia.securepass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Opened from AddActivity's icon. A tap on an icon stores its PNG bytes (Base64.DEFAULT) as
 * "selected icon" in temp, "No icon" stores "", and the screen closes; AddActivity reads the
 * value in onStart.
 */
public class ChoosesiconActivity extends AppCompatActivity {
	
	private ImageView back;
	private TextView title;
	private ImageView icon1;
	private ImageView icon2;
	private ImageView icon3;
	private ImageView icon4;
	private Button noiconbtn;
	private SharedPreferences temp;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.choosesicon);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		icon1 = (ImageView) findViewById(R.id.icon1);
		icon2 = (ImageView) findViewById(R.id.icon2);
		icon3 = (ImageView) findViewById(R.id.icon3);
		icon4 = (ImageView) findViewById(R.id.icon4);
		noiconbtn = (Button) findViewById(R.id.noiconbtn);
		temp = getSharedPreferences("temp", Activity.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		icon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_key);
			}
		});
		
		icon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_mail);
			}
		});
		
		icon3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_bank);
			}
		});
		
		icon4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_SelectIcon(R.drawable.icon_game);
			}
		});
		
		noiconbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				temp.edit().putString("selected icon", "").commit();
				finish();
			}
		});
	}
	
	private void initializeLogic() {
		title.setText("Choose Icon");
	}
	
	
	private void _SelectIcon(final int _resource) {
		try {
			InputStream stream = getResources().openRawResource(_resource);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			stream.close();
			temp.edit().putString("selected icon", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
		finish();
	}
	
}
