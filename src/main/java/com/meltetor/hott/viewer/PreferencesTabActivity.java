/*
 * Builds the preferences screen as a row of icon-only tabs, each hosting the Preferences activity
 * started with a preference_type extra that holds the ordinal of one Preferences.Type. Eight tabs
 * are always added, four more when the stored protocol is the 115200 one, and the contest tab
 * last, for 9 or 13 tabs in all. The window title shows the announcement configuration passed by
 * the caller, and a fixed OK result is set before any tab is used.
 */
package com.meltetor.hott.viewer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import gde.device.meltetor.HoTTAdapter;

import java.util.Locale;

public class PreferencesTabActivity extends TabActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applies the stored orientation before the layout is set.
    setRequestedOrientation(Preferences.getScreenOrientation(this)); // set preset/saved orientation
    // TabActivity needs this layout to contain the TabHost that getTabHost returns below.
    setContentView(R.layout.preferences_tab_main);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
    	// The title reads the short app name, a dash, then the announcement_configuration extra;
    	// without extras the default title stays.
    	setTitle(String.format(Locale.getDefault(), "%s - %s", getResources().getString(R.string.app_name_short), extras.getString("announcement_configuration")));
      switch (extras.getInt("bluetooth_state")) { // currently unused
        default:
          break;
      }
    }

    TabHost tabHost = getTabHost();

    TabHost.TabSpec tabSpec = tabHost.newTabSpec("BASICS");
    // Every tab label is an empty string, so only the drawable identifies a tab.
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.maintenance));
    Intent intent1 = new Intent(this, Preferences.class);
    // The ordinal is passed, not the name, so reordering Preferences.Type changes which category
    // each tab opens.
    intent1.putExtra("preference_type", Preferences.Type.BASICS.ordinal());
    tabSpec.setContent(intent1);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("TABLEVIEW");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.view));
    Intent intent2 = new Intent(this, Preferences.class);
    intent2.putExtra("preference_type", Preferences.Type.VIEW.ordinal());
    tabSpec.setContent(intent2);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("CURVESVIEW");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.curves));
    Intent intent3 = new Intent(this, Preferences.class);
    intent3.putExtra("preference_type", Preferences.Type.CURVES.ordinal());
    tabSpec.setContent(intent3);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("MAPSVIEW");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.globus));
    Intent intent4 = new Intent(this, Preferences.class);
    intent4.putExtra("preference_type", Preferences.Type.MAPS.ordinal());
    tabSpec.setContent(intent4);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("TIME");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.time));
    Intent intent5 = new Intent(this, Preferences.class);
    intent5.putExtra("preference_type", Preferences.Type.TIME.ordinal());
    tabSpec.setContent(intent5);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("VARIO");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.vario));
    Intent intent6 = new Intent(this, Preferences.class);
    intent6.putExtra("preference_type", Preferences.Type.VARIO.ordinal());
    tabSpec.setContent(intent6);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("WARN");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.warn));
    Intent intent7 = new Intent(this, Preferences.class);
    intent7.putExtra("preference_type", Preferences.Type.WARNINGS.ordinal());
    tabSpec.setContent(intent7);
    tabHost.addTab(tabSpec);
    
    tabSpec = tabHost.newTabSpec("ANNOUNCE");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.announcements));
    Intent intent8 = new Intent(this, Preferences.class);
    intent8.putExtra("preference_type", Preferences.Type.ANNOUNCEMENTS.ordinal());
    tabSpec.setContent(intent8);
    tabHost.addTab(tabSpec);
    
    // The next-value and music tabs exist only for the 115200 protocol. Tab positions therefore depend
    // on the protocol, and the contest tab is always last.
    if(Preferences.getProtocolType(this) == HoTTAdapter.Protocol.TYPE_115200.ordinal()){
	    tabSpec = tabHost.newTabSpec("NEXT_SWITCH_1");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.next_value_switch1));
	    Intent intent10 = new Intent(this, Preferences.class);
	    intent10.putExtra("preference_type", Preferences.Type.NEXT_SWITCH_1.ordinal());
	    tabSpec.setContent(intent10);
	    tabHost.addTab(tabSpec);
	    
	    tabSpec = tabHost.newTabSpec("NEXT_SWITCH_2");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.next_value_switch2));
	    Intent intent11 = new Intent(this, Preferences.class);
	    intent11.putExtra("preference_type", Preferences.Type.NEXT_SWITCH_2.ordinal());
	    tabSpec.setContent(intent11);
	    tabHost.addTab(tabSpec);
	    
	    tabSpec = tabHost.newTabSpec("NEXT_SWITCH_3");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.next_value_switch3));
	    Intent intent12 = new Intent(this, Preferences.class);
	    intent12.putExtra("preference_type", Preferences.Type.NEXT_SWITCH_3.ordinal());
	    tabSpec.setContent(intent12);
	    tabHost.addTab(tabSpec);
	    
	    tabSpec = tabHost.newTabSpec("MUSIC");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.music));
	    Intent intentMusic = new Intent(this, Preferences.class);
	    intentMusic.putExtra("preference_type", Preferences.Type.MUSIC.ordinal());
	    tabSpec.setContent(intentMusic);
	    tabHost.addTab(tabSpec);
    }

    tabSpec = tabHost.newTabSpec("CONTEST");
    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.contest));
    Intent intent9 = new Intent(this, Preferences.class);
    intent9.putExtra("preference_type", Preferences.Type.CONTEST.ordinal());
    tabSpec.setContent(intent9);
    tabHost.addTab(tabSpec);
    
    // Set once in onCreate and never changed, so a caller that started this screen for a result
    // always gets OK with connectivity set to true, whatever was edited.
    Intent editPrefIntent = new Intent();
    editPrefIntent.putExtra("connectivity", "true");
    setResult(Activity.RESULT_OK, editPrefIntent);
  }
}
