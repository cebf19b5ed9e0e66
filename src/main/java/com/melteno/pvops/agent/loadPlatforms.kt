/*
 * Loads account features, then workshop platforms, painting the settings screen after each step.
 */
package com.melteno.pvops.agent

import android.content.Context

internal suspend fun SettingsFragment.loadPlatforms(app: Context) {
    val features = ApiClient.accountFeatures(app)
    // Saved before the view check, so features are stored even if the screen has already closed.
    ApiClient.persistOfficialFeatures(app, features)
    if (_binding == null || !isAdded) return
    paintOpenPlatforms()
    val result = ApiClient.fetchWorkshopPlatforms(app)
    if (_binding == null || !isAdded) return
    applyPlatforms(result)
}
