/*
 * Wires ItemActivity to its layout, itemId extra and menu. onCreate swaps in this class's view
 * notifier, reads the itemId extra, runs the parent onCreate, restores the previous notifier and
 * then sets the content view. That content view call reaches onViewChanged, which binds the view
 * fields, hooks the add and remove buttons to editForJob and deleteItem, and sets the title. The
 * bound views are therefore ready before onResume calls loadItem. ItemIntentBuilder builds the
 * launching intent with the itemId extra that readItemIdExtra reads.
 */
package com.lanveria.unity.ui.inventory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class ItemActivity_ extends ItemActivity implements HasViews, OnViewChangedListener {
    /**
     * Receives the notification that each setContentView overload sends.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ItemActivity_() {
        super();
        new HashMap();
    }

    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.readItemIdExtra();
    }

    private void readItemIdExtra() {
        Bundle extras = this.getIntent().getExtras();
        // itemId changes only when the key is present. A missing key leaves it as it was, and
        // loadItem then finishes if no item matches.
        if(extras != null && extras.containsKey("itemId")) {
            this.itemId = extras.getString("itemId");
        }

    }

    public static ItemActivity_.ItemIntentBuilder intentBuilder(Context context) {
        return new ItemActivity_.ItemIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        // The view fields are still null while the parent onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Binds the views through onViewChanged.
        this.setContentView(R.layout.activity_item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the edit entry opens the editor for this item; other ids go
        // to the parent.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.closeScreen();
            return true;
        }
        if (itemId == R.id.editItem) {
            this.openEditor();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads itemId whenever the intent is replaced.
        this.readItemIdExtra();
    }

    @Override
    public void onViewChanged(HasViews holder) {
        // Missing views stay null, and only the two job buttons are null-checked before listeners
        // are set.
        this.titleTextView = (TextView)holder.internalFindViewById(R.id.titleTextView);
        this.subtitleTextView = (TextView)holder.internalFindViewById(R.id.subtitleTextView);
        this.codeTextView = (TextView)holder.internalFindViewById(R.id.codeTextView);
        this.identifierTextView = (TextView)holder.internalFindViewById(R.id.identifierTextView);
        this.notesTextView = (TextView)holder.internalFindViewById(R.id.itemNotesTextView);
        this.quantityPriceTextView = (TextView)holder.internalFindViewById(R.id.quantityPriceTextView);
        this.mobileUserNotesTextView = (TextView)holder.internalFindViewById(R.id.mobileUserNotesTextView);
        this.itemImageView = (ImageView)holder.internalFindViewById(R.id.inventoryImageView);
        this.addJobItemButton = (Button)holder.internalFindViewById(R.id.addJobItemButton);
        this.removeJobItemButton = (Button)holder.internalFindViewById(R.id.removeJobItemButton);
        this.openAttachmentButton = (Button)holder.internalFindViewById(R.id.openAttachmentButton);
        this.addToJobButton = (Button)holder.internalFindViewById(R.id.addToJobButton);
        if(this.addJobItemButton != null) {
            // bindItem sets the enabled state later, and the click handler also returns early in
            // the disabled cases.
            this.addJobItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemActivity_.this.editForJob();
                }
            });
        }

        if(this.removeJobItemButton != null) {
            this.removeJobItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemActivity_.this.deleteItem();
                }
            });
        }

        // Runs last, once the views are bound.
        this.setupTitle();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }

    public static class ItemIntentBuilder extends ActivityIntentBuilder<ItemIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public ItemIntentBuilder(Context context) {
            super(context, ItemActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the plain fragment, then the activity, so the
            // result returns to the caller. A plain context starts the screen without a result.
            if(this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else if(this.fragment != null) {
                this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
            } else if(this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
            } else {
                this.context.startActivity(this.intent, this.lastOptions);
            }

            return new PostActivityStarter(this.context);
        }

        public ItemActivity_.ItemIntentBuilder setItemId(String itemId) {
            // The key matches the one readItemIdExtra reads.
            super.extra("itemId", itemId);
            return this;
        }
    }
}
