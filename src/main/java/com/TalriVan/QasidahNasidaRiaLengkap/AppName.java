/*
 * Resolves the text that share messages fall back to: a given string resource when it exists,
 * otherwise the application's label as loaded by the package manager.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;
import android.content.res.Resources;

/**
 * The name that a share text falls back to when no track gives one: the app's own label.
 */
public final class AppName {
    private AppName() {
    }

    /** The string resource of the app's label; never -1, which the screens read as "not looked up yet". */
    public static int getDefaultNameResId(Context context) {
        // labelRes is 0 when the manifest label is not a resource, and then R.string.app_name is
        // returned.
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The string nameResId names, or the app's label when it names no string. */
    public static String getName(Context context, int nameResId) {
        // Both 0 and -1 mean no resource was given, so no lookup is tried for them.
        if (nameResId != 0 && nameResId != -1) {
            try {
                return context.getString(nameResId);
            } catch (Resources.NotFoundException e) {
                // Not a string: fall back to the label below.
            }
        }
        // Reached for 0, -1 and any id that is not a string resource; loadLabel works even when
        // the label is a literal.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
