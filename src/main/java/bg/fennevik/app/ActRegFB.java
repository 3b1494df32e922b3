/*
 * Drives a registration screen in three steps: the user signs in with Facebook or Google, or types
 * a name and email and then a six-character code, and each accepted sign-in ends in a
 * register_apply request. Email sign-ups then get a picture step. The visibility of three wrapper
 * layouts (wrFB, wrECODE, wrPIC) is the step state, and onNextPressed and onBackPressed branch on
 * it. Requests go to NetworkIntentService with mReceiver attached, and replies return through
 * onReceiveResult, keyed by the requestType echoed in the result. Profile fields are written to
 * PrefManager before register_apply is sent; the avatar chosen later is resized, shown blurred and
 * uploaded with the phone number and token that register_apply stored.
 */
package bg.fennevik.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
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
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.helper.Utils;
import bg.fennevik.app.utils.SimpleProgressDialog;
import bg.fennevik.app.view.menu.MenuManager;
import bg.fennevik.app.view.menu.OnMenuButtonsListener;
import bg.fennevik.app.view.menu.OnMenuManageListener;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Serves as the click listener for the Google button, the result receiver for the network service,
 * the upload delegate for the avatar upload, and the failure listener for the auto-managed Google
 * client.
 */
public class ActRegFB extends AppCompatActivity implements View.OnClickListener, IntentServiceResultReceiver.Receiver, UploadStatusDelegate, GoogleApiClient.OnConnectionFailedListener {

    Button skipButton;
    LoginButton fbLoginButton;
    /**
     * Carries Facebook login results to the LoginButton callback; onActivityResult hands every
     * result that is not a Google sign-in to it.
     */
    CallbackManager callbackManager;
    protected MenuManager menuManager;
    SimpleProgressDialog dialog;
    EditText editName;
    EditText editMail;
    EditText editEcode;
    TextInputLayout lName;
    TextInputLayout lMail;
    TextInputLayout lEcode;
    SignInButton gSignInButton;
    /**
     * Built in onCreate with auto-management bound to this activity; signIn and onConnectionFailed
     * build a new one only when this is null.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * The three step wrappers: social and name/email, email code, and picture. Each place in this
     * class that changes step sets all three visibilities, so only one is visible at a time.
     */
    RelativeLayout wrFB;
    RelativeLayout wrECODE;
    RelativeLayout wrPIC;
    TextView tvError;
    TextView tvAlsoSocials;
    TextView tvProblSupport;
    /**
     * Put into every service Intent so NetworkIntentService can deliver its status and body back
     * to onReceiveResult.
     */
    IntentServiceResultReceiver mReceiver;
    /**
     * Path of the cropped image returned by ActImageCrop. It is set in onActivityResult and read
     * again in onCompleted, after the upload, to write the saved avatar.
     */
    String filename;
    ImageView ivPicture;
    /**
     * Lets onActivityResult tell the interactive Google sign-in result apart from Facebook and
     * picture results.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the storage permission prompt in checkPermissions;
     * onRequestPermissionsResult matches it.
     */
    private final int REQUEST_STORAGE_PERMISSION_FROM_REGFB = 222;
    /**
     * Guard flags so each button is resized at most once, and only after both buttons have a
     * nonzero size.
     */
    Boolean gSignInButtonDrawn = false;
    Boolean fbLoginButtonDrawn = false;
    private PrefManager pref;
    /**
     * Request code for ActImageCrop launched from the picture menu. Results with this code are
     * turned into the avatar file and the upload.
     */
    public static final int REQUEST_CODE_UPDATE_PIC_REGFB = 16462;
    /**
     * Passed to startResolutionForResult in onConnectionFailed. onActivityResult has no branch for
     * it, so the result takes the non-Google path and goes only to callbackManager.
     */
    private static final int REQUEST_RESOLVE_ERROR = 126;
    /**
     * -99 means no register_apply status is waiting. The -4 branch of onReceiveResult sets it, and
     * the runnable logs it and puts -99 back.
     */
    private int registerApplyResult = -99;
    /**
     * Created in onCreate on the UI thread; it runs the once-per-second runnable between onResume
     * and onPause.
     */
    private Handler handler;
    /**
     * Picture menu state: MENU when closed, MENU_OPENED when open, and IN_ANIMATION from the
     * moment an open or close is requested until MenuManager reports back.
     */
    private ButtonType buttonType = ButtonType.MENU;

    private enum ButtonType {
        MENU,
        SEND,
        MENU_OPENED,
        IN_ANIMATION
    }

    /**
     * Checks once a second whether a register_apply status has been recorded; if so, it logs it
     * and resets it to -99.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(registerApplyResult != -99) {
                Log.e("6666arfb", "runnable registerApplyResult=" + registerApplyResult);
                registerApplyResult = -99;
            }
            // Reposting from inside run keeps the loop alive; removeCallbacks in onPause is the
            // only thing that stops it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Sets up both social sign-in paths, the form fields and their listeners, and the service
     * receiver, then shows only the first step with an empty code field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666arfb", "onCreate");
        // Must exist before onResume posts the runnable, which happens after onCreate returns.
        handler = new Handler();
        setContentView(R.layout.activity_registration_face_book);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pref = PrefManager.getInstance(getApplicationContext());

        // Initialized before the callback manager is created and before the LoginButton from the
        // layout is configured.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        fbLoginButton = (LoginButton) findViewById(R.id.fblogin_button);
        // Requests the profile, email and birthday read permissions; the Graph request below asks
        // for fields under these names.
        fbLoginButton.setReadPermissions("public_profile", "email", "user_birthday");
        // Callback registration
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.e("6666rfb","fbLoginButton.registerCallback.onSuccess");
                Log.e("6666rfb", "User ID: " + loginResult.getAccessToken().getUserId());

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // getString throws when a key is missing, so a reply without
                                    // id or name ends in the outer catch and nothing further is
                                    // stored.
                                    if (object.has("email")) {
                                        Log.e("6666rfb", "email=" + object.getString("email"));
                                    }
                                    // A non-empty id is the only test for accepting the login. An
                                    // empty id marks the user as not logged in and signs out of
                                    // Facebook again.
                                    if (object.getString("id").length() > 0) {
                                        // Profile type "1" is what Logout checks to decide on a
                                        // Facebook sign-out.
                                        pref.setProfileType("1");
                                        pref.setProfileId(object.getString("id"));
                                        // When the user did not share an email, a fixed literal
                                        // address is written instead, so the email preference is
                                        // still replaced.
                                        if (object.has("email"))
                                            pref.setUserEmail(object.getString("email"));
                                        else
                                            pref.setUserEmail("a@ok.ru");
                                        pref.setUserName(object.getString("name"));
                                        pref.setFBPicURL("https://graph.facebook.com/" + object.getString("id") + "/picture?type=large");

                                        // false means no confirm flag; the confirmed form is sent
                                        // only from the yes button of the -4 dialog.
                                        sendRegisterApply(false);
                                    } else {
                                        pref.setFBLoggedIn(false);
                                        try {
                                            LoginManager.getInstance().logOut(); // logout from Facebook
                                        } catch (Exception ex) {
                                            Log.e("6666arfb", "FB logout1 exception ", ex);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e("6666regfb", "Exception ", ex);
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // Fields requested from the me endpoint; only id, name and email are read back in
                // onCompleted.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                // Runs asynchronously, so onSuccess returns before the profile is stored and
                // register_apply is sent from the callback.
                request.executeAsync();
            }
            @Override
            public void onCancel() {
                Log.e("6666rfb","fbLoginButton.registerCallback.onCancel");
            }
            @Override
            public void onError(FacebookException exception) {
                Log.e("6666rfb","fbLoginButton.registerCallback.onError");
            }
        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // If cached Google credentials are valid, the account is stored and register_apply is sent
        // while the screen is still opening, before the user taps anything. If the result is not
        // ready, no callback is attached and nothing happens until the button is tapped.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d("6666rfb", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        }

        gSignInButton = (SignInButton) findViewById(R.id.gsign_in_button);
        // onClick dispatches on the view id; this is the only view registered with it.
        gSignInButton.setOnClickListener(this);

        // Makes both sign-in buttons the same size, taking the larger height and width of the two.
        // The Facebook button reaches the target height through equal top and bottom padding,
        // while the Google button gets explicit height and width. Example: Facebook 200x28 and
        // Google 220x40 give the Facebook button padding 6 top and bottom and width 220, and leave
        // the Google button unchanged.
        gSignInButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int maxheight, fheight, flef, frig, gheight, fpad;
                int maxwidth, fwidth, gwidth;
                RelativeLayout.LayoutParams fParams, gParams;
                fheight = fbLoginButton.getHeight();
                fwidth = fbLoginButton.getWidth();
                flef = fbLoginButton.getPaddingLeft();
                frig = fbLoginButton.getPaddingRight();
                gheight = gSignInButton.getHeight();
                gwidth = gSignInButton.getWidth();
                if (fheight > gheight) maxheight = fheight; else maxheight = gheight;
                if (fwidth > gwidth) maxwidth = fwidth; else maxwidth = gwidth;
                // Nothing changes until both buttons report a nonzero size, so layout passes
                // before either is measured are skipped and the flags stay false.
                if ((fheight > 0) && (fwidth > 0) && (gheight > 0) && (gwidth > 0)) {

                    if (!fbLoginButtonDrawn) {
                        if ((maxheight != fheight) || (maxwidth != fwidth)) {
                            fParams = (RelativeLayout.LayoutParams) fbLoginButton.getLayoutParams();
                            if (fheight < maxheight) {
                                // Integer division: an odd difference such as 13 gives 6 on each
                                // side, leaving the button one pixel short of maxheight.
                                fpad = (maxheight - fheight) / 2;
                                fbLoginButton.setPadding(flef, fpad, frig, fpad);
                            }
                            fParams.width = maxwidth;
                            fbLoginButton.setLayoutParams(fParams);
                        }
                        // Set even when no change was needed, so later layout passes leave this
                        // button alone.
                        fbLoginButtonDrawn = true;
                    }
                    if (!gSignInButtonDrawn) {
                        if ((maxheight != gheight) || (maxwidth != gwidth)) {
                            gParams = (RelativeLayout.LayoutParams) gSignInButton.getLayoutParams();
                            gParams.height = maxheight;
                            gParams.width = maxwidth;
                            gSignInButton.setLayoutParams(gParams);
                        }
                        // Once both flags are true, every later call of either listener only reads
                        // sizes and returns.
                        gSignInButtonDrawn = true;
                    }
                }
            }
        });

        // Same routine registered on the Facebook button, so the match happens whichever button
        // finishes layout last; the shared flags keep the work from being done twice.
        fbLoginButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int maxheight, fheight, flef, frig, gheight, fpad;
                int maxwidth, fwidth, gwidth;
                RelativeLayout.LayoutParams fParams, gParams;
                fheight = fbLoginButton.getHeight();
                fwidth = fbLoginButton.getWidth();
                flef = fbLoginButton.getPaddingLeft();
                frig = fbLoginButton.getPaddingRight();
                gheight = gSignInButton.getHeight();
                gwidth = gSignInButton.getWidth();
                if (fheight > gheight) maxheight = fheight; else maxheight = gheight;
                if (fwidth > gwidth) maxwidth = fwidth; else maxwidth = gwidth;
                if ((fheight > 0) && (fwidth > 0) && (gheight > 0) && (gwidth > 0)) {

                    if (!fbLoginButtonDrawn) {
                        if ((maxheight != fheight) || (maxwidth != fwidth)) {
                            fParams = (RelativeLayout.LayoutParams) fbLoginButton.getLayoutParams();
                            if (fheight < maxheight) {
                                fpad = (maxheight - fheight) / 2;
                                fbLoginButton.setPadding(flef, fpad, frig, fpad);
                            }
                            fParams.width = maxwidth;
                            fbLoginButton.setLayoutParams(fParams);
                        }
                        fbLoginButtonDrawn = true;
                    }
                    if (!gSignInButtonDrawn) {
                        if ((maxheight != gheight) || (maxwidth != gwidth)) {
                            gParams = (RelativeLayout.LayoutParams) gSignInButton.getLayoutParams();
                            gParams.height = maxheight;
                            gParams.width = maxwidth;
                            gSignInButton.setLayoutParams(gParams);
                        }
                        gSignInButtonDrawn = true;
                    }
                }
            }
        });

        editName = (EditText) findViewById(R.id.input_uname);
        editMail = (EditText) findViewById(R.id.input_email);
        editEcode = (EditText) findViewById(R.id.input_ecode);
        // Pressing Enter on a hardware keyboard, or the Done action in the code field, does the
        // same as the toolbar's next item.
        editEcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft-keyboard editor actions, so it is checked before its key
                // code is read.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onNextPressed();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of Done still runs.
                return false;
            }
        });
        tvError = (TextView) findViewById(R.id.tvError);
        tvAlsoSocials = (TextView) findViewById(R.id.also_socials);
        tvProblSupport = (TextView) findViewById(R.id.problemstv);

        lName = (TextInputLayout) findViewById(R.id.linput_name);
        lMail = (TextInputLayout) findViewById(R.id.linput_email);
        lEcode = (TextInputLayout) findViewById(R.id.linput_ecode);
        wrFB = (RelativeLayout) findViewById(R.id.wrapFB);
        wrECODE = (RelativeLayout) findViewById(R.id.wrapECODE);
        wrPIC = (RelativeLayout) findViewById(R.id.wrapPIC);
        skipButton = (Button) findViewById(R.id.btnSkipPicture);
        ivPicture = (ImageView) findViewById(R.id.ivPicture);
        // Tapping the picture goes through the storage permission check first; the menu opens only
        // when permission is already granted.
        ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
            }
        });
        // Skipping the picture opens ActMain and finishes this activity, the same as next in the
        // picture step.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActRegFB.this, ActMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                System.gc();
                startActivity(intent);
                finish();
            }
        });

        // This full-size view is made visible while the menu is open; tapping it closes the menu.
        findViewById(R.id.viewForMenuBehind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonType == ButtonType.MENU_OPENED) {
                    closeOpenedMenu();
                }
            }
        });

        // Wired to this activity so status codes and result bundles from NetworkIntentService
        // arrive in onReceiveResult.
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // Start state: only the first step is visible and the code field is empty.
        wrECODE.setVisibility(View.GONE);
        editEcode.setText("");
        wrPIC.setVisibility(View.GONE);
        wrFB.setVisibility(View.VISIBLE);
    }

    /**
     * MenuManager calls these to report that the menu finished opening or closing. They are the
     * only places that move buttonType out of IN_ANIMATION.
     */
    protected OnMenuManageListener onMenuManagerListener = new OnMenuManageListener() {
        @Override
        public void onMenuOpened() {
            buttonType = ButtonType.MENU_OPENED;
        }

        @Override
        public void onMenuClosed() {
            buttonType = ButtonType.MENU;
            // Hides the tap-catching view that openMenuByButton showed.
            findViewById(R.id.viewForMenuBehind).setVisibility(View.GONE);
        }
    };

    //В onMenuButtonsListener – слушатели нажатий по кнопкам:
    protected OnMenuButtonsListener onMenuButtonsListener = new OnMenuButtonsListener() {
        @Override
        public void onGalleryClicked() {
            Intent intent = new Intent(ActRegFB.this, ActImageCrop.class);
            intent.putExtra("ACTION", "action-gallery");
            // The cropped image comes back in onActivityResult under
            // REQUEST_CODE_UPDATE_PIC_REGFB.
            ActRegFB.this.startActivityForResult(intent, REQUEST_CODE_UPDATE_PIC_REGFB);
            closeOpenedMenu();
        }

        @Override
        public void onCameraClicked() {
            Intent intent = new Intent(ActRegFB.this, ActImageCrop.class);
            intent.putExtra("ACTION", "action-camera");
            ActRegFB.this.startActivityForResult(intent, REQUEST_CODE_UPDATE_PIC_REGFB);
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

        @Override
        public void onLocationClicked() {
            closeOpenedMenu();
        }

        @Override
        public void onContactClicked() {
            closeOpenedMenu();
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gsign_in_button:
                signIn();
                break;
        }
    }

    /**
     * Makes a new client only if none exists, then tries silent sign-in. If cached credentials
     * answer at once they are handled directly; otherwise the interactive Google account chooser
     * starts and its result arrives under RC_SIGN_IN.
     */
    private void signIn() {
        Log.e("6666ca","ActRegFB.signIn");
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d("6666rfb", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            if(signInIntent != null) {
                // The chooser's result reaches handleSignInResult through onActivityResult.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                Log.e("6666rfb", "signInIntent is NULL");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }

    /**
     * The next item runs the same step logic as Done in the code field.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.next) {
            onNextPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Acts on whichever step is visible. In the first step it validates and sends the name and
     * email; in the code step it sends the code; in the picture step it leaves for the main
     * screen. A request goes out only when there are no field errors and isOnline reports a
     * connection. The progress dialog opens just before the service starts and closes in
     * onReceiveResult.
     */
    private void onNextPressed() {
        String email;
        String uname;
        Locale curLocale;

        InputMethodManager inputManager = null;
        try {
            inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch(Exception exx) {
            Log.e("6666regfb", "Exception ", exx);
        }
        try {
            // Hides the keyboard first, so it is out of the way before field errors or the
            // progress dialog appear.
            if(inputManager != null && getCurrentFocus() != null) inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("6666regfb", "Exception ", ex);
        }

        if(wrFB.getVisibility() == View.VISIBLE) {
            // From API 24 on, the locale is the first entry of the configuration's locale list;
            // older versions use the single locale field. Its language code is sent uppercased,
            // e.g. en becomes EN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                curLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
            else
                curLocale = getApplicationContext().getResources().getConfiguration().locale;

            Log.e("6666rfa", "btn_nextAB clicked " + curLocale.getLanguage().toUpperCase());
            int errors = 0;

            // The trimmed text is written back into the field, so the user sees exactly what is
            // sent and later steps that read the field get the same value.
            editName.setText(editName.getText().toString().trim());
            uname = editName.getText().toString();
            // Names shorter than four characters after trimming are rejected, e.g. " Ann " becomes
            // "Ann" and fails.
            if (uname.length() < 4) {
                errors++;
                lName.setErrorEnabled(true);
                lName.setError(getResources().getString(R.string.minimum_4_chars));
            } else {
                lName.setError("");
                lName.setErrorEnabled(false);
            }
            editMail.setText(editMail.getText().toString().trim().toLowerCase());
            email = editMail.getText().toString().toLowerCase();
            if (!isValidEmail(email)) {
                errors++;
                lMail.setErrorEnabled(true);
                lMail.setError(getResources().getString(R.string.invalid_email));
            } else {
                lMail.setError("");
                lMail.setErrorEnabled(false);
            }

            // Clears any earlier server message before a new attempt.
            tvError.setText("");
            tvError.setVisibility(View.INVISIBLE);

            // Both fields are checked before this test, so the user sees every field error at
            // once, not only the first.
            if (errors == 0) {
                if (isOnline()) { // Start registering
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("requestType", "register_data");
                    intent.putExtra("requestId", "28101");
                    intent.putExtra("name", uname);
                    intent.putExtra("email", email);
                    intent.putExtra("lang", curLocale.getLanguage().toUpperCase());
                    handleProgress(true);
                    getApplicationContext().startService(intent);
                }
            }
        } else if(wrECODE.getVisibility() == View.VISIBLE) {
            // Locally, the code is accepted only if it has exactly six characters after trimming;
            // the server decides whether it matches.
            if(editEcode.getText().toString().trim().length() == 6) {
                lEcode.setError("");
                lEcode.setErrorEnabled(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    curLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
                else
                    curLocale = getApplicationContext().getResources().getConfiguration().locale;

                if (isOnline()) {
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("requestType", "register_emailcode");
                    intent.putExtra("requestId", "28101");
                    intent.putExtra("emailcode", editEcode.getText().toString().trim());
                    // The email is read again from the field, so it must still hold the value sent
                    // in the first step; onBackPressed returns to that step without clearing it.
                    intent.putExtra("email", editMail.getText().toString().trim().toLowerCase());
                    intent.putExtra("lang", curLocale.getLanguage().toUpperCase());
                    handleProgress(true);
                    getApplicationContext().startService(intent);
                }
            } else {
                lEcode.setError(getResources().getString(R.string.invalid_code));
                lEcode.setErrorEnabled(true);
            }
        } else if(wrPIC.getVisibility() == View.VISIBLE) {
            // In the picture step, next leaves without uploading anything, the same as the skip
            // button.
            Intent intent = new Intent(this, ActMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            System.gc();
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Returns true only when there is an active network and it reports connected. Otherwise it
     * shows an alert and returns false, and each caller then sends nothing.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean conn = (netInfo != null && netInfo.isConnected());
        if(!conn) { //  alert box
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The OK button only dismisses the alert.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return conn;
    }

    public static boolean isValidEmail(CharSequence target) {
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Dispatches first on the service status code and then on the requestType echoed in the
     * bundle. Each finished reply is a JSON body whose "st" field is read as a string; "0" moves
     * the flow forward, and other values show the server's messages or branch as described below.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String errorMes;
        Log.e("6666ca","ActChat.onReceiveResult resultCode=" + resultCode);
        System.gc();

        switch (resultCode) {
            case 0: // RUNNING result
                Log.e("6666ca","ActChat.onReceiveResult (running)");
                break;

            case 1: // FINISHED result
                final String results = resultData.getString("result");
                String requestType = resultData.getString("requestType");

                // The result body may carry the session token, so it is not logged
                Log.e("6666ca","ActChat.onReceiveResult " + requestType + "(finished)");
                // Every finished request hides the progress dialog before its body is parsed,
                // including register_apply, which never opened one.
                handleProgress(false);

                // Switching on a null String throws NullPointerException, so requestType must be
                // present in every finished result.
                assert requestType != null;
                switch (requestType) {
                    case "register_data":
                        try {
                            JSONObject jo = new JSONObject(results);
                            // Status "0" moves to the code step with all field errors cleared and
                            // the code field empty.
                            if (jo.getString("st").equals("0")) { // All fine && need to input e-code
                                tvError.setText("");
                                tvError.setVisibility(View.INVISIBLE);
                                lName.setError("");
                                lName.setErrorEnabled(false);
                                lMail.setError("");
                                lMail.setErrorEnabled(false);

                                wrFB.setVisibility(View.GONE);
                                wrPIC.setVisibility(View.GONE);
                                wrECODE.setVisibility(View.VISIBLE);
                                editEcode.setText("");
                            } else {
                                // Each non-empty message is shown next to its field. getString
                                // throws if name_error, mail_error or common_error is missing,
                                // which skips the rest and ends in the outer catch. "mes" is
                                // optional, and when present it replaces the common_error text in
                                // tvError.
                                errorMes = jo.getString("name_error");
                                if (errorMes.length() > 0) {
                                    lName.setErrorEnabled(true);
                                    lName.setError(errorMes);
                                }
                                errorMes = jo.getString("mail_error");
                                if (errorMes.length() > 0) {
                                    lMail.setErrorEnabled(true);
                                    lMail.setError(errorMes);
                                }
                                errorMes = jo.getString("common_error");
                                if (errorMes.length() > 0) {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(errorMes);
                                }
                                try {
                                    errorMes = jo.getString("mes");
                                    if (errorMes.length() > 0) {
                                        tvError.setVisibility(View.VISIBLE);
                                        tvError.setText(errorMes);
                                    }
                                } catch (Exception ignored) {
                                    handleProgress(false);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("6666ca","ActChat " + requestType + "(finished) exception=", e);
                        }
                        break;
                    case "register_emailcode": // check the e-mail code
                        try {
                            JSONObject jo = new JSONObject(results);
                            if (jo.getString("st").equals("0")) { // All fine
                                lEcode.setErrorEnabled(false);
                                lEcode.setError("");
                                tvError.setText("");
                                tvError.setVisibility(View.INVISIBLE);
                                lName.setError("");
                                lName.setErrorEnabled(false);
                                lMail.setError("");
                                lMail.setErrorEnabled(false);
                                pref.setProfileType("99");
                                pref.setProfileId("99motolife" + editMail.getText().toString().trim().toLowerCase().replace("@","_"));
                                pref.setUserEmail(editMail.getText().toString().trim().toLowerCase());
                                pref.setUserName(editName.getText().toString().trim());
                                // Email profiles store no picture URL; the picture step after
                                // register_apply supplies the avatar.
                                pref.setFBPicURL("");

                                sendRegisterApply(false);
                            } else { // Returned to correct data
                                // A rejected code keeps the user on the code step. "mes" is
                                // optional, and when present it is passed through
                                // ActMain.getDecodeString before being shown under the code field.
                                wrFB.setVisibility(View.GONE);
                                wrPIC.setVisibility(View.GONE);
                                wrECODE.setVisibility(View.VISIBLE);
                                String errorMessage = "";
                                try {
                                    errorMessage = jo.getString("mes");
                                } catch (Exception ignored) {}

                                if (errorMessage.length() > 0) {
                                    lEcode.setErrorEnabled(true);
                                    lEcode.setError(ActMain.getDecodeString(errorMessage));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("6666ca","ActChat " + requestType + "(finished) exception=", e);
                        }
                        break;
                    // "-3" logs out. "-4" asks the user and, on yes, resends with the confirm
                    // flag. "0" stores the phone number and token. Any other value leaves the
                    // screen unchanged.
                    case "register_apply":
                        try {
                            JSONObject jo = new JSONObject(results);
                            String st = jo.getString("st");
                            if(st.equals("-3")) Logout();
                            if(st.equals("-4")) {
                                // Not cancelable, so the user must pick one of the two buttons: no
                                // logs out, yes resends confirmed.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(R.string.profile_registered_already).setCancelable(false);
                                builder.setNeutralButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logout();
                                    }
                                });
                                builder.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendRegisterApply(true);
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();

                                // Recorded so the polling runnable logs it within about a second.
                                registerApplyResult = -4;
                            }

                            if(st.equals("0")) {
                                // getString throws on a missing key, so a reply without phone
                                // stores nothing, and one without mltoken stops after the phone
                                // number; the flags below are then left unchanged.
                                pref.setMobileNumber(jo.getString("phone"));
                                pref.setMlToken(jo.getString("mltoken"));
                                pref.setFBLoggedIn(true);
                                pref.setNeededRegApply(false);
                                pref.setShowedMapAlert(false);
                                // Only email sign-ups go on to the picture step, whose upload
                                // sends the phone number and token stored just above. Social
                                // profiles already have a picture URL and leave for ActMain.
                                if (pref.getProfileType().equals("99")) {
                                    wrFB.setVisibility(View.GONE);
                                    wrECODE.setVisibility(View.GONE);
                                    editEcode.setText("");
                                    wrPIC.setVisibility(View.VISIBLE);
                                    // The menu is set up here. onRequestPermissionsResult and
                                    // openMenuByButton create one only when none exists yet.
                                    menuManager = new MenuManager();
                                    menuManager.setMenuLayout(this, R.id.menuMainPS, onMenuManagerListener, onMenuButtonsListener);
                                } else {
                                    finish();
                                    Intent intent = new Intent(this, ActMain.class);
                                    // CLEAR_TOP with SINGLE_TOP brings back an existing ActMain
                                    // and removes the activities above it, instead of starting
                                    // another one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("6666ca","ActRegFB " + requestType + "(finished) exception=", e);
                        }
                        break;
                }
                break;
            case 2: // ERROR result
                try {
                    // Error results carry their message in EXTRA_TEXT. Only register_data errors
                    // are shown; for other request types the only effect is hiding the progress
                    // dialog.
                    errorMes = resultData.getString(Intent.EXTRA_TEXT);
                    requestType = resultData.getString("requestType");
                    handleProgress(false);

                    assert requestType != null;
                    switch (requestType) {
                        case "register_data":
                            Log.e("6666ca","ActChat.onErrorResponse" + errorMes);
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setText(errorMes);
                            break;
                    }

                } catch (Exception ex) {
                    Log.e("6666ca","ActChat.exception", ex);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Signs out of the provider recorded in the profile type ("1" Facebook, "2" Google), clears
     * the stored identity and login flag, and resets the screen to the first step with empty name
     * and email fields.
     */
    public void Logout() {
        if (pref.getProfileType().equals("1")) { // FB Logout
            try {
                LoginManager.getInstance().logOut(); // logout from Facebook
            } catch (Exception ex2) {
                Log.e("6666arfb", "FB logout1 exception ", ex2);
            }
        }
        if (pref.getProfileType().equals("2")) { // GooglePlus Logout
            try {
                // Uses the current client; any exception, for example from a client that is not
                // connected, is caught and logged.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            } catch (Exception ex) {
                try {
                    Log.e("6666arfb", "Google logout exception ", ex);
                } catch (Exception ex2) {
                    Log.e("6666arfb", "FB logout1 exception ", ex2);
                }
            }
        }
        pref.setProfileId("");
        pref.setUserEmail("");
        pref.setUserName("");
        pref.setProfileType("");
        pref.setFBLoggedIn(false);

        wrECODE.setVisibility(View.GONE);
        editEcode.setText("");
        wrPIC.setVisibility(View.GONE);
        wrFB.setVisibility(View.VISIBLE);
        editMail.setText("");
        editName.setText("");
    }

    /**
     * Keeps at most one progress dialog. Showing dismisses any open one before creating a new one;
     * hiding dismisses it and always clears the reference. Exceptions are only logged.
     */
    public void handleProgress(boolean showProgress) {
        try {
            if(showProgress) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = new SimpleProgressDialog(this);
                dialog.show();
            } else {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ex) {
            Log.e("6666regfb", "Exception ", ex);
        }
    }

    /**
     * With storage permission, tapping the picture toggles the menu: it opens when closed, closes
     * when open, and is ignored while animating. Without permission, it either explains and offers
     * the app settings screen, or asks the system directly, with the answer arriving in
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(ActRegFB.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            Log.e("66UpU", "checkPermissions granted");
            if (buttonType == ButtonType.MENU) {
                openMenuByButton();
            } else if (buttonType == ButtonType.MENU_OPENED) {
                closeOpenedMenu();
            }
        } else {
            Log.e("66UpU", "checkPermissions absent");
            // The system reports true here after an earlier denial without "don't ask again", so
            // that case gets the explanation dialog instead of another prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(ActRegFB.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActRegFB.this);
                    builder.setMessage(R.string.storage_access_needed).setCancelable(false);
                    builder.setNeutralButton(getResources().getString(R.string.to_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            System.gc();
                            startActivity(intent);

                            // Finishing after opening settings means this screen is closed rather
                            // than shown again when the user returns.
                            finish();
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining only dismisses the dialog; the user stays on the picture
                            // step.
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ex) {
                    Log.e("6666UpU", "ActUserInfo.checkPermissions can't show dialog ", ex);
                }
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(ActRegFB.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION_FROM_REGFB);
            }
        }
    }

    /**
     * Checks the permission again instead of reading grantResults. When it is granted, the email
     * profile is stored from the form fields and the picture step is shown, with the menu created
     * if needed; the menu is not opened until the picture is tapped again. When it is refused, the
     * same settings dialog as in checkPermissions appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.e("6666ma", "onRequestPermissionsResult- requestCode=" + requestCode);
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FROM_REGFB: {
                if (ContextCompat.checkSelfPermission(ActRegFB.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        ) {

                    tvError.setText("");
                    tvError.setVisibility(View.INVISIBLE);
                    lName.setError("");
                    lName.setErrorEnabled(false);
                    lMail.setError("");
                    lMail.setErrorEnabled(false);
                    pref.setProfileType("99");
                    // Same id derivation as the register_emailcode branch, but the name is stored
                    // without trimming here.
                    pref.setProfileId("99motolife" + editMail.getText().toString().trim().toLowerCase().replace("@","_"));
                    pref.setUserEmail(editMail.getText().toString().trim().toLowerCase());
                    pref.setUserName(editName.getText().toString());
                    pref.setFBPicURL("");

                    wrFB.setVisibility(View.GONE);
                    wrECODE.setVisibility(View.GONE);
                    wrPIC.setVisibility(View.VISIBLE);
                    if(menuManager == null) {
                        menuManager = new MenuManager();
                        menuManager.setMenuLayout(this, R.id.menuMainPS, onMenuManagerListener, onMenuButtonsListener);
                    }
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActRegFB.this);
                        builder.setMessage(R.string.storage_access_needed).setCancelable(false);
                        builder.setNeutralButton(getResources().getString(R.string.to_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", ActRegFB.this.getPackageName(), null);
                                intent.setData(uri);
                                System.gc();
                                ActRegFB.this.startActivity(intent);

                                finish();
                                dialog.cancel();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch(Exception ex) {
                        Log.e("6666UpU", "ActUserInfo.onRequestPermissionsResult can't show dialog ", ex);
                    }
                }
            }
            break;

            default:
                // Request codes other than the storage prompt go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // For GooglePlus
    private void handleSignInResult(GoogleSignInResult result) {
        // Accepts a successful Google result only when it has an account with a non-empty id. It
        // then stores profile type "2", the prefixed id, the email, the name and a picture URL,
        // and sends register_apply. A missing account or id signs out of Google; a failed or null
        // result is only logged.
        Log.e("6666ca", "ActRegFB.handleSignInResult");
        if(result != null) {
            Log.e("6666rfb", "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                String picurl = "";
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    Log.e("6666rfb", "g1name:" + acct.getDisplayName());
                    Log.e("6666rfb", "g1email:" + acct.getEmail());
                    Log.e("6666rfb", "g1id:" + acct.getId());
                    Log.e("6666rfb", "g1photo:" + acct.getPhotoUrl());

                    String acctId = acct.getId();
                    Log.e("6666rfb", "acctId:" + acctId);
                    if (acctId != null && acctId.length() > 0) {

                        pref.setProfileType("2");
                        pref.setProfileId("googleplus-" + acctId);
                            // The email falls back to a fixed literal when getEmail throws,
                            // returns null or returns an empty string.
                            String email = "noemail@ok.ru";
                            try {
                                email = acct.getEmail();
                            } catch (Exception ignored) {}
                            if(email == null || email.equals("")) {
                                email = "noemail@ok.ru";
                            }
                            pref.setUserEmail(email);
                        pref.setUserName(acct.getDisplayName());

                        try {
                            picurl = "";
                            if(acct.getPhotoUrl() != null) {
                                picurl = acct.getPhotoUrl().toString();
                            }
                        } catch (Exception ex) {
                            // A fixed default avatar URL is used when reading the photo URL
                            // throws; the check below also covers an account with no photo.
                            picurl = "https://www.app-host.example/users50avatars/0.jpg";
                        }
                        if(picurl == null || picurl.equals("")) {
                            picurl = "https://www.app-host.example/users50avatars/0.jpg";
                        }
                        pref.setFBPicURL(picurl);

                        sendRegisterApply(false);
                    } else {
                        pref.setFBLoggedIn(false);
                        try {
                            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                        } catch (Exception ex) {
                            Log.e("6666arfb", "Google logout exception ", ex);
                        }
                    }
                } else {
                    Log.e("6666rfb", "acct=null");
                    pref.setFBLoggedIn(false);
                    try {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    } catch (Exception ex) {
                        Log.e("6666arfb", "Google logout exception ", ex);
                    }
                }
            } else {
                Log.d("6666rfb", "handleSignInResult FALSE " + result.getStatus());
            }
        } else {
            Log.d("6666rfb", "handleSignInResult: result is NULL");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Google plus result
        if (requestCode == RC_SIGN_IN) {
            // result can be null when the chooser is dismissed; the extraction result is passed on
            // as it is, and handleSignInResult handles a null result.
            GoogleSignInResult sresult = Auth.GoogleSignInApi.getSignInResultFromIntent(result);
            handleSignInResult(sresult);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, result);

            if (requestCode == REQUEST_CODE_UPDATE_PIC_REGFB) {
                if (resultCode == RESULT_OK) {
                    try {
                        // Makes sure the app's external files directory holds a myavatardir
                        // directory. It is created when absent, or replaced when a plain file has
                        // that name. Any failure returns before the image is touched.
                        File MyAvatarDir = new File(getApplicationContext().getExternalFilesDir(null) + "/myavatardir");
                        if (!MyAvatarDir.exists()) {
                            Log.e("6666Uui", "/myavatardir does not exist, create");
                            Boolean dirCreated;
                            try {
                                dirCreated = MyAvatarDir.mkdirs();
                            } catch (Exception ex) {
                                Log.e("6666rfb", "/myavatardir creation error ", ex);
                                dirCreated = false;
                            }
                            if (!dirCreated) {
                                Toast.makeText(this, "Can't create myavatar directory", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            if (!MyAvatarDir.isDirectory()) {
                                try {
                                    MyAvatarDir.delete();
                                } catch (Exception ex) {
                                    Log.e("6666rfb", "myavatardir is not a directory and can't delete " + ex);
                                    Toast.makeText(this, "myavatardir is not a directory and can't delete it", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Boolean dirCreated;
                                try {
                                    File MyAvatarDir1 = new File(getApplicationContext().getExternalFilesDir(null) + "/myavatardir");
                                    dirCreated = MyAvatarDir1.mkdirs();
                                } catch (Exception ex) {
                                    Log.e("6666rfb", "myavatardir can't create " + ex);
                                    Toast.makeText(this, "Can't create myavatar directory!", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // No toast on this path; a directory that still cannot be created
                                // just ends processing.
                                if (!dirCreated) return;
                            }
                        }

                        // Path of the cropped image from ActImageCrop, kept in the field because
                        // onCompleted reads it after the upload.
                        filename = result.getStringExtra("image-path");
                        Log.e("6666rfb", "ActUserInfo.onActivityResult imagePath=" + filename);

                        // Decoded through Utils.sampledBitmapFromFile with a 500 by 500 target,
                        // then written as tmpavatar.jpg at JPEG quality 50 for the upload.
                        Bitmap myBitmap = Utils.sampledBitmapFromFile(filename, 500, 500);

                        File tmpFile = new File(getExternalFilesDir(null) + "/myavatardir/tmpavatar.jpg");
                        if (tmpFile.exists()) tmpFile.delete();
                        Log.e("gotev", "onCompleted5 avatar file deleted");
                        // The upload reads tmpavatar.jpg, so it is fully written and closed before
                        // startUpload. The finally block closes the stream even if compress
                        // throws.
                        FileOutputStream tmpOutStream = new FileOutputStream(tmpFile);

                        try {
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 50, tmpOutStream);
                            tmpOutStream.flush();
                        } finally {
                            tmpOutStream.close();
                        }
                        Log.e("gotev", "onCompleted5 new avatar file saved");

                        // With blur
                        Bitmap blBitmap = BlurML(this, Utils.sampledBitmapFromFile(filename, Utils.dp2px(this, 140), Utils.dp2px(this, 140)), 25);
                        // The preview uses a separate decode with a 140dp target, blurred at
                        // radius 25, the largest radius the intrinsic blur accepts, and is shown
                        // while the upload runs.
                        ivPicture.setImageBitmap(blBitmap);

                        // Sends the temporary file under the part name "avatar", along with the
                        // phone number and token from register_apply, to the endpoint passed
                        // through URLS.server. Progress and outcome come back to this activity's
                        // UploadStatusDelegate methods.
                        String uploadId = new MultipartUploadRequest(getApplicationContext(), URLS.server("https://www.app-host.example/post_avatar.php"))
                                .setCustomUserAgent("FennevikBG " + System.getProperty("http.agent"))
                                .addFileToUpload(getExternalFilesDir(null) + "/myavatardir/tmpavatar.jpg", "avatar") //Adding file
                                .addParameter("phone", pref.getMobileNumber())
                                .addParameter("mltoken", pref.getMlToken())
                                .setDelegate(this)
                                .startUpload(); //Starting the upload
                        Log.e("gotev", "uploadId=" + uploadId);
                    } catch (Exception e) {
                        // Failures while preparing or starting the upload are reported through
                        // ACRA as well as logged.
                        ACRA.getErrorReporter().handleException(e);
                        Log.e("6666regfb", "Exception ", e);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getResources().getString(R.string.request_cancelled), Toast.LENGTH_LONG).show();
                } else {
                    // Other result codes show the crop screen's error_msg extra if it is present.
                    // A null result Intent ends in the empty catch, and nothing is shown.
                    String errorMes = "";
                    try {
                        errorMes = result.getStringExtra("error_msg");
                    } catch (Exception ignored) {}
                    if (errorMes != null && errorMes.length() > 0)
                        Toast.makeText(this, errorMes, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.e("6666arfb", "ActRegFB.onResume");
        super.onResume();
        Log.e("6666arfb", "ActRegFB.onResume registerApplyResult=" + registerApplyResult);
        try {
            handler.postDelayed(runnable, 1000);
        } catch (Exception ex) {
            Log.e("6666map", "Exception ", ex);
        }
    }

    @Override
    protected void onPause() {
        // Removes the pending post so the runnable stops reposting itself while paused.
        super.onPause();
        Log.e("6666arfb", "ActRegFB.onPause");
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception ex) {
            Log.e("6666map", "Exception ", ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("6666arfb", "ActRegFB.onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("6666arfb", "ActRegFB.onDestroy");
    }

    /**
     * Sends register_apply through NetworkIntentService with only the receiver and, when
     * confirmed, confirm="1". The profile stored in PrefManager just before each call is not put
     * in the Intent. When offline, nothing is sent beyond isOnline's alert, and no progress dialog
     * is opened.
     */
    private void sendRegisterApply(boolean confirmed) {
        if (isOnline()) { // Start registering
            Intent intent = new Intent(this, NetworkIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("requestType", "register_apply");
            if(confirmed) intent.putExtra("confirm", "1");
            startService(intent);
        }
    }

    /**
     * Returns a blurred copy of image, or null for a null image. createBitmap gives a bitmap of
     * the same size for the blur to write into. All four RenderScript objects are destroyed before
     * returning. radius goes straight to setRadius, which accepts values above 0 up to 25.
     */
    public Bitmap BlurML(Context ctx, Bitmap image, int radius) {
        Log.e("6666rfb", "ActUserInfo.BlurML");
        if (null == image) return null;

        Bitmap outputBitmap = Bitmap.createBitmap(image);

        RenderScript renderScript = RenderScript.create(ctx);

        // Blur the image with the given radius into outputBitmap
        final Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        final Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // Copies the blurred pixels from the output allocation into outputBitmap before the
        // allocations are destroyed.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();

        return outputBitmap;
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        System.gc();
        // Load from previous file
        final File file = new File(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg");
        if (file.exists() && file.canRead()) {
            try {
                ivPicture.setImageBitmap(Utils.sampledBitmapFromFile(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg", Utils.dp2px(this, 140), Utils.dp2px(this, 140)));
            } catch (Exception ex2) {
                ivPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));
            }
        } else {
            ivPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));
        }
        Log.e("gotev", "onError ", exception);
        Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // Only logs upload progress; nothing on screen changes.
        System.gc();
        Log.e("gotev","onProgress eltstr=" + uploadInfo.getElapsedTimeString() + " elt=" +uploadInfo.getElapsedTime() + " ratestr=" + uploadInfo.getUploadRateString() + " prc=" + uploadInfo.getProgressPercent() + " tb=" + uploadInfo.getTotalBytes() + " ub=" + uploadInfo.getUploadedBytes());
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        System.gc();
        try {
            if (serverResponse.getHttpCode() == HttpURLConnection.HTTP_OK) {
                String resps;
                resps = serverResponse.getBodyAsString();

                JSONObject readed_object = new JSONObject(resps);
                int st = readed_object.getInt("st");
                Log.e("gotev", "onCompleted5 st=" + st);

                if (st != 0) {
                    if (st == 2)
                        Toast.makeText(this, getResources().getString(R.string.mltoken_incorrect), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, getResources().getString(R.string.file_not_uploaded_reg), Toast.LENGTH_LONG).show();
                } else {
                    FileOutputStream out = null;

                    try {
                        // The saved avatar is encoded again from the original cropped file at
                        // quality 90, not copied from the quality-50 upload file.
                        File file = new File(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg");
                        // Written beside the old avatar first, so a failed decode or write keeps it.
                        File newFile = new File(file.getPath() + ".new");
                        // Written beside the old avatar first, so a decode or write failure leaves
                        // the old one in place.
                        out = new FileOutputStream(newFile);

                        Bitmap finalBitmap;
                        finalBitmap = Utils.sampledBitmapFromFile(filename, 500, 500);

                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                        // Swaps in the new file by deleting the old avatar and then renaming.
                        if (file.exists()) file.delete();
                        Log.e("gotev", "onCompleted5 avatar file deleted");
                        newFile.renameTo(file);
                        Log.e("gotev", "onCompleted5 new avatar file saved");
                        Toast.makeText(this, getResources().getString(R.string.file_uploaded_successfully), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("gotev", "onCompleted5 exception ", e);
                    } finally {
                        // Runs whether or not saving succeeded, so an accepted upload always moves
                        // on to ActMain.
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        Intent intent = new Intent(this, ActMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        System.gc();
                        startActivity(intent);
                        finish();
                    }
                }

                // Load from new file
                ivPicture.setImageBitmap(Utils.sampledBitmapFromFile(getExternalFilesDir(null) + "/myavatardir/myavatar.jpg", Utils.dp2px(this, 140), Utils.dp2px(this, 140)));
            }
        } catch(Exception ex) {
            Log.e("gotev", "onCompleted exception ", ex);
        }
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        // A cancelled upload is only logged; the blurred preview stays on screen.
        Log.e("gotev","onCancelled " + uploadInfo);
    }

    /**
     * Ignored while the menu is animating. Otherwise the state is set to IN_ANIMATION and
     * MenuManager is asked to close, and onMenuClosed sets it back to MENU. menuManager is never
     * null here, because MENU_OPENED, which each caller requires, is only set by MenuManager's
     * callback.
     */
    private void closeOpenedMenu() {
        if (buttonType != ButtonType.IN_ANIMATION) {
            buttonType = ButtonType.IN_ANIMATION;
            menuManager.closeMenu();
        }
    }

    /**
     * Ignored while animating. Otherwise it shows the tap-catching view, creates the MenuManager
     * on first use, and passes ivPicture to openMenu; onMenuOpened later sets MENU_OPENED.
     */
    private void openMenuByButton() {
        if (buttonType != ButtonType.IN_ANIMATION) {
            buttonType = ButtonType.IN_ANIMATION;
            findViewById(R.id.viewForMenuBehind).setVisibility(View.VISIBLE);
            if(menuManager == null) {
                menuManager = new MenuManager();
                menuManager.setMenuLayout(this, R.id.menuMainPS, onMenuManagerListener, onMenuButtonsListener);
            }
            menuManager.openMenu(ivPicture);
        }
    }

    @Override
    public void onBackPressed() {
        if (buttonType == ButtonType.MENU_OPENED) {
            closeOpenedMenu();
        } else if (wrECODE.getVisibility() == View.VISIBLE) {
            wrECODE.setVisibility(View.GONE);
            wrPIC.setVisibility(View.GONE);
            wrFB.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("6666rfb", "ActMain.onConnectionFailed" + connectionResult);
        Log.e("6666rfb", "ActMain.onConnectionFailed hasresolution=" + connectionResult.hasResolution());
        Log.e("6666rfb", "ActMain.onConnectionFailed errorcode=" + connectionResult.getErrorCode() + " " + connectionResult.getErrorMessage());

        Toast.makeText(getApplicationContext(), "Can't connect to Google service, result=" + connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();

        if(!pref.getMAResolvingError()) {
            if (connectionResult.hasResolution()) {
                Log.e("6666ma", "ActMain.onConnectionFailed - connectionResult.hasResolution");
                // Solve errors automatically to reconnect
                try {
                    pref.setMAResolvError(true);
                    Log.e("6666ma", "ActMain.onConnectionFailed - connectionResult.startResolutionForResult");
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    Log.e("6666ma", "ActMain.onConnectionFailed - try again", e);
                    // If starting the resolution fails, a client is built only when none exists;
                    // an existing client is kept.
                    if (mGoogleApiClient == null) {
                        Log.e("6666ma", "ActMain.onConnectionFailed - new client");
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                .enableAutoManage(this, this)
                                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                .build();
                    }
                }
            } else {
                Log.e("6666ma", "ActMain.onConnectionFailed - no hasResolution, show error " + connectionResult.getErrorCode());
                // Shows the system's error dialog for this code, with request code 0.
                GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
                pref.setMAResolvError(true);
            }
        }
    }
}
