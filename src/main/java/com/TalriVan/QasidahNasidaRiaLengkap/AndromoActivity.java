/*
 * Base for the app's screens. onCreate calls the subclass's setContentView hook, then installs the
 * layout's toolbar as the action bar and shows the Up arrow when isParentReachable says so.
 * onPostCreate runs once the views exist and passes the theme's primary colour to
 * onToolbarSwatchReady. Pressing Up resolves the first parent class name that the package manager
 * knows, brings that activity forward and finishes this one. Subclasses change this flow by
 * overriding small boolean and string hooks; the defaults keep the toolbar on, name no parent and
 * are not detail screens.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. It sets the content view through the setContentView() hook, installs the
 * layout's toolbar and leads Up to the parent activity that the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go Up: only the toolbar's "material" arrow exists, and the
     * activity must name at least one parent that this app's manifest declares.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            // Any other style string, or an activity outside this hierarchy, always gives false,
            // so callers must pass "material" to get a real answer.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            return findParent((AndromoActivity) activity) != null;
        }

        /** The first declared parent class name, or null when there is none. */
        private static String findParent(AndromoActivity activity) {
            // The subclass supplies the names; the base returns an empty array, so without an
            // override the result is always null.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name == null || name.length() == 0) {
                        continue;
                    }
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, so a lookup that succeeds returns that name at once and later
                    // names are never tried.
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared: try the next name.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, before the toolbar lookup below, or findViewById
        // finds nothing.
        setContentView();

        // The screens set the toolbar title right after this, so the toolbar must be in place.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    // The arrow follows isParentReachable, which is false in the base, so only
                    // subclasses that override it show Up.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The subclass has inflated its views by now, so the toolbar colour is handed on as the only
     * swatch. -1 means no colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
        // The second value is always -1 from here; the audio screen's applyThemeColors reads -1 as
        // "take the colour from the theme".
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home button is handled here; every other item goes to the support
        // library.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        // A detail activity starts no parent and simply finishes, so it returns to whatever is
        // below it on the back stack.
        if (!isDetailActivity()) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses a running parent and removes the activities
                // above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        // finish runs on every path, including when no parent name resolves, so Up always closes
        // this screen.
        finish();
    }

    /**
     * Called from onCreate before the toolbar is looked up; the subclass calls setContentView(int)
     * here.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * String.valueOf turns a null title into the text "null", so this never returns null.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * The default type is the runtime class's simple name; subclasses may return a fixed label
     * instead.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * A new empty array each time, which makes findParent return null until a subclass supplies
     * names.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Empty in the base; onPostCreate calls it with the toolbar colour and -1.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** The stand-in ad host never reports late ads, so nothing here calls this. */
    public void onDelayedAdLoad() {
    }

    /**
     * The title shows in the toolbar because onCreate made it the support action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The base has no menu items of its own, so addBaseItems is ignored. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
