package bg.fennevik.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import bg.fennevik.app.image_zoom_crop.photoview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture from the gallery or the camera (extra "ACTION" = "action-gallery" or
 * "action-camera"), lets the user choose a square part of it and writes that part as a JPEG file.
 * Returns RESULT_OK with its path in "image-path", RESULT_CANCELED when the user backs out, or
 * RESULT_FIRST_USER with "error_msg" on failure.
 */
public class ActImageCrop extends AppCompatActivity {

    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    // Longest side the picture is decoded to.
    private static final int MAX_SIDE = 1600;

    CropImageView cropImageView;
    Bitmap mBitmap;
    Uri mImageUri;
    String mCameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.crop_title);
        }
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a re-creation (the camera often rotates the screen) the picker is not started
        // again: its result still arrives, or the picture was already chosen.
        if (savedInstanceState != null) {
            mCameraPath = savedInstanceState.getString("camera-path");
            mImageUri = savedInstanceState.getParcelable("image-uri");
            if (mImageUri != null) showImage();
            return;
        }

        if ("action-camera".equals(getIntent().getStringExtra("ACTION"))) {
            try {
                // targetSdk 23: the camera app writes to a file:// URI in the external cache.
                File dir = getExternalCacheDir();
                if (dir == null) throw new IOException("no external cache dir");
                File f = new File(dir, "camera.jpg");
                // A photo left from an earlier capture must not pass for a new one.
                f.delete();
                mCameraPath = f.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (Exception e) {
                Log.e("6666crop", "camera ", e);
                fail(getString(R.string.camera_error_camera_init));
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
            } catch (Exception e) {
                Log.e("6666crop", "gallery ", e);
                fail(getString(R.string.gallery_error_text));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("camera-path", mCameraPath);
        outState.putParcelable("image-uri", mImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) return;
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (requestCode == REQUEST_GALLERY) {
            mImageUri = data != null ? data.getData() : null;
            if (mImageUri == null) {
                fail(getString(R.string.gallery_error_text));
                return;
            }
        } else {
            File f = new File(mCameraPath);
            if (!f.exists()) {
                fail(getString(R.string.camera_error_camera_image));
                return;
            }
            mImageUri = Uri.fromFile(f);
        }
        showImage();
    }

    /**
     * Decodes mImageUri, at most MAX_SIDE on its longer side, into the crop view.
     */
    private void showImage() {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(mImageUri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            o.inSampleSize = 1;
            while (o.outWidth / o.inSampleSize > MAX_SIDE || o.outHeight / o.inSampleSize > MAX_SIDE) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(mImageUri);
            mBitmap = BitmapFactory.decodeStream(in, null, o);
            in.close();
        } catch (Exception e) {
            Log.e("6666crop", "showImage ", e);
            mBitmap = null;
        }
        if (mBitmap == null) {
            fail(getString(R.string.gallery_error_text));
            return;
        }
        cropImageView.setImageBitmap(mBitmap);
    }

    /**
     * Writes the part of the picture under the frame to the cache dir and returns its path.
     */
    private void saveCrop() {
        Rect bounds = cropImageView.getImageBounds();
        if (mBitmap == null || bounds.isEmpty()) return;
        Rect frame = cropImageView.getFrameRect();
        int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        float k = (float) bw / bounds.width();
        int size = Math.min(Math.round(frame.width() * k), Math.min(bw, bh));
        int left = Math.max(0, Math.min(Math.round((frame.left - bounds.left) * k), bw - size));
        int top = Math.max(0, Math.min(Math.round((frame.top - bounds.top) * k), bh - size));
        try {
            Bitmap part = Bitmap.createBitmap(mBitmap, left, top, size, size);
            File out = new File(getCacheDir(), "crop.jpg");
            FileOutputStream os = new FileOutputStream(out);
            part.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            Intent data = new Intent();
            data.putExtra("image-path", out.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        } catch (IOException e) {
            Log.e("6666crop", "saveCrop ", e);
            fail(getString(R.string.crop_error_save));
        }
    }

    private void fail(String msg) {
        Intent data = new Intent();
        data.putExtra("error_msg", msg);
        setResult(RESULT_FIRST_USER, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
