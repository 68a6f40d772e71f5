package com.lanveria.unity.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Launchable subclass of MediaCaptureActivity that reads the job and step extras, binds the media
 * list and handles the capture menu.
 */
public final class MediaCaptureActivity_ extends MediaCaptureActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousInjector_ = OnViewChangedNotifier.replaceNotifier(injector);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector_);
    setContentView(R.layout.activity_media_capture);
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

    if (extras.containsKey("jobId")) {
      this.jobId = extras.getString("jobId");
    }
    if (extras.containsKey("stepGuid")) {
      this.stepGuid = extras.getString("stepGuid");
    }
    if (extras.containsKey("stepName")) {
      this.stepName = extras.getString("stepName");
    }
    if (extras.containsKey("workflowQuality")) {
      this.workflowQuality = extras.getInt("workflowQuality");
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
    this.mediaListView = ((ListView) finder.internalFindViewById(R.id.mediaListView));
    if (this.mediaListView != null) {
      this.mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          MediaCaptureActivity_.this.onMediaClicked(position);
        }
      });
    }
    setupViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.media_capture, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    } else if (id == R.id.capturePhoto) {
      capturePhoto();
      return true;
    } else if (id == R.id.captureVideo) {
      captureVideo();
      return true;
    } else if (id == R.id.pickFromGallery) {
      pickFromGallery();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static MediaCaptureIntentBuilder intentFor(Context context) {
    return new MediaCaptureIntentBuilder(context);
  }

  public static MediaCaptureIntentBuilder createBuilder(Context context) {
    return new MediaCaptureIntentBuilder(context);
  }

  public static class MediaCaptureIntentBuilder
      extends ActivityIntentBuilder<MediaCaptureIntentBuilder> {

    public MediaCaptureIntentBuilder(Context context) {
      super(context, MediaCaptureActivity_.class);
    }

    public MediaCaptureIntentBuilder withJobId(String jobId) {
      return super.extra("jobId", jobId);
    }

    public MediaCaptureIntentBuilder withStepGuid(String stepGuid) {
      return super.extra("stepGuid", stepGuid);
    }

    public MediaCaptureIntentBuilder withStepName(String stepName) {
      return super.extra("stepName", stepName);
    }

    public MediaCaptureIntentBuilder withWorkflowQuality(int workflowQuality) {
      return super.extra("workflowQuality", workflowQuality);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (context instanceof Activity) {
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
  }
}
