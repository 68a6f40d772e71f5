/*
 * Captures a finger-drawn signature as strokes painted into an offscreen bitmap, optionally over a
 * background image read from a file. Touch events build a smoothed Path; when the finger lifts,
 * the path is painted into the bitmap through canvas and observers of SignatureObservable are
 * notified. onDraw shows the bitmap plus any stroke still in progress. onSizeChanged and
 * saveSignature each swap in a fresh bitmap that holds only the centred background.
 */
package com.lanveria.unity.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;

public class SignatureView
    extends View
{

    /**
     * Minimum movement in pixels before a point joins the path; the same 4 is also used as the
     * stroke width.
     */
    private static final float TOUCH_TOLERANCE = 4.0F;

    private float lastX;
    private float lastY;
    /**
     * Holds only the stroke in progress; it is reset once the stroke is committed to the bitmap.
     */
    private Path path;
    private String backgroundPath;
    private Bitmap image;
    /**
     * Draws into image; it is null after setImage until endStroke creates one over the current
     * image.
     */
    private Canvas canvas;
    private Paint paint;
    private SignatureObservable observable;
    private boolean scaleBackground = false;

    /**
     * Each constructor runs init, so path, paint and observable exist before any touch or draw.
     */
    public SignatureView(Context context) {
        super(context);
        new Paint(0);
        init();
    }

    // Feeds a synthetic down/up pair through onTouchEvent.
    private void simulateTap() {
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), (SystemClock.uptimeMillis()+ 100), MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), (SystemClock.uptimeMillis()+ 100), MotionEvent.ACTION_UP, 1, 1, 0);
        onTouchEvent(down);
        onTouchEvent(up);
    }

    private void init() {
        setFocusable(true);
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TOUCH_TOLERANCE);
        observable = new SignatureObservable();
    }

    /**
     * Decodes the file at backgroundPath sized for a view of width by height; returns null when
     * there is no path or when decoding throws.
     */
    private Bitmap loadScaledBackground(int width, int height) {
        if (backgroundPath != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(backgroundPath, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                float scale;
                // Only the image's longer side is compared with the matching view side. Example:
                // 4000 by 2000 in a 1000-wide view gives scale 4.0.
                if (imageWidth > imageHeight) {
                    scale = ((float)imageWidth / width);
                } else {
                    scale = ((float)imageHeight / height);
                }
                options.inJustDecodeBounds = false;
                // BitmapFactory treats the sample size as a power of two, rounding down, so the
                // decoded image may still be larger than the view.
                options.inSampleSize = ((int)Math.ceil(scale));
                options.inPurgeable = true;
                Bitmap bigFileBitmap = BitmapFactory.decodeFile(backgroundPath, options);
                Bitmap scaledBitmap;
                if (scaleBackground) {
                    // Rescales from the original dimensions, so the 4000 by 2000 example becomes
                    // 1000 by 500 whatever sample size was used.
                    double div = (1.0 / scale);
                    int scaledWidth = ((int)(imageWidth * div));
                    int scaledHeight = ((int)(imageHeight * div));
                    scaledBitmap = Bitmap.createScaledBitmap(bigFileBitmap, scaledWidth, scaledHeight, false);
                } else {
                    scaledBitmap = bigFileBitmap;
                }
                return scaledBitmap;
            } catch (Exception e) {
                System.out.println("Error");
            }
        }
        return null;
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Points closer than TOUCH_TOLERANCE on both axes are skipped. Each curve uses the last point
     * as its control and ends midway to the new point, which smooths the line.
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs((x - lastX));
        float dy = Math.abs((y - lastY));
        if ((dx >= TOUCH_TOLERANCE)||(dy >= TOUCH_TOLERANCE)) {
            path.quadTo(lastX, lastY, ((x + lastX)/ 2), ((y + lastY)/ 2));
            lastX = x;
            lastY = y;
        }
    }

    private void endStroke() {
        // Ends the stroke at the last sampled point, because each quadTo stops only halfway there.
        path.lineTo(lastX, lastY);
        // Creates the canvas lazily over image, for example after setImage dropped it.
        if (canvas == null) {
            canvas = new Canvas();
            canvas.setBitmap(image);
        }
        canvas.drawPath(path, paint);
        // Reset so that onDraw does not draw the committed stroke a second time over the bitmap.
        path.reset();
    }

    public boolean saveSignature() {
        if (image!= null) {
            // The fake tap commits any pending stroke, creates canvas if setImage dropped it, and
            // notifies observers.
            simulateTap();
        }
        if (canvas!= null) {
            // Requires a ColorDrawable background; any other background fails this cast.
            ColorDrawable drawable = ((ColorDrawable) getBackground());
            int color = drawable.getColor();
            // Floods the old bitmap with the background colour before swapping it out, so anyone
            // still holding that bitmap from getImage sees it blanked.
            canvas.drawColor(color);
            path.reset();
            Bitmap newImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap scaledBackground = loadScaledBackground(getWidth(), getHeight());
            Canvas nCanvas = new Canvas();
            nCanvas .setBitmap(newImage);
            if (scaledBackground!= null) {
                drawCentered(scaledBackground ,nCanvas ,null);
            }
            image = newImage;
            canvas = nCanvas;
            invalidate();
            // Returns false when there is still no canvas, for example after setImage(null).
            return true;
        }
        return false;
    }

    public void drawCentered(Bitmap bitmap, Canvas canvas, Paint paint) {
        // Centres by offsetting half the size difference; a bitmap larger than the canvas gets
        // negative offsets and is cropped on both sides.
        canvas.drawBitmap(bitmap, ((canvas.getWidth()- bitmap.getWidth())/ 2), (((canvas.getHeight() - bitmap.getHeight()))/ 2), paint);
    }

    public void setArgbColor(int a, int r, int g, int b) {
        // paint also draws the bitmap in onDraw, so its alpha dims committed strokes as well as
        // the live one.
        paint .setARGB(a, r, g, b);
    }

    public Bitmap getImage() {
        return image;
    }

    public Observable getObservable() {
        return observable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // image must already be set, by onSizeChanged or setImage, before the first draw.
        canvas.drawBitmap(image, 0, 0, paint);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        int imageWidth = ((image!= null)? image.getWidth(): 0);
        int imageHeight = ((image!= null)? image.getHeight(): 0);
        // The drawing bitmap only grows, never shrinks.
        if ((imageWidth < width) || (imageHeight < height)) {
            // Example: an 800 by 600 bitmap and a 600 by 900 view give a new 800 by 900 bitmap.
            if (imageWidth < width) {
                imageWidth = width;
            }
            if (imageHeight < height) {
                imageHeight = height;
            }
            Bitmap newImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Bitmap scaledBackground = loadScaledBackground(width, height);
            Canvas nCanvas = new Canvas();
            nCanvas.setBitmap(newImage);
            if (scaledBackground!= null) {
                drawCentered(scaledBackground, nCanvas, null);
            }
            // Earlier strokes are not copied across; the new bitmap holds only the background.
            image = newImage;
            canvas = nCanvas;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.currentTimeMillis();
        // Stops a scrolling parent from taking over the gesture while the user signs.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        float y = event.getY();
        // getAction is not masked, so down and up events for extra fingers match no case and are
        // ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                if (observable!= null) {
                    observable.notifySigned();
                }
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setBackground(String path) {
        // Only stored; it is read the next time onSizeChanged or saveSignature rebuilds the
        // bitmap.
        backgroundPath = path;
    }

    /**
     * canvas is dropped here, so the next finished stroke creates one over the new bitmap.
     */
    public void setImage(Bitmap image) {
        this.image = image;
        canvas = null;
        invalidate();
    }

    public void setScaleBackground(boolean enabled) {
        scaleBackground = enabled;
    }

    public void setSigColor(int color) {
        paint .setColor(color);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Paint(0);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Paint(0);
        init();
    }


    public class SignatureObservable
        extends Observable
    {

        public SignatureObservable() {
        }

        /**
         * setChanged is needed because Observable.notifyObservers does nothing unless the changed
         * flag is set.
         */
        public void notifySigned() {
            setChanged();
            notifyObservers();
        }

    }

}
