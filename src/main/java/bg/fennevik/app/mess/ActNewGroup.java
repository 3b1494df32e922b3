/*
 * Screen for creating a chat group or, when launched with mode "editgroup", renaming an existing
 * one and changing its closed flag. Tapping Next trims and checks the name, checks connectivity,
 * then starts NetworkIntentService with requestType "new_group" and the name and closed values.
 * The service answers through IntentServiceResultReceiver into onReceiveResult, which reads the
 * JSON status. In edit mode a success returns the new name and closed flag to the caller and
 * closes the screen; in create mode it shows a toast and closes. onResume reads the mode from the
 * launching intent and fills the form for editing.
 */
package bg.fennevik.app.mess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bg.fennevik.app.IntentServiceResultReceiver;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;

import org.json.JSONObject;

public class ActNewGroup extends AppCompatActivity implements IntentServiceResultReceiver.Receiver {
    /**
     * Read from the launching intent in onResume; "editgroup" makes the request carry mode and
     * conv extras and makes a success return data to the caller instead of showing a toast.
     */
    String mode = "";
    /**
     * Filled only in edit mode, from the "convid" extra, and sent to the service as "conv".
     */
    String convId = "";
    /**
     * Sent inside the service intent so the service can call back onReceiveResult; it is built
     * with a Handler created on the main thread, so callbacks arrive on that thread and may touch
     * views.
     */
    IntentServiceResultReceiver mReceiver;
    TextInputLayout lName;
    EditText editName;
    ProgressBar progressBar;
    private long lastClickTime = 0;
    TextView tvError;
    ImageView ivClosed;
    AppCompatCheckBox cbClosed;
    int closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ivClosed = (ImageView) findViewById(R.id.ic_lock);
        cbClosed = (AppCompatCheckBox) findViewById(R.id.cbClosed);
        // The listener only swaps the lock icon; the closed value sent is read from the checkbox
        // itself when Next is tapped, so the icon also follows setChecked calls from onResume that
        // change the state.
        cbClosed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ivClosed.setImageResource(R.drawable.ic_lock_white_36dp);
                } else {
                    ivClosed.setImageResource(R.drawable.ic_lock_open_white_36dp);
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        editName = (EditText) findViewById(R.id.input_gname);
        lName = (TextInputLayout) findViewById(R.id.linput_name);
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        tvError = (TextView) findViewById(R.id.tvError);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.next:
                long clickTime = SystemClock.elapsedRealtime();
                // ignore repeated taps within 4 seconds
                if (clickTime - lastClickTime > 4 * 1000) {
                    onNextPressed();
                }
                // Updated even on ignored taps, so the window restarts each time: taps at 10 s, 13
                // s and 16 s run only the first, because 16 s is measured from 13 s.
                lastClickTime = clickTime;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the keyboard, checks the name and, if it is valid and the device is online, starts the
     * request and shows the progress bar; the outcome arrives later in onReceiveResult, which
     * hides the bar again.
     */
    private void onNextPressed() {
        tvError.setVisibility(View.GONE);
        // Hiding the keyboard is wrapped in its own try blocks so a failure there is only logged
        // and never stops validation.
        try {
            InputMethodManager imm = null;
            try {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            } catch (Exception e) {
                Log.e("6666regfb", "Exception ", e);
            }
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("6666ang", "Exception ", e);
        }
        int errors = 0;
        // The trimmed text is written back to the field so the user sees exactly what is checked
        // and sent; for example "  abc " becomes "abc", which has 3 characters and fails the
        // minimum of 4.
        editName.setText(editName.getText().toString().trim());
        String name = editName.getText().toString();
        if (name.length() < 4) {
            errors++;
            lName.setErrorEnabled(true);
            lName.setError(getResources().getString(R.string.minimum_4_chars));
        } else {
            lName.setError("");
            lName.setErrorEnabled(false);
        }
        // Because && short-circuits, isOnline runs only after the name has passed, so the
        // no-internet alert never appears on top of a name error.
        if (errors == 0 && isOnline()) {
            // Sent as an int extra: 1 when the box is checked, otherwise 0.
            int closed = 0;
            if (cbClosed.isChecked()) {
                closed = 1;
            }
            progressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
            intent.putExtra("receiver", mReceiver);
            // установка requestType
            intent.putExtra("requestType", "new_group");
            intent.putExtra("name", name);
            intent.putExtra("closed", closed);
            // Both creating and editing use requestType "new_group"; only the extra mode and conv
            // values tell the service that an existing conversation is being changed.
            if (mode.equals("editgroup")) {
                intent.putExtra("mode", mode);
                intent.putExtra("conv", convId);
            }
            Log.e("6666ang", "ActChat start IntentServiceResultReceiver get_chat_max");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Runs on every resume, so in edit mode the name field and checkbox are reset from the intent
     * each time the screen comes back. Any mode other than "editgroup" leaves the blank create
     * form as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.hasExtra("mode")) {
            mode = intent.getStringExtra("mode");
        } else {
            mode = "";
        }
        if (mode.equals("editgroup")) {
            // Editing needs a conversation id, a name, role 1 and a closed flag; if any extra is
            // missing or role has another value, the screen closes at once.
            if (
                    intent.hasExtra("convid") &&
                    intent.hasExtra("convname") &&
                    intent.hasExtra("role") && intent.getIntExtra("role",0) == 1 &&
                    intent.hasExtra("closed")
            ) {
                editName.setText(intent.getStringExtra("convname"));
                convId = intent.getStringExtra("convid");
                cbClosed.setChecked(intent.getIntExtra("closed",0) == 1);
                setTitle(getResources().getString(R.string.group_edit));
            } else {
                finish();
            }
        }
    }

    @Override
    //OnResultReceiver
    public void onReceiveResult(int resultCode,
                                Bundle resultData) {
        Log.e("6666ang",
                "ActLocUpload.onReceiveResult resultCode=" + resultCode);
        System.gc();
        // resultCode определяет действие в зависимости от результата запроса
        // (определено вручную)
        switch (resultCode) {
            // Запрос только что создан и выполняется
            case 0:
                Log.e("6666ang", "ActLocUpload.onReceiveResult (running)");
                break;

            // Запрос из сети выполнен успешно, дальнейшие действия с данными
            case 1:

                // Hidden before any parsing, so the bar goes away whatever the response holds.
                progressBar.setVisibility(View.GONE);
                // Получаем результат запроса, посланный из IntentService
                String results = resultData.getString("result");
                // Получаем requestType
                String requestType = resultData.getString("requestType");
                Log.e("6666ang", "ActLocUpload.onReceiveResult " + requestType
                        + "(finished) " + results);

                // отсеиваем запрос json с помощью  его requestType и выполняем нужные нам действия с результатами

                switch (requestType) {
                    case "new_group":
                        try {
                            // The service passes the literal string "timeout" instead of JSON when
                            // the server did not answer, so it is checked before parsing.
                            if (results.equals("timeout")) {
                                alert(getResources().getString(
                                        R.string.error), getResources()
                                        .getString(
                                                R.string.alert_mes_no_internet_server));
                            } else {
                                JSONObject jo = new JSONObject(results);
                                int st;
                                if (jo.has("st")) {
                                    st = jo.getInt("st");
                                } else {
                                    alert(getResources().getString(
                                            R.string.error), getResources()
                                            .getString(
                                                    R.string.alert_mes_no_internet_server));
                                    // A response without "st" shows the generic alert, and this
                                    // break leaves the requestType switch.
                                    break;
                                }
                                // st -1 shows the server's "mes" text under the form, st 0 is
                                // success, and any other value does nothing beyond hiding the
                                // progress bar.
                                switch (st) {
                                    case -1:
                                        if (jo.has("mes")) {
                                            tvError.setText(jo.getString("mes"));
                                            tvError.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                    case 0:
                                        tvError.setVisibility(View.INVISIBLE);
                                        // The name returned to the caller is the server's "gname",
                                        // while closed is taken again from the checkbox, since the
                                        // response is not read for it.
                                        if (mode.equals("editgroup")) {
                                            Intent intentData = new Intent();
                                            intentData.putExtra("gname", jo.getString("gname"));
                                            int closed = 0;
                                            if (cbClosed.isChecked()) {
                                                closed = 1;
                                            }
                                            intentData.putExtra("closed", closed);
                                            setResult(RESULT_OK, intentData);
                                            finish();
                                        } else {

                                            // group_created is formatted with the server's group
                                            // name.
                                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_created, jo.getString("gname")), Toast.LENGTH_LONG);
                                            toast.show();

                                            finish();

                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            alert(getResources().getString(
                                    R.string.error), getResources()
                                    .getString(
                                            R.string.alert_mes_no_internet_server));
                        }
                        break;
                    default:
                }
                break;

            // Запрос из сети не выполнен, вывод сообщения об ошибке
            case 2:

                // The progress bar is hidden so the screen stops showing work; the error text and
                // request type are read only for logging.
                progressBar.setVisibility(View.GONE);
                // Пытаемся получить ошибку, если таковая имеется

                try {

                    String errorText = resultData
                            .getString(Intent.EXTRA_TEXT);
                    // Получаем requestType
                    String failedRequestType = resultData
                            .getString("requestType");
                    Log.e("6666ang", "ActChat.onReceiveResult " + failedRequestType
                            + "(error) results=" + errorText);

                    // отсеиваем запрос json с помощью  его requestType и выполняем нужные нам действия с результатами
                    switch (failedRequestType) {
                        case "new_group":
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                    Log.e("6666ca", "ActChat.exception", e);
                }

                break;

            default:
        }
    }

    /**
     * Returns true only when there is an active network that is connected; getActiveNetworkInfo
     * returns null when there is no network. On false it shows the no-internet alert itself, so
     * callers need no message of their own.
     */
    public boolean isOnline() {
        boolean result = false;
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            result = true;
        }
        if (!result) {
            alert(getResources().getString(R.string.alert_mes_no_internet),
                    getResources().getString(
                            R.string.alert_mes_no_internet_message));
        }
        return result;
    }

    /**
     * A plain dialog whose OK button only dismisses it; it needs an Activity context, so it is
     * built with this rather than the application context.
     */
    public void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onResume, which follows onNewIntent, read
        // mode and the edit extras from the new launch.
        setIntent(intent);
        System.gc();
    }
}
