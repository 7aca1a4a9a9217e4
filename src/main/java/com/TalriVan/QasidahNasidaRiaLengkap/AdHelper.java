/*
 * Gives screens the same ad entry points while showing no ads: loadAd empties the ad container and
 * hides it, and resume does nothing.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ads and keeps the ad
 * container hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        // A null container is ignored, so callers can pass the result of findViewById straight
        // through.
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** There is no ad session to resume. */
    public static void resume() {
    }
}
