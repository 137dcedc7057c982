// A small stand-in for the image cropper's CropImage (com.theartofdev.edmodo.cropper), which is
// not served here: picking an image with ACTION_GET_CONTENT, and a builder that starts
// CropImageActivity, which crops the picture's centre to the requested aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "source", EXTRA_ASPECT_X = "aspectX", EXTRA_ASPECT_Y = "aspectY",
            EXTRA_ERROR = "error";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        // Only the content picker is offered, where the library's chooser also lists camera apps.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A null intent gives null here, where the library returns its camera output uri for a
        // photo just taken.
        return data == null ? null : data.getData();
    }

    // Needed only while the permission is missing and the image can't be read without it.
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectX, aspectY;
        private boolean fixAspectRatio;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        // The title and the shape only dress the crop screen, which the stand-in doesn't have; an
        // oval crop also comes back as its bounding rectangle.
        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            // In the library, setAspectRatio also fixes the ratio, but here the ratio is applied
            // only after setFixAspectRatio(true).
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).putExtra(EXTRA_SOURCE, source);
            if (fixAspectRatio) intent.putExtra(EXTRA_ASPECT_X, aspectX).putExtra(EXTRA_ASPECT_Y, aspectY);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        private ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
