/*
 * Base activity that attaches the NavigationDrawerFragment declared in its layout and sets its
 * action bar while the drawer is closed. attachDrawer must run after the layout is set; it also
 * captures the title that setupActionBar shows. A confirmed PIN from the sign-out dialog, seen as
 * request code 17782 with RESULT_OK, logs the user out; other results go to the superclass.
 */
package com.lanveria.unity.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanveria.unity.R;
import com.lanveria.unity.status.Provisioner;

@SuppressWarnings("deprecation")
public abstract class NavDrawerActivity extends AppCompatActivity {
    private NavigationDrawerFragment drawerFragment;
    private String title;
    /**
     * Uses the title captured in attachDrawer, so the title is null if the drawer was never
     * attached.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_bar);
        actionBar.setTitle(title);
    }

    protected void setupDrawer(boolean drawerIndicatorEnabled) {
        // The flag is passed as drawerIndicatorEnabled, and auto-open is always false from here.
        attachDrawer(drawerIndicatorEnabled,false);
    }

    @SuppressWarnings("WeakerAccess")
    protected void attachDrawer(boolean drawerIndicatorEnabled, boolean autoOpen)
    {
        // The layout must hold the drawer fragment at this id; initialize is called on the result
        // without a null check.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        drawerFragment.initialize(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), drawerIndicatorEnabled, autoOpen);

        title = getTitle().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PIN confirmed from the sign-out dialog
        if (requestCode == 17782 && resultCode == Activity.RESULT_OK) {
            Provisioner.logout(this);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With the drawer closed the bar is set up and true is returned without calling super;
        // when the drawer is open, or there is no drawer, the superclass builds the menu.
        if (drawerFragment != null && !drawerFragment.isDrawerOpen()) {

            setupActionBar();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the activity's state is restored, so the drawer indicator matches whether the
        // drawer is open.
        if (drawerFragment != null) drawerFragment.syncDrawerState();
    }
}
