/*
 * Drives the app's group chat end to end under Robolectric: each test seeds riders, rooms and
 * messages through server.api, launches the app through host, taps real views, then checks both
 * the screens and what the server holds afterwards. The helpers form a chain: riders() makes Ana
 * (me) and Bob, start() launches and reaches the map, convs() opens the room list and chat(room)
 * opens one room, so most tests call riders() and then chat(). Anything the server sends reaches
 * the device only when deliver() hands over the pushes, and host.run() lets queued work finish
 * before the assertions read the screen.
 */
package bg.fennevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import bg.fennevik.app.dialogs.UploadFileDialog;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.server.FennevikServer;

/** Group chat: the room list, reading, sending texts, photos and locations, opening them, message actions, muting. */
@Config(shadows = HostMediaScanner.class)
public class ChatTest extends JobTest {

    /**
     * Set by riders(); each holds at least the phone and mltoken that as() copies into every
     * request made on that rider's behalf.
     */
    JSONObject me, bob;

    /** Ana returns to the app on this device; Bob rides nearby and is known to the server only. */
    void riders() throws Exception {
        me = Users.me(server, "Ana");
        bob = Users.rider(server, "Bob", 42.70, 23.32);
    }

    /**
     * A fresh object on every call, so the fields a caller puts on the result never leak into the
     * next request.
     */
    JSONObject as(JSONObject who) throws Exception {
        return new JSONObject().put("phone", who.getString("phone")).put("mltoken", who.getString("mltoken"));
    }

    /** A rider's own device sends a room message; its server id. */
    long says(JSONObject who, String conv, int type, String text) throws Exception {
        // localid is sent as 0 and only messid of the reply is read. conv is a room id string: "1"
        // is the room the list shows as Fennevik and "2" the one shown as Riders.
        return server.api.call("chat_send", as(who).put("text", text).put("type", type).put("conv", conv).put("localid", 0)).getLong("messid");
    }

    /** Firebase brings this device the pushes the server sent it. */
    void deliver() throws Exception {
        // Until this runs the app hears nothing, so a test can act as Bob and check the screen
        // both before and after the delivery.
        for (Map<String, String> p : server.api.pushes(me.getString("phone"))) host.push(p);
    }

    /** The room messages the server gives who: id, then body. */
    List<String> onServer(JSONObject who) throws Exception {
        // maxid 0 asks from the start; each body comes Base64-encoded in field m and is decoded
        // with flag 0, Base64.DEFAULT. Message 17 with body Hi becomes "17 Hi", the same form the
        // tests build from Message.id and Message.body.
        JSONArray a = server.api.call("get_chat_max", as(who).put("maxid", 0)).getJSONArray("chat");
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            r.add(a.getJSONObject(i).getLong("id") + " " + new String(Base64.decode(a.getJSONObject(i).getString("m"), 0)));
        }
        return r;
    }

    /** The app starts as a returning rider's and reaches the map; pushes from before arrive first and are dropped. */
    void start() throws Exception {
        deliver();
        host.launch(ActMain.class);
        // Granting every permission the launch asks for keeps the app on its normal path to the
        // map.
        host.permissions(true);
    }

    /** The map's chat button. */
    ActConvs convs() {
        // host.run() lets the new screen start, so host.top() is the room list the button opened.
        host.find(ActMap.class).findViewById(R.id.btn_chat).performClick();
        host.run();
        return (ActConvs) host.top();
    }

    View row(ActConvs convs, String name) {
        // Only rows the RecyclerView has laid out are searched, matching the whole name text; an
        // absent room gives null, which the callers' performClick turns into a
        // NullPointerException.
        RecyclerView rv = (RecyclerView) convs.findViewById(R.id.rvConvs);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            if (text(r.findViewById(R.id.tvConvName)).equals(name)) return r;
        }
        return null;
    }

    ActChat chat(String room) throws Exception {
        // Every test that opens a room this way pays for a full launch: start(), the map's chat
        // button, then the room's row.
        start();
        row(convs(), room).performClick();
        host.run();
        return (ActChat) host.top();
    }

    static List<Message> messages(ActChat chat) {
        // Reads the adapter rather than the views, so messages scrolled off screen count too; list
        // order is the order the chat shows.
        ChatRVAdapter a = (ChatRVAdapter) ((RecyclerView) chat.findViewById(R.id.rvMain)).getAdapter();
        List<Message> r = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) r.add(a.getMessageAtPosition(i));
        return r;
    }

    static Message last(ActChat chat) {
        List<Message> l = messages(chat);
        // An empty chat throws IndexOutOfBoundsException here, so callers use it only once a
        // message is known to be there.
        return l.get(l.size() - 1);
    }

    static View item(ActChat chat, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not bound, so this
        // works only for items on screen.
        return ((RecyclerView) chat.findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void type(ActChat chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        // Half a second on the main looper lets anything the field posts after the text change run
        // before the test presses a button.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The send button with an empty field opens the attachment menu; one of its buttons. */
    void attach(ActChat chat, int button) {
        // With an empty field the button opens the menu MenuManager fades in over 200 ms; idling
        // 500 ms lets that fade and its onMenuOpened finish before a menu button is tapped.
        chat.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        chat.findViewById(button).performClick();
        // A second idle covers the fade after the tap, and host.run() settles whatever screen or
        // outside request the button started.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        host.run();
    }

    /** Long press on a message, then the author check's answer. */
    void press(ActChat chat, int position) {
        item(chat, position).performLongClick();
        // The bottom menu is read only after host.run(), because the press starts work that must
        // finish first.
        host.run();
    }

    Dialog author(ActChat chat) {
        // Both checks guard the tap: performClick works on a hidden button too, so without them a
        // test could pass on a message that offers no author action.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatBottomMenu).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnMessageAuthor).getVisibility());
        chat.findViewById(R.id.btnMessageAuthor).performClick();
        // The tap's dialog is taken as the latest one Robolectric saw, so callers read it before
        // anything else opens a dialog.
        return ShadowDialog.getLatestDialog();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static byte[] jpeg(int w, int h) {
        // A solid-colour bitmap of w by h, compressed as JPEG at quality 90; tests compare against
        // this array's length for upload progress, the s field of a picture body and the saved
        // file's size.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff2266aa);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** The gallery answers with a picture the user picked: a content URI of these bytes. */
    void pick(byte[] bytes) {
        // The URI ends in the byte count, so the 13 bytes of "not a picture" are served at
        // .../media/13; two picks of equal length would share a URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Answers the newest request the app sent outside itself, which after attach with
        // btnMenuGallery is the picker's.
        host.answer(host.lastOutside(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The device has a camera; the camera, opened from the attach menu, writes a 300x400 picture where it is told. */
    File takePicture(ActChat chat) throws Exception {
        // The camera request's EXTRA_OUTPUT names the file the app expects; writing the 300 by 400
        // JPEG there first means whatever reads it after the caller's RESULT_OK finds a complete
        // picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        attach(chat, R.id.btnMenuCamera);
        File shot = new File(((Uri) host.lastOutside().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), jpeg(300, 400));
        return shot;
    }

    /** Bob's device uploads a picture; the server's answer is the picture message's body. */
    String bobUploads(byte[] jpeg) throws Exception {
        // The base URL is read from the fennevik.server property on each call, the one
        // aPictureCutOffIsFetchedAgain swaps; setDoOutput(true) makes HttpURLConnection send the
        // raw JPEG bytes as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fennevik.server") + "/upload_image.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(jpeg);
        }
        // The \A delimiter makes the Scanner return the whole reply as one token; tests parse it
        // as JSON and read its id.
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    static int icon(View v) {
        // Icons are compared by the resource id Robolectric recorded when the drawable was made,
        // not by pixels.
        return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
    }

    int mute(String room) throws Exception {
        // Reads the conv array of the reply rather than chat; each entry has the room id as a
        // string and its mute value in i, and -1 means the room was not listed.
        JSONArray conv = server.api.call("get_chat_max", as(me).put("maxid", -1)).getJSONArray("conv");
        for (int i = 0; i < conv.length(); i++) {
            if (conv.getJSONObject(i).getString("id").equals(room)) return conv.getJSONObject(i).getInt("i");
        }
        return -1;
    }

    @Test
    public void conversationListShowsRoomsAndOpensOne() throws Exception {
        riders();
        server.api.addRoom("Riders");
        server.api.call("post_sos", as(bob).put("sostype", "2").put("text", "Chain broke").put("fbname", "Bob"));
        // Status 1 on room "2" is what the Riders row's ignore indicator shows below, while
        // sostype "2" is shown as Breakdown on the SOS row.
        server.api.call("store_subscription", as(me).put("conv", "2").put("status", 1));
        start();
        // Sent after launch and delivered, this is the one message behind the Fennevik row's
        // unread count of 1.
        says(bob, "1", 0, "Anyone riding today?");
        deliver();
        ActConvs convs = convs();

        // (?s) lets .* cross line breaks, so the pattern checks only the order of the texts: the
        // SOS row with its type and five-decimal position first, then Fennevik, then Riders.
        assertTrue(host.texts().matches("(?s).*SOS Bob\n.*Breakdown\n42.70000, 23.32000\n.*Fennevik\n.*Riders\n.*"));
        View sos = row(convs, "SOS Bob"), lobby = row(convs, "Fennevik"), riders = row(convs, "Riders");
        // The background is cast to ColorDrawable, so a row drawn with any other drawable fails
        // here rather than on the colour.
        assertEquals(ContextCompat.getColor(convs, R.color.red_dark), ((ColorDrawable) sos.findViewById(R.id.rlConvsItemOuter).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(convs, R.color.colorPrimary), ((ColorDrawable) lobby.findViewById(R.id.rlConvsItemOuter).getBackground()).getColor());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.tvUnread).getVisibility());
        assertEquals("1", text(lobby.findViewById(R.id.tvUnread)));
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.convIgnInd).getVisibility());
        assertEquals(View.VISIBLE, riders.findViewById(R.id.convIgnInd).getVisibility());
        assertEquals(View.INVISIBLE, riders.findViewById(R.id.tvUnread).getVisibility());

        riders.performClick();
        host.run();
        ActChat chat = (ActChat) host.top();
        assertEquals("Riders", ((Conversation) ((Spinner) chat.findViewById(R.id.spConv)).getSelectedItem()).name);
        // 2 is the room id the subscription above used for Riders, so opening it also stores it as
        // the current room.
        assertEquals(2, PrefManager.getInstance(chat).getChatRoom());
    }

    @Test
    public void readAndSwitchRooms() throws Exception {
        riders();
        server.api.addRoom("Riders");
        // In place before launch, so it is the only message the Fennevik room loads on opening.
        says(bob, "1", 0, "Morning all");
        start();
        says(bob, "2", 0, "Riders meet at six");
        server.api.pushes(me.getString("phone")); // never delivered
        row(convs(), "Fennevik").performClick();
        host.run();
        ActChat chat = (ActChat) host.top();
        Spinner rooms = (Spinner) chat.findViewById(R.id.spConv);
        assertEquals("Fennevik", ((Conversation) rooms.getSelectedItem()).name);
        assertEquals("Morning all", last(chat).body);
        // The first item carries a date separator; the next one, from the same day, shows none
        // below.
        assertEquals(View.VISIBLE, item(chat, 0).findViewById(R.id.rlDateSeparator).getVisibility());
        // get_chat_max on open brought the message missed in the other room
        View riders = rooms.getAdapter().getDropDownView(1, null, rooms);
        assertEquals("Riders", text(riders.findViewById(R.id.tvConvName)));
        assertEquals("1", text(riders.findViewById(R.id.badge_unread_conv)));

        says(bob, "1", 0, "Coffee at the bridge?");
        deliver();
        // The delivered message joins the open room without a reload, and host.texts() shows it
        // after the earlier one.
        assertEquals(2, messages(chat).size());
        assertEquals("Coffee at the bridge?", last(chat).body);
        assertEquals(View.GONE, item(chat, 1).findViewById(R.id.rlDateSeparator).getVisibility());
        assertTrue(host.texts().indexOf("Morning all") < host.texts().indexOf("Coffee at the bridge?"));
        // a plain rider's long press selects nothing
        press(chat, 0);
        assertEquals(View.GONE, chat.findViewById(R.id.chatBottomMenu).getVisibility());

        // Choosing Riders in the spinner reloads the list to that room's one message and stores 2,
        // the same value opening Riders from the list gives.
        rooms.setSelection(1);
        host.run();
        assertEquals(1, messages(chat).size());
        assertEquals("Riders meet at six", last(chat).body);
        assertEquals(2, PrefManager.getInstance(chat).getChatRoom());

        host.back();
        ActConvs convs = (ActConvs) host.top();
        // Both counters are hidden after back: the Fennevik messages were seen in the chat and the
        // Riders one when that room was shown.
        assertEquals(View.INVISIBLE, row(convs, "Fennevik").findViewById(R.id.tvUnread).getVisibility());
        assertEquals(View.INVISIBLE, row(convs, "Riders").findViewById(R.id.tvUnread).getVisibility());
    }

    @Test
    public void sendText() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        // Spaces and line breaks at both ends are stripped before sending, which is why the body
        // checked is Hello riders.
        type(chat, "  Hello riders \n\n");
        chat.findViewById(R.id.btnSend).performClick();
        // Host.idle() instead of host.run(), so the checks below see the message before the send
        // completes.
        Host.idle();
        Message m = last(chat);
        assertEquals("Hello riders", m.body);
        // A negative id and isNew mark a message the server has not yet confirmed.
        assertTrue(m.id < 0);
        assertTrue(m.isNew);
        assertTrue(host.texts().contains("Hello riders"));
        assertEquals("", text(chat.findViewById(R.id.etMessage)));

        host.run();
        assertEquals(1, messages(chat).size());
        // The same Message object m now carries the server's id, so m.id read after host.run() is
        // positive and matches the id the server lists for Bob.
        assertEquals(m.id + " Hello riders", onServer(bob).get(0));
        assertTrue(m.id > 0);
        deliver();
        // The push of Ana's own message comes back to her device and clears isNew.
        assertFalse(last(chat).isNew);
    }

    @Test
    public void sendTextRules() throws Exception {
        riders();
        // Bob's open SOS gives the SOS Bob room that the last part sends to after closing it.
        server.api.call("post_sos", as(bob).put("sostype", "3").put("text", "Flat").put("fbname", "Bob"));
        ActChat chat = chat("Fennevik");
        // blank: the button stays the attachment menu's
        type(chat, "  \n \n");
        chat.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        host.run();
        // The visible camera button shows the blank text opened the menu instead of sending;
        // onBackPressed then closes it before the next part.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnMenuCamera).getVisibility());
        assertTrue(messages(chat).isEmpty());
        chat.onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // offline: a dialog, the text stays, nothing sent
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept and put back after the dialog, so the SOS part below can send
        // again.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        type(chat, "Ride safe");
        chat.findViewById(R.id.btnSend).performClick();
        host.run();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(chat.getString(R.string.alert_mes_no_internet), text(d.findViewById(R.id.alertTitle)));
        assertEquals("Ride safe", text(chat.findViewById(R.id.etMessage)));
        assertTrue(messages(chat).isEmpty());
        d.dismiss();
        shadowOf(cm).setActiveNetworkInfo(network);
        // the server refuses a message to a closed SOS: the row goes, a toast says so
        server.api.call("close_sos_by_id", as(bob).put("id", "1001"));
        Spinner rooms = (Spinner) chat.findViewById(R.id.spConv);
        assertEquals("SOS Bob", ((Conversation) rooms.getItemAtPosition(0)).name);
        rooms.setSelection(0);
        host.run();
        type(chat, "On my way");
        chat.findViewById(R.id.btnSend).performClick();
        host.run();
        // Neither the chat nor the server keeps the refused message.
        assertTrue(messages(chat).isEmpty());
        assertEquals(chat.getString(R.string.error_sending), ShadowToast.getTextOfLatestToast());
        assertTrue(onServer(bob).isEmpty());
    }

    @Test
    public void sendPhotoFromGallery() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        attach(chat, R.id.btnMenuGallery);
        assertTrue(host.top() instanceof ActPhotoPreview);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.lastOutside().intent.getAction());
        assertEquals("image/*", host.lastOutside().intent.getType());
        byte[] photo = jpeg(400, 300);
        pick(photo);
        ActPhotoPreview preview = (ActPhotoPreview) host.top();
        // A controller on the drawee means the preview began loading the picked picture.
        assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) preview.findViewById(R.id.imagePreiew)).getController());

        preview.findViewById(R.id.okButton).performClick();
        host.run();
        UploadFileDialog progress = (UploadFileDialog) ShadowDialog.getLatestDialog();
        // Max and progress both equal the byte count, so the whole file went up, and the dialog is
        // gone once the chat is back on top.
        assertEquals(photo.length, progress.getMax());
        assertEquals(photo.length, progress.getProgress());
        assertFalse(progress.isShowing());
        assertSame(chat, host.top());
        Message m = last(chat);
        assertEquals(1, m.type);
        assertTrue(m.uploadId > 0);
        // A 400 by 300 picture is recorded with a 200 by 150 thumbnail size.
        assertEquals(200, m.tWidth);
        assertEquals(150, m.tHeight);
        String thumb = String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) item(chat, 0).findViewById(R.id.chat_image)).getController());
        // The controller's text is passed as the failure message, so a wrong URL shows in the
        // report.
        assertTrue(thumb, thumb.contains("/media/thmb/" + m.uploadId + ".jpg"));
        assertEquals(m.id + " " + m.body, onServer(bob).get(0));
        // The body is JSON whose s field holds the uploaded size in bytes.
        assertEquals(photo.length, new JSONObject(m.body).getLong("s"));
    }

    @Test
    public void photoRules() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        File shot = takePicture(chat);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.lastOutside().intent.getAction());
        // The camera answers without a data intent; the picture is already at EXTRA_OUTPUT.
        host.answer(host.lastOutside(), Activity.RESULT_OK, null);
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(chat, host.top());
        assertEquals(1, last(chat).type);
        // The 300-wide shot gives a 150-wide thumbnail, and the file the camera wrote is deleted
        // after the upload.
        assertEquals(150, last(chat).tWidth);
        assertFalse(shot.exists());
        // a cancelled pick sends nothing
        attach(chat, R.id.btnMenuGallery);
        host.answer(host.lastOutside(), Activity.RESULT_CANCELED, null);
        assertSame(chat, host.top());
        assertEquals(1, messages(chat).size());
        // a picture picked as a file is copied for the upload: the user's own stays
        File own = new File(chat.getExternalFilesDir(null), "own.jpg");
        Files.write(own.toPath(), jpeg(200, 200));
        attach(chat, R.id.btnMenuGallery);
        // Uri.fromFile gives a file URI rather than a content one.
        host.answer(host.lastOutside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertEquals(2, messages(chat).size());
        assertTrue(own.exists());
        // a file that is no picture: the upload fails, the screen says so and stays
        attach(chat, R.id.btnMenuGallery);
        // The 13 bytes pass the pick but fail as an upload, so the preview stays with the
        // file_not_found dialog until back.
        pick("not a picture".getBytes());
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertTrue(host.top() instanceof ActPhotoPreview);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(chat.getString(R.string.file_not_found), text(d.findViewById(android.R.id.message)));
        host.back();
        assertSame(chat, host.top());
        assertEquals(2, messages(chat).size());
        // without storage access the chat asks for it; refused, it explains and opens no preview
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach(chat, R.id.btnMenuGallery);
        // host.permissions(false) refuses the storage request the gallery button triggered.
        host.permissions(false);
        assertSame(chat, host.top());
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(chat.getString(R.string.storage_access_needed), text(d.findViewById(android.R.id.message)));
        // Only the camera and file-picked uploads reached the server.
        assertEquals(2, onServer(bob).size());
    }

    @Test
    public void sendLocation() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        attach(chat, R.id.btnMenuLocation);
        assertTrue(host.top() instanceof ActLocUpload);
        // OK sends the point the map opened on.
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(chat, host.top());
        Message m = last(chat);
        assertEquals(2, m.type);
        // y is latitude and x longitude; adr writes both with five decimals, latitude first.
        assertEquals("42.69770, 23.32190", m.adr);
        assertEquals(42.6977, m.y, 1e-6);
        assertEquals(23.3219, m.x, 1e-6);
        assertTrue(host.texts().contains("42.69770, 23.32190"));
        assertEquals(m.id + " " + m.body, onServer(bob).get(0));
    }

    @Test
    public void locationWithoutPermissionIsWhereTheMapWasPanned() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        attach(chat, R.id.btnMenuLocation);
        ActLocUpload upload = (ActLocUpload) host.top();
        // A one-slot array because the lambda may only capture effectively final locals; the map
        // callback fills it during host.run().
        final GoogleMap[] g = new GoogleMap[1];
        ((SupportMapFragment) upload.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> g[0] = m);
        host.run();
        // With location refused, the map opens on 42.6977, the point sendLocation sends.
        assertEquals(42.6977, g[0].getCameraPosition().target.latitude, 1e-6);
        g[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.71, 23.35), 17)); // the rider pans
        host.run();
        upload.findViewById(R.id.okButton).performClick();
        host.run();
        // The sent point follows the camera target, not the starting one.
        assertEquals(42.71, last(chat).y, 1e-6);
        assertEquals(23.35, last(chat).x, 1e-6);
    }

    @Test
    public void openPictureAndLocationMessages() throws Exception {
        riders();
        byte[] photo = jpeg(640, 480);
        // The picture message's body is the upload's JSON reply; the location body is
        // upload_location's reply, with x the longitude 23.33 and y the latitude 42.71.
        String pic = bobUploads(photo);
        says(bob, "1", 1, pic);
        says(bob, "1", 2, server.api.call("upload_location", new JSONObject().put("phone", bob.getString("phone")).put("x", 23.33).put("y", 42.71)).toString());
        ActChat chat = chat("Fennevik");

        item(chat, 0).performClick();
        host.run();
        // The download goes under Pictures/RideChat/Fennevik, named by the id in the upload reply,
        // and equal length shows the whole picture arrived.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "RideChat/Fennevik/" + new JSONObject(pic).getLong("id") + ".jpg");
        assertEquals(photo.length, saved.length());
        Intent viewer = host.lastOutside().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(saved), viewer.getData());

        item(chat, 1).performClick();
        host.run();
        viewer = host.lastOutside().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The geo URI puts latitude before longitude, then repeats them in q with the author's
        // name in brackets.
        assertEquals("geo:42.71,23.33?q=42.71,23.33(Bob)", viewer.getData().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so a label too wide for its button wraps
    public void messageActionsForAnAdmin() throws Exception {
        riders();
        // The flags that make Ana the admin the test is named for.
        server.api.setFlags(me.getString("phone"), 1, 0);
        says(bob, "1", 0, "Who rides to Rila?");
        // The id is kept to prove below that this message is the one deleted.
        long spam = says(bob, "1", 0, "Cheap tyres here");
        ActChat chat = chat("Fennevik");
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);

        press(chat, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatBottomMenu).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnDeleteMessage).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnMessageAuthor).getVisibility());
        chat.findViewById(R.id.btnCopyMessage).performClick();
        // Copied text is four lines: app label, room name, author with the message's creation
        // time, then the body.
        assertEquals("RideChat\nFennevik\nBob " + messages(chat).get(0).getTimeInfoCreated() + "\nWho rides to Rila?",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast());

        press(chat, 0);
        Dialog d = author(chat);
        assertEquals("Bob", text(d.findViewById(R.id.messAuthDlgName)));
        assertEquals(chat.getString(R.string.friend_add), text(d.findViewById(R.id.btnAuthDlgAccept)));
        Host.idle();
        // After layout the friend_add label must fit on one line of its button.
        assertEquals(1, ((TextView) d.findViewById(R.id.btnAuthDlgAccept)).getLineCount());
        d.findViewById(R.id.btnAuthDlgAccept).performClick();
        host.run();
        assertEquals(1, server.api.call("get_friend_requests", as(bob)).getJSONArray("foreign").length());

        press(chat, 0);
        d = author(chat);
        // Once a request is sent, the reject button turns into friend_request_mycancel, and
        // tapping it withdraws the request.
        assertEquals(chat.getString(R.string.friend_request_mycancel), text(d.findViewById(R.id.btnAuthDlgReject)));
        d.findViewById(R.id.btnAuthDlgReject).performClick();
        host.run();
        assertEquals(0, server.api.call("get_friend_requests", as(bob)).getJSONArray("foreign").length());

        press(chat, 1);
        chat.findViewById(R.id.btnDeleteMessage).performClick();
        host.run();
        deliver();
        // After deletion and delivery one message is left both in the chat and on the server, and
        // it is not the spam.
        assertEquals(1, messages(chat).size());
        assertEquals(1, onServer(me).size());
        assertFalse(onServer(me).get(0).startsWith(spam + " "));

        press(chat, 0);
        author(chat).findViewById(R.id.btnAuthDlgBlock).performClick();
        host.run();
        // Blocking removes Bob's messages, and a later one from him stays hidden after delivery.
        assertTrue(messages(chat).isEmpty());
        assertEquals("Bob", server.api.call("get_blocked_users", as(me)).getJSONArray("blocks").getJSONObject(0).getString("name"));
        says(bob, "1", 0, "Hello?");
        deliver();
        assertTrue(messages(chat).isEmpty());
    }

    @Test
    public void authorCheckCodes() throws Exception {
        riders();
        // Four messages in order: Mine, Soon deleted, Bob rides, Eve rides; Bob and Eve then each
        // send Ana a friend request.
        JSONObject eve = Users.rider(server, "Eve", 42.69, 23.31);
        server.api.setFlags(me.getString("phone"), 0, 1);
        says(me, "1", 0, "Mine");
        long gone = says(bob, "1", 0, "Soon deleted");
        says(bob, "1", 0, "Bob rides");
        says(eve, "1", 0, "Eve rides");
        server.api.call("friend_new", as(bob).put("friendphone", me.getString("phone")).put("pattern", ""));
        server.api.call("friend_new", as(eve).put("friendphone", me.getString("phone")).put("pattern", ""));
        ActChat chat = chat("Fennevik");
        assertEquals(4, messages(chat).size());
        // Bob gets the flags Ana had as admin in messageActionsForAnAdmin before the deletion goes
        // through.
        server.api.setFlags(bob.getString("phone"), 1, 0);
        server.api.call("del_chat_by_id", as(bob).put("id", gone));
        // The deletion's pushes are fetched and never delivered, so the chat learns of it only
        // from the press below.
        server.api.pushes(me.getString("phone"));
        // 0: own message, no author button; a test user gets no delete button
        press(chat, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatBottomMenu).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.btnMessageAuthor).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.btnDeleteMessage).getVisibility());
        chat.onBackPressed();
        // 2: the message is gone on the server
        press(chat, 1);
        // With Soon deleted gone, positions shift: Bob rides is 1 and Eve rides 2, the indices the
        // next presses use.
        assertEquals(3, messages(chat).size());
        // 6: Eve asked; rejected
        press(chat, 2);
        Dialog d = author(chat);
        assertEquals(chat.getString(R.string.friend_request_reject), text(d.findViewById(R.id.btnAuthDlgReject)));
        d.findViewById(R.id.btnAuthDlgReject).performClick();
        host.run();
        assertEquals(0, server.api.call("get_friend_requests", as(eve)).getJSONArray("my").length());
        // 3: Eve blocked elsewhere, all her messages go
        server.api.call("block_user", as(me).put("blockphone", eve.getString("phone")).put("pattern", ""));
        press(chat, 2);
        // Eve's message leaves too, so Mine and Bob rides remain, Bob still at 1.
        assertEquals(2, messages(chat).size());
        // 6: Bob asked; accepted, then 4: friends, unfriend
        press(chat, 1);
        d = author(chat);
        assertEquals(chat.getString(R.string.friend_request_accept), text(d.findViewById(R.id.btnAuthDlgAccept)));
        d.findViewById(R.id.btnAuthDlgAccept).performClick();
        host.run();
        assertEquals(1, server.api.call("get_my_friends", as(me)).getJSONArray("friends").length());
        press(chat, 1);
        d = author(chat);
        assertEquals(chat.getString(R.string.button_unfriend), text(d.findViewById(R.id.btnAuthDlgReject)));
        d.findViewById(R.id.btnAuthDlgReject).performClick();
        host.run();
        assertEquals(0, server.api.call("get_my_friends", as(me)).getJSONArray("friends").length());
        // 4: friends again; the map button shows where the author is
        server.api.call("friend_new", as(bob).put("friendphone", me.getString("phone")).put("pattern", ""));
        // Ana accepts at once, so the next author dialog shows the friends' map button.
        server.api.call("friend_request_accept", as(me).put("friendphone", bob.getString("phone")));
        press(chat, 1);
        d = author(chat);
        assertEquals(chat.getString(R.string.reg_btn_map), text(d.findViewById(R.id.btnAuthDlgAccept)));
        d.findViewById(R.id.btnAuthDlgAccept).performClick();
        host.run();
        ActMap map = (ActMap) host.top();
        final GoogleMap[] g = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> g[0] = m);
        Host.idle();
        // The map centres on Bob's riders() position, 42.70 and 23.32.
        assertEquals(42.70, g[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(23.32, g[0].getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void muteAndBlockARoom() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        View ignore = chat.findViewById(R.id.btnIgnoreConv);
        int[] icons = {R.drawable.ic_volume_high_white_48dp, R.drawable.ic_volume_off_white_48dp, R.drawable.ic_close_octagon_white_48dp};
        assertEquals(icons[0], icon(ignore));
        // Worked cycle: i=1 gives the volume-off icon and server value 1, i=2 the octagon and 2,
        // i=3 back to volume-high and 0.
        for (int i = 1; i <= 3; i++) {
            ignore.performClick();
            host.run();
            assertEquals(icons[i % 3], icon(ignore));
            assertEquals(i % 3, mute("1"));
        }
        // A fourth tap leaves the room at 1, muted, before leaving.
        ignore.performClick();
        host.run();
        host.back();

        ActConvs convs = (ActConvs) host.top();
        assertEquals(View.VISIBLE, row(convs, "Fennevik").findViewById(R.id.convIgnInd).getVisibility());
        NotificationManager nm = (NotificationManager) convs.getSystemService(Context.NOTIFICATION_SERVICE);
        says(bob, "1", 0, "Muted room");
        deliver();
        // A muted room posts no notification under this id, yet still counts the message as
        // unread.
        assertNull(shadowOf(nm).getNotification(435345));
        assertEquals("1", text(row(convs, "Fennevik").findViewById(R.id.tvUnread)));

        row(convs, "Fennevik").performClick();
        host.run();
        chat = (ActChat) host.top();
        // Two taps take the value from 1 to 2 and then 0; one host.run() settles both.
        chat.findViewById(R.id.btnIgnoreConv).performClick();
        chat.findViewById(R.id.btnIgnoreConv).performClick();
        host.run();
        host.back();
        says(bob, "1", 0, "Loud room");
        deliver();
        assertNotNull(shadowOf(nm).getNotification(435345));
    }

    @Test
    public void galleryAnswerWithoutAPicture() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        attach(chat, R.id.btnMenuGallery);
        // An OK answer with no data URI gives the preview nothing to show.
        host.answer(host.lastOutside(), Activity.RESULT_OK, new Intent());
        ActPhotoPreview preview = (ActPhotoPreview) host.top();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(chat.getString(R.string.gallery_error_text), text(d.findViewById(android.R.id.message)));
        d.dismiss();
        // OK with no picture sends nothing; the screen stays until the user goes back
        preview.findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(preview, host.top());
        host.back();
        // a picked document that cannot be read: the same error
        attach(chat, R.id.btnMenuGallery);
        Uri uri = Uri.parse("content://com.example.cloud/document/7");
        // A stream whose first read throws IOException, so the URI resolves but no bytes can be
        // read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("offline");
            }
        });
        host.answer(host.lastOutside(), Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(host.top() instanceof ActPhotoPreview);
        assertEquals(chat.getString(R.string.gallery_error_text), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        host.back();
        assertSame(chat, host.top());
        assertTrue(messages(chat).isEmpty());
    }

    @Test
    public void cameraAnswersAfterTheSystemEndedTheApp() throws Exception {
        riders();
        ActChat chat = chat("Fennevik");
        takePicture(chat);
        ShadowActivity.IntentForResult camera = host.lastOutside();
        // the preview's process ends while the camera is open; it comes back from its saved state to take the result
        Host.Screen s = host.stack.get(host.stack.size() - 1);
        Bundle saved = new Bundle();
        s.controller.pause().saveInstanceState(saved).stop().destroy();
        // The old camera request is removed so the check below sees only new ones.
        host.outside.remove(camera);
        // Rebuilt from the same intent and the saved bundle, then given the result before resume,
        // the order Android uses after recreating an activity.
        ActivityController<ActPhotoPreview> again = Robolectric.buildActivity(ActPhotoPreview.class, s.intent)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        s.controller = again;
        again.get().onActivityResult(2, Activity.RESULT_OK, null);
        again.resume().visible();
        host.run();
        // No new outside request, so the restored preview did not open the camera again.
        assertTrue(host.outside.isEmpty());
        again.get().findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(chat, host.top());
        assertEquals(1, last(chat).type);
        assertEquals(150, last(chat).tWidth);
    }

    @Test
    public void cancelledDownloadLetsTheDeviceSleep() throws Exception {
        riders();
        says(bob, "1", 1, bobUploads(jpeg(64, 48)));
        ActChat chat = chat("Fennevik");
        // The executor drops every task, so the download never starts.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the download has not begun when the user cancels
        item(chat, 0).performClick();
        Host.idle();
        // The wake lock is taken as soon as the download is asked for, before any bytes move.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        // Cancelling the dialog must release the lock even though the task never ran.
        assertFalse(lock.isHeld());
    }

    /** A picture host that sends half of a picture and then drops the connection; close it after use. */
    static ServerSocket cutsOff(byte[] photo) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(FennevikServer.KEY_STORE)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, with a backlog of 5, on loopback only; the key store makes the
        // TLS side present the test server's key.
        ServerSocket ss = sc.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // Once closed, accept throws, the catch swallows it and the loop ends on this check.
            while (!ss.isClosed()) {
                try (Socket c = ss.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers; the body is
                    // ignored.
                    for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine()) { }
                    OutputStream o = c.getOutputStream();
                    // The chunk size announces the whole picture: a 5000-byte photo is sent as
                    // chunk 1388 in hex.
                    o.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(photo.length) + "\r\n").getBytes());
                    // Only half follows, 2500 bytes in that example, and closing the socket at the
                    // end of the try cuts the chunk short.
                    o.write(photo, 0, photo.length / 2);
                    o.flush();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread, so a test run can end while it still waits in accept.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    public void aPictureCutOffIsFetchedAgain() throws Exception {
        riders();
        byte[] photo = jpeg(640, 480);
        String pic = bobUploads(photo);
        says(bob, "1", 1, pic);
        ActChat chat = chat("Fennevik");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "RideChat/Fennevik/" + new JSONObject(pic).getLong("id") + ".jpg");
        // The real URL is kept so the finally block restores it even when the tap throws.
        String real = System.getProperty("fennevik.server");
        try (ServerSocket cut = cutsOff(photo)) {
            System.setProperty("fennevik.server", "https://127.0.0.1:" + cut.getLocalPort());
            item(chat, 0).performClick();
            host.run();
        } finally {
            System.setProperty("fennevik.server", real);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error"));
        // No partial file is left where the full picture belongs.
        assertFalse(saved.exists());
        // The second tap, now against the real server, downloads the whole picture and opens it.
        item(chat, 0).performClick();
        host.run();
        assertEquals(photo.length, saved.length());
        assertEquals(Uri.fromFile(saved), host.lastOutside().intent.getData());
    }

    @Test
    public void aCopiedMessageShowsItsOwnTime() throws Exception {
        // t is in milliseconds; day is one day, so newer is two days later than m.
        long day = 24L * 3600 * 1000, t = 1700000000000L;
        Message m = new Message(1, 1, 0, 5, "Bob", "Old", "", t, 0, false, 0, 0, 0, 0, 0, 0, 0, "");
        Message newer = new Message(2, 1, 0, 5, "Bob", "New", "", t + 2 * day, 0, false, 0, 0, 0, 0, 0, 0, 0, "");
        // Read before the copy, so the checks below show that text formed from the old created
        // time does not survive copyFrom.
        m.getTimeInfoCreated();
        m.getTimeDateSeparator();
        m.copyFrom(newer);
        assertEquals(newer.getTimeInfoCreated(), m.getTimeInfoCreated());
        assertEquals(newer.getTimeDateSeparator(), m.getTimeDateSeparator());
    }
}
