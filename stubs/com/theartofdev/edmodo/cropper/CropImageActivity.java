// A small stand-in for the image cropper's crop screen (com.theartofdev.edmodo.cropper), which is
// not served here. It shows nothing: it reads the source image, crops its centre to the requested
// aspect ratio (the whole image when none), writes that as a JPEG to the cache folder and finishes
// with RESULT_OK and the file's uri as the result data, or with
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
                // Decoded as stored, without the EXIF rotation the library applies, so a rotated
                // photo is cropped sideways.
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) throw new IOException("The image could not be decoded");
            int width = image.getWidth(), height = image.getHeight();
            int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) width = height * aspectX / aspectY;
                else height = width * aspectY / aspectX;
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
