/*
 * Turns activity results into Media records whose files live in the app media directory.
 * handleResult stores the requested size and dispatches on request code to the camera, gallery or
 * video handler. The photo paths decode, downscale so the longest edge equals maxImageDimension,
 * rotate by EXIF orientation, re-encode as JPEG and optionally stamp the time, while the video
 * path copies the stream under a size cap. createCaptureUri must run before the camera is launched
 * so that captureUri names the file the camera writes. Camera and video sources are deleted
 * through deleteOriginal, while the gallery path deletes only its own temp copy.
 */
package com.lanveria.unity.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCapturer
{
  private final Context context;
  private Logger logger;
  /**
   * Copied from each handleResult call and read by the photo handlers as the longest output edge
   * in pixels.
   */
  private int maxImageDimension;
  /**
   * File URI of the fixed capture file, set by createCaptureUri; the camera gets a content URI for
   * the same file, while this one is used for decoding and deletion.
   */
  private Uri captureUri;

  /**
   * Day-month-year, 24-hour pattern drawn onto photos when the timestamp preference is on.
   */
  private SimpleDateFormat timestampFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

  /**
   * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so callers close
   * them.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException
  {
    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1)
    {
      output.write(buffer, 0, bytesRead);
    }
  }

  /**
   * Looks up the file system path behind a MediaStore content URI through its DATA column, running
   * the loader synchronously on the calling thread and reading only the first row.
   */
  private String resolveDataPath(Uri contentUri, Context context)
  {

    String[] proj =
      {MediaStore.Images.Media.DATA};
    CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
    Cursor cursor = loader.loadInBackground();
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    String result = cursor.getString(column_index);
    cursor.close();
    return result;

  }

  /**
   * Gallery picks arrive as a content URI in the intent; processGalleryImage copies and re-encodes
   * the image, and both catch blocks report to Crashlytics before rethrowing.
   */
  private Media handleGalleryResult(Intent data) throws IOException
  {
    Uri uri = null;

      uri = data.getData();

      try
      {
        return new Media(processGalleryImage(maxImageDimension, uri));
      }
      catch (IOException e)
      {
        FirebaseCrashlytics.getInstance().recordException(e);
        logger.error("Error capturing photo/video " + e);
        throw e;
      }
      catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        logger.error("Error capturing photo/video " + e);
        throw e;
      }
  }

  private Media handleCameraResult(Intent data) throws IOException
  {

    // createCaptureUri always targets the same fixed file name, so recomputing it when captureUri
    // is unset yields the path the camera was told to write to, as long as the same directory is
    // chosen.
    if (captureUri == null)
      createCaptureUri();

    try
    {
      return new Media(processCapturedImage(maxImageDimension, captureUri));
    }
    catch (IOException e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
      logger.error("Error capturing photo/video " + e);
      throw e;

    } finally {
      //use original captureUri  for deletePath
      //can delete this, already copied
      deleteOriginal(captureUri, context);
    }

  }

  /**
   * Copies a recorded video into the media directory as <millis>.mp4; the finally block deletes
   * the source whether or not the copy succeeded, including when it is rejected as too large.
   */
  private Media handleVideoResult(Intent data) throws IOException
  {
    FileInputStream videoInputStream = null;
    FileOutputStream videoStream = null;
    File rawVideoFile = null;

    try
    {
      rawVideoFile = new File(AppStorage.getMediaDir(context), System.currentTimeMillis() + ".mp4");

      AssetFileDescriptor assetFileDescriptor = context
        .getContentResolver().openAssetFileDescriptor(data.getData(), "r");
      // This is the same 3072000-byte cap that capture passes as EXTRA_SIZE_LIMIT; the length is
      // checked before any destination file is opened.
      if(assetFileDescriptor.getLength() > 3072000L) {
        assetFileDescriptor.close();
        throw new IOException(context.getString(R.string.media_capture_video_too_big));
      }

      videoInputStream = assetFileDescriptor.createInputStream();
      videoStream = new FileOutputStream(rawVideoFile);

      byte[] buffer = new byte[1024];
      int bytesRead = 0;
      while ((bytesRead = videoInputStream.read(buffer)) > 0)
      {
        videoStream.write(buffer, 0, bytesRead);
      }

      return new Media(Uri.fromFile(rawVideoFile));
    }
    catch (IOException e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
      logger.error("Error capturing photo/video " + e);
      throw e;
    }
    finally
    {
      try
      {
        if (videoInputStream != null)
          videoInputStream.close();
        if (videoStream != null)
          videoStream.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      deleteOriginal(data.getData(), context);
    }
  }

  /**
   * Decodes in two passes: the first reads only the bounds, and the second decodes with a sample
   * size and scales to exactly targetW x targetH. Any exception is logged and turned into null,
   * which both callers convert into IOException.
   */
  private Bitmap decodeScaledBitmap(String photoPath, int targetW, int targetH)
  {
    try
    {
      Bitmap decoded = null;

      // Get the dimensions of the bitmap
      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      bmOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(photoPath, bmOptions);
      int photoW = bmOptions.outWidth;
      int photoH = bmOptions.outHeight;

      int inSampleSize = 1;
      // Grows the sample size while both edges divided by the next size still exceed their
      // targets. Example: scaling 4000x3000 to 1600x1200 tries 2 (2000>1600 and 1500>1200,
      // accepted), then 3 (1333 is not above 1600), so it stops at 2.
      while ((photoW / (inSampleSize + 1)) > targetW && (photoH / (inSampleSize + 1)) > targetH)
      {
        inSampleSize += 1;
      }

      // Decode the image file into a Bitmap sized to fill the view
      bmOptions = new BitmapFactory.Options();
      bmOptions.inSampleSize = inSampleSize;
      bmOptions.inJustDecodeBounds = false;

      Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
      // createScaledBitmap produces the exact target size; the intermediate bitmap is recycled so
      // its pixels are freed at once.
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
      bitmap.recycle();
      System.gc();
      decoded = scaled;
      Log.d("TAG", "bitmap size - width: " + decoded.getWidth() + ", height: " + decoded.getHeight());
      return decoded;
    }
    catch (Exception e)
    {
      Log.e("TAG", e.getMessage(), e);
      return null;
    }
  }

  /**
   * Copies the picked content into a temp file in the media directory, then decodes and downsizes
   * it, applies EXIF rotation and writes a new <millis>.jpeg; the temp copy is deleted afterwards.
   */
  private Uri processGalleryImage(int maxImageDimension, Uri photoUri) throws IOException
  {
    FileOutputStream galleryFileOutputStream = null;
    InputStream galleryFileInputStream = null;

    final Logger logger = this.logger;
    // maxImageDimension is the longest edge in pixels of the output image.
    int MAX_IMAGE_DIMENSION = maxImageDimension;

    File galleryFile = null;

    String extension = "unknown";

    try
    {
      //Resolve a writable "temp" file and copy data into it...
      ContentResolver cR = context.getContentResolver();
      String type = cR.getType(photoUri);
       // The temp name takes its extension from the content's MIME type; the extension affects
       // only the warning below, since the output is always JPEG.
       extension =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
      galleryFile = new File(AppStorage.getMediaDir(context),
        "gallery-file-" + System
          .currentTimeMillis() + "." + extension);

      galleryFileOutputStream = null;
      galleryFileInputStream = context.getContentResolver().openInputStream(photoUri);
      galleryFileOutputStream = new FileOutputStream(galleryFile);
      copyStream(galleryFileInputStream, galleryFileOutputStream);
    }
    catch (IOException e)
    {
      logger.error("Error occurred while creating temp gallery file" + e.getMessage());
      throw e;
    }
    finally
    {
      if (galleryFileOutputStream != null)
      {
        try
        {
          galleryFileOutputStream.close();
        }
        catch (Exception e)
        {
          logger.error("Error occurred while creating temp gallery file" + e.getMessage());
        }
      }

      if (galleryFileInputStream != null){
        try
        {
          galleryFileInputStream.close();
        }
        catch (Exception e)
        {
          logger.error("Error occurred while creating temp gallery file" + e.getMessage());
        }
      }
    }

    File destinationFile = null;

    if (galleryFile != null)
    {

      // An empty copy skips processing and leaves destinationFile null, so the method ends by
      // throwing "Selected image could not be copied".
      if (galleryFile.length() > 0)
      {
        ExifInterface exif = new ExifInterface(galleryFile.getPath());
        int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int orientation = rotationDegrees(rotate);
        Matrix m = new Matrix();
        // rotate holds the EXIF code, not degrees; the matrix gets only the degrees from
        // rotationDegrees, so codes other than the three rotations leave it as the identity.
        if (rotate != 0f)
        {
          m.preRotate(orientation);
        }

        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(galleryFile.getPath(), bitmapFactoryOptions);
        int photoWidth = bitmapFactoryOptions.outWidth;
        int photoHeight = bitmapFactoryOptions.outHeight;

        // Determine how much to scale down the image
        float scaleFactor;

        // Scales so the longer edge equals MAX_IMAGE_DIMENSION. Example: 4000x3000 with 1600 gives
        // a factor of 2.5 and a 1600x1200 target; portrait 3000x4000 takes the height branch for
        // 1200x1600, and square images also use the height branch.
        if (photoWidth > photoHeight)
        {
          scaleFactor = (float) photoWidth / (float) MAX_IMAGE_DIMENSION;
        }
        else
        {
          scaleFactor = (float) photoHeight / (float) MAX_IMAGE_DIMENSION;
        }

        int targetWidth = (int) (photoWidth / scaleFactor);
        int targetHeight = (int) (photoHeight / scaleFactor);

        Bitmap bmp = decodeScaledBitmap(galleryFile.getPath(), targetWidth, targetHeight);
        if (bmp == null)
          throw new IOException("Could not decode image");

        // With an identity matrix, createBitmap only copies the bitmap.
        if (rotate > 0)
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

        destinationFile = new File(AppStorage.getMediaDir(context), System.currentTimeMillis() + ".jpeg");

        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);

        //Check the extension and log a message if jpg/png is not used
        if (!("png".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)))
        {
          logger.warn("Unsupported image selecting was expecting jpg or png but got: " + extension + " Trying to convert to jpg anyway...");
        }

        // The image is always re-encoded as JPEG at quality 100, whatever the source format, to
        // match the .jpeg name.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

        fileOutputStream.close();

        // add timestamp, if required
        String addTimestamp = PreferenceStore.getString(context, "profile-job-photo-timestamp", "No");
        // The saved JPEG is decoded again as a mutable bitmap, stamped in red at (20, 40) and
        // written back over the same file.
        if("Yes".equals(addTimestamp)){
          bitmapFactoryOptions.inJustDecodeBounds=false;
          bitmapFactoryOptions.inMutable = true;
          Bitmap mutableBitmap = BitmapFactory.decodeFile(destinationFile.getAbsolutePath(),bitmapFactoryOptions);
          Canvas canvas = new Canvas(mutableBitmap);
          Paint paint = new Paint();
          paint.setColor(Color.RED); // Text Color
          // Integer division makes the size step in multiples of 25: 1600/700 is 2, which gives
          // 50, and any MAX_IMAGE_DIMENSION below 700 gives 0.
          paint.setTextSize((MAX_IMAGE_DIMENSION/700)*25); // Text Size
          canvas.drawText(timestampFormat.format(new Date()), 20f, 40f, paint);
          fileOutputStream = new FileOutputStream(destinationFile);
          mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
          fileOutputStream.close();
        }

      }
      // The temp copy is removed whether or not it held data.
      galleryFile.delete();
    }

    if (destinationFile == null)
      throw new IOException("Selected image could not be copied");
    return Uri.fromFile(destinationFile);
  }

  /**
   * The camera counterpart of processGalleryImage reads the file path straight from the URI, so
   * imageUri must use the file scheme; it applies the rotation matrix every time, which is the
   * identity when no rotation is set.
   */
  private Uri processCapturedImage(int maxImageDimension, Uri imageUri) throws IOException
  {
    int MAX_IMAGE_DIMENSION = maxImageDimension;

    ExifInterface exif = new ExifInterface(imageUri.getPath());
    int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    int orientation = rotationDegrees(rotate);
    Matrix m = new Matrix();
    if (rotate != 0f)
    {
      m.preRotate(orientation);
    }

    BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
    bmFactoryOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imageUri.getPath(), bmFactoryOptions);
    int photoWidth = bmFactoryOptions.outWidth;
    int photoHeight = bmFactoryOptions.outHeight;

    // Determine how much to scale down the image
    float scaleFactor;

    if (photoWidth > photoHeight)
    {
      scaleFactor = (float) photoWidth / (float) MAX_IMAGE_DIMENSION;
    }
    else
    {
      scaleFactor = (float) photoHeight / (float) MAX_IMAGE_DIMENSION;
    }

    int targetWidth = (int) (photoWidth / scaleFactor);
    int targetHeight = (int) (photoHeight / scaleFactor);

    Bitmap bmp = decodeScaledBitmap(imageUri.getPath(), targetWidth, targetHeight);
    if (bmp == null)
      throw new IOException("Could not decode image");

    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

    File file = new File(AppStorage.getMediaDir(context), System.currentTimeMillis() + ".jpeg");

    FileOutputStream fileOutputStream = new FileOutputStream(file);
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
    fileOutputStream.close();

    // add timestamp, if required
    String addTimestamp = PreferenceStore.getString(context, "profile-job-photo-timestamp", "No");
    if("Yes".equals(addTimestamp)){
      bmFactoryOptions.inJustDecodeBounds=false;
      bmFactoryOptions.inMutable = true;
      Bitmap mutableBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),bmFactoryOptions);
      Canvas canvas = new Canvas(mutableBitmap);
      Paint paint = new Paint();
      paint.setColor(Color.RED); // Text Color
      paint.setTextSize((MAX_IMAGE_DIMENSION/700)*25); // Text Size
      canvas.drawText(timestampFormat.format(new Date()), 20f, 40f, paint);
      fileOutputStream = new FileOutputStream(file);
      mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.close();
    }

    return Uri.fromFile(file);
  }

  /**
   * Content URIs are mapped to a file path through MediaStore using the context argument, and
   * other URIs use their own path; a failed delete is only logged.
   */
  public void deleteOriginal(Uri contentUri, Context context)
  {
    String deletePath = contentUri.getPath();
    if(contentUri.getScheme().compareTo("content")==0)
    {
      deletePath = resolveDataPath(contentUri, context);
    }

    if (!new File(deletePath).delete())
    {
      logger.warn("Couldn't delete original file at " + deletePath);
    }
  }

  public MediaCapturer(Context context)
  {
    this.context = context;
    logger = LoggerFactory.getLogger(MediaCapturer.class);
  }

  /**
   * Prefers public DCIM and falls back to Pictures when DCIM is absent, without creating either
   * directory.
   */
  public Uri createCaptureUri()
  {
    File externalDir = null;

    externalDir = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DCIM);

    if (!externalDir.exists())
    {
      logger.info(externalDir.getAbsolutePath() + " does not exist trying alternative");

      externalDir = Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES);

      logger.info(externalDir.getAbsolutePath() + " does not exist either photos will likely fail");
    }

    // Because the name is fixed, each capture overwrites the previous one, and handleCameraResult
    // can rebuild the same path.
    File createFile = new File(externalDir, "ml_latest_photo.jpeg");

    // The file URI is kept for processing, the camera app gets a content URI
    captureUri = Uri.fromFile(createFile);

    // The authority string matches the one exportMedia in MediaCaptureSession uses.
    return FileProvider.getUriForFile(context, "com.lanveria.unity.provider", createFile);
  }

  /**
   * Cancelled or failed results return null before anything is stored; request codes 1, 200 and 2
   * mirror the codes MediaCaptureSession.capture launches with, and any other code also returns
   * null.
   */
  public Media handleResult(int maxImageDimension, int requestCode, int resultCode, Intent data) throws IOException
  {
    if (resultCode != Activity.RESULT_OK)
    {
      return null;
    }

    // Stored in the field because the handlers read it from there rather than taking it as a
    // parameter.
    this.maxImageDimension = maxImageDimension;

    if (requestCode == 1) {
      return handleCameraResult(data);
    }
    else if (requestCode == 200) {
      return handleGalleryResult(data);
    }
    else if (requestCode == 2) {
      return handleVideoResult(data);
    }
    else {
      return null;
    }
  }

  /**
   * Maps the three EXIF rotation codes to degrees; every other code, flips included, yields 0.
   */
  private static int rotationDegrees(int orientation)
  {
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
    {
      return 90;
    }
    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
    {
      return 180;
    }
    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
    {
      return 270;
    }
    return 0;
  }
}
