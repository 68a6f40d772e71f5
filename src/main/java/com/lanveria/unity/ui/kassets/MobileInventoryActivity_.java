/*
 * Subclass of MobileInventoryActivity that binds its views, click handler and menu through the
 * AndroidAnnotations view-notification API. onCreate makes this activity's notifier current while
 * the superclass runs, then sets the layout. Each setContentView overload notifies that notifier,
 * which calls onViewChanged to bind statusText, progressBar and actionButton, attach the download
 * handler and call setUpTitle. The nested builder starts the activity for a result from a support
 * fragment, a plain fragment, an activity or a bare context, in that order of preference.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.view.HasViews;

import java.util.HashMap;

public final class MobileInventoryActivity_
    extends MobileInventoryActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

    public MobileInventoryActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so that registerOnViewChangedListener in
        // injectExtras_ attaches to it. The previous notifier is restored right after
        // super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectExtras_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the notifier is restored still reaches onViewChanged, because
        // setContentView notifies onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_mobile_inventory);
    }

    private void injectExtras_(Bundle extras) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout change rebinds the fields and click handler and calls setUpTitle again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the layout lacks that id; the click handler is attached only
        // when the button is found.
        statusText = ((TextView) hasViews.internalFindViewById(R.id.messageTextView));
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        Button button = ((Button) hasViews.internalFindViewById(R.id.downloadButton));
        actionButton = button;
        if (button!= null) {
            button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The qualified this calls the activity's method, not one on the anonymous
                    // listener.
                    MobileInventoryActivity_.this.startInventoryUpdate();
                }

            }
            );
        }
        setUpTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mobile_inventory, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            case R.id.downloadInventory:
                // The menu entry calls startBackgroundWork, whereas the download button calls
                // startInventoryUpdate.
                startBackgroundWork();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static MobileInventoryActivity_.MobileInventoryIntentBuilder createIntentBuilder(Context context) {
        return new MobileInventoryActivity_.MobileInventoryIntentBuilder(context);
    }

    public static class MobileInventoryIntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<MobileInventoryActivity_.MobileInventoryIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public MobileInventoryIntentBuilder(Context context) {
            super(context, MobileInventoryActivity_.class);
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes priority, so the result is delivered to that fragment
            // rather than to its activity.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // With an Activity context the result comes back to that activity's
                    // onActivityResult. Any other context cannot receive results, so the code
                    // falls back to startActivity and the request code is dropped.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

    }

}
