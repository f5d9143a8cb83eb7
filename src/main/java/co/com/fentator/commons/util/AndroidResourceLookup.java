/*
 * Implements ResourceLookup on an Android Context. Strings are found by name through
 * Resources.getIdentifier in the app's own package, image ids are looked up as drawables and then
 * as mipmaps, and the asset manager is exposed for readers such as InterpretationDatabase.
 */
package co.com.fentator.commons.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

/**
 * ResourceLookup on the app's Android resources.
 */
public class AndroidResourceLookup extends ResourceLookup {

    private Context context = null;

    public AndroidResourceLookup(Context context) {
        this.context = context;
    }

    @Override
    public String translate(String key) {
        // Same lookup as getString by name, so a key with no string also throws here.
        return getString(key);
    }

    @Override
    public String getString(int resId) {
        return context.getString(resId);
    }

    @Override
    public String getString(String resName) {
        // An id of 0 (no such string) makes getString throw Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(resName, "string", context.getPackageName()));
    }

    @Override
    public String getAppName() {
        return getString("app_name");
    }

    @Override
    public String getAppSubtitle() {
        return getString("app_subtitle");
    }

    @Override
    public void prepare() {
        // StorageUtils builds this path from app_name, so ResourceLookup.of() must already be set
        // when prepare runs.
        new File(StorageUtils.getBaseDirectory()).mkdirs();
    }

    @Override
    public int getResourceId(String name) {
        // The result is 0 only when neither a drawable nor a mipmap has that name; a drawable wins
        // when both exist.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id;
    }

    public AssetManager getAssets() {
        return context.getAssets();
    }
}
