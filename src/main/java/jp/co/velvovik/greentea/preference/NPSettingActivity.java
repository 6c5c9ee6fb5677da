/*
 * Shows the settings from the preferences XML resource and handles two entries itself: one opens
 * the master password dialog and the other starts the backup screen.
 */
package jp.co.velvovik.greentea.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.dialog.MasterPasswordDialog;
import jp.co.velvovik.greentea.GRTBackup;
import jp.co.velvovik.greentea.notepad.R;

/**
 * Settings: every preference the memo screens read, the master password and the backup screen.
 */
public class NPSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// Returning true consumes the click for these two keys; every other preference falls
		// through to PreferenceActivity's own handling.
		if ("pref_mpwd".equals(preference.getKey())) {
			new MasterPasswordDialog(this, null).createDialog().show();
			return true;
		}
		if ("pref_backup".equals(preference.getKey())) {
			startActivity(new Intent(this, GRTBackup.class));
			return true;
		}
		return super.onPreferenceTreeClick(screen, preference);
	}
}
