package co.com.fentator.commons.util;

/**
 * Looks up the app's texts and resources by name. of() is null until setInstance is called.
 */
public abstract class ResourceLookup {

    private static ResourceLookup instance = null;

    public static ResourceLookup of() {
        return instance;
    }

    public static void setInstance(ResourceLookup lookup) {
        instance = lookup;
    }

    /**
     * The string resource named key; throws when there is none.
     */
    public abstract String translate(String key);

    public abstract String getString(int resId);

    /**
     * The string resource of that name; throws when there is none.
     */
    public abstract String getString(String resName);

    public abstract String getAppName();

    public abstract String getAppSubtitle();

    /**
     * Makes sure the app's base folder exists; logging writes under it.
     */
    public abstract void prepare();

    /**
     * The drawable or mipmap id of that name, 0 when missing.
     */
    public abstract int getResourceId(String name);
}
