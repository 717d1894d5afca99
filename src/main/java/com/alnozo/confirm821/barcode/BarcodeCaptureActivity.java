/*
 * Turns a photo into barcode text. onCreate asks for the camera permission when it is missing,
 * then takePicture creates an empty file and starts the system camera with write access to it.
 * When the camera returns, onActivityResult decodes the file through decode, deletes the picture
 * and puts the text into a Barcode's displayValue. _pictureFile is the state shared between
 * takePicture and onActivityResult. A denied permission, a file that cannot be created, a
 * cancelled capture and an unreadable image all end with CommonStatusCodes.ERROR.
 */
package com.alnozo.confirm821.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.alnozo.confirm821.utils.PhotoUtils;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;

/**
 * Reads a barcode or QR code: takes a picture through the camera app and decodes the code in it.
 * Answers CommonStatusCodes.SUCCESS with the Barcode under "Barcode", or CommonStatusCodes.ERROR.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity {

    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int RC_TAKE_PICTURE = 1;

    private File _pictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which Android gives when the request is interrupted, counts
        // as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    private void takePicture() {
        try {
            _pictureFile = PhotoUtils.createImageFile(getApplicationContext());
        } catch (IOException e) {
            setResult(CommonStatusCodes.ERROR);
            finish();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), "com.alnozo.confirm821.fileprovider", _pictureFile));
        // Lets the camera app write the picture into this app's content URI.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is decoded, so a cancelled capture leaves value null and reports ERROR.
        String value = resultCode == RESULT_OK ? decode(_pictureFile.getAbsolutePath()) : null;
        // The picture is deleted on every outcome, because only the decoded text is returned.
        _pictureFile.delete();
        if (value == null) {
            setResult(CommonStatusCodes.ERROR);
        } else {
            Barcode barcode = new Barcode();
            barcode.displayValue = value;
            Intent result = new Intent();
            result.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, result);
        }
        finish();
    }

    /**
     * The text of the code in the picture, or null when the picture holds none.
     */
    static String decode(String path) {
        // Sampling down keeps the pixel array bounded: a 4000x3000 photo gets inSampleSize 2 and
        // is read as 2000x1500, 3 million ints.
        Bitmap bitmap = PhotoUtils.decodeBitmapFromFile(path, 1024, 1024);
        // Null when the file cannot be decoded as an image.
        if (bitmap == null) {
            return null;
        }
        // One ARGB int per pixel, row by row with a stride of the width, as RGBLuminanceSource
        // reads them.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // MultiFormatReader tries its supported formats; a picture with no readable code
            // throws, and the catch turns that into null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
