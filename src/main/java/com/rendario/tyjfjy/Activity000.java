/*
 * Builds a tappable list of the app's own declared activities, leaving this one out, and launches
 * the tapped entry by class name. The class names and their titles are added in the same loop, so
 * a list position indexes both lists.
 */
package com.rendario.tyjfjy;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the player screens that the manifest declares, by their titles, and
 * opens the one tapped. The screens name it as their parent (activity_000_classes).
 */
public class Activity000 extends ListActivity {
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // The match is on the exact class name, so only this launcher is left off its own
                // list.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(getString(info.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // setClassName with this context uses the app's own package, so the stored fully qualified
        // name is enough.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
