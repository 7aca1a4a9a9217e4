/*
 * Fills a list from the launcher_titles array and, on a tap, starts the activity whose class name
 * sits at the same position in launcher_classes.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, and the parent that every collection screen goes Up to. It lists the nine
 * collections and opens the chosen one.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.app_name);

        // The titles and the screen classes are parallel arrays, in class-number order.
        final String[] screens = getResources().getStringArray(R.array.launcher_classes);
        // screens is final so the anonymous click listener below can read it.
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the titles adapter, so both arrays must line up one to one;
                // a class name the manifest does not declare makes startActivity throw
                // ActivityNotFoundException.
                startActivity(new Intent().setClassName(MainActivity.this, screens[position]));
            }
        });
    }
}
