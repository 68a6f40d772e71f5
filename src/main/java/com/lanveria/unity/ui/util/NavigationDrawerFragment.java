/*
 * Fragment that fills the navigation drawer list and controls its opening and closing. Row 0 is an
 * account header built from the stored user name and email. Rows 1 to activityCount are screen
 * entries, shown in bold when the host activity is one of that row's classes. Later rows use the
 * bottom layout with an icon. The host must call initialize after its views exist; initialize
 * builds the ActionBarDrawerToggle that the menu, configuration and sync calls all depend on.
 * Clicks close the drawer and, after 200 ms, pass the raw position to a DrawerNavigator listener
 * that exists only while the fragment is attached.
 */
package com.lanveria.unity.ui.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.DrawerNavigator;
import com.lanveria.unity.ui.HomeActivity_;
import com.lanveria.unity.ui.inventory.EditItemActivity_;
import com.lanveria.unity.ui.inventory.JobInventoryActivity_;
import com.lanveria.unity.ui.jobs.CompleteJobActivity_;
import com.lanveria.unity.ui.jobs.EditJobActivity_;
import com.lanveria.unity.ui.jobs.JobActivity_;
import com.lanveria.unity.ui.jobs.JobStepActivity_;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.jobs.WorkflowsActivity_;
import com.lanveria.unity.ui.media.TagActivity_;
import com.lanveria.unity.ui.safety.SafetyActivity_;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class NavigationDrawerFragment extends Fragment {

    // Drawer list positions mapped to the activities whose entry is shown in bold
    private static Map<Integer, Class[]> activityMap = new HashMap<>();
    /**
     * Set to the map's size, 5, which is also the split between plain rows and bottom rows in
     * getView.
     */
    private static int activityCount;

    static {
        // Keys are list positions; the account header takes position 0, so keys start at 1.
        // Position 4 has no classes and is never bold.
        activityMap.put(1, new Class[]{HomeActivity_.class});
        activityMap.put(2, new Class[]{SafetyActivity_.class});
        activityMap.put(3, new Class[]{CompleteJobActivity_.class, EditJobActivity_.class, JobActivity_.class, JobsActivity_.class, JobStepActivity_.class, WorkflowsActivity_.class, JobInventoryActivity_.class, EditItemActivity_.class});
        activityMap.put(4, new Class[]{});
        activityMap.put(5, new Class[]{TagActivity_.class});

        activityCount = activityMap.size();
    }

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * A new DrawerNavigator is made on each attach and cleared on detach.
     */
    private NavigationListener listener;
    /**
     * Read from preferences in onCreate and set on the first user open; while it is true,
     * initialize never auto-opens.
     */
    private boolean userRemembered;
    private boolean drawerOpened;

    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The drawer is asked to close at once, but navigation waits 200 ms; listener and activity are
     * checked again inside the runnable because onDetach may have cleared them by then.
     */
    private void onDrawerItemSelected(final int position) {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);

        if (listener != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is read when the delayed runnable runs, not at click time.
                    FragmentActivity activity = getActivity();
                    if (listener != null && activity != null)
                        listener.onNavigate(activity, position);
                }
            }, 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle gets the first chance, so the home button opens and closes the drawer before
        // other items are checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_example) {
            Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        // False before initialize, while drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Same as initialize with auto-open turned off.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, boolean drawerIndicatorEnabled) {
        initialize(fragmentId, drawerLayout, drawerIndicatorEnabled, false);
    }

    /**
     * fragmentId is looked up in getActivity(), so the host's views must already exist. Auto-open happens
     * only when requested and the drawer has never been opened by the user.
     */
    public void initialize(int fragmentId, DrawerLayout drawerLayout, boolean drawerIndicatorEnabled, boolean autoOpen) {
        // The drawer view is the fragment's container in the host's layout, and it is the view
        // opened, closed and tested in isDrawerOpen.
        drawerView = getActivity().findViewById(fragmentId);

        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBarCompat();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);

                // Callbacks can arrive when isAdded() is false; they return before getActivity() is used.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // The first open is stored, so onCreate on later launches reads it and auto-open stops.
                if (!userRemembered) {
                    userRemembered = true;
                    PreferenceStore.put(NavigationDrawerFragment.this.getActivity(), "StateDrawerUserRemembered", true);
                }

                // Rebuilding the options menu lets onCreateOptionsMenu switch to the global menu
                // and a blank title.
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }


            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);


                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(drawerIndicatorEnabled);

        // Auto-opens only when the caller asks for it and the user has never opened the drawer
        // (drawerOpened is also checked).
        if (autoOpen && !userRemembered && !drawerOpened)
            this.drawerLayout.openDrawer(drawerView);

        // syncState is posted to the layout's queue, so it runs after the current work, including
        // the openDrawer call above.
        this.drawerLayout.post(new Runnable() {

            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });


        // Registering the toggle as the drawer's listener is what delivers the onDrawerOpened and
        // onDrawerClosed calls above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void syncDrawerState() {
        // Requires that initialize has already run, because drawerToggle is only assigned there.
        drawerToggle.syncState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = new DrawerNavigator();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize checks this flag for auto-open, so onCreate must have run before it.
        userRemembered = (PreferenceStore.get(getActivity(), "StateDrawerUserRemembered", false));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Like syncDrawerState, this needs drawerToggle from initialize.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null) {

            // When the drawer is open, the activity's items are replaced with the global menu and
            // the title is blanked; when it is closed, the activity's title is shown again.
            if (isDrawerOpen()) {
                menu.clear();
                inflater.inflate(R.menu.global, menu);

                ActionBar actionBar = getActionBarCompat();
                actionBar.setTitle("");
            } else {
                ActionBar actionBar = getActionBarCompat();
                actionBar.setTitle(getActivity().getTitle().toString());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView rootView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        final String[] titles = getResources().getStringArray(R.array.nav_drawer_titles);
        // Icons are indexed from 0 for the bottom rows only, not by list position.
        final TypedArray images = getResources().obtainTypedArray(R.array.nav_drawer_images);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActionBarCompat().getThemedContext(), R.layout.list_item_nav_drawer, android.R.id.text1, titles)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {



                // The header is inflated fresh on each call instead of reusing convertView; stored
                // name and email default to empty text.
                if (position == 0)
                {
                    View listItem = inflater.inflate(R.layout.layout_nav_drawer_account, null);

                    TextView userNameTextView = (TextView) listItem.findViewById(R.id.accountName);
                    TextView userEmailTextView = (TextView) listItem.findViewById(R.id.accountEmail);

                    userNameTextView.setText(PreferenceStore.get(getActivity(), "UserName", ""));
                    userEmailTextView.setText(PreferenceStore.get(getActivity(), "UserEmail", ""));

                    return listItem;
                }

                // Index below the account header
                int index = position - 1;
                View listItem;
                // With activityCount 5, positions 1 to 5 give index 0 to 4 and plain rows.
                // Position 6 gives index 5, a bottom row with the top divider and icon 0, and
                // position 7 gets icon 1.
                if (index < activityCount) {

                    listItem = inflater.inflate(R.layout.list_item_nav_drawer, null);

                } else {
                    listItem = inflater.inflate(R.layout.list_item_nav_drawer_bottom, null);

                    if (index == activityCount) {
                        listItem.findViewById(R.id.topDivider).setVisibility(View.VISIBLE);
                    }

                    ((ImageView) listItem.findViewById(R.id.listItemImageView)).setImageDrawable(images.getDrawable(index - activityCount));
                }

                TextView titleTextView = (TextView) listItem.findViewById(R.id.titleTextView);
                // Titles are indexed by position, so the titles array includes an entry for the
                // header slot at 0.
                titleTextView.setText(titles[position]);

                // isAssignableFrom is true when the host is the listed class or a subclass of it;
                // for example, a JobActivity_ host makes position 3 bold.
                if (activityMap.containsKey(position)) {
                    Class[] activityList = activityMap.get(position);

                    for (Class activity :  activityMap.get(position)) {
                        if (!activity.isAssignableFrom(getActivity().getClass()))
                            continue;

                        titleTextView.setTypeface(null, Typeface.BOLD);
                        break;
                    }
                }

                return listItem;
            }
        };

        rootView.setAdapter(adapter);
        rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw position goes through unchanged, including 0 for the header.
                onDrawerItemSelected(position);
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onAttach creates a new listener on the next attach.
        listener = null;
    }

    public interface NavigationListener {

        /**
         * position is the raw list position, with the account header at 0.
         */
        void onNavigate(FragmentActivity sender, int position);
    }
}
