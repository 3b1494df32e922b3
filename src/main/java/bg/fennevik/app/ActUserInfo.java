package bg.fennevik.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.helper.Utils;
import bg.fennevik.app.view.menu.MenuManager;
import bg.fennevik.app.view.menu.OnMenuButtonsListener;
import bg.fennevik.app.view.menu.OnMenuManageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Profile screen. It edits the stored user name, lets the user pick an avatar through
 * ActImageCrop, and uploads it. Upload progress and outcome come back through the
 * UploadStatusDelegate callbacks below.
 */
public class ActUserInfo extends AppCompatActivity implements UploadStatusDelegate {

    private final int REQUEST_STORAGE_PERMISSION_FROM_UPUSERINFO = 221;
    public static final int REQUEST_CODE_UPDATE_PIC = 16461;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private EditText inputName;
    private PrefManager pref;
    ProgressBar progressBar;
    private TextView tv_er;
    ImageView ivPicture;
    private int mYear;
    private int mMonth = 1;
    private int mDay = 1;
    String filename;

    /**
     * State of the attachment menu. MENU means closed, MENU_OPENED means fully open, and
     * IN_ANIMATION blocks any new open or close until the menu listener reports the end state.
     */
    enum ButtonType {
        MENU, SEND, MENU_OPENED, IN_ANIMATION
    }

    private ButtonType buttonType = ButtonType.MENU;

    protected MenuManager menuManager;
    protected OnMenuManageListener onMenuManagerListener;


    //for menu manager
    protected OnMenuButtonsListener onMenuButtonsListener;

    /**
     * The listeners are built here, before onCreate. They only touch views when they are invoked,
     * and by then the layout is set.
     */
    public ActUserInfo() {
        mYear = 1980;

        onMenuManagerListener = new OnMenuManageListener() {
            @Override
            public void onMenuOpened() {
                buttonType = ButtonType.MENU_OPENED;
            }

            // After a close finishes, the state returns to MENU and the overlay that catches taps
            // behind the menu is hidden again.
            @Override
            public void onMenuClosed() {
                buttonType = ButtonType.MENU;
                findViewById(R.id.viewForMenuBehind).setVisibility(View.GONE);
            }
        };

        onMenuButtonsListener = new OnMenuButtonsListener() {
            @Override
            public void onGalleryClicked() {
                // The ACTION extra tells ActImageCrop which source to use. Its result comes back
                // to onActivityResult under REQUEST_CODE_UPDATE_PIC.
                Intent act = new Intent(ActUserInfo.this, ActImageCrop.class);
                act.putExtra("ACTION", "action-gallery");
                startActivityForResult(act, REQUEST_CODE_UPDATE_PIC);
                closeOpenedMenu();
            }

            @Override
            public void onCameraClicked() {
                Intent act = new Intent(ActUserInfo.this, ActImageCrop.class);
                act.putExtra("ACTION", "action-camera");
                startActivityForResult(act, REQUEST_CODE_UPDATE_PIC);
                closeOpenedMenu();
            }

            @Override
            public void onAudioClicked() {
                closeOpenedMenu();
            }

            @Override
            public void onFileClicked() {
                closeOpenedMenu();
            }

            @Override
            public void onVideoClicked() {
                closeOpenedMenu();
            }

            public void onLocationClicked() {
                closeOpenedMenu();
            }

            public void onContactClicked() {
                closeOpenedMenu();
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        try {
            setContentView(R.layout.activity_up_user_info);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            progressBar = (ProgressBar) findViewById(R.id.progressbar);
            inputName = (EditText) findViewById(R.id.input_name);
            tv_er = (TextView) findViewById(R.id.tv_er);

            pref = PrefManager.getInstance(getApplicationContext());
            setSupportActionBar(toolbar);

            //noinspection ConstantConditions
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            inputName.setText(pref.getUserName()); 
            ivPicture = (ImageView) findViewById(R.id.ivPicture);
            ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissions();
                }
            });
            progressBar.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e("6666gm", "onDrawerOpened ", e);
        }
        // Tapping the overlay closes the menu only when it is fully open. Taps during an animation
        // are ignored.
        menuManager = new MenuManager();
        menuManager.setMenuLayout(this, R.id.menuMainPS, onMenuManagerListener, onMenuButtonsListener);
        findViewById(R.id.viewForMenuBehind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonType == ButtonType.MENU_OPENED ) {
                    closeOpenedMenu();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        // The picture view is fetched again here in case onCreate stopped inside its try block
        // before assigning it.
        if (ivPicture == null) {
            ivPicture = (ImageView) findViewById(R.id.ivPicture);
            ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissions();
                }
            });
        }
        // onActivityResult runs just before this: while its upload runs, the blurred preview stays.
        if (progressBar.getVisibility() == View.VISIBLE) return;

        // The avatar on disk is replaced only after the server confirms an upload. If it is
        // missing or unreadable, the default user drawable is shown.
        File avatarFile = new File(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg");
        if (avatarFile.exists() && avatarFile.canRead()) {
            try {
                // The file is decoded at a reduced size for a 140dp square view rather than at
                // full size.
                ivPicture.setImageBitmap(Utils.sampledBitmapFromFile(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg",
                        Utils.dp2px(this, 140), Utils.dp2px(this, 140)));
            } catch (Exception e) {
                try {
                    ivPicture.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.user));
                } catch (Exception ex) {
                    Log.e("6666aui", "Exception ", ex);
                }
            }
        } else {
            try {
                ivPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));
            } catch (Exception e) {
                Log.e("6666aui", "Exception ", e);
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The state becomes IN_ANIMATION until onMenuClosed sets MENU again. Repeated calls made while
     * the menu is animating do nothing.
     */
    private void closeOpenedMenu() {
        if (buttonType != ButtonType.IN_ANIMATION) {
            buttonType = ButtonType.IN_ANIMATION;
            menuManager.closeMenu();
        }
    }

    /**
     * The overlay becomes visible before the open animation starts, so taps behind the menu are
     * caught. MENU_OPENED is set later by onMenuOpened.
     */
    private void openMenuByButton() {
            if (buttonType != ButtonType.IN_ANIMATION) {
                buttonType = ButtonType.IN_ANIMATION;
                findViewById(R.id.viewForMenuBehind).setVisibility(View.VISIBLE);
                try {
                    menuManager.openMenu(ivPicture);
                } catch (Exception e) {
                    Log.e("6666aui", "Exception ",e);
                }

            }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the screen only when the menu is closed.
        if (buttonType == ButtonType.MENU_OPENED) {
            closeOpenedMenu();
            return;
        }
        super.onBackPressed();

    }

    /**
     * Tapping the picture toggles the menu only once WRITE_EXTERNAL_STORAGE is granted. A tap made
     * while the menu is animating has no effect. Without the permission, the user sees either a
     * rationale dialog or the system request.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            Log.e("66UpU", "checkPermissions absent");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                try {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ActUserInfo.this);
                    builder1.setMessage(R.string.storage_access_needed)
                            .setCancelable(false);

                    // This button opens this app's system settings page and finishes the activity,
                    // so the user comes back to a fresh screen.
                    builder1.setNeutralButton(getResources().getString(R.string.to_settings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    System.gc();
                                    startActivity(intent2);
                                    finish();
                                    dialog.cancel();
                                }
                            });

                    // Declining just dismisses the dialog, and the permission stays absent.
                    builder1.setPositiveButton(getResources().getString(R.string.decline),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder1.create();
                    alertDialog.show();

                } catch (Exception e) {
                    Log.e("6666UpU", "ActUserInfo.checkPermissions can't show dialog ", e);
                }

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION_FROM_UPUSERINFO);
            }
        } else {
            Log.e("66UpU", "checkPermissions granted");
            if (buttonType == ButtonType.MENU) {
                openMenuByButton();
            } else if (buttonType == ButtonType.MENU_OPENED) {
                closeOpenedMenu();
            }
        }
    }

    /**
     * The permission is checked again directly instead of reading grantResults. If it is granted,
     * the menu is toggled as if the picture had been tapped; if not, the settings dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        Log.e("6666ma", "onRequestPermissionsResult- requestCode=" + requestCode);
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FROM_UPUSERINFO:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (buttonType == ButtonType.MENU) {
                        openMenuByButton();
                    } else if (buttonType == ButtonType.MENU_OPENED) {
                        closeOpenedMenu();
                    }
                } else {
                    try {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                        builder1.setMessage(R.string.storage_access_needed)
                                .setCancelable(false);

                        builder1.setNeutralButton(getResources().getString(R.string.to_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", getPackageName(), null));
                                        System.gc();
                                        startActivity(intent2);
                                        finish();
                                        dialog.cancel();
                                    }
                                });

                        builder1.setPositiveButton(getResources().getString(R.string.decline),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder1.create();
                        alertDialog.show();

                    } catch (Exception e) {
                        Log.e("6666UpU", "ActUserInfo.onRequestPermissionsResult can't show dialog ", e);
                    }
                }

                break;

            default:
                // Request codes that do not belong to this screen are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        System.gc();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If the menu is open, the first tap on "next" only closes it. Otherwise the name must
        // pass validateName before it is saved to preferences and the screen closes. The name is
        // stored locally only.
        if (id == R.id.next) {
            if (buttonType == ButtonType.MENU_OPENED) {
                closeOpenedMenu();
                return true;
            }

            if (!validateName()) {
                return false;
            }
            pref.setUserName(inputName.getText().toString());

            System.gc();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        System.gc();
        Log.e("gotev", "onProgress eltstr=" + uploadInfo.getElapsedTimeString() + " elt=" + uploadInfo.getElapsedTime()
                + " ratestr=" + uploadInfo.getUploadRateString() + " prc=" + uploadInfo.getProgressPercent() + " tb="
                + uploadInfo.getTotalBytes() + " ub=" + uploadInfo.getUploadedBytes());
    }

    /**
     * After a failed upload, the last confirmed avatar (or the default picture) replaces the
     * blurred preview, and the spinner is hidden.
     */
    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        System.gc();
        File avatarFile = new File(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg");
        if (avatarFile.exists() && avatarFile.canRead()) {
            try {
                ivPicture.setImageBitmap(Utils.sampledBitmapFromFile(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg",
                        Utils.dp2px(this, 140), Utils.dp2px(this, 140)));
            } catch (Exception e) {
                ivPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));
            }
         } else {
            ivPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));
         }

        progressBar.setVisibility(View.GONE);
        Log.e("gotev", "onError ", exception);
        Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Only an HTTP 200 response is parsed. Its JSON field "st" decides the outcome: 0 is success,
     * 2 means the token was rejected, and any other value is a generic failure. For any other HTTP
     * code nothing is shown, and the blurred preview stays in place.
     */
    @SuppressWarnings("unused")
    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        System.gc();
        validateName();
        progressBar.setVisibility(View.GONE);
        String resps;
        try {
            if (serverResponse.getHttpCode() == HttpURLConnection.HTTP_OK) {
                resps = serverResponse.getBodyAsString();
                int st = new JSONObject(resps).getInt("st");
                Log.e("gotev", "onCompleted5 st=" + st);
                // On success, the cropped source is re-encoded at JPEG quality 90, bounded by
                // 500x500, and becomes the new stored avatar.
                if (st == 0) {
                    FileOutputStream outStream = null;
                    try {
                        // Write to SD Card
                        File file = new File(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg");
                        // Written beside the old avatar first, so a failed decode or write keeps it.
                        File newFile = new File(file.getPath() + ".new");
                        outStream = new FileOutputStream(newFile);
                        Bitmap finalBitmap = Utils.sampledBitmapFromFile(filename, 500, 500);
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                        outStream.flush();
                        outStream.close();

                        if (file.exists()) {
                            file.delete();
                        }
                        Log.e("gotev", "onCompleted5 avatar file deleted");
                        newFile.renameTo(file);
                        Log.e("gotev", "onCompleted5 new avatar file saved");
                        Toast.makeText(ActUserInfo.this, getResources().getString(R.string.file_uploaded_successfully), Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        Log.e("gotev", "onCompleted5 exception ", e);
                    } finally {
                        if (outStream != null) {
                            outStream.flush();
                            outStream.close();
                        }
                    }

                } else if (st == 2) {
                    Toast.makeText(ActUserInfo.this, getResources().getString(R.string.mltoken_incorrect), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ActUserInfo.this, getResources().getString(R.string.file_not_uploaded_reg), Toast.LENGTH_LONG).show();
                }
                // Whatever the outcome, the view shows myavatar.jpg. That is the new file only
                // when st was 0; otherwise it is the previous one.
                ivPicture.setImageBitmap(Utils.sampledBitmapFromFile(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg",
                        Utils.dp2px(ActUserInfo.this, 140), Utils.dp2px(ActUserInfo.this, 140)));
           }
        } catch (Exception e) {
            Log.e("gotev", "onCompleted exception ", e);
        }
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        Log.e("gotev", "onCancelled " + uploadInfo);
    }


    /**
     * Returns a blurred copy of the same size, or null for a null image. ScriptIntrinsicBlur
     * accepts a radius above 0 and up to 25. The U8_4 element expects a 4-bytes-per-pixel bitmap
     * such as ARGB_8888.
     */
    public Bitmap BlurML(Context ctx, Bitmap image, int radius) {
        Bitmap outputBitmap = null;
        Log.e("6666aui", "ActUserInfo.BlurML");
        if (image != null) {
            outputBitmap = Bitmap.createBitmap(image);
            final RenderScript renderScript = RenderScript.create(ctx);
            Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            renderScript.destroy();
        }
        return outputBitmap;
    }

    /**
     * Handles the ActImageCrop result: it prepares the avatar directory, writes a compressed
     * upload copy, shows a blurred preview and starts the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPDATE_PIC) {
            if (resultCode == RESULT_OK) {
                try {
                    File MyAvatarDir = new File(getApplicationContext().getExternalFilesDir(null) + "/myavatardir");
                    // The upload copy cannot be written without the directory, so if creation
                    // fails the method stops before uploading.
                    if (!MyAvatarDir.exists()) {
                        Log.e("6666Uui", "/myavatardir does not exist, create");
                        Boolean b = false;
                        try {
                            b = MyAvatarDir.mkdirs();
                        } catch (Exception e) {
                            Log.e("6666aui", "/myavatardir creation error ", e);
                        }
                        if (!b) {
                            Toast.makeText(this, "Can't create myavatar directory", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        // If a plain file holds the directory's name, it is deleted and the
                        // directory is created in its place. If that fails, no upload starts.
                        if (!MyAvatarDir.isDirectory()) {
                            Boolean b = false;
                            try {
                                MyAvatarDir.delete();
                                b = true;
                            } catch (Exception e) {
                                Log.e("6666aui", "myavatardir is not a directory and can't delete " + e);
                                Toast.makeText(this, "myavatardir is not a directory and can't delete it",Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (b) {
                                try {
                                    File MyAvatarDir1 = new File(getApplicationContext().getExternalFilesDir(null) + "/myavatardir");
                                    b = MyAvatarDir1.mkdirs();
                                } catch (Exception e) {
                                    Log.e("6666aui", "myavatardir can't create " + e);
                                    Toast.makeText(this, "Can't create myavatar directory!",Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (!b) return;
                            }
                        }
                    }



                    // ActImageCrop returns the path of the cropped image in the "image-path"
                    // extra. It is kept in filename because onCompleted encodes the final avatar
                    // from it later.
                    filename = data.getStringExtra("image-path");
                    Log.e("6666aui", "ActUserInfo.onActivityResult imagePath=" + filename);

                    Bitmap myBitmap = Utils.sampledBitmapFromFile(filename, 500, 500);

                    // The file sent to the server is a separate tmpavatar.jpg, bounded by 500x500
                    // at JPEG quality 50. myavatar.jpg is left untouched until the server accepts
                    // the upload.
                    File tempfile = new File(getExternalFilesDir(null) + "/myavatardir/tmpavatar.jpg");
                    if (tempfile.exists()) {
                        tempfile.delete();
                    }

                    Log.e("gotev", "onCompleted5 avatar file deleted");
                    FileOutputStream tmpOutStream = new FileOutputStream(tempfile);
                    try {
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 50, tmpOutStream);
                        tmpOutStream.flush();
                    } finally {
                        tmpOutStream.close();
                    }
                    Log.e("gotev", "onCompleted5 new avatar file saved");

                    // While the upload runs, a blurred 140dp preview at the maximum radius of 25
                    // shows that the picture is not confirmed yet.
                    Bitmap blBitmap = BlurML(this, Utils.sampledBitmapFromFile(filename, Utils.dp2px(this, 140),Utils.dp2px(this, 140)), 25);
                    ivPicture.setImageBitmap(blBitmap);

                    // The file is sent as multipart field "avatar" together with the stored phone
                    // and mltoken. This activity is the delegate, so results arrive in onProgress,
                    // onError, onCompleted and onCancelled.
                    String uploadId =
                            new MultipartUploadRequest(getApplicationContext(), URLS.server("https://www.upload-host.example/post_avatar.php"))
                                    .setCustomUserAgent("ExampleApp " + System.getProperty("http.agent"))
                                    .addFileToUpload(getExternalFilesDir(null) + "/myavatardir/tmpavatar.jpg", "avatar")
                                    .addParameter("phone", pref.getMobileNumber())
                                    .addParameter("mltoken", pref.getMlToken())
                                    .setDelegate(this)
                                    .startUpload();
                    progressBar.setVisibility(View.VISIBLE);
                    Log.e("gotev", "uploadId=" + uploadId);
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                    Log.e("6666aui", "Exception", e);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.request_cancelled), Toast.LENGTH_LONG).show();
            } else {
                // failed to capture image
                String errorMsg = "";
                // The error_msg extra may be missing, or data itself may be null; both end with an
                // empty message and no toast.
                try {
                    errorMsg = data.getStringExtra("error_msg");
                } catch (Exception e) {
                    errorMsg = "";
                }
                if (errorMsg != null && errorMsg.length() > 0) Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A name is accepted only when it has at least 4 characters after trimming. The error label is
     * shown or cleared to match the result.
     */
    private boolean validateName() {
        if (inputName.getText().toString().trim().length() < 4) {
            tv_er.setText(getString(R.string.name_too_short));
            tv_er.setVisibility(View.VISIBLE);
            return false;
        } else {
            tv_er.setText("");
            tv_er.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * The RE-LOGIN button clears the task back to ActMain and finishes this screen. The dialog
     * cannot be dismissed any other way.
     */
    private void alertInfo(String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.alert_mes_title)
                .setMessage(msg)
                .setCancelable(false);

        builder1.setNeutralButton("RE-LOGIN",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(ActUserInfo.this, ActMain.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        System.gc();
                        startActivity(i);
                        finish();
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

}
