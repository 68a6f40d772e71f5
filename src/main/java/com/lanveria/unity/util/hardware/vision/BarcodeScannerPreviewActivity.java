package com.lanveria.unity.util.hardware.vision;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanveria.unity.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the camera preview and decodes its frames until a barcode or QR code is found. The code is
 * returned to the caller with RESULT_OK in EXTRA_BARCODE_SCAN_RESULT; leaving the screen returns
 * RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class BarcodeScannerPreviewActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    public static final String EXTRA_BARCODE_SCAN_RESULT = "com.lanveria.unity.util.hardware.vision.EXTRA_BARCODE_SCAN_RESULT";

    private static final int REQUEST_CAMERA_PERMISSION = 4;

    private final Logger logger = LoggerFactory.getLogger(BarcodeScannerPreviewActivity.class);

    SurfaceView previewSurfaceView;

    private Camera camera;
    private boolean surfaceReady;
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Asks for the next preview frame, which onPreviewFrame hands to decodeFrame. One frame is
     * decoded at a time.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera previewCamera) {
            Camera.Size size = previewCamera.getParameters().getPreviewSize();
            decodeFrame(data, size.width, size.height);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Rotated one-dimensional codes are tried too, since the preview frames come in the
        // camera's landscape orientation.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    void setupPreview() {
        setTitle(R.string.barcode_scan_title);
        previewSurfaceView.getHolder().addCallback(this);
        // Asked once; onResume opens the camera after the permission is granted.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // Without the camera there is nothing to scan, so the caller gets RESULT_CANCELED.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            closeScreen();
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The first back-facing camera.
            camera = Camera.open();
        } catch (RuntimeException e) {
            logger.warn("Could not open the camera: {}", e.getMessage());
        }
        if (camera == null) {
            closeScreen();
            return;
        }
        camera.setDisplayOrientation(90);
        if (surfaceReady) {
            startPreview(previewSurfaceView.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.startPreview();
            camera.setOneShotPreviewCallback(previewCallback);
        } catch (Exception e) {
            logger.warn("Could not start the camera preview: {}", e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one NV21 preview frame; the luminance is its first width * height bytes.
     */
    void decodeFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result;
            try {
                result = reader.decodeWithState(bitmap);
            } catch (NotFoundException notFound) {
                reader.reset();
                result = reader.decodeWithState(rotatedBitmap(data, width, height));
            }
            returnResult(result.getText());
        } catch (NotFoundException e) {
            requestNextFrame();
        } finally {
            reader.reset();
        }
    }

    /**
     * Returns the luminance of the frame turned a quarter turn clockwise.
     */
    private static BinaryBitmap rotatedBitmap(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false)));
    }

    void requestNextFrame() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    void returnResult(String code) {
        Intent result = new Intent();
        result.putExtra(EXTRA_BARCODE_SCAN_RESULT, code);
        setResult(RESULT_OK, result);
        finish();
    }

    void closeScreen() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
