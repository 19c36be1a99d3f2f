package com.zallania.northamerica;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The font-size preference screen. GuideActivity and HelpActivity read the chosen size from the
 * default shared preferences under "fontsize".
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
