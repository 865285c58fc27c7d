package com.fenvotia.securepass;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the app's name and "Version <versionName> (<versionCode>)" from the package info.
 */
public class AboutActivity extends AppCompatActivity {
	
	private String version = "";
	private double versionCode = 0;
	
	private ImageView back;
	private TextView title;
	private TextView versiontxt;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.about);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		versiontxt = (TextView) findViewById(R.id.versiontxt);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
	}
	
	private void initializeLogic() {
		title.setText("About");
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
			versionCode = pinfo.versionCode;
		}catch (Exception e) {
		}
		versiontxt.setText("Version ".concat(version.concat(" (".concat(String.valueOf((long)(versionCode)).concat(")")))));
	}
	
}
