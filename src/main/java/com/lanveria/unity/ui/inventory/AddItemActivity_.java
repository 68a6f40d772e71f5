/*
 * Connects AddItemActivity to R.layout.activity_add_item and routes its input. onCreate registers
 * this activity for view-change notices and runs the parent's onCreate, which turns on the up
 * arrow, before setting the layout. Each setContentView overload fires onViewChanged, which looks
 * up the eight form fields, hooks the save button to saveItem and calls setupForm. The home item
 * closes the screen, and AddItemIntentBuilder starts it by intent.
 */
package com.lanveria.unity.ui.inventory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Binds views after setContentView and routes the save button and the home item.
 */
public final class AddItemActivity_ extends AddItemActivity implements HasViews, OnViewChangedListener {
    /**
     * This is the notifier that the setContentView overloads fire to reach onViewChanged.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public AddItemActivity_() {
        super();
        new HashMap();
    }

    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static AddItemActivity_.AddItemIntentBuilder createIntentBuilder(Context context) {
        return new AddItemActivity_.AddItemIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this activity's notifier is current, initInjection registers the listener on it.
        // The previous notifier is restored so nothing outside this activity sees the swap.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Setting the layout triggers onViewChanged, so the fields are bound and setupForm has run
        // by the time onCreate returns.
        this.setContentView(R.layout.activity_add_item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // android.R.id.home is the up arrow enabled in AddItemActivity.onCreate; it finishes the
        // screen without saving, and other items go to the parent's handling.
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
    public void onViewChanged(HasViews holder) {
        this.nameEditText = (EditText)holder.internalFindViewById(R.id.nameEditText);
        this.codeEditText = (EditText)holder.internalFindViewById(R.id.codeEditText);
        this.identifierEditText = (EditText)holder.internalFindViewById(R.id.identifierEditText);
        this.descriptionEditText = (EditText)holder.internalFindViewById(R.id.descriptionEditText);
        this.locationEditText = (EditText)holder.internalFindViewById(R.id.locationEditText);
        this.notesEditText = (EditText)holder.internalFindViewById(R.id.notesEditText);
        this.urlEditText = (EditText)holder.internalFindViewById(R.id.urlEditText);
        this.itemTypeSpinner = (Spinner)holder.internalFindViewById(R.id.itemTypeSpinner);
        // The save button stays local because only its click is needed, and saveItem reads every
        // field bound above.
        Button saveButton = (Button)holder.internalFindViewById(R.id.saveButton);
        if(saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddItemActivity_.this.saveItem();
                }
            });
        }

        // This must follow the binding above, because setupForm sets the adapter on
        // itemTypeSpinner and selects its last entry, "other".
        this.setupForm();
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

    public static class AddItemIntentBuilder extends ActivityIntentBuilder<AddItemIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public AddItemIntentBuilder(Context context) {
            super(context, AddItemActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is checked first, then a platform fragment, so the result goes to
            // that fragment; next comes an Activity context, and otherwise a plain start with no
            // result. The support fragment call passes no options bundle.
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
    }
}
