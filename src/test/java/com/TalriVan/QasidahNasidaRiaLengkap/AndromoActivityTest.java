/*
 * Robolectric tests of the up navigation in the screen base class. Child lets each test set the
 * parent class names through a static field before the activity is built, and open builds the
 * activity and sets it up. One test checks that a declared parent shows the up arrow and that
 * pressing home starts MainActivity and finishes the screen. The other checks that ParentChecker
 * refuses unusable parent lists.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen whose parents the test chooses. */
    public static class Child extends AndromoActivity {
        /**
         * Static because Robolectric constructs the activity itself; each test sets it through
         * open before building.
         */
        static String[] parents = new String[0];

        @Override
        protected void setContentView() {
            setContentView(R.layout.activity_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    private static Child open(String... parents) {
        Child.parents = parents;
        return Robolectric.buildActivity(Child.class).setup().get();
    }

    @Test
    public void upLeadsToTheDeclaredParent() {
        Child child = open(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes));
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of stacking a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(child.isFinishing());
    }

    @Test
    public void parentCheckerRefusesWhatIsNotADeclaredParent() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // An empty name and the name of a class that is not an activity are both refused, and no
        // up arrow is shown.
        Child child = open("", ThemeUtils.class.getName());
        assertFalse(checker.isReachable(child, "material"));
        assertFalse((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // No parents at all, and a real parent checked with "holo" instead of "material", are
        // refused as well.
        assertFalse(checker.isReachable(open(), "material"));
        assertFalse(checker.isReachable(open(MainActivity.class.getName()), "holo"));
    }
}
