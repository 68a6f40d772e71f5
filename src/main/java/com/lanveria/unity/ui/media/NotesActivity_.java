package com.lanveria.unity.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Launchable subclass of NotesActivity that reads the title and subtitle extras and binds the
 * notes views. Started from a fragment, the result goes to that fragment's onActivityResult.
 */
public final class NotesActivity_ extends NotesActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousInjector_ = OnViewChangedNotifier.replaceNotifier(injector);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector_);
    setContentView(R.layout.activity_notes);
  }

  private void init_(final Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    loadExtras();
  }

  private void loadExtras() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      return;
    }

    if (extras.containsKey("title")) {
      this.title = extras.getString("title");
    }
    if (extras.containsKey("subtitle")) {
      this.subtitle = extras.getString("subtitle");
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    loadExtras();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.titleView = ((TextView) finder.internalFindViewById(R.id.titleTextView));
    this.subtitleView = ((TextView) finder.internalFindViewById(R.id.subtitleTextView));
    this.notesEditText = ((EditText) finder.internalFindViewById(R.id.notesEditText));
    this.okButton = ((Button) finder.internalFindViewById(R.id.okButton));
    this.cancelButton = ((Button) finder.internalFindViewById(R.id.cancelButton));
    if (this.okButton != null) {
      this.okButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          NotesActivity_.this.saveNotes();
        }
      });
    }
    if (this.cancelButton != null) {
      this.cancelButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          NotesActivity_.this.cancelNotes();
        }
      });
    }
    setupViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  public static NotesIntentBuilder intentFor(Context context) {
    return new NotesIntentBuilder(context);
  }

  public static NotesIntentBuilder intent(Fragment fragment) {
    return new NotesIntentBuilder(fragment);
  }

  public static class NotesIntentBuilder
      extends ActivityIntentBuilder<NotesIntentBuilder> {

    private Fragment supportFragment;

    public NotesIntentBuilder(Context context) {
      super(context, NotesActivity_.class);
    }

    public NotesIntentBuilder(Fragment fragment) {
      super(fragment.getActivity(), NotesActivity_.class);
      supportFragment = fragment;
    }

    public NotesIntentBuilder withTitle(String title) {
      return super.extra("title", title);
    }

    public NotesIntentBuilder title(String title) {
      return withTitle(title);
    }

    public NotesIntentBuilder withSubtitle(String subtitle) {
      return super.extra("subtitle", subtitle);
    }

    public NotesIntentBuilder subtitle(String subtitle) {
      return withSubtitle(subtitle);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A support fragment gets the result itself; otherwise the starting Activity does.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
  }
}
