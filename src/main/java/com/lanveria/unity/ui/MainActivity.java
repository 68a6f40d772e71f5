package com.lanveria.unity.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanveria.unity.R;
import com.lanveria.unity.ui.util.NavigationDrawerFragment;

public class MainActivity extends AppCompatActivity {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment drawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #setupActionBar()}.
	 */
	private CharSequence title;

	public void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		title = getTitle();

		// Set up the drawer.
		drawerFragment.setup(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout), true);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		if (!drawerFragment.isDrawerOpen()) {
		    // Only show items in the action bar relevant to this screen
		    // if the drawer is not showing. Otherwise, let the drawer
		    // decide what to show in the action bar.
		    getMenuInflater().inflate(R.menu.main, menu);
		    setupActionBar();
		    return true;
		}
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
