/*
 * Lets the user pick an image with the system picker or take one with the camera, shows it scaled
 * to fit a preview area, and uploads it when OK is pressed, returning the server's image name to
 * the calling activity. Control runs from onCreate to onResume, which launches the picker or
 * camera once. onActivityResult then stores the local file path in mTmpPath, and onPhotoTaken
 * sizes and loads the preview. The picture can arrive before or after the preview container is
 * measured, so the layout listener and onActivityResult share isLayedOut, gotPicture and
 * handleStarted, and onPhotoTaken runs once, after both have happened. The OK button hands
 * mTmpPath to uploadFile, whose callbacks drive a progress dialog on the UI thread and end by
 * finishing with the result.
 */
package bg.fennevik.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bg.fennevik.app.api.UploadFileManagement;
import bg.fennevik.app.dialogs.NotifyDialog;
import bg.fennevik.app.dialogs.UploadFileDialog;
import bg.fennevik.app.utils.Tools;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

public class ActPhotoPreview extends AppCompatActivity {

    /**
     * Cleared on the first onResume so the picker or camera is launched once per activity, and
     * saved in onSaveInstanceState so a recreated activity does not launch it again.
     */
    private boolean firstTime = true;

    /**
     * Opens the preview in gallery mode (TYPE_OF_PHOTO 1). The context is cast to Activity, so it
     * must be one, and that activity's onActivityResult receives request code 3.
     */
    public static void startGalleryPhotoPreviewActivity(Context context) {
        Intent in = new Intent(context, ActPhotoPreview.class);
        in.putExtra("TYPE_OF_PHOTO", 1);
        ((Activity) context).startActivityForResult(in, 3);
    }

    /**
     * Opens the preview in camera mode: onResume treats any TYPE_OF_PHOTO other than 1 as the
     * camera, here 2.
     */
    public static void startCameraPhotoPreviewActivity(Context context) {
        Intent in = new Intent(context, ActPhotoPreview.class);
        in.putExtra("TYPE_OF_PHOTO", 2);
        ((Activity) context).startActivityForResult(in, 3);
    }

    RelativeLayout drPreviewRL;
    ImageView previewImageView;
    Bitmap previewBitmap;

    /**
     * Size of drPreviewRL from its first layout pass. onPhotoTaken fits the image into these, so
     * it must not run before they are set.
     */
    int canvasHeight, canvasWidth;
    /**
     * Local image file: the camera's output path, or what Tools.getImagePath returns for a picked
     * item. It stays null until one exists and is read by the preview, upload and delete steps.
     */
    String mTmpPath;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // Reset on every creation, so a recreated activity waits for a fresh layout pass before
        // showing the picture.
        isLayedOut = false;
        gotPicture = false;
        // After the system ended the process while the picker or camera was open, the path and
        // the launch flag come back, so the result finds its file and the picker is not opened again.
        if (savedInstanceState != null) {
            mTmpPath = savedInstanceState.getString("mTmpPath");
            firstTime = savedInstanceState.getBoolean("firstTime", true);
        }
        setContentView(R.layout.activity_camera_photo_preview);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.okButton).setOnClickListener(onOkClicked);

        // The result of Tools.isBuildOver for JELLY_BEAN_MR2 chooses between ACTION_OPEN_DOCUMENT
        // and ACTION_GET_CONTENT. It is also passed to Tools.getImagePath.
        mIsOverJellyBean = Tools.isBuildOver(Build.VERSION_CODES.JELLY_BEAN_MR2);
        drPreviewRL = (RelativeLayout) findViewById(R.id.drPreviewRL);
        // Fires after the container is laid out and removes itself, so the sizes are captured
        // once. If a picture already arrived it is shown now; otherwise isLayedOut tells
        // onActivityResult to show it on arrival.
        drPreviewRL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drPreviewRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                canvasHeight = drPreviewRL.getHeight();
                canvasWidth = drPreviewRL.getWidth();
                if (gotPicture) {
                    // Guards against both the layout path and the result path calling
                    // onPhotoTaken.
                    if (!handleStarted) {
                        handleStarted = true;
                        onPhotoTaken();
                    }
                } else {
                    isLayedOut = true;
                }
            }
        });
    }

    /**
     * isLayedOut and gotPicture record which of the two events, layout or picture, came first;
     * handleStarted records that onPhotoTaken has already been started.
     */
    boolean isLayedOut = false;
    boolean gotPicture = false;
    boolean handleStarted = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a result arriving after the process was recreated still finds the camera's
        // output file, since the camera result itself is only checked through this path.
        outState.putString("mTmpPath", mTmpPath);
        outState.putBoolean("firstTime", firstTime);
    }

    /**
     * Button onclick Listener
     */
    private View.OnClickListener onOkClicked = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("6666cppa", "OnClickListener " + mTmpPath);
            // Before a picture was obtained there is nothing to upload.
            if (mTmpPath != null) uploadFile(mTmpPath);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();

        Intent runIntent = getIntent();
        // Returning from the picker or camera resumes this activity again; without this check each
        // return would launch a new chooser.
        if (firstTime) {
            firstTime = false;

            // Only a TYPE_OF_PHOTO of exactly 1 means the gallery; a missing extra or any other
            // value falls to the camera branch.
            if (runIntent.hasExtra("TYPE_OF_PHOTO") && runIntent.getExtras().getInt("TYPE_OF_PHOTO") == 1) {
                // get a photo from gallery
                if (mIsOverJellyBean) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // CATEGORY_OPENABLE limits the choices to items that can be opened as a
                    // stream.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");

                    startActivityForResult(
                            intent,
                            LOAD_IMAGE_RESULTS);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, LOAD_IMAGE_RESULTS);
                }
            } else {
                // get a photo from camera
                try {
                    // Exceptions that escape startCamera's own handling are reported here with the
                    // camera-init message.
                    startCamera();
                } catch (Exception ex2) {
                    Log.e("6666phprv", "Exception ", ex2);
                    NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_camera_init));
                }
            }
        }
    }

    /**
     * Upload file to server
     */
    private void uploadFile(String pictureFilePath) {
        Log.e("66cppa", "uploadFile(" + pictureFilePath + ")");

        File file = new File(pictureFilePath);
        Log.e("66cppa", "uploadFile file canread " + file.canRead());

        // The progress dialog exists before the upload starts, so every callback can update it.
        final UploadFileDialog dialog = UploadFileDialog.startDialog(this);

        UploadFileManagement uploadFileManagement = new UploadFileManagement();
        // BackgroundUploader is an inner class of UploadFileManagement, hence the qualified new.
        // Each callback that touches the dialog or the activity is posted with runOnUiThread,
        // which runs it on the main thread whatever thread called it.
        uploadFileManagement.new BackgroundUploader("https://uploads.example/upload_image.php", new File(pictureFilePath), "image/jpeg", new UploadFileManagement.OnUploadResponse() {
            @Override
            public void onStart() {
                Log.e("66cppa", "BackgroundUploader.onStart");
            }

            @Override
            public void onSetMax(final int max) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.setMax(max);
                    }
                });
            }

            @Override
            public void onProgress(final int current) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.setCurrent(current);
                    }
                });
            }

            @Override
            public void onFinishUpload() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.fileUploaded();
                    }
                });
            }

            @Override
            public void onResponse(final boolean isSuccess, final String result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is closed in both outcomes. A failure shows a notice and
                        // leaves the activity open for another try; a success finishes it.
                        dialog.dismiss();
                        if (!isSuccess) {
                            onResponseFailed();
                        } else {
                            onResponseFinish(result);
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Raise a modal dialog with error message
     */
    private void onResponseFailed() {
        // Every failed upload response shows the file-not-found text, whatever the server's
        // reason.
        NotifyDialog.startInfo(this, getString(R.string.error), getString(R.string.file_not_found));
    }

    /**
     * Delete the temporary file and return the server result to the caller
     *
     * @param imageNameFromServer  name of image on server
     */
    protected void onResponseFinish(String imageNameFromServer) {
        Log.e("6666cppa", "onResponseFinish result=" + imageNameFromServer);
        try {
            // The temp file (the camera's picture, or the copy Tools.getImagePath made of the
            // picked one) is deleted before the result is returned.
            File f = new File(mTmpPath);
            // The boolean from delete is not checked, so the result is returned whether or not the
            // file was removed.
            f.delete();
            Intent intentData = new Intent();
            // The caller reads the server's name under "image_uploaded" when the result is
            // RESULT_OK.
            intentData.putExtra("image_uploaded", imageNameFromServer);
            setResult(RESULT_OK, intentData);
            finish();
        } catch (Exception e1) {
            // Any exception here is only logged, so the activity stays open with no result set.
            Log.e("6666phprv", "Exception ", e1);
        }
    }

    /**
     * Request code for the picker; the camera uses TAKE_PICTURE (2). Both differ from the code 3
     * the caller uses to start this activity.
     */
    private static final int LOAD_IMAGE_RESULTS = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancel from either the picker or the camera ends this activity with RESULT_CANCELED,
        // so the caller never gets an empty preview.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == LOAD_IMAGE_RESULTS) {

            if (resultCode == Activity.RESULT_OK) {

                // Both branches resolve a path and then either show it now or leave it for the
                // layout listener. This branch checks for null data and a null path itself; the
                // other relies on its catch, which reports for example a null data as a gallery
                // error.
                if (mIsOverJellyBean) {
                    // Get the url from data
                    if (data != null && data.getData() != null) {
                        Uri selectedImageUri = data.getData();
                        Log.e("6666cppa", "result.getData()=" + data.getData());
                        Log.e("6666cppa", "uri=" + selectedImageUri.getPath());
                        mTmpPath = Tools.getImagePath(this, selectedImageUri, mIsOverJellyBean);
                        // A picked document that cannot be read leaves no picture to show.
                        if (mTmpPath == null) {
                            NotifyDialog.startInfo(this, getString(R.string.gallery_error_title), getString(R.string.gallery_error_text));
                            return;
                        }

                        // Example: if the picker returns before the first layout pass, isLayedOut
                        // is false, so gotPicture becomes true and the layout listener calls
                        // onPhotoTaken once the canvas size is known.
                        if (isLayedOut) {
                            if (!handleStarted) {
                                handleStarted = true;
                                onPhotoTaken();
                            }
                        } else {
                            gotPicture = true;
                        }
                    } else {
                        NotifyDialog.startInfo(this, getString(R.string.gallery_error_title), getString(R.string.gallery_error_text));
                    }

                } else {
                    // Get the url from data
                    try {
                        Log.e("6666cppa", "result.getData()=" + data.getData());
                        Uri selected_image = data.getData();
                        mTmpPath = Tools.getImagePath(this, selected_image, mIsOverJellyBean);
                        Log.e("6666cppa", "mTmpPath=" + mTmpPath);
                        if (isLayedOut) {
                            Log.e("6666cppa", "isLayedOut");
                            if (!handleStarted) {
                                handleStarted = true;
                                onPhotoTaken();
                            }
                        } else {
                            Log.e("6666cppa", "!isLayedOut");
                            gotPicture = true;
                        }
                    } catch (Exception ex) {
                        Log.e("6666phprv", "Exception ", ex);
                        NotifyDialog.startInfo(this, getString(R.string.gallery_error_title), getString(R.string.gallery_error_text));
                    }
                }
            }
        } else if (requestCode == TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                File f;
                boolean result = false;

                // startCamera set mTmpPath, or it was restored from saved state, and the camera
                // was told to write there. The file's existence is the only check that a picture
                // was taken.
                f = new File(mTmpPath);
                result = f.exists();

                if (result) {
                    if (isLayedOut) {
                        if (!handleStarted) {
                            handleStarted = true;
                            onPhotoTaken();
                        }
                    } else {
                        gotPicture = true;
                    }
                } else {
                    NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_camera_image));
                }
            }
        }
    }

    private int TAKE_PICTURE = 2;

    /**
     * Start camera intent to get image
     */
    private void startCamera() {
        // Either a back or a front camera is enough; with neither, the no-camera notice is shown
        // and nothing is launched.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            try {

                File f;
                Intent intent = null;

                //Creates a new Intent to get a camera image
                long timeTag = System.currentTimeMillis();

                // The file name is fixed, so each capture overwrites the last one in the temp
                // folder.
                String filename = "camera.jpg";

                mTmpPath = Tools.getTempFolderPath() + "/" + filename;

                f = new File(mTmpPath);

                // Passed as EXTRA_OUTPUT, the file URI makes the camera app write the full image
                // to mTmpPath instead of returning a thumbnail in the result data.
                Uri outputFileUri = Uri.fromFile(f);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(intent, TAKE_PICTURE);

            } catch (Exception ex) {
                Log.e("6666phprv", "Exception ", ex);
                NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_camera_init));
            }
        } else {
            NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_no_camera));
        }

    }   // end of use camera

    //Boolean to save the operating system  version in
    boolean mIsOverJellyBean;

    // Initialized listener for image
    ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        // Only logs Fresco events; errors the user sees come from onPhotoTaken. The null check is
        // needed because the log below reads the quality info from imageInfo.
        @Override
        public void onFinalImageSet(
                String id,
                @Nullable ImageInfo imageInfo,
                @Nullable Animatable anim) {
            if (imageInfo == null) {
                return;
            }
            // Log image information
            QualityInfo qualityInfo = imageInfo.getQualityInfo();
            FLog.d("Final image received! " +
                            "Size %d x %d",
                    "Quality level %d, good enough: %s, full quality: %s",
                    imageInfo.getWidth(),
                    imageInfo.getHeight(),
                    qualityInfo.getQuality(),
                    qualityInfo.isOfGoodEnoughQuality(),
                    qualityInfo.isOfFullQuality());
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            FLog.d("fl", "Intermediate image received");
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            FLog.e(getClass(), throwable, "Error loading %s", id);
        }
    };

    /**
     * Using Fresco library to show the image scaled to fit the preview area
     */
    protected void onPhotoTaken() {
        // Fits the image inside the canvas and keeps its aspect ratio: first full width, then full
        // height if that makes it too tall.
        Log.e("6666cppa", "onPhotoTaken(" + mTmpPath + ")");
        Uri filePathURI = Uri.parse(mTmpPath);
        String lastSegment = filePathURI.getLastPathSegment();
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the dimensions, without allocating pixels. The zero
            // checks below keep the canvas size for a dimension that came back 0.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mTmpPath, opt);
            int actualHeight = opt.outHeight;
            int actualWidth = opt.outWidth;
            Log.e("6666cppa", "actual w/h=" + actualWidth + " * " + actualHeight);
            SimpleDraweeView drPreview = (SimpleDraweeView) findViewById(R.id.imagePreiew);
            Log.e("6666cppa", "canvas w*h=" + canvasWidth + " * " + canvasHeight);
            float newWidth = canvasWidth;
            float newHeight = canvasHeight;

            if (actualWidth != 0) {
                // Integer arithmetic, multiply before divide. For a 1080×1500 canvas and a
                // 3000×4000 image: 1080*4000/3000 = 1440, within 1500, so the view is 1080×1440.
                // For a 3000×6000 image: 2160 exceeds 1500, so the height becomes 1500 and the
                // width 1500*3000/6000 = 750.
                newHeight = canvasWidth * actualHeight / actualWidth;
            }
            Log.e("6666cppa", "newHeight=" + newHeight);
            if (newHeight > canvasHeight) {
                newHeight = canvasHeight;
                if (actualHeight != 0) {
                    newWidth = canvasHeight * actualWidth / actualHeight;
                }
            }
            drPreview.getLayoutParams().height = Math.round(newHeight);
            drPreview.getLayoutParams().width = Math.round(newWidth);

            drPreviewRL.invalidate();

            Uri uri = Uri.fromFile(new File(mTmpPath));
            // The camera always writes to the same path, so without this a cached decode of the
            // previous picture could be shown for the same URI.
            Fresco.getImagePipeline().evictFromCache(uri);
            Log.e("6666cppa", "Frecso show " + mTmpPath);
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setOldController(drPreview.getController());
            DraweeController controller = controllerBuilder
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
                            .setAutoRotateEnabled(true)
                            .build())
                    .setControllerListener(controllerListener)
                    .build();

            drPreview.setController(controller);

        } catch (Exception ex) {
            Log.e("6666cppa", "Frecso exception ", ex);
            // The exception text is added to the message, so the notice shows what failed.
            NotifyDialog.startInfo(this, getString(R.string.error), getString(R.string.file_not_found) + " " + ex.toString());
        }
    }
}
