/*
 * Implements SettingsManager on the app's default SharedPreferences, and reads version data from
 * the PackageManager. Each put opens its own editor and saves with apply, so the new value can be
 * read back at once while the disk write happens later. Each get returns the caller's default when
 * the key is absent.
 */
package co.com.fentator.commons.bootstrap.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.SettingsManager;

import java.util.Set;

/**
 * Settings manager backed by the default shared preferences.
 */
public class AndroidSettingsManager extends SettingsManager {

    protected Context context = null;
    /**
     * The default preferences of the app, so keys written here share one namespace with anything
     * else that uses them.
     */
    protected SharedPreferences prefs;

    public AndroidSettingsManager(final Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        Logger.warn("AndroidSettingsManager", "SettingsManager created");
    }

    @Override
    public void putString(final String name, final String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(name, value);
        // apply writes to disk in the background and reports no failure; two puts in a row are two
        // separate edits.
        editor.apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public Set<String> getStringSet(final String name, final Set<String> defaultValue) {
        // SharedPreferences does not allow the returned set to be changed; copy it before editing
        // and store it again.
        return this.prefs.getStringSet(name, defaultValue);
    }

    @Override
    public String getString(final String name, final String def) {
        return this.prefs.getString(name, def);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return this.prefs.getBoolean(key, def);
    }

    @Override
    public int getInt(String key, int def) {
        return this.prefs.getInt(key, def);
    }

    @Override
    public long getLong(String key, long def) {
        // Reading a key with a getter of another type throws ClassCastException; a value stored
        // with putInt must be read with getInt, not getLong.
        return this.prefs.getLong(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return this.prefs.getFloat(key, def);
    }

    /**
     * Flags 0 ask for the basic package data only; null means this app's own package was not
     * found.
     */
    protected PackageInfo getPackageInfo() {
        try {
            PackageManager manager = this.context.getPackageManager();
            return manager.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    @Override
    public String getVersionName() {
        PackageInfo info = this.getPackageInfo();
        if (info == null) {
            // Callers must allow for null when the package info can't be read.
            return null;
        }

        return info.versionName;
    }

    @Override
    public long getFirstInstallTime() {
        PackageInfo info = this.getPackageInfo();
        if (info == null) {
            // 0 stands for unknown; otherwise the value is milliseconds since the epoch.
            return 0;
        }

        return info.firstInstallTime;
    }
}
