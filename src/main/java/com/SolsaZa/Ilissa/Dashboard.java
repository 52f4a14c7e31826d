/*
 * Lists six entry titles read from string resources; a tap passes the matching entry name and the
 * package name to ActivityLauncher.
 */
package com.SolsaZa.Ilissa;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start: lists the four audio screens and the two store links; a tap opens the entry.
 */
public class Dashboard extends SherlockListActivity {
    /**
     * ENTRIES and TITLES are parallel: row i shows TITLES[i] and opens ENTRIES[i], so both must
     * keep the same order and length.
     */
    private static final String[] ENTRIES = {
        "Audio117121", "Audio117122", "Audio117127", "Audio117128", "Market90767", "Market91047"
    };
    private static final int[] TITLES = {
        R.string.Audio117121_title, R.string.Audio117122_title, R.string.Audio117127_title,
        R.string.Audio117128_title, R.string.Market90767_title, R.string.Market91047_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes ENTRIES directly, e.g. the fifth row (position 4) gives
        // "Market90767".
        ActivityLauncher.launchActivityByName(this, ENTRIES[position], getPackageName());
    }
}
