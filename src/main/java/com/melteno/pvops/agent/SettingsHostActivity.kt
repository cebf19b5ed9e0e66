/*
 * Hosts SettingsFragment in one container under an action bar with an up arrow; up navigation
 * simply finishes the activity.
 */
package com.melteno.pvops.agent

import android.os.Bundle

class SettingsHostActivity : ScaledActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_host)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.profile_connect_fix)
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingsHost, SettingsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
