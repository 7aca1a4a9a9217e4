/*
 * Checks the launcher. Its title is the app name, its ListView holds the nine collection titles in
 * order, and a click records an intent for the matching activity class in this package.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheNineCollectionsAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        int[] titles = {R.string.Audio332469_activity_title, R.string.Audio332470_activity_title,
                R.string.Audio332471_activity_title, R.string.Audio332472_activity_title,
                R.string.Audio332473_activity_title, R.string.Audio332474_activity_title,
                R.string.Audio332475_activity_title, R.string.Audio332476_activity_title,
                R.string.Audio332477_activity_title};
        // Count and order must both match: position i shows the ith title, from Audio332469 first
        // to Audio332477 last.
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), adapter.getItem(i));
        }

        // Position 4 is the fifth entry, so it opens Audio332473; the activity is not created,
        // only the started intent is recorded.
        shadowOf(list).performItemClick(4);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
        assertEquals("com.TalriVan.QasidahNasidaRiaLengkap.Audio332473", started.getComponent().getClassName());
    }
}
