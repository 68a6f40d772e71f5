package com.lanveria.unity.ui.media;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.media.MediaCaptureSession;
import com.lanveria.unity.orm.Media;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The photos and videos of one job: take a photo or video, pick a picture from the gallery, and
 * describe, export or delete what was captured. Captures made from a step are tagged with it.
 */
public class MediaCaptureActivity extends AppCompatActivity implements MediaCaptureSession.CaptureCallback {

    private static final Logger logger = LoggerFactory.getLogger(MediaCaptureActivity.class);

    /**
     * Request code of the storage / camera permission prompt shown before the first capture.
     */
    private static final int PERMISSION_REQUEST = 300;

    String jobId;
    String stepGuid;
    String stepName;
    int workflowQuality;

    TextView titleView;
    TextView subtitleView;
    ListView mediaListView;

    MediaCaptureSession session;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM HH:mm");

    void setupViews() {
        setTitle(R.string.media_capture_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        session = new MediaCaptureSession(this, this, jobId, stepGuid, stepName);
        session.setMaxImageDimension(workflowQuality);
        titleView.setText(stepName != null ? stepName : getString(R.string.media_capture_job_media));
        populateList();
    }

    void populateList() {
        // The session has no list when the job's media could not be read (e.g. no job given).
        final List<Media> mediaList = session.getMediaList() != null ? session.getMediaList() : new ArrayList<Media>();
        subtitleView.setText(getResources().getQuantityString(R.plurals.media_capture_count, mediaList.size(), mediaList.size()));
        mediaListView.setAdapter(new ArrayAdapter<Media>(this, R.layout.list_item_media, R.id.titleTextView, mediaList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.list_item_media, parent, false);
                }

                ImageView typeView = (ImageView) row.findViewById(R.id.mediaTypeImageView);
                TextView titleText = (TextView) row.findViewById(R.id.titleTextView);
                TextView subtitleText = (TextView) row.findViewById(R.id.subtitleTextView);

                Media media = mediaList.get(position);
                boolean video = media.getCapturedMediaType() == Media.CapturedMediaType.Video;
                typeView.setImageResource(video ? R.drawable.ic_media_video : R.drawable.ic_media_photo);
                String when = dateFormat.format(new Date(media.generatedAt));
                titleText.setText(getString(video ? R.string.media_capture_video_at : R.string.media_capture_photo_at, when));
                if (media.description != null && media.description.length() > 0) {
                    subtitleText.setText(media.description);
                } else if (media.jobStepName != null) {
                    subtitleText.setText(media.jobStepName);
                } else {
                    subtitleText.setText(R.string.media_capture_no_description);
                }
                return row;
            }
        });
    }

    void capturePhoto() {
        capture(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    void captureVideo() {
        capture(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    void pickFromGallery() {
        capture(Intent.ACTION_GET_CONTENT);
    }

    private void capture(String action) {
        // The camera writes to, and export copies into, the shared DCIM folder. The app declares
        // CAMERA, so the camera apps can only be started once it is granted.
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!action.equals(Intent.ACTION_GET_CONTENT)
            && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
            return;
        }
        session.capture(this, action);
    }

    void onMediaClicked(final int position) {
        new AlertDialog.Builder(this)
            .setItems(R.array.media_capture_actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        describeMedia(position);
                    } else if (which == 1) {
                        exportMedia(position);
                    } else {
                        deleteMedia(position);
                    }
                }
            })
            .show();
    }

    void describeMedia(final int position) {
        Media media = session.getMediaList().get(position);
        View view = getLayoutInflater().inflate(R.layout.dialog_media_description, null);
        final EditText descriptionField = (EditText) view.findViewById(R.id.descriptionEditText);
        final CheckBox keepWithStepBox = (CheckBox) view.findViewById(R.id.keepWithStepCheckBox);
        final CheckBox sendWithKassetBox = (CheckBox) view.findViewById(R.id.sendWithKassetCheckBox);
        descriptionField.setText(media.description);
        keepWithStepBox.setChecked(media.jobStepGuid != null);
        sendWithKassetBox.setChecked(media.sendWithPrimaryKassetGuid);

        new AlertDialog.Builder(this)
            .setTitle(R.string.media_capture_describe)
            .setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    session.updateMediaDescription(position, keepWithStepBox.isChecked(),
                        sendWithKassetBox.isChecked(), descriptionField.getText().toString());
                    populateList();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    void exportMedia(int position) {
        try {
            Media media = session.getMediaList().get(position);
            Uri exportUri = session.exportMedia(position);
            // Opening the copy lets the gallery app pick it up.
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(exportUri, media.getCapturedMediaType() == Media.CapturedMediaType.Video ? "video/*" : "image/*");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Toast.makeText(this, R.string.media_capture_exported, Toast.LENGTH_SHORT).show();
            startActivity(view);
        } catch (IOException e) {
            logger.error("Could not export media: {}", e.getMessage());
            Toast.makeText(this, R.string.media_capture_export_failed, Toast.LENGTH_LONG).show();
        } catch (android.content.ActivityNotFoundException e) {
            logger.info("No app to show exported media");
        }
    }

    void deleteMedia(final int position) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.media_capture_delete)
            .setMessage(R.string.media_capture_delete_confirm)
            .setPositiveButton(R.string.media_capture_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The file goes as well as the record.
                    session.deleteMedia(position, true);
                    populateList();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        session.onCameraResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    onCaptureUnavailable(false, true);
                    return;
                }
            }
        }
    }

    @Override
    public void onCaptureUnavailable(boolean camera, boolean storage) {
        Toast.makeText(this, storage ? R.string.media_capture_no_storage : R.string.media_capture_no_camera, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCaptureError(MediaCaptureSession session, Exception e) {
        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoCaptured(MediaCaptureSession session, Uri uri) {
        populateList();
    }

    @Override
    public void onPhotoCaptured(MediaCaptureSession session, Uri uri) {
        populateList();
    }
}
