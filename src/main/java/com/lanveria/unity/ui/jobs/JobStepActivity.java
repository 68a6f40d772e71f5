/*
 * Shows one workflow step of a job and moves through the job's steps. onCreate loads the job and
 * builds a WorkflowValueStepNavigator, and each onResume loads the current step and renders its
 * workflow values into valuesContainer. tryCompleteStep checks mandatory values, runs formulas and
 * advances, while the completing, awaitingResult and mandatoryAlertShown flags coordinate it with
 * dialogs, goToStepAndFinish and onConfirm. stepNotifier observers are notified before a step is
 * left or the activity pauses, and the media capture session is released whenever the step moves
 * forward or back.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.WorkflowQualityResolver;
import com.lanveria.unity.jobs.steps.ActivityResultStep;
import com.lanveria.unity.media.MediaCaptureSession;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.navigation.JobStepNavigator;
import com.lanveria.unity.ui.jobs.navigation.WorkflowValueStepNavigator;
import com.lanveria.unity.ui.jobs.workflowvalues.FieldRendererDispatcher;
import com.lanveria.unity.ui.kassets.XKassetsActivity_;
import com.lanveria.unity.ui.media.MediaCaptureActivity_;
import com.lanveria.unity.ui.media.NotesActivity_;
import com.lanveria.unity.ui.util.ConfirmDialogFragment;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class JobStepActivity
    extends NavDrawerReceiverActivity
    implements ConfirmDialogFragment.ConfirmListener, MediaCaptureSession.CaptureCallback {
  /**
   * Observable only calls observers after setChanged, so notifyChanged sets the flag and notifies
   * in one call.
   */
  public class StepChangeNotifier extends Observable {
    public void notifyChanged() {
      setChanged();
      notifyObservers();
    }
  }
  LinearLayout valuesContainer;
  TextView titleView;
  TextView stepNumberView;

  private MediaCaptureSession jobSession = null;
  /**
   * Stays null when onCreate cannot load the job; onResume then finishes before it is used.
   */
  private WorkflowValueStepNavigator stepState = null;
  private ActivityResultStep valueRequestHandler = null;
  private ProgressDialog progressDialog;
  private JobStep step;
  private WorkflowValue selectedValue;

  protected BindableFragment memoryFragment;
  private StepChangeNotifier stepNotifier;
  private boolean mandatoryAlertShown;
  /**
   * Set through setAwaitingResult; while true, tryCompleteStep does not finish the step, and
   * onConfirm clears it.
   */
  private boolean awaitingResult;
  private boolean finishing;
  private boolean clearingValues;
  /**
   * Atomic because showProgress reads it both on the calling thread and inside a posted runnable.
   */
  private AtomicBoolean destroyed;
  protected String jobId;
  protected Job job;
  protected String jobStepHistory;
  int stepPosition;
  /**
   * stepPosition, workflowValueRowId and jobStepHistory are passed to the navigator constructor in
   * onCreate.
   */
  int workflowValueRowId;
  /**
   * Set once a jump to another step has been requested, so tryCompleteStep() does not advance again.
   */
  private boolean completing;

  public boolean isClearingValues() {
    return clearingValues;
  }

  void openKassets() {
    // Requires job to be loaded, since job.id is read directly.
    XKassetsActivity_.createIntentBuilder(this).setJobId(job.id).start();
  }

  void openAttachments() {
    JobAttachmentsActivity_.intentFor(this)
        .withJobId(job.id)
        .start();
  }

  private void clearCurrentFocus() {
    View view = this.getCurrentFocus();

    if (view!= null) {
      view.clearFocus();
    }
  }

  public void goToStepAndFinish(int position) {
    // Set before posting, so a tryCompleteStep already running (for example, a formula calling
    // this during runFormulasForStep) sees completing true and skips finishStep.
    completing = true;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        stepState.goToStep(position);
        finish();
      }
    });
  }

  /**
   * Mandatory fields are checked unless the test profile setting turns them off.
   */
  private boolean isMandatoryCheckEnabled() {
    // Only the exact value "Yes" turns the checks off; a missing setting defaults to "No", which
    // keeps them on.
    boolean mandatoryOff =
        PreferenceStore.get(
            this,
            "profile-job-test-turn-off-mandatories",
            "No"
        )
            .equals("Yes");

    return !mandatoryOff;
  }

  void cancelStep() {
    // Order matters: focus moves and observers are notified before the session is released, the
    // navigator steps back and the activity finishes; finishing also clears the options menu.
    valuesContainer.requestFocus();
    stepNotifier.notifyChanged();
    this.finishing = true;
    jobSession.release();
    stepState.goToPreviousStep();
    this.finish();
  }

  void openMediaCapture() {
    MediaCaptureActivity_.intentFor(this).withJobId(jobId).withStepGuid(step.guid).withStepName(step.name)
        .withWorkflowQuality(WorkflowQualityResolver.getWorkflowQuality(this, String.valueOf(job.workflowId))).start();
  }

  /**
   * Request code 10 is handled in onActivityResult() to fail the job.
   */
  void openNotes() {
    // Request code 10 is handled in onActivityResult() to fail the job.
    NotesActivity_.intentFor(this).withTitle(getString(R.string.fail_title))
        .withSubtitle(getString(R.string.fail_subtitle)).startForResult(10);
  }

  void tryCompleteStep() {
    // Cleared first so only a goToStepAndFinish call made during this method suppresses
    // finishStep.
    completing = false;
    valuesContainer.requestFocus();
    stepNotifier.notifyChanged();

    if (isMandatoryCheckEnabled()) {
      List<WorkflowValue> unfilledValues = JobFormulas.getUnfilledValues(step);

      if (unfilledValues.size() > 0) {
        String msg = getString(R.string.job_step_mandatorys_error);
        for (WorkflowValue v : unfilledValues) {
          // With unfilled values named A and B, the message becomes the error text followed by
          // "\n- A\n- B".
          msg += "\n- " + v.name;
        }
        ConfirmDialogFragment alert =
            ConfirmDialogFragment.create(R.string.job_step_mandatorys_error_title, msg);
        alert.show(getSupportFragmentManager(), "mandatorys_alert");
        mandatoryAlertShown = true;
      }
    }
    // Formulas are skipped while a mandatory alert is showing, including one flagged earlier
    // through setMandatoryAlertShown.
    if (!mandatoryAlertShown) {
      JobFormulas.runFormulasForStep(this, step);
    }
    // The non-short-circuit | evaluates both flags and gives the same result as ||. If an alert
    // was shown, the flag is reset and the step stays open; otherwise the step finishes.
    if (!(awaitingResult | completing)) {
      if (mandatoryAlertShown) {
        mandatoryAlertShown = false;
      } else {
        finishStep();
      }
    }
  }

  private void finishStep() {
    // Marks the activity as finishing, releases the capture session, advances the navigator and
    // closes.
    this.finishing = true;
    jobSession.release();
    stepState.goToNextStep();
    this.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    // Result of openNotes: the returned text becomes the failure notes, FailJobActivity starts,
    // and this activity finishes and returns before the parent handler runs.
    if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
      FailJobActivity_.getIntentBuilder(this)
          .withJobId(jobId)
          .withFailureNotes(data.getStringExtra(Intent.EXTRA_TEXT))
          .withIsNewJob(job.isDeviceCreated())
          .start();
      finish();
      return;
    } else if (requestCode == ActivityResultStep.requestCode && resultCode == Activity.RESULT_OK) {
      // Routed to the handler a field registered through setValueRequestHandler; it is ignored if
      // none is set.
      if (valueRequestHandler!= null) {
        valueRequestHandler.handleResult(requestCode, resultCode, data);
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // Any other successful result is treated as a camera result. The step can still be null
      // because results arrive before onResume loads it, so it is loaded here to tag the capture.
      if (step == null) {
        step = stepState.loadJobStep();
        jobSession.setJobStepGuid(step.guid);
        jobSession.setJobStepName(step.name);
      }
      jobSession.onCameraResult(this, requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void handleBroadcast(Context context, Intent intent) {
    // Any broadcast received is treated as a revoked job; the only filter registered is
    // ACTION_JOB_REVOKED.
    showJobDeletedDialog();
  }

  public WorkflowValue getSelectedValue() {
    return selectedValue;
  }

  public void setSelectedValue(WorkflowValue value) {
    selectedValue = value;
  }

  public void setValueRequestHandler(ActivityResultStep handler) {
    valueRequestHandler = handler;
  }

  public void setMandatoryAlertShown(boolean shown) {
    mandatoryAlertShown = shown;
  }

  public void setAwaitingResult(boolean awaitingResult) {
    this.awaitingResult = awaitingResult;
  }

  @Override
  public void onConfirm() {
    // Acts only while a result is pending: it clears the flag and advances the navigator unless a
    // mandatory alert is flagged, without finishing the activity.
    if (awaitingResult) {
      awaitingResult = false;
      if (!mandatoryAlertShown) {
        stepState.goToNextStep();
      }
    }
  }

  @Override
  public void onBackPressed() {
    cancelStep();
  }

  public void showJobDeletedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(getString(R.string.job_deleted));
    builder.setMessage(getString(R.string.job_has_been_revoked));
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
      }
    });

    builder.show();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Intentionally does nothing.
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Once finishing, the menu is emptied so no item can act on a step being left.
    if (finishing) {
      menu.clear();
      return true;
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    registerReceiver(new IntentFilter("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED"));
    // Finishes without a job, because stepState was never built in onCreate.
    if (job == null) {
      finish();
      return;
    }
    step = stepState.loadJobStep();
    if (step == null) {
      // A null step means no step remains: in normal mode the job moves to CompleteJobActivity,
      // while in workflow value mode the activity only closes.
      if (!stepState.isWorkflowValueMode()) {
        CompleteJobActivity_.intentBuilder(this).withJobId(jobId).start();
      }
      finish();
    } else {
      bindStep();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.clearCurrentFocus();
    // Observers are notified on every pause, after focus has been cleared.
    stepNotifier.notifyChanged();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    valuesContainer.requestFocus();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.destroyed = new AtomicBoolean();
    this.destroyed.set(false);

    IntentFilter filter = new IntentFilter("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED");
    registerReceiver(filter);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.stepNotifier = new StepChangeNotifier();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // Looked up by tag first so a recreated activity reuses the existing fragment instead of
    // adding a second one.
    memoryFragment = (BindableFragment) fragmentManager.findFragmentByTag("job_step_memory");
    if (memoryFragment == null) {
      memoryFragment = new BindableFragment();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(memoryFragment, "job_step_memory");
      fragmentTransaction.commit();
    }
    if (jobSession == null) {
      jobSession = new MediaCaptureSession(this, this, jobId);
    }
    jobSession.release();
    if (job == null) {
      job = Job.getById(this, jobId);
    }
    // The navigator and image size limit are set only when the job exists.
    if (job != null) {
      stepState =
          new WorkflowValueStepNavigator(this, job, jobStepHistory, workflowValueRowId, stepPosition);
      jobSession.setMaxImageDimension(
          WorkflowQualityResolver.getWorkflowQuality(this, String.valueOf(job.workflowId))
      );
    }
  }

  @Override
  public void onDestroy() {
    this.destroyed.set(true);
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    super.onDestroy();
  }

  public void showFormulaDebug(final String message) {
    // Toasts appear only when the debug setting is true, and are posted to the UI thread so
    // callers on any thread can use this.
    if (PreferenceStore.get(this, "showFormulaDebugMessages", Boolean.FALSE)) {
      final Context activity = this;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  public void showProgress(final String title, final String description) {
    if (!destroyed.get()) {
      final Context activity = this;

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Checked again inside the runnable because the activity may be destroyed between
          // posting and running.
          if (!destroyed.get()) {
            progressDialog = ProgressDialog.show(activity, title, description, true);
          }
        }
      });
    }
  }

  void dismissStep() {
    valuesContainer.requestFocus();
    finish();
  }

  public void showFormulaAlert(String message) {
    ConfirmDialogFragment alert = ConfirmDialogFragment.create(R.string.alert, message);

    alert.show(getSupportFragmentManager(), "formula_alert");
  }

  public JobStepNavigator getStepState() {
    return stepState;
  }

  public Kasset getPrimaryKasset() {
    Kasset primaryKasset = job.primaryKasset;

    if (primaryKasset!= null) {
      if (primaryKasset.guid == null) {
        // A kasset without a guid is refreshed from storage before being returned.
        primaryKasset.refresh(this);
      }
      return job.primaryKasset;
    }
    return null;
  }

  public MediaCaptureSession getJobSession() {
    return jobSession;
  }

  public View findViewByTag(String tag) {
    return valuesContainer.findViewWithTag(tag);
  }

  void setStepTitle() {
    setTitle(R.string.job_step);
    setupDrawer(false);
  }

  public void bindStep() {
    titleView.setText(step.name);
    stepNumberView.setText(
        String.format(getString(R.string.step_num), Integer.valueOf(step.position))
    );
    // The flag is true only while views are removed, so callbacks fired by the removal can detect
    // it through isClearingValues.
    clearingValues = true;
    valuesContainer.removeAllViews();
    clearingValues = false;
    FieldRendererDispatcher renderer = new FieldRendererDispatcher();
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (WorkflowValue value : step.workflowValues) {
      renderer.renderField(value, inflater, valuesContainer, this, this.getSupportFragmentManager());
    }
  }

  public void reloadStep(boolean changed) {
    // Both step and job are reloaded from storage before the fields are rendered again.
    step = stepState.loadJobStep();
    job = Job.getById(this, jobId);
    bindStep();
  }

  public Job getJob() {
    return job;
  }

  public JobStep getStep() {
    return step;
  }

  public void hideProgress() {
    runOnUiThread(new Runnable() {
      public void run() {
        // The dialog is dismissed and dropped. When the activity is finishing, onDestroy dismisses it.
        if (progressDialog!= null && !isFinishing()) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      }
    });
  }

  @Override
  public void onCaptureError(MediaCaptureSession session, Exception sourceException) {
    // Capture errors are shown as a long toast with the exception's localized message.
    Toast.makeText(this, sourceException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onVideoCaptured(MediaCaptureSession session, Uri file) {
  }

  @Override
  public void onPhotoCaptured(MediaCaptureSession session, Uri file) {
  }

  @Override
  public void onCaptureUnavailable(boolean missingReadWrite, boolean missingLocation) {
  }

  public StepChangeNotifier getStepNotifier() {
    return stepNotifier;
  }

  public BindableFragment getMemoryFragment() {
    return memoryFragment;
  }
}
