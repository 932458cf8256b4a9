/*
 * Keeps CountingMode's flags in SharedPreferences; adopted defaults to false, and adoptFast writes
 * the mode key and adopted marker in one synchronous commit, returning whether it succeeded.
 */
package com.draretra.frytally;

import android.content.SharedPreferences;

class MainActivityPreferences implements CountingMode.Preferences {
	final MainActivity activity;
	final SharedPreferences preferences;

	MainActivityPreferences(MainActivity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}

	@Override
	public boolean adopted() {
		return preferences.getBoolean(CountingMode.ADOPTED, false);
	}

	@Override
	public boolean adoptFast() {
		return preferences.edit().putBoolean(CountingMode.KEY, true)
				.putBoolean(CountingMode.ADOPTED, true).commit();
	}

}
