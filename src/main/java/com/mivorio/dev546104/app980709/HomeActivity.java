/*
 * Builds a list from two parallel string arrays and starts the activity whose class name sits at
 * the tapped row's index.
 */
package com.mivorio.dev546104.app980709;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by title and opens the one tapped. The screens are named
 * in resources (R.array.home_screen_classes, R.array.home_screen_titles).
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);

		// classNames is final so the click listener can read it; its order must match
		// home_screen_titles, since a row's position indexes both arrays.
		final String[] classNames = getResources().getStringArray(R.array.home_screen_classes);
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.home_row,
				getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// A class name that matches no activity of the app makes startActivity throw
				// ActivityNotFoundException.
				intent.setClassName(HomeActivity.this, classNames[position]);
				startActivity(intent);
			}
		});
	}
}
