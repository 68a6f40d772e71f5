/*
 * Manages media capture for one job. capture launches a camera, gallery or video activity, and
 * onCameraResult hands the result to MediaCapturer. It then stamps the returned Media with the job
 * and current step, saves it, appends it to the in-memory list and reports it through
 * CaptureCallback. The list holds the job's stored media, and exportMedia, deleteMedia and
 * updateMediaDescription address items in it by index. exportMedia copies an item into public DCIM
 * and remembers its content URI, which release later deletes.
 */
package com.lanveria.unity.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.Media;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaCaptureSession wraps the MediaCapturer into a session object that can
 * record multiple media ( photos/videos) into a job.
 *
 */
public class MediaCaptureSession
{
  private Context context;
  private CaptureCallback callback;
  private MediaCapturer captureHelper;
  private Logger logger;
  private String jobId;
  private String jobStepGuid;
  private String jobStepName;
  /**
   * Longest output photo edge in pixels, handed to MediaCapturer.handleResult; it stays 0 until
   * setMaxImageDimension is called, so set it before any result arrives.
   */
  private int maxImageDimension;

  /**
   * Stored media for the job plus each newly captured item, loaded only by the five-argument
   * constructor; with the three-argument constructor it stays null, so new captures are not
   * appended and getMediaList returns null.
   */
  private List<Media> mediaList = null;

  /**
   * capture raises onCaptureUnavailable with camera=true, storage=false when no activity answers
   * the action; onCaptureError is raised only for IOExceptions from processing.
   */
  public interface CaptureCallback
  {
    void onCaptureUnavailable(boolean camera, boolean storage);

    void onCaptureError(MediaCaptureSession session, Exception e);

    void onVideoCaptured(MediaCaptureSession session, Uri uri);
    void onPhotoCaptured(MediaCaptureSession session, Uri uri);
  }

  /**
   * Content URI of the last file copied out by exportMedia; release deletes that file and clears
   * this field.
   */
  private Uri pendingUri;

  public MediaCaptureSession(Context context, CaptureCallback callback,
                             String jobId, String jobStepGuid, String jobStepName)
  {
    this.callback = callback;
    captureHelper = new MediaCapturer(context);
    logger = LoggerFactory.getLogger(MediaCaptureSession.class);
    this.context = context;
    this.jobId = jobId;
    this.jobStepGuid = jobStepGuid;
    this.jobStepName = jobStepName;

    // Seeds the list from stored Media rows, so indexes given to the index-based methods cover
    // both earlier and new items.
    mediaList = Media.getByJobId(context, jobId);
  }

  /**
   * Leaves jobStepGuid, jobStepName and mediaList unset, so media captured through this instance
   * gets null step fields unless the setters are called.
   */
  public MediaCaptureSession(Context context, CaptureCallback callback, String jobId)
  {
    this.callback = callback;
    captureHelper = new MediaCapturer(context);
    logger = LoggerFactory.getLogger(MediaCaptureSession.class);
    this.context = context;
    this.jobId = jobId;
  }

  /**
   * True when at least one activity in the default category answers the bare action; capture uses
   * it to refuse actions that nothing can handle.
   */
  private static boolean hasActivityFor(Context context, String action)
  {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(action);
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
      PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * Handles results for all three request codes that capture issues (1 camera, 200 gallery, 2
   * video), not only the camera; a cancelled or unknown result yields null and is ignored.
   */
  public void onCameraResult(final Activity act, int requestCode, int resultCode, Intent data)
  {

    logger.info("Camera Returned - requestCode: {}, resultCode: {}", requestCode,
      resultCode);

    try
    {
      // maxImageDimension is the longest photo edge in pixels inside MediaCapturer.
      Media media = captureHelper.handleResult(this.maxImageDimension, requestCode, resultCode,
        data);

      if (media != null)
      {
        // The fields are stamped here rather than in MediaCapturer, so the step set through
        // setJobStepGuid and setJobStepName when the result arrives is the one recorded.
        media.jobId = this.jobId;
        media.jobStepGuid = this.jobStepGuid;
        media.jobStepName = this.jobStepName;
        media.generatedAt = System.currentTimeMillis();

        media.save(context);

        if(mediaList != null) {
          mediaList.add(media);
        }

        // A type other than Photo or Video is still saved and listed, but it raises no callback.
        if(media.getCapturedMediaType() == Media.CapturedMediaType.Photo) {
          this.callback.onPhotoCaptured(this, media.getUri());
        } else if(media.getCapturedMediaType() == Media.CapturedMediaType.Video) {
          this.callback.onVideoCaptured(this, media.getUri());
        }
      }

    }
    catch (IOException e)
    {
      // Only IOException reaches the callback; runtime exceptions from processing propagate to the
      // caller of onCameraResult.
      callback.onCaptureError(this, e);
    }
  }

  /**
   * Launch an available external media activity from the android ecosystem
   * 
   * @param activity
   *          Activity Fragment ( child of android.app.Activity ) to launch from
   */
  public void capture(Activity activity, String action) {

    logger.info("Capture {} called from Activity {}", action, activity);

    // ACTION_GET_CONTENT skips the check because it is launched through a chooser below; any other
    // action must resolve to an activity, or the callback is told the camera is unavailable.
    if (!action.equals(Intent.ACTION_GET_CONTENT) && !hasActivityFor(activity, action))
    {
      callback.onCaptureUnavailable(true, false);
      return;
    }

    Intent intent = new Intent(action);

    intent.putExtra("size", 2000);

    // Request codes 1, 200 and 2 must match the dispatch in MediaCapturer.handleResult; the camera
    // writes into the FileProvider URI from createCaptureUri, which also records the matching file
    // URI for decoding.
    if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE))
    {
      intent.putExtra(MediaStore.EXTRA_OUTPUT, captureHelper.createCaptureUri());
      // Added to enable priviledge to external photo app
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      activity.startActivityForResult(intent, 1);
      return;
    }
    else if (action.equals(Intent.ACTION_GET_CONTENT))
    {
      intent.setType("image/*");
      activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200);
      return;
    }

    // Any action other than image capture or get-content reaches this point and is launched as a
    // video capture.
    final int VIDEO_FILE_QUALITY = 0; // Low Quality
    final long VIDEO_MAX_FILE_SIZE = 3072000L;// Bytes (3MB)
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, VIDEO_FILE_QUALITY);
    // MediaCapturer checks the same 3072000-byte limit again when it copies the video, so a
    // recorder that ignores this extra is still rejected.
    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_MAX_FILE_SIZE);

    activity.startActivityForResult(intent, 2);
    return;
  }

  /**
   * Removes temporary files after media processing completes, should close any
   * open files or file-descriptors possible
   * 
   */
  public synchronized void release()
  {

    // There is nothing to remove unless exportMedia ran since the last release; clearing
    // pendingUri turns repeated calls into no-ops.
    if (this.pendingUri == null)
    {
      return;
    }

    this.captureHelper.deleteOriginal(this.pendingUri, null);
    this.pendingUri = null;

  }

  /**
   * Makes a file appear in the Android Gallery app by having the external app
   * open it
   * 
   * @param mediaIndex
   * @throws IOException
   */
  public Uri exportMedia(int mediaIndex) throws IOException
  {

    // mediaList must be loaded by the five-argument constructor and mediaIndex must be in range,
    // or the list access throws.
    Uri mediaUri = mediaList.get(mediaIndex).getUri();

    File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    // The copy keeps the source file name, so exporting the same item twice overwrites the same
    // DCIM file.
    File outfile = new File(dcimDir, mediaUri.getLastPathSegment());

    StreamUtils.copyFile(new File(mediaUri.getPath()), outfile);

    Uri exportUri = FileProvider.getUriForFile(context, "com.lanveria.unity.provider", outfile);
    // Only this latest export is remembered for release; an earlier pending export is forgotten.
    this.pendingUri = exportUri;

    return exportUri;
  }


  /**
   * returns the photos / videos taken using the media capture session
   */
  public List<Media> getMediaList(){
    return mediaList;
  }

  /**
   * removes the media from the list and deletes it
   * @param mediaIndex
   * @param jobIsComplete
   */
  public void deleteMedia(int mediaIndex, boolean jobIsComplete){
    // Deleting before removing keeps the index valid for the lookup; afterwards every later item
    // shifts down by one index.
    mediaList.get(mediaIndex).delete(this.context, jobIsComplete);
    mediaList.remove(mediaIndex);
  }

  public void setJobStepGuid(String jobStepGuid) {
    this.jobStepGuid = jobStepGuid;

  }

  public void setJobStepName(String jobStepName) {
    this.jobStepName = jobStepName;
  }

  public void setMaxImageDimension(int maxImageDimension){
    this.maxImageDimension = maxImageDimension;
  }

  public void updateMediaDescription(int mediaIndex, boolean addToOtherPhotos, boolean sendWithPrimaryKassetGuid, String description){
    Media media = mediaList.get(mediaIndex);
    media.description = description;
    media.sendWithPrimaryKassetGuid = sendWithPrimaryKassetGuid;
    // When addToOtherPhotos is false the step link is cleared, and the change is persisted
    // immediately by the save below.
    if(!addToOtherPhotos)
      media.jobStepGuid = null;
    media.save(this.context);
  }

}
