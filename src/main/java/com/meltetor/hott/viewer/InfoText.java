/*
 * Shows the info screen in the orientation chosen in the preferences and fills its version line
 * with a localized label followed by the package's version name.
 */
package com.meltetor.hott.viewer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class InfoText extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		
		setContentView(R.layout.info);

		try {
			TextView textViewWidget = (TextView) findViewById(R.id.info_version);
			textViewWidget.setText(getResources().getString(R.string.info_text_version)+" "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version line keeps the text from the layout.
			;
		}
	}
}
