/*
 * Subclass of EditJobActivity that reads the job id from the launch intent, inflates the edit-job
 * layout, binds every input and label, and routes the options menu to the base class's cancel,
 * close and save actions. onCreate makes this instance's notifier current while init_ registers it
 * as a view listener, so that the later setContentView call fires onViewChanged. That callback
 * binds the views and then calls setupTitle and populateFields in that order. The nested builder
 * puts the job id into an intent under the same key loadExtras reads.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class EditJobActivity_ extends EditJobActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Notifier that setContentView fires; it holds only this activity as listener, registered during
   * init_.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  public EditJobActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier must be swapped in before init_ so registerOnViewChangedListener attaches to
    // this activity's injector, then restored after super.onCreate; setContentView runs last, so
    // views are bound only once the base onCreate has finished.
    OnViewChangedNotifier previousInjector_ = OnViewChangedNotifier.replaceNotifier(injector);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector_);
    setContentView(R.layout.activity_edit_job);
  }

  private void init_(final Bundle savedInstanceState) {

    OnViewChangedNotifier.registerOnViewChangedListener(this);
    loadExtras();
  }

  /**
   * Overwrites jobId only when the key is present, so an intent without it keeps the previous
   * value, which is null on first launch.
   */
  private void loadExtras() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      return;
    }

    if (extras.containsKey("jobId")) {
      this.jobId = extras.getString("jobId");
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-reading extras here lets a replacement intent update jobId without recreating the
    // activity.
    super.setIntent(newIntent);
    loadExtras();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(android.view.View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // Each lookup returns null when the id is absent from the inflated layout, leaving that field
    // null.
    this.jobIdentifierInput = ((EditText) finder.internalFindViewById(R.id.editJobIdentifierEditText));
    this.customerNameInput = ((EditText) finder.internalFindViewById(R.id.editJobCustomerNameEditText));
    this.addressInput = ((EditText) finder.internalFindViewById(R.id.editJobAddressEditText));
    this.accessNotesInput = ((EditText) finder.internalFindViewById(R.id.editJobAccessNotesEditText));
    this.postcodeInput = ((EditText) finder.internalFindViewById(R.id.editJobPostcodeZipEditText));
    this.contactNameInput = ((EditText) finder.internalFindViewById(R.id.editJobContactNameEditText));
    this.contactNumber1Input = ((EditText) finder.internalFindViewById(R.id.editJobContactNumber1EditText));
    this.email1Input = ((EditText) finder.internalFindViewById(R.id.editJobEmail1EditText));
    this.durationHoursInput = ((EditText) finder.internalFindViewById(R.id.editJobDurationHoursEditText));
    this.durationMinutesInput = ((EditText) finder.internalFindViewById(R.id.editJobDurationMinutesEditText));
    this.contactNumber2Input = ((EditText) finder.internalFindViewById(R.id.editJobContactNumber2EditText));
    this.email2Input = ((EditText) finder.internalFindViewById(R.id.editJobEmail2EditText));
    this.notesInput = ((EditText) finder.internalFindViewById(R.id.editJobNotesEditText));
    this.jobIdentifierLabel = ((TextView) finder.internalFindViewById(R.id.editJobIdentifierTextView));
    this.customerNameLabel = ((TextView) finder.internalFindViewById(R.id.editJobCustomerNameTextView));
    this.addressLabel = ((TextView) finder.internalFindViewById(R.id.editJobAddressTextView));
    this.accessNotesLabel = ((TextView) finder.internalFindViewById(R.id.editJobAccessNotesTextView));
    this.postcodeLabel = ((TextView) finder.internalFindViewById(R.id.editJobPostcodeZipTextView));
    this.contactNameLabel = ((TextView) finder.internalFindViewById(R.id.editJobContactNameTextView));
    this.contactNumberLabel = ((TextView) finder.internalFindViewById(R.id.editJobContactNumber1TextView));
    this.emailLabel = ((TextView) finder.internalFindViewById(R.id.editJobEmail1TextView));
    this.durationLabel = ((TextView) finder.internalFindViewById(R.id.editJobDurationTextView));
    this.contactNumber2Label = ((TextView) finder.internalFindViewById(R.id.editJobContactNumber2TextView));
    this.email2Label = ((TextView) finder.internalFindViewById(R.id.editJobEmail2TextView));
    this.notesLabel = ((TextView) finder.internalFindViewById(R.id.editJobNotesTextView));
    // Runs after all fields are bound, because both methods read the inputs and labels assigned
    // above.
    setupTitle();
    populateFields();

  }

  @Override
  void populateFields() {
    // Posts the base populateFields to the main thread's queue with zero delay, so it runs after
    // the current callback (here the view binding inside onCreate) has returned rather than
    // inline.
    UiThreadExecutor.runTask(
        "", 
        new Runnable() {

          @Override
          public void run() {
            EditJobActivity_.super.populateFields();
          }

        }, 
        0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  public static EditJobActivity_.EditJobActivityBuilder getIntentBuilder(Context context) {
    return new EditJobActivity_.EditJobActivityBuilder(context);
  }

  /**
   * Uses the fragment's host activity as the context, so the fragment must be attached when this
   * is called.
   */
  public static EditJobActivity_.EditJobActivityBuilder getIntentBuilderFromFragment(Fragment fragment) {
    return new EditJobActivity_.EditJobActivityBuilder(fragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.edit_job, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation goes to cancelEdit, the cancel item to closeActivity and the finished item to
    // saveJob; any other item falls through to the superclass.
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      cancelEdit();
      return true;
    }
    if (itemId == R.id.cancel) {
      closeActivity();
      return true;
    }
    if (itemId == R.id.finished) {
      saveJob();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class EditJobActivityBuilder
      extends ActivityIntentBuilder<EditJobActivityBuilder> {

    private android.app.Fragment fragment;
    private Fragment supportFragment;

    public EditJobActivityBuilder(Context context) {
      super(context, EditJobActivity_.class);
    }

    public EditJobActivityBuilder(Fragment fragment) {
      super(fragment.getActivity(), EditJobActivity_.class);
      supportFragment = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public EditJobActivity_.EditJobActivityBuilder withJobId(String jobId) {
      // Uses the key "jobId", the one loadExtras looks for.
      super.extra("jobId", jobId);
      return this;
    }

  }

}
