/*
 * Declares typed getters and setters for named settings, plus the app's version name and first
 * install time. A single static instance is installed through setInstance, and each getter takes a
 * default argument alongside its key.
 */
package co.com.fentator.commons.util;

import java.util.Set;

/**
 * Key/value settings store.
 */
public abstract class SettingsManager {

    /**
     * Each setInstance call replaces this instance for all callers.
     */
    private static SettingsManager instance = null;

    public static SettingsManager getInstance() {
        return instance;
    }

    public static void setInstance(SettingsManager manager) {
        instance = manager;
    }

    public abstract void putString(String name, String value);

    public abstract void putBoolean(String key, boolean value);

    public abstract void putInt(String key, int value);

    public abstract void putLong(String key, long value);

    public abstract void putFloat(String key, float value);

    public abstract Set<String> getStringSet(String name, Set<String> defaultValue);

    public abstract String getString(String name, String def);

    public abstract boolean getBoolean(String key, boolean def);

    public abstract int getInt(String key, int def);

    public abstract long getLong(String key, long def);

    public abstract float getFloat(String key, float def);

    public abstract String getVersionName();

    public abstract long getFirstInstallTime();
}
