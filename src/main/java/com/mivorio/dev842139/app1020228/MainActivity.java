/*
 * Each class name is turned into a title string resource, and the titles are shown in a bare
 * ListView whose positions match the array.
 */
package com.mivorio.dev842139.app1020228;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the sections of R.array.activity_000_classes and opens the one tapped. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // For example, "a.b.PlayerActivity" gives "PlayerActivity", which is looked up as the
            // string PlayerActivity_activity_title. Each listed class needs that string, since
            // getIdentifier returns 0 otherwise and getString then throws.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // titles and classNames share indices, so the tapped position also picks the class
                // to start.
                startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
            }
        });
        setContentView(list);
    }
}
