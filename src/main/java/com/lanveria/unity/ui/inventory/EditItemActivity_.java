/*
 * Connects EditItemActivity to R.layout.activity_edit_item and supplies the item to edit. Before
 * the parent's onCreate, onCreate reads the "itemId" extra and registers for view-change notices,
 * and then it sets the layout. Setting the layout fires onViewChanged, which binds six views,
 * hooks the save button to saveItem and calls setupScreen, which loads the item by itemId. The
 * order matters: itemId must be set before the layout goes in, or loadItem looks up an unset id.
 * EditItemIntentBuilder builds the starting intent and writes the extra.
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
import android.widget.EditText;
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

/**
 * Binds views after setContentView, reads the itemId extra, and routes the save button and the
 * home item.
 */
public final class EditItemActivity_ extends EditItemActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public EditItemActivity_() {
        super();
        new HashMap();
    }

    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // This runs before setContentView in onCreate, because onViewChanged calls setupScreen and
        // loadItem uses itemId right away.
        this.readItemIdExtra();
    }

    private void readItemIdExtra() {
        Bundle extras = this.getIntent().getExtras();
        // Without the extra, itemId keeps its earlier value: null on a fresh start, or the last id
        // read when setIntent brings an intent that lacks it.
        if(extras != null && extras.containsKey("itemId")) {
            this.itemId = extras.getString("itemId");
        }

    }

    public static EditItemActivity_.EditItemIntentBuilder createIntentBuilder(Context context) {
        return new EditItemActivity_.EditItemIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Setting the layout fires onViewChanged, so if loadItem finds no item, finish is called
        // from inside this call.
        this.setContentView(R.layout.activity_edit_item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // android.R.id.home is the up arrow enabled in EditItemActivity.onCreate; it leaves
        // without saving any edits.
        if (itemId == android.R.id.home) {
            this.closeScreen();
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
        // This keeps itemId in step with the intent the activity now holds. The item shown is not
        // reloaded here, because loadItem runs from setupScreen in onViewChanged.
        super.setIntent(newIntent);
        this.readItemIdExtra();
    }

    @Override
    public void onViewChanged(HasViews holder) {
        this.titleTextView = (TextView)holder.internalFindViewById(R.id.titleTextView);
        this.subtitleTextView = (TextView)holder.internalFindViewById(R.id.subtitleTextView);
        // The layout id for this field is inventoryImageView, not itemImageView.
        this.itemImageView = (ImageView)holder.internalFindViewById(R.id.inventoryImageView);
        this.quantityEditText = (EditText)holder.internalFindViewById(R.id.quantityEditText);
        this.priceEditText = (EditText)holder.internalFindViewById(R.id.priceEditText);
        this.mobileUserNotesEditText = (EditText)holder.internalFindViewById(R.id.mobileUserNotesEditText);
        Button saveButton = (Button)holder.internalFindViewById(R.id.saveButton);
        if(saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditItemActivity_.this.saveItem();
                }
            });
        }

        // This runs once the views are bound, since loadItem in setupScreen writes into all of
        // them.
        this.setupScreen();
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

    public static class EditItemIntentBuilder extends ActivityIntentBuilder<EditItemIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public EditItemIntentBuilder(Context context) {
            super(context, EditItemActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is checked first, then a platform fragment, so the result goes to
            // that fragment; next comes an Activity context, and otherwise a plain start with no
            // result.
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

        /**
         * It returns this builder, so the call can be chained before starting the activity.
         */
        public EditItemActivity_.EditItemIntentBuilder setItemId(String itemId) {
            // The "itemId" key must match readItemIdExtra.
            super.extra("itemId", itemId);
            return this;
        }
    }
}
