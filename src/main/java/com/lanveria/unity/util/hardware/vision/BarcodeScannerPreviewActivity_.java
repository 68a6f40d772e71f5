package com.lanveria.unity.util.hardware.vision;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Binds the preview view after setContentView, decodes frames on a background thread and posts the
 * outcome back to the UI thread.
 */
public final class BarcodeScannerPreviewActivity_ extends BarcodeScannerPreviewActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public BarcodeScannerPreviewActivity_() {
        super();
        new HashMap();
    }

    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static BarcodeScannerPreviewActivity_.BarcodeScannerPreviewIntentBuilder createIntentBuilder(Context context) {
        return new BarcodeScannerPreviewActivity_.BarcodeScannerPreviewIntentBuilder(context);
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
        this.setContentView(R.layout.activity_barcode_scanner_preview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void decodeFrame(final byte[] data, final int width, final int height) {
        // Decoding takes too long for the UI thread, where the camera delivers its frames.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BarcodeScannerPreviewActivity_.super.decodeFrame(data, width, height);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void requestNextFrame() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BarcodeScannerPreviewActivity_.super.requestNextFrame();
            }
        }, 0L);
    }

    @Override
    void returnResult(final String code) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BarcodeScannerPreviewActivity_.super.returnResult(code);
            }
        }, 0L);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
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

    @Override
    public void onViewChanged(HasViews holder) {
        this.previewSurfaceView = (SurfaceView)holder.internalFindViewById(R.id.previewSurfaceView);
        this.setupPreview();
    }

    public static class BarcodeScannerPreviewIntentBuilder extends ActivityIntentBuilder<BarcodeScannerPreviewIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public BarcodeScannerPreviewIntentBuilder(Context context) {
            super(context, BarcodeScannerPreviewActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
