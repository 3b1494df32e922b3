/*
 * Handles every intent on the IntentService worker thread, one at a time, and picks a path from
 * the "requestType" extra. "GCM" intents carry a push payload that is written to the local
 * database, turned into notifications and announced through LocalBroadcastManager. "internal:"
 * intents read or change the database and answer through a ResultReceiver. Any other type is sent
 * to the server as JSON, and the reply is stored, broadcast and handed back. The DBhelper and
 * PrefManager singletons are the state these paths share; pref dynamic slots and cached map and
 * SOS replies let screens read results after a broadcast or when the network fails.
 */
package bg.fennevik.app;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import bg.fennevik.app.helper.DBhelper;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.mess.PMessage;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IntentService base queues intents and runs them one after another, so the database work
 * below never overlaps within this service.
 */
public class NetworkIntentService extends IntentService {

	/**
	 * Codes passed to ResultReceiver.send: 1 whenever a reply is delivered, even a cached or
	 * "timeout" one; 2 only when no response object came back or building the request threw.
	 */
	int STATUS_FINISHED = 1;
	int STATUS_ERROR = 2;

	/**
	 * The string passed to the base class becomes the name of its worker thread.
	 */
	public NetworkIntentService() {
		super("NetworkIntentService");
	}

	/**
	 * A model name that already starts with the manufacturer is returned alone: manufacturer
	 * "Acme" with model "Acme One" gives "Acme One", and with model "One" it also gives "Acme
	 * One". The prefix check is case-sensitive.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * Gives one 60 ms buzz; the chat push path uses it in place of a notification while the
	 * matching chat screen is open.
	 */
	void vibrateNotif() {
		Vibrator v = (Vibrator) getApplicationContext().getSystemService(
			Context.VIBRATOR_SERVICE);
		long vibrationDuration = 60;
		v.vibrate(vibrationDuration);
	}

	/**
	 * Combines the API level and the release name, e.g. SDK 28 with release "9" gives "Android
	 * SDK: 28 (9)"; sent as "osversion" by authorize and register_apply.
	 */
	public static String getOSVersion() {
		String OS = Build.VERSION.RELEASE;
		int OSv = Build.VERSION.SDK_INT;
		return "Android SDK: " + OSv + " (" + OS + ")";
	}

	/**
	 * Every branch ends at the System.gc call at the bottom unless a case returns early. The
	 * network branch may call the receiver more than once when it retries.
	 */
	@Override
	@SuppressLint({"DefaultLocale", "HardwareIds"})
	protected void onHandleIntent(Intent pIntent) {
		// A null intent or one without "requestType" is dropped with no reply, so a caller waiting
		// on a receiver hears nothing.
		if (pIntent == null) return;
		if (!pIntent.hasExtra("requestType")) return;

		String requestType = pIntent.getStringExtra("requestType");

		DBhelper dbHelper = DBhelper.getInstance(this.getApplicationContext());
		// Declared at method scope so chat_send can set it before the request and the reply
		// handler can remove the placeholder row stored under -localId once the server accepts the
		// message.
		long localId = 0;

		Log.e("6666nis", "onHandleIntent requestType=" + requestType);
		PrefManager pref = PrefManager.getInstance(getApplicationContext());
		// Push payloads are ignored entirely while the pref reports the install as newly
		// unregistered.
		if (requestType.equals("GCM")) {
			if (!pref.getNewUnregistered()) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> data = (HashMap<String, String>)pIntent.getSerializableExtra("gcm");
				Log.e("6666nis", "NIS GCM-received " + data);
				System.gc();
				try {
					// Dispatches on the push "st" code; codes not listed fall through the switch
					// and do nothing.
					switch (data.get("st")) {
						case "16": // sos
							Log.e("6666nis", "sos created");
							// SOS, close and chat-delete pushes wait for getDBFilled, so any that
							// arrive before the first sync are dropped.
							if (pref.getDBFilled()) {
								// Each required field is parsed with no default, so one missing or
								// malformed key throws and the outer catch discards the whole SOS
								// push; only "fr" is optional and defaults to 0.
								int sosId = Integer.parseInt(data.get("sos"));
								int sosType = Integer.parseInt(data.get("sostype"));
								String sosProf = data.get("fb");
								// Name, message and address are Base64 text, decoded to bytes and
								// turned into a String with the platform default charset.
								String sosName = new String(Base64.decode(data.get("fbname"), Base64.DEFAULT));
								int sosConfl = Integer.parseInt(data.get("conflict"));
								long sosPhone = Long.parseLong(data.get("phone"));
								String sosMess = new String(Base64.decode(data.get("m"), Base64.DEFAULT));
								long sosTime = getFmtTime(data.get("t"));
								Double sosX = Double.parseDouble(data.get("x"));
								Double sosY = Double.parseDouble(data.get("y"));
								String sosAdr = new String(Base64.decode(data.get("adr"), Base64.DEFAULT));
								int going = Integer.parseInt(data.get("going"));
								int needTransp = Integer.parseInt(data.get("need_transport"));
								int needPeople = Integer.parseInt(data.get("need_people"));
								int needJurist = Integer.parseInt(data.get("need_jurist"));
								int needMedical = Integer.parseInt(data.get("need_medical"));
								int needRemont = Integer.parseInt(data.get("need_remont"));
								int needAccum = Integer.parseInt(data.get("need_accum"));
								int needFuel = Integer.parseInt(data.get("need_fuel"));
								int fr = 0;
								if (data.containsKey("fr")) {
									fr = Integer.parseInt(data.get("fr"));
								}
								// The own position is stored as strings, with y as latitude and x
								// as longitude, which matches the LatLng(latitude, longitude)
								// order used for the SOS point.
								LatLng latLngMy = new LatLng(Double.parseDouble(pref.getY()), Double.parseDouble(pref.getX()));
								LatLng latLngMess = new LatLng(sosY, sosX);
								Double distMeters = computeDistanceBetween(latLngMy, latLngMess);
								String dist;
								// Below 1 km the text is whole meters, below 11 km kilometers with
								// one decimal, above that whole kilometers: 850.4 gives "850" plus
								// the m string, 4321 gives "4.3" (or "4,3" under a comma-decimal
								// default locale) plus the km string, and 15600 gives "16" plus
								// the km string.
								if (distMeters < 1000) {
									dist = Math.round(distMeters) + getResources().getString(R.string.m);
								}
								else {
									if (distMeters < 11000) {
										dist = String.format("%.1f", distMeters * 0.001) + getResources().getString(R.string.km);
									}
									else {
										dist = Math.round(distMeters * 0.001) + getResources().getString(R.string.km);
									}
								}
								Log.e("6666nis", "SOS distMeters=" + distMeters + " dist=" + dist);
								int sosStat = Integer.parseInt(data.get("s"));
								pref.setChatRoom(-sosId);
								// The stored row is read before insertSOS runs because only a
								// first sighting, where this is null, raises a notification; a
								// repeated SOS push just goes through insertSOS again and is
								// broadcast.
								SOS existSOS = dbHelper.getSOS(sosId);
								SOS sos = new SOS(sosId, sosType, sosProf, sosName, sosConfl, sosPhone, sosMess, sosTime, sosX, sosY, sosAdr, dist, sosStat, going, needTransp, needPeople, needJurist, needMedical, needRemont, needAccum, needFuel);
								dbHelper.insertSOS(sos);
								if (existSOS == null) {
									// The SOS type indexes the sos_types string array, so a type
									// beyond its length throws; the outer catch then also skips
									// the broadcast below.
									String problem = getResources().getStringArray(R.array.sos_types)[sosType];
									// SOS notifications use id sosId + 10000, e.g. SOS 57 gets
									// 10057, so the close push can cancel the same notification.
									int notif_id = sosId + 10000;
									Log.e("6666nis", "s1=" + sosName);
									Log.e("6666nis", "s2=" + problem);
									Log.e("6666nis", "s3=" + dist);
									String mes = sosName + "\n" + problem + " " + dist;
									createNotification("Fennevik SOS", mes, notif_id, String.valueOf(sosId), 2, fr);
								}
								else {
									Log.e("6666nis", "exist sos not null for id " + sosId);
								}
								// The "open" broadcast goes out for new and repeated SOS alike,
								// carrying the id and type.
								Intent lIntent = new Intent("BROADCAST_SOS");
								lIntent.putExtra("action", "open");
								lIntent.putExtra("id", sosId);
								lIntent.putExtra("type", sosType);
								LocalBroadcastManager.getInstance(this).sendBroadcast(lIntent);
							}
							break;
						case "21": // SOS closed or location heartbeat
							if (pref.getDBFilled()) {
								try {
									// A positive "sosoff" closes that SOS. Zero or a negative
									// value is a heartbeat push that only starts GPSTracker with
									// gps_src "HB push".
									int closeId = Integer.parseInt(data.get("sosoff"));
									if (closeId > 0) {
										int status = Integer.parseInt(data.get("status"));
										// Recomputes the same sosId + 10000 id the SOS push used,
										// so the alert disappears when its SOS ends.
										int notif_id = closeId + 10000;
										NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
										mNotifyMgr.cancel(notif_id);
										// A status of 0 or above keeps the row and marks it
										// closed; a negative status removes it from the database.
										if (status >= 0) {
											dbHelper.closeSOS(closeId);
										}
										else {
											dbHelper.deleteSOS(closeId);
										}
										Intent lIntent = new Intent("BROADCAST_SOS");
										lIntent.putExtra("action", "close");
										lIntent.putExtra("id", closeId);
										LocalBroadcastManager.getInstance(this).sendBroadcast(lIntent);
									}
									else {
										try {
											// Failures to start the tracker are caught here, so
											// the heartbeat never affects the other push cases.
											Intent intentgps = new Intent(getApplicationContext(), GPSTracker.class);
											intentgps.putExtra("gps_src", "HB push");
											getApplicationContext().startService(intentgps);
										}
										catch (Exception ex) {
											Log.e("6666nis", "Exception ", ex);
										}
									}
								}
								catch (Exception ex) {
									Log.e("6666nis", "Exception ", ex);
								}
							}
							break;
						case "22": // chat message deleted
							Log.e("6666nis", "GCM chat");
							if (pref.getDBFilled()) {
								// The "id" is a group-chat message id; the delete goes to the
								// group message store without a conversation id.
								long id = Long.parseLong(data.get("id"));
								dbHelper.deleteMessage(id);
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								// 435345 is the one id shared by all group-chat notifications, so
								// this clears whatever chat notification is showing, not only the
								// deleted message's.
								mNotificationManager.cancel(435345);
								Intent bintent = new Intent("BROADCAST_DELETE_CHAT");
								bintent.putExtra("id", id);
								LocalBroadcastManager.getInstance(
									getApplicationContext()).sendBroadcast(bintent);
								Log.e("6666nis", "broadcast intent BROADCAST_DELETE_CHAT sent");
								if (data.containsKey("upload_id")) {
									long upl_id = Long.parseLong(data.get("upload_id"));
									Log.e("6666nis", "upload_id=" + upl_id);
									// The local copy of a deleted upload is removed only with
									// storage permission. The file is looked for as
									// "<upload_id>.jpg" anywhere under Pictures/RideChat, where ActChat saves it.
									if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED) {
										String dirpath = Environment.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/RideChat/";
										Log.e("6666nis", "dirpath=" + dirpath);
										// walk returns "" rather than null when nothing matches,
										// so the length check below is what prevents a delete.
										String res = walk(new File(dirpath), upl_id + ".jpg");
										if (res != null) {
											Log.e("6666nis", "res==" + res);
											if (res.length() > 0) {
												File savePic = new File(res);
												if (savePic.exists()) {
													Boolean boolres = savePic.delete();
													Log.e("6666nis", "deleteresult=" + boolres);
												}
											}
										}
									}
								}
							}
							break;
						// Push codes 23, 25 and 26 run without the getDBFilled check the other
						// cases use.
						case "23": // friend notification
						{
							int frstatus = Integer.parseInt(data.get("k"));
							String mess = data.get("m");
							Random rnd = new Random();
							// Friend notifications get a random id from 10000 to 19999, so several
							// can be shown at once; the "k" value is the element id appended to
							// "Frnd" in the notification intent.
							createNotification(getResources().getString(R.string.friends_notification_title), mess, 10000 + rnd.nextInt(10000), String.valueOf(frstatus), 3, 0);
							Intent lIntent = new Intent("BROADCAST_BADG");
							LocalBroadcastManager.getInstance(this).sendBroadcast(lIntent);
						}
						break;
						case "25": // Personal conv was deleted by sender
						{
							String conv = data.get("conv");
							// The private conversation named by "conv" is removed locally before
							// any open screen is told through BROADCAST_PCONV_CLOSED.
							dbHelper.delelePersConv(conv);
							Intent lIntent = new Intent("BROADCAST_PCONV_CLOSED");
							lIntent.putExtra("conv", conv);
							LocalBroadcastManager.getInstance(this).sendBroadcast(lIntent);
						}
						break;
						case "26": // Personal conv update
						{
							// The eight fields go to the database helper as raw strings, with no
							// Base64 decoding or parsing here.
							dbHelper.updateConvPush(data.get("d"), data.get("n"), data.get("i"), data.get("s"), data.get("c"), data.get("m"), data.get("r"), data.get("w"));
						}
						break;
						case "18": // chat
						{
							Log.e("6666nis", "GCM chat");
							if (pref.getDBFilled()) {
								try {
									// Group and private chat pushes share one JSON payload in
									// "chat". A conv id of digits, optionally with a leading
									// minus, is a group conversation; anything else is private.
									JSONObject jObject = new JSONObject(data.get("chat"));
									long id = jObject.getLong("id");
									String convId = jObject.getString("c"); //Conv or Friend conv
									int sos_status = jObject.getInt("z"); //sos status
									int ignored = jObject.getInt("i"); //ignore
									String cName = new String(Base64.decode(jObject.getString("v"), Base64.DEFAULT)); //conv name
									// A missing or non-integer "b" leaves the conversation type at
									// -1 instead of discarding the message.
									int cType = -1; //conv type
									try {
										cType = jObject.getInt("b"); //conv type
									}
									catch (Exception ex) {

									}
									// The creation time is rewritten from yyyyMMddHHmmss to
									// dd.MM.yy HH:mm. An unparseable value becomes the current
									// time, and an empty value stays empty.
									String cCreated = jObject.getString("r").trim();
									if (!cCreated.equals("")) {
										SimpleDateFormat oldFrm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
										Date d;
										try {
											d = oldFrm.parse(String.valueOf(cCreated));
										}
										catch (Exception ex) {
											d = new Date();
										}
										SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
										cCreated = sdf.format(d);
									}
									long phone = jObject.getLong("phone");
									long local_id = jObject.getLong("l");
									int my = 0;
									// A message counts as the user's own only when the sender
									// phone equals the stored number and it carries a nonzero
									// local id; the same phone with local id 0 is still treated as
									// incoming.
									if (String.valueOf(phone).equals(pref.getMobileNumber()) && (local_id != 0)) {
										my = 1; // my message
									}
									String userName = new String(Base64.decode(jObject.getString("n"), Base64.DEFAULT));
									String body = new String(Base64.decode(jObject.getString("m"), Base64.DEFAULT));
									Log.e("6666nis", "body=" + body);
									long t = getFmtTime(jObject.getString("t"));
									int mtype = jObject.getInt("k");
									Log.e("6666nis", "mtype=" + mtype);
									int sound = jObject.getInt("s");
									long upload_id = 0;
									int twidth = 0;
									int theight = 0;
									long normsize = 0;
									double x = jObject.getDouble("x");
									double y = jObject.getDouble("y");
									int fr = 0;
									if (jObject.has("fr")) {
										fr = jObject.getInt("fr");
									}
									// Distance is computed and formatted exactly as in the SOS
									// push; it is stored only with group messages but always
									// broadcast.
									LatLng latLngMy = new LatLng(Double.parseDouble(pref.getY()), Double.parseDouble(pref.getX()));
									LatLng latLngMess = new LatLng(y, x);
									Double distMeters = computeDistanceBetween(latLngMy, latLngMess);
									String dist;
									if (distMeters < 1000) {
										dist = Math.round(distMeters) + getResources().getString(R.string.m);
									}
									else {
										if (distMeters < 11000) {
											dist = String.format("%.1f", distMeters * 0.001) + getResources().getString(R.string.km);
										}
										else {
											dist = Math.round(distMeters * 0.001) + getResources().getString(R.string.km);
										}
									}
									Log.e("6666nis", "MES distMeters=" + distMeters + " dist=" + dist);
									String adr = new String(Base64.decode(jObject.getString("a"), Base64.DEFAULT));
									// Type 1 and 2 bodies are JSON with "id", "tw", "th" and "s"
									// fields; a parse failure leaves those values at 0. For every
									// other type the address is cleared.
									if (mtype == 1 || mtype == 2) {
										try {
											JSONObject jo = new JSONObject(body);
											upload_id = jo.getLong("id");
											twidth = jo.getInt("tw");
											theight = jo.getInt("th");
											normsize = jo.getInt("s");
											Log.e("6666nis", "upload_id=" + upload_id + " tw=" + twidth + " th=" + theight + " normsize=" + normsize);
										}
										catch (Exception ex) {
											Log.e("6666nis", "exception ", ex);
										}
									}
									else {
										adr = "";
									}
									// Private messages go to insertPMessage together with the
									// conversation name. Group messages first make sure the
									// conversation row exists, then insert the message with its
									// formatted distance. In both cases the unread flag is the
									// opposite of "my".
									if (!convId.matches("-?[0-9]+")) {
										PMessage m = new PMessage(id, convId, my, phone, userName, body, t, mtype, (my == 0), local_id, upload_id, twidth, theight, normsize, x, y, adr);
										dbHelper.insertPMessage((my == 0), m, cName);
									}
									else {
										try {
											long longConvId = Long.parseLong(convId);
											dbHelper.insertConversation(longConvId, cCreated, cName, cType, sos_status, ignored);
											Message m = new Message(id, longConvId, my, phone, userName, body, dist, t, mtype, (my == 0), local_id, upload_id, twidth, theight, normsize, x, y, adr);
											dbHelper.insertMessage((my == 0), m);
										}
										catch (Exception ex) {
											Log.e("6666nis", "normal message cast exception, convId=" + convId, ex);
										}
									}
									Intent bintent = new Intent("BROADCAST_CHAT");
									// The unread counts are read after the insert, so they already
									// include this message.
									long chatUnread = dbHelper.getUnreadChat();
									long persUnread = dbHelper.getUnreadPers();
									// Only incoming, non-ignored messages with sound 1 notify. For
									// a group conversation with an unread count other than 1, the
									// text is the count, e.g. 3 unread gives "3 " plus the
									// count_push_mes string. Otherwise it is the sender name and
									// the body, or the picture or location label for types 1 and
									// 2.
									if (sound == 1 && my == 0 && ignored == 0) {
										String notifMes = "";
										if (chatUnread != 1 && convId.matches("-?[0-9]+")) {
											notifMes = chatUnread + " " + getResources().getString(R.string.count_push_mes);
										}
										else {
											String notification;
											if (mtype == 1) {
												notification = getResources().getString(R.string.picture);
											}
											else if (mtype == 2) {
												notification = getResources().getString(R.string.location);
											}
											else {
												notification = body;
											}
											notifMes = userName + ": " + notification;
										}
										// While the matching chat screen is open, only a short
										// vibration is given. Otherwise group chats reuse id
										// 435345 and private chats 435346, so each kind shows one
										// notification that newer messages replace. Private ids
										// not shaped as "p" plus digits get neither.
										if (convId.matches("-?[0-9]+")) { // chat
											if (pref.chatOpenIn()) {
												vibrateNotif();
											}
											else {
												createNotification("Fennevik chat", notifMes, 435345, convId, 1, fr);
											}
										}
										else {
											if (convId.matches("p[0-9]+")) { // private chat
												if (pref.pchatOpenIn()) {
													vibrateNotif();
												}
												else {
													// For private chats the element id is the conv id
													// and the conversation name joined by "||".
													createNotification("Fennevik " + cName, notifMes, 435346, convId + "||" + cName, 4, fr);
												}
											}
										}
									} // end if notify
									// The broadcast carries the whole decoded message, so an open
									// chat screen can show it without reading the database. It is
									// sent whether or not a notification was raised.
									bintent.putExtra("chatUnread", chatUnread);
									bintent.putExtra("persUnread", persUnread);
									bintent.putExtra("id", id);
									bintent.putExtra("c", convId);
									bintent.putExtra("my", my);
									bintent.putExtra("ignor", ignored);
									bintent.putExtra("b", cType);
									bintent.putExtra("phone", phone);
									bintent.putExtra("name", userName);
									bintent.putExtra("convname", cName);
									bintent.putExtra("body", body);
									bintent.putExtra("t", t);
									bintent.putExtra("mtype", mtype);
									bintent.putExtra("dist", dist);
									bintent.putExtra("sound", sound);
									bintent.putExtra("local", local_id);
									bintent.putExtra("upload_id", upload_id);
									bintent.putExtra("tw", twidth);
									bintent.putExtra("th", theight);
									bintent.putExtra("normsize", normsize);
									bintent.putExtra("x", x);
									bintent.putExtra("y", y);
									bintent.putExtra("adr", adr);
									LocalBroadcastManager.getInstance(
										getApplicationContext()).sendBroadcast(bintent);
									Log.e("6666nis", "broadcast intent BROADCAST_CHAT sent");
								}
								catch (Exception ex) {
									Log.e("6666nis", "Exception ", ex);
								}
							}
						}
						break;
					} // end switch
				}
				catch (Exception ex) {
					Log.e("6666nis", "Exception ", ex);
				}
			}
		}
		else if (requestType.startsWith("internal:")) {
			// Drops the 9-character "internal:" prefix for the switch; the reply bundle still
			// carries the full prefixed requestType.
			String internalRequestType = requestType.substring(9);
			Log.e("6666nis", "onHandleIntent internalRequestType=" + internalRequestType);

			switch (internalRequestType) {
				// Replies with the active SOS list as JSON text in "result". A receiver that
				// cannot be read becomes null, and the work is then done with no reply.
				case "getActiveSOS":
					Log.e("6666nis", "sosresp run");
					JSONArray jsonArray = dbHelper.getActiveSOSJSON();
					Bundle bundle = new Bundle();
					bundle.putString("requestType", requestType);

					ResultReceiver receiver;
					try {
						receiver = pIntent.getParcelableExtra("receiver");
					} catch (Exception ex) {
						receiver = null;
					}
					bundle.putString("result", jsonArray.toString());
					if (receiver != null) {
						receiver.send(STATUS_FINISHED, bundle);
					}
					return;
				// The two conversation lists swallow every error, including a missing receiver, so
				// a failure produces no reply and no log.
				case "getConversations":
					bundle = new Bundle();
					bundle.putString("requestType", requestType);
					try {
						receiver = pIntent.getParcelableExtra("receiver");
						bundle.putString("result", dbHelper.getConversationsJSON());
						receiver.send(STATUS_FINISHED, bundle);
					} catch (Exception ex) {
					}
					return;
				case "getPersConvs":
					bundle = new Bundle();
					bundle.putString("requestType", requestType);
					try {
						receiver = pIntent.getParcelableExtra("receiver");
						bundle.putString("result", dbHelper.getPersConvsJSON());
						receiver.send(STATUS_FINISHED, bundle);
					} catch (Exception ex) {
					}
					return;
				// The messages go through the "getPersMess" pref dynamic slot, not the bundle; the
				// receiver gets only a status bundle and must read the slot afterwards. maxNum
				// defaults to 100 messages.
				case "getPersMess":
					bundle = new Bundle();
					bundle.putString("requestType", requestType);
					String persConvId = pIntent.getStringExtra("persConvId");
					int maxNum = pIntent.getIntExtra("maxNum", 100);
					pref.setDynamic("getPersMess", dbHelper.getPersMesssJSON(persConvId, maxNum));
					receiver = pIntent.getParcelableExtra("receiver");
					receiver.send(STATUS_FINISHED, bundle);
					break;
				case "delPersConv":
					bundle = new Bundle();
					bundle.putString("requestType", requestType);
					// The private conversation is removed locally and the caller is told when that
					// is done; telling the server is the separate del_pers_conv request.
					persConvId = pIntent.getStringExtra("persConvId");
					dbHelper.delelePersConv(persConvId);
					receiver = pIntent.getParcelableExtra("receiver");
					receiver.send(STATUS_FINISHED, bundle);
					break;
				case "markConvRead":
					// The mark-read and delete requests below change the database only and send no
					// reply.
					if (pIntent.hasExtra("convId")) {
						long convId = pIntent.getLongExtra("convId", 0);
						dbHelper.markConvRead(convId);
					}
					break;
				case "markPersConvRead":
					if (pIntent.hasExtra("convId")) {
						String convId = pIntent.getStringExtra("convId");
						dbHelper.markPersConvRead(convId);
					}
					break;
				case "deleteMessageId":
					if (pIntent.hasExtra("id")) {
						long messId = pIntent.getLongExtra("id", 0);
						// A persConvId extra sends the delete to the private-message store;
						// without it the id is treated as a group message.
						if (pIntent.hasExtra("persConvId")) dbHelper.deleteMessage(messId, pIntent.getStringExtra("persConvId"));
						else dbHelper.deleteMessage(messId);
					}
					break;
				case "deleteMessagesFrom":
					if (pIntent.hasExtra("fromphone")) {
						long fromphone = pIntent.getLongExtra("fromphone", 0);
						dbHelper.deleteMessagesFrom(fromphone);
					}
					break;
			}
		}
		else {
			// The receiver is read once and reused for every attempt. The bundle echoes
			// requestType and an optional requestId, so callers can match replies to their
			// requests.
			Bundle bundle = new Bundle();
			ResultReceiver receiver;
			try {
				receiver = pIntent.getParcelableExtra("receiver");
			}
			catch (Exception ex) {
				receiver = null;
			}
			try {
				bundle.putString("requestType", requestType);
				if (pIntent.hasExtra("requestId")) {
					bundle.putString("requestId", pIntent.getStringExtra("requestId"));
				}

				String surl;
				// The user name and token are read once from prefs and used by most of the request
				// builders below.
				String name = pref.getUserName();
				String mltoken = pref.getMlToken();
				JSONObject json = new JSONObject();

				// Each case sets the target URL and fills the JSON body. An unknown type returns
				// without any reply to the receiver.
				switch (requestType) {
					case "authorize":
					{
						surl = URLS.AUTHORIZE_URL;
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", pref.getMlToken());
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("profileid", pref.getProfileId());
						json.put("prtype", pref.getProfileType());
						json.put("name", pref.getUserName());
						json.put("email", pref.getUserEmail());
						json.put("model", getDeviceName());
						json.put("osversion", getOSVersion());
						json.put("version", 179);
						json.put("platform", "0");
						json.put("xcoord", pref.getX());
						json.put("ycoord", pref.getY());
						json.put("sh", pref.getSH());
						json.put("in", pref.getIN());
						json.put("shfr", pref.getSHFr());
						json.put("infr", pref.getINFr());
						// Each notification switch is sent as the text "1" or "0".
						json.put("sossound", pref.NotifSosIvent() ? "1" : "0");
						json.put("sossoundfr", pref.NotifSosIventFr() ? "1" : "0");
						json.put("chatsound", pref.NotifMesIvent() ? "1" : "0");
						json.put("chatsoundfr", pref.NotifMesIventFr() ? "1" : "0");
						json.put("maxdist", pref.getMaxDist());
						json.put("serial", Build.SERIAL);
						// "maxid", the highest stored message id, is only sent after the first
						// sync has filled the database.
						if (pref.getDBFilled()) {
							long maxId = dbHelper.getMaxMessId();
							json.put("maxid", maxId);
						}
						// The geosource value is getGPSEnabled plus one, sent as text, e.g. 0
						// becomes "1".
						json.put("geosource", String.valueOf(pref.getGPSEnabled() + 1));
					}
					break;
					case "block_search":
						surl = "https://www.rideapp.example/block_search.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("pattern", pIntent.getStringExtra("pattern"));
						break;
					case "block_user":
						surl = "https://www.rideapp.example/block_user.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("pattern", pIntent.getStringExtra("pattern"));
						json.put("blockphone", pIntent.getStringExtra("blockphone"));
						break;
					case "chat_get_earlier":
						surl = "https://www.rideapp.example/chat_get_earlier.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", pref.getMlToken());
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("version", 179);
						json.put("platform", 0);
						break;
					case "chat_send":
					{
						// The outgoing message is written locally before the request, with id
						// -localId, so it appears at once; the success handler deletes that
						// placeholder. The position defaults to the stored own location unless a
						// type 1 or 2 JSON body supplies "x", "y" or "a".
						String convId = pIntent.getStringExtra("conv");
						long created = pIntent.getLongExtra("created", 0);
						localId = pIntent.getLongExtra("localid", 0);
						String body = pIntent.getStringExtra("body");
						int type = pIntent.getIntExtra("type", 0);
						Log.e("6666nis", "onHandleIntent(" + requestType + ") body=" + body);
						long upload_id = 0;
						int twidth = 0;
						int theight = 0;
						long normsize = 0;
						double x = Double.parseDouble(pref.getX());
						double y = Double.parseDouble(pref.getY());
						String adr = "";
						if (type == 1 || type == 2) {
							try {
								JSONObject jo = new JSONObject(body);
								upload_id = jo.getLong("id");
								twidth = jo.getInt("tw");
								theight = jo.getInt("th");
								normsize = jo.getInt("s");
								if (jo.has("x")) {
									x = jo.getDouble("x");
								}
								if (jo.has("y")) {
									y = jo.getDouble("y");
								}
								if (jo.has("a")) {
									adr = jo.getString("a");
								}
							}
							catch (Exception ex) {
								Log.e("6666nis", "onHandleIntent exception ", ex);
							}
						}
						// Uses the same digits test as the push path to tell group chats from
						// private ones. If no number is stored, Long.parseLong of the phone
						// throws, and the request ends in the outer catch with STATUS_ERROR before
						// anything is sent.
						if (convId.matches("-?[0-9]+")) { // chat
							if (pref.getDBFilled()) {
								dbHelper.insertMessage(true, new Message(-localId, Long.parseLong(convId), 1, Long.parseLong(pref.getMobileNumber()), name, body, "",
									created, type, true, localId, upload_id, twidth, theight, normsize, x, y, adr));
							}
						}
						else {
							// The private conversation name is optional and defaults to "" for the
							// local insert.
							String convName = "";
							if (pIntent.hasExtra("convname")) {
								convName = pIntent.getStringExtra("convname");
							}
							if (pref.getDBFilled()) {
								dbHelper.insertPMessage(true, new PMessage(-localId, convId, 1, Long.parseLong(pref.getMobileNumber()), name, body,
									created, type, true, localId, upload_id, twidth, theight, normsize, x, y, adr), convName);
							}
						}
						surl = "https://www.rideapp.example/chat_send.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("name", name);
						json.put("text", body);
						json.put("version", 179);
						json.put("platform", 0);
						json.put("type", type);
						json.put("conv", convId);
						json.put("localid", localId);
					}
					break;
					case "check_message_author":
						surl = "https://www.rideapp.example/check_message_author.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("id", pIntent.getLongExtra("id",0));
						json.put("position", pIntent.getIntExtra("position",0));
						break;
					case "close_sos_by_id":
						surl = "https://www.rideapp.example/close_sos_by_id.php";
						json.put("mltoken", pref.getMlToken());
						json.put("phone", pref.getMobileNumber());
						json.put("id", String.valueOf(pIntent.getStringExtra("MySOSID")));
						break;
					case "del_chat_by_id":
						surl = "https://www.rideapp.example/del_chat_by_id.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("id", pIntent.getLongExtra("id",0));
						break;
					case "del_pers_conv": {
						surl = "https://www.rideapp.example/del_pers_conv.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						String conv = pIntent.getStringExtra("persConvId");
						json.put("conv", conv);
					}
					break;
					case "friend_delete":
						surl = "https://www.rideapp.example/friend_delete.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("friendphone", pIntent.getStringExtra("friendphone"));
						break;
					case "friend_new":
						surl = "https://www.rideapp.example/friend_new.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("friendphone", pIntent.getStringExtra("friendphone"));
						json.put("pattern", pIntent.getStringExtra("pattern"));
						break;
					case "friend_request_accept":
						surl = "https://www.rideapp.example/friend_request_accept.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("friendphone", pIntent.getStringExtra("friendphone"));
						break;
					case "friend_request_reject":
						surl = "https://www.rideapp.example/friend_request_reject.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("friendphone", pIntent.getStringExtra("friendphone"));
						json.put("isforeign", pIntent.getStringExtra("isforeign"));
						break;
					case "friend_search":
						surl = "https://www.rideapp.example/friend_search.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("pattern", pIntent.getStringExtra("pattern"));
						break;
					// The only request to another host. It has no JSON body and, below, becomes a
					// plain GET without the nsip header.
					case "geoip":
						surl = "https://freegeoip.net/json/";
						break;
					case "get_chat_max":
						surl = "https://www.rideapp.example/get_chat_max.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						// A missing "conv" extra is sent as -1; "maxid" falls back to 0 until the
						// database has been filled.
						json.put("conv", pIntent.getLongExtra("conv",-1));
						long maxId = 0;
						if (pref.getDBFilled()) {
							maxId = dbHelper.getMaxMessId();
						}
						json.put("maxid",  maxId);
						break;
					case "get_blocked_users":
						surl = "https://www.rideapp.example/get_blocked_users.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						break;
					case "get_countries":
						surl = "https://www.rideapp.example/get_countries.php";
						// get_countries, get_sos_data and upload_location start from a fresh
						// object. The get_countries reply is later passed back unparsed.
						json = new JSONObject();
						json.put("ycoord", pref.getY());
						json.put("xcoord", pref.getX());
						break;
					case "get_friend_requests":
						surl = "https://www.rideapp.example/get_friend_requests.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						break;
					case "get_group_members":
						surl = "https://www.rideapp.example/get_group_members.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("conv", pIntent.getStringExtra("convid"));
						break;
					case "get_map_data":
						surl = "https://www.rideapp.example/get_map_data.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", pref.getMlToken());
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("profileid", pref.getProfileId());
						json.put("version", 179);
						json.put("platform", 0);
						json.put("ycoord",  pref.getY());
						json.put("xcoord",  pref.getX());
						json.put("geosource", String.valueOf(pref.getGPSEnabled() + 1));
						break;
					case "get_my_friends":
						surl = "https://www.rideapp.example/get_my_friends.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						break;
					case "get_sos_data":
						surl = "https://www.rideapp.example/get_sos_data.php";
						json = new JSONObject();
						json.put("mltoken", mltoken);
						json.put("phone",  pref.getMobileNumber());
						// Unlike get_map_data, the SOS query takes its coordinates from the
						// intent, not from the stored position.
						json.put("ycoord",  pIntent.getStringExtra("ycoord"));
						json.put("xcoord",  pIntent.getStringExtra("xcoord"));
						json.put("geosource", String.valueOf(pref.getGPSEnabled() + 1));
						break;
					case "go_to_sos":
						surl = "https://www.rideapp.example/go_to_sos.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("tosos", pIntent.getStringExtra("tosos"));
						json.put("transp", pIntent.getStringExtra("transp"));
						break;
					case "join_group":
						surl = "https://www.rideapp.example/join_group.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("conv", pIntent.getStringExtra("conv"));
						break;
					case "mess_contact_search":
						surl = "https://www.rideapp.example/mess_contact_search.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("pattern", pIntent.getStringExtra("pattern"));
						if (pIntent.hasExtra("mode")) {
							json.put("mode", pIntent.getStringExtra("mode"));
						}
						if (pIntent.hasExtra("convid")) {
							json.put("convid", pIntent.getStringExtra("convid"));
						}
						if (pIntent.hasExtra("convname")) {
							json.put("convname", pIntent.getStringExtra("convname"));
						}
						if (pIntent.hasExtra("role")) {
							json.put("role", pIntent.getIntExtra("role", 0));
						}
						break;
					case "new_group":
						surl = "https://www.rideapp.example/new_group.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("name",  pIntent.getStringExtra("name"));
						json.put("closed",  pIntent.getIntExtra("closed", 0));
						// The "mode" and "conv" fields are sent only for "editgroup"; any other
						// mode value is left out.
						if ((pIntent.hasExtra("mode")) && (pIntent.getStringExtra("mode").equals("editgroup"))) {
							json.put("mode", pIntent.getStringExtra("mode"));
							json.put("conv",  pIntent.getStringExtra("conv"));
						}
						break;
					case "post_sos":
						surl = "https://www.rideapp.example/post_sos.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("platform", 0);
						json.put("version", "179");
						json.put("sostype", pIntent.getStringExtra("sostype"));
						json.put("text", pIntent.getStringExtra("text"));
						json.put("fbname", pIntent.getStringExtra("fbname"));
						json.put("conflict", pIntent.getIntExtra("conflict", 0));
						json.put("ycoord", pIntent.getStringExtra("ycoord"));
						json.put("xcoord", pIntent.getStringExtra("xcoord"));
						json.put("part", pIntent.getIntExtra("part", 0));
						json.put("need_transport", pIntent.getIntExtra("need_transport", 0));
						json.put("need_people", pIntent.getIntExtra("need_people", 0));
						json.put("need_jurist", pIntent.getIntExtra("need_jurist", 0));
						json.put("need_medical", pIntent.getIntExtra("need_medical", 0));
						json.put("need_remont", pIntent.getIntExtra("need_remont", 0));
						json.put("need_accum", pIntent.getIntExtra("need_accum", 0));
						json.put("need_fuel", pIntent.getIntExtra("need_fuel", 0));
						break;
					case "register_apply":
						surl = "https://www.rideapp.example/register_apply.php";
						json.put("token", FirebaseInstanceId.getInstance().getToken());
						json.put("profileid", pref.getProfileId());
						json.put("prtype", pref.getProfileType());
						json.put("name", pref.getUserName());
						json.put("email", pref.getUserEmail());
						json.put("model", getDeviceName());
						json.put("osversion", getOSVersion());
						json.put("version", 179);
						json.put("platform", 0);
						json.put("xcoord", pref.getX());
						json.put("ycoord", pref.getY());
						json.put("picurl", pref.getFBPicURL());
						json.put("installid", pref.getInstallUUID());
						json.put("withoutphone", 1);
						// The language is the first configured locale in upper case; on API levels
						// before N the single legacy locale field is used instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							json.put("lang",  getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage().toUpperCase());
						} else {
							json.put("lang",  getApplicationContext().getResources().getConfiguration().locale.getLanguage().toUpperCase());
						}
						if (pIntent.hasExtra("confirm")) {
							json.put("confirm", pIntent.getStringExtra("confirm"));
						}
						break;
					case "register_data":
						surl = "https://www.rideapp.example/register_data.php";
						json.put("name", pIntent.getStringExtra("name"));
						json.put("email", pIntent.getStringExtra("email"));
						json.put("lang", pIntent.getStringExtra("lang"));
						json.put("platform", 0);
						json.put("version", 179);
						json.put("withoutphone", 1);
						json.put("installid", pref.getInstallUUID());
						break;
					case "register_emailcode":
						surl = "https://www.rideapp.example/register_emailcode.php";
						json.put("lang", pIntent.getStringExtra("lang"));
						json.put("emailcode", pIntent.getStringExtra("emailcode"));
						json.put("withoutphone", 1);
						json.put("installid", pref.getInstallUUID());
						break;
					case "set_settings":
						surl = "https://www.rideapp.example/set_settings.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("settingname", pIntent.getStringExtra("settingname"));
						json.put("settingvalue", pIntent.getStringExtra("settingvalue"));
						break;
					// The ignore flag is written locally before the request, so it stays changed
					// even if the request fails.
					case "store_subscription": {
						String conv = pIntent.getStringExtra("conv");
						int status = pIntent.getIntExtra("status", 0);
						dbHelper.updateConvIgnore(conv, status);
						surl = "https://www.rideapp.example/store_subscription.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("conv", conv);
						json.put("status", status);
						break;
					}
					case "upload_location":
						surl = "https://www.rideapp.example/upload_location.php";
						json = new JSONObject();
						json.put("phone", pref.getMobileNumber());
						// Missing coordinates are sent as 0; this request carries only the phone
						// and no token.
						json.put("y", pIntent.getDoubleExtra("y", 0));
						json.put("x", pIntent.getDoubleExtra("x", 0));
						break;
					case "validate_phone":
						surl = "https://www.rideapp.example/validate_phone.php";
						json.put("phone", pIntent.getStringExtra("phone"));
						json.put("countrycode", pIntent.getStringExtra("countrycode"));
						break;
					case "unblock_all":
						surl = "https://www.rideapp.example/unblock_all.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						break;
					case "unblock_user":
						surl = "https://www.rideapp.example/unblock_user.php";
						json.put("phone", pref.getMobileNumber());
						json.put("mltoken", mltoken);
						json.put("blockedphone", pIntent.getStringExtra("blockedphone"));
						break;
					default:
						Log.e("6666nis", "unknown requestType=" + requestType);
						return;
				}

				String response;
				Log.e("6666nis", "requestType=" + requestType + " params=" + json);
				int responseCode;
				// responseCode stays -1 only when an exception is thrown before a status is known,
				// e.g. no connection; the request is then repeated, up to 11 attempts (itry 0
				// through 10). An HTTP error sets responseCode to that status and ends the loop; a
				// success sets 200 and breaks out.
				int itry = 0;
				do {
					responseCode = -1;
					try {
						String algorithm = "RSA";
						// The server public key is built from a fixed hex modulus and exponent and
						// used with RSA OAEP (SHA-1 with MGF1).
						String modulus = "C1CCB33977963AB5300ACE1ED92FE92629FFE0F82A729AB39CC0F1D7438DAA773B5E9DE4E2E794979A3D67FB6AAF92C2E592ECFA18498C990288D26A3F121A27204A0C1182056CCFACA865F48DC67572D7A22D5A46A7A5E70DFE227F8324BF8D8BDDB3BE27D812B0C4AA1513ED777453FDF573E56F7E60D846D85CE0156D171A6BB38BF14BDAC46E0C60F7ED0B68C5FA78A98879666410603A500BD3CCCDACE247C0804BA4F029F5BD342E237D94C9E0B95C3AC8FFB11D0F353A93BC59C956AEF5B4EF0CDC10021ED7E7348A6AF0BC5AC615EE361A449BA6B26A5BF8E8701C99F693F79B7817CA9CC702937F8D08661BF952A0C261DA6EC6520021628E5B8007";
						String publicExponent = "010001";
						MediaType JSON = MediaType.parse("application/json; charset=utf-8");
						byte[] encoded = null;
						BigInteger mod = new BigInteger(modulus, 16);
						BigInteger pubExp = new BigInteger(publicExponent, 16);
						KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
						RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(mod, pubExp);
						RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
						Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
						cipher.init(Cipher.ENCRYPT_MODE, key);
						// A token that is not a plain number is sent as 0 inside the encrypted
						// header.
						String tokenText = pref.getMlToken();
						long tokenNumber = 0;
						try {
							tokenNumber = Long.parseLong(tokenText);
						}
						catch (Exception ex) {

						}
						// The encrypted text joins phone, profile id, numeric token and the same
						// 179 sent as "version", with fixed separators. The ciphertext is
						// hex-encoded into the nsip header.
						encoded = cipher.doFinal(("--" + pref.getMobileNumber() + ">>>" + pref.getProfileId() + "<<<" + tokenNumber + "||" + 179).getBytes());
						String resenc = byteArrayToHexString(encoded);
						OkHttpClient client;
						// Calls to the app server only complete when its certificate chain matches
						// one of the three pinned SHA-256 key hashes; other hosts are not pinned.
						CertificatePinner certPinner = new CertificatePinner.Builder()
							.add("www.rideapp.example", "sha256/K4ie7Uh3CFuP2wN2xg/8UXOu6ewWRcdHHQ58VmmGoHQ=")
							.add("www.rideapp.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
							.add("www.rideapp.example", "sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
							.build();
						client = new OkHttpClient.Builder()
							.certificatePinner(certPinner)
							.build();
						RequestBody body = RequestBody.create(JSON, json.toString());
						Request request;
						// App-server calls are POSTs with the JSON body, a User-Agent built from
						// the version and the platform http.agent, and the nsip header. Anything
						// else is a bare GET.
						if (surl.contains("rideapp.example")) {
							request = new Request.Builder()
								.url(URLS.server(surl))
								.post(body)
								.addHeader("User-Agent", "FennevikBG rv:179 " + System.getProperty("http.agent"))
								.addHeader("nsip", resenc)
								.build();
						} else {
							request = new Request.Builder()
								.url(URLS.server(surl))
								.get()
								.build();
						}
						Response oKresponse = client.newCall(request).execute();
						// get_map_data and get_sos_data fall back to the last good reply cached in
						// prefs and still report STATUS_FINISHED. Other types report "timeout"
						// with STATUS_ERROR.
						if (oKresponse == null) {
							if (requestType.equals("get_map_data")) {
								response = pref.getRespGetMapData();
								if (receiver != null) {
									bundle.putString("result", response);
									receiver.send(STATUS_FINISHED, bundle);
								}
								return;
							}
							else if (requestType.equals("get_sos_data")) {
								response = pref.getRespGetSOSData();
								if (receiver != null) {
									bundle.putString("result", response);
									receiver.send(STATUS_FINISHED, bundle);
								}
								return;
							} else {
								response = "timeout";
								Log.e("6666nis", requestType + " outputStream==null response=\"timeout\"");
								bundle.putString(Intent.EXTRA_TEXT, response);
								bundle.putString("result", response);
								if (receiver != null) {
									receiver.send(STATUS_ERROR, bundle);
								}
								return;
							}
						}
						// A non-success status serves the cached reply for the map and SOS types.
						// For the rest, the status is recorded and the throw lands in the catch
						// below, which reports "timeout"; since responseCode is no longer -1, the
						// loop ends without a retry.
						if (!oKresponse.isSuccessful()) {
							if (requestType.equals("get_map_data")) {
								oKresponse.close();
								response = pref.getRespGetMapData();
								if (receiver != null) {
									bundle.putString("result", response);
									receiver.send(STATUS_FINISHED, bundle);
								}
								return;
							}
							else if (requestType.equals("get_sos_data")) {
								oKresponse.close();
								response = pref.getRespGetSOSData();
								if (receiver != null) {
									bundle.putString("result", response);
									receiver.send(STATUS_FINISHED, bundle);
								}
								return;
							}
							// The error body is read only for the log, together with the status
							// code.
							String errorBodyString = oKresponse.code() + " " + oKresponse.body().string();
							responseCode = oKresponse.code();
							Log.e("6666nis", "okhttp " + requestType + " error " + errorBodyString);
							throw new Exception(requestType + " Failed to fetch data!! statusCode=" + responseCode);
						}

						response = oKresponse.body().string();

						// Only successful replies refresh the cache used by those fallbacks.
						if (requestType.equals("get_map_data")) {
							pref.setRespGetMapData(response);
						}
						if (requestType.equals("get_sos_data")) {
							pref.setRespGetSOSData(response);
						}
						Log.e("6666nis", "okhttp (" + surl + ") success");
						responseCode = 200;
						// get_countries replies skip all parsing. Other replies are parsed as
						// JSON; a reply that is not JSON is logged and still passed to the
						// receiver unchanged.
						if (!requestType.equals("get_countries")) {
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								if (jo.has("st")) {
									String st = jo.getString("st");
									// An "st" other than "0" marks a refused request. A reply
									// without "st" is passed on with no database changes.
									if (!st.equals("0")) {
										Log.e("6666nis", "bad response(" + requestType + ")=" + response);
										// The friend and block screens wait for their broadcast, so it
										// carries a refused reply too and they can end their loading.
										if (broadcastToListScreen(pref, requestType, response))
											return;
									}
									else {
										// Each listed SOS is stored. Afterwards every locally
										// active SOS missing from this list is closed and
										// announced with a BROADCAST_SOS that has no action extra:
										// local 4, 7 and 9 against server 4 and 9 closes 7.
										if (jo.has("sos")) {
											try {
												JSONArray sosArray = jo.getJSONArray("sos");
												for (int i = 0; i < sosArray.length(); i++) {
													JSONObject sosElement = (JSONObject)sosArray.get(i);
													handleSOS_JSON(sosElement);
												}
												ArrayList<SOS> allSOS = new ArrayList<>();
												allSOS.clear();
												allSOS.addAll(dbHelper.getActiveSOS());
												for (int i = 0; i < allSOS.size();i++) {
													int sosIndex = -1;
													for (int i1 = 0; i1 < sosArray.length(); i1++) {
														JSONObject sosElement = (JSONObject) sosArray.get(i1);
														if (sosElement.getInt("sos") == allSOS.get(i).id) {
															sosIndex = i1;
															break;
														}
													}
													if (sosIndex == -1) {
														dbHelper.closeSOS(allSOS.get(i).id);
														Intent lIntent = new Intent("BROADCAST_SOS");
														lIntent.putExtra("id", allSOS.get(i).id);
														LocalBroadcastManager.getInstance(this).sendBroadcast(lIntent);
													}
												}
											}
											catch (Exception ex) {
												Log.e("6666nis", "Exception ", ex);
											}
										}
										// Each sync section has its own try, so a bad section is
										// logged and the remaining ones are still applied.
										if (jo.has("conv")) {
											try {
												JSONArray jArr = jo.getJSONArray("conv");
												if (jArr != null) {
													dbHelper.insertJSONConvs(jArr);
													Log.e("6666nis", "has conv " + requestType + " inserted " + jArr.length() + " conversations");
												}
												else {
													Log.e("6666nis", "has conv " + requestType + " conversations json is null");
												}
											}
											catch (Exception ex) {
												Log.e("6666nis", "Exception ", ex);
											}
										}
										if (jo.has("chat")) {
											try {
												JSONArray jArr = jo.getJSONArray("chat");
												if (jArr != null) {
													// Messages fetched by chat_get_earlier are inserted
													// with the flag false; every other request passes
													// true.
													dbHelper.insertJSONMessages(!requestType.equals("chat_get_earlier"), jArr);
													Log.e("6666nis", "has chat " + requestType + " inserted " + jArr.length() + " messages");
												}
											}
											catch (Exception ex) {
												Log.e("6666nis", "Exception ", ex);
											}
										}
										if (jo.has("pconvsync")) {
											try {
												JSONArray jArr = jo.getJSONArray("pconvsync");
												if (jArr != null) {
													dbHelper.insertJSONPConvs(jArr);
												}
											}
											catch (Exception ex) {
												Log.e("6666nis", "Exception ", ex);
											}
										}
										if (jo.has("pmessync")) {
											try {
												JSONArray jArr = jo.getJSONArray("pmessync");
												if (jArr != null) {
													dbHelper.insertJSONPMessages(true, jArr);
												}
											}
											catch (Exception ex) {
												Log.e("6666nis", "Exception ", ex);
											}
										}

										try {
											// The admin and test flags are stored from any
											// accepted reply that carries them, whatever the
											// request type.
											if (jo.has("admin")) {
												pref.setAdmin(jo.getInt("admin"));
											}
											if (jo.has("test")) {
												pref.setTest(jo.getInt("test"));
											}

											// List-screen requests end here: their reply already
											// went out through the pref slot and a broadcast, so
											// the receiver is not called.
											if (broadcastToListScreen(pref, requestType, response))
												return;
											switch (requestType) {
												case "join_group": {
													dbHelper.updateJoinGroup(jo);
													break;
												}
												case "new_group": {
													Log.e("6666nis", requestType + " response=\"" + response + "\"");
													// new_group stores the conversation under the
													// returned "newconv" id, with the name and closed
													// flag from the intent; a missing "newconv" throws
													// and is only logged.
													long newPConvId = jo.getLong("newconv");
													dbHelper.insertNewGroup(newPConvId, pIntent.getStringExtra("name"), pIntent.getIntExtra("closed", 0), 0, 1);
												}
												break;
												case "chat_send": {
													if (pref.getDBFilled()) {
														String convId = pIntent.getStringExtra("conv");
														if (convId.matches("-?[0-9]+")) {
															// Removes the placeholder written before the
															// request, using the same negated local id and the
															// same digits test for the conversation kind.
															dbHelper.deleteMessage(-localId);
														}
														else {
															dbHelper.deleteMessage(-localId, convId);
														}
													}
												}
												break;
												case "del_pers_conv":
													dbHelper.delelePersConv(pIntent.getStringExtra("persConvId"));
													break;
												case "get_map_data":
													// The map reply gets the local unread counts for the
													// badges before it is handed back. The cached copy
													// in prefs was saved earlier, without them.
													jo.put("chat_badge", dbHelper.getUnreadChat());
													jo.put("mess_badge", dbHelper.getUnreadPers());
													response = jo.toString();
													break;
											}
										}
										catch (Exception ex) {
											Log.e("6666nis", "afast1023 exception ", ex);
										}
									}
								} // \end jo.has("st")
							}
							catch (Exception ex) {
								Log.e("6666nis", "afast1023 exception ", ex);
							}
						} // get_countries

						// Accepted replies, and refused ones not taken by a list screen, reach the
						// receiver as STATUS_FINISHED.
						if (receiver != null) {
							bundle.putString("result", response);
							receiver.send(STATUS_FINISHED, bundle);
						}
						else {
							Log.e("6666nis", " receiver is null");
						}
						// Leaves the retry loop once a reply has been delivered.
						break;
					}
					catch (Exception ex) {
						// Every failed attempt reports to the receiver, so a retried request can
						// call it once per attempt. Map and SOS requests get their cached reply;
						// the others get the text "timeout".
						response = "timeout";
						Log.e("6666nis", "exceptionn(" + requestType + ") " + ex);
						if (requestType.equals("get_map_data")) {
							response = pref.getRespGetMapData();
						}
						if (requestType.equals("get_sos_data")) {
							response = pref.getRespGetSOSData();
						}
						if (receiver != null) {
							bundle.putString("result", response);
							receiver.send(STATUS_FINISHED, bundle);
						}
						else {
							Log.e("6666nis", "receiver is null2");
						}
						Log.e("6666nis", "exceptionn-after ", ex);
					}
					itry++;
				} while ((responseCode == -1) && (itry <= 10));
			}
			catch (Exception ex) {
				// Reached when building the request throws, e.g. a JSON error or a missing "conv"
				// extra in chat_send. The receiver gets STATUS_ERROR with the exception text in
				// EXTRA_TEXT.
				Log.e("6666nis", "onHandleIntent exception ", ex);
				bundle.putString(Intent.EXTRA_TEXT, ex.toString());
				if (receiver != null) {
					receiver.send(STATUS_ERROR, bundle);
				}
			}
		}
		System.gc();
		Log.e("6666nis", "END Stopping");
	}

	/**
	 * The friend and block screens wait for a broadcast: their replies are stored in a pref dynamic
	 * slot and the screen's broadcast is sent. Returns false for any other request type.
	 */
	private boolean broadcastToListScreen(PrefManager pref, String requestType, String response) {
		// Related request types feed one screen: friend_delete stores its reply under
		// "get_my_friends" and sends BROADCAST_FRIENDS, so the friends screen reads the deletion
		// reply from the same slot it reads the list from.
		switch (requestType) {
			case "get_my_friends":
			case "friend_delete": {
				Log.e("6666nis", requestType + " response=\"" + response + "\"");
				Intent bintent = new Intent("BROADCAST_FRIENDS");
				bintent.putExtra("request_type", "get_my_friends");
				pref.setDynamic("get_my_friends", response);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bintent);
				Log.e("6666nis", "broadcast intent BROADCAST_FRIENDS sent");
			}
			return true;
			case "friend_new":
			case "friend_search": {
				Log.e("6666nis", requestType + " response=\"" + response + "\"");
				Intent bintent = new Intent("BROADCAST_FRIEND_SEARCH");
				bintent.putExtra("request_type", "friend_search");
				pref.setDynamic("friend_search", response);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bintent);
				Log.e("6666nis", "broadcast intent BROADCAST_FRIEND_SEARCH sent");
			}
			return true;
			case "get_friend_requests":
			case "friend_request_accept":
			case "friend_request_reject": {
				Log.e("6666nis", requestType + " response=\"" + response + "\"");
				Intent bintent = new Intent("BROADCAST_FRIEND_REQUESTS");
				bintent.putExtra("request_type", "friend_requests");
				pref.setDynamic("friend_requests", response);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bintent);
				Log.e("6666nis", "broadcast intent BROADCAST_FRIEND_REQUESTS sent");
			}
			return true;
			case "get_blocked_users":
			case "unblock_all":
			case "unblock_user": {
				Log.e("6666nis", requestType + " response=\"" + response + "\"");
				Intent bintent = new Intent("BROADCAST_BLOCKS");
				bintent.putExtra("request_type", "get_blocked_users");
				pref.setDynamic("get_blocked_users", response);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bintent);
				Log.e("6666nis", "broadcast intent BROADCAST_BLOCKS sent");
			}
			return true;
			case "block_search":
			case "block_user": {
				Log.e("6666nis", requestType + " response=\"" + response + "\"");
				Intent bintent = new Intent("BROADCAST_BLOCK_SEARCH");
				bintent.putExtra("request_type", "block_search");
				pref.setDynamic("block_search", response);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bintent);
				Log.e("6666nis", "broadcast intent BROADCAST_BLOCK_SEARCH sent");
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes each byte as two lowercase hex digits; the 0xff mask stops negative bytes from
	 * sign-extending, so -1 gives "ff" and 10 gives "0a".
	 */
	public String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();

		for (byte aB : b) {
			sb.append(String.format("%02x", aB & 0xff));
		}

		return sb.toString();
	}

	/**
	 * Stores one SOS from a server reply, like push code 16, but each text field is Base64-decoded
	 * when possible and taken raw if decoding throws. The distance arrives preformatted in "dist"
	 * instead of being computed. A notification and broadcast follow only for an SOS not stored
	 * before whose status is 0 or 1. Any error is logged and skips just this entry, so the loop
	 * over the reply continues.
	 */
	private void handleSOS_JSON(JSONObject jo) { try {
		Log.e("6666nis", "handleSOS_JSON=" + jo);
		DBhelper dbHelper = DBhelper.getInstance(getApplicationContext());
		int sosId = jo.getInt("sos");
		int sosType = jo.getInt("sostype");
		String sosProf = jo.getString("fb");
		String sosName;
		try {
			sosName = new String(Base64.decode(jo.getString("fbname"), Base64.DEFAULT));
		}
		catch (Exception ex) {
			sosName = jo.getString("fbname");
		}
		int sosConfl = jo.getInt("conflict");
		long sosPhone = jo.getLong("phone");
		String sosMess;
		try {
			sosMess = new String(Base64.decode(jo.getString("m"), Base64.DEFAULT));
		}
		catch (Exception ex) {
			sosMess = jo.getString("m");
		}
		long sosTime = getFmtTime(jo.getString("t"));
		Double sosX = jo.getDouble("x");
		Double sosY = jo.getDouble("y");
		String sosAdr;
		try {
			sosAdr = new String(Base64.decode(jo.getString("adr"), Base64.DEFAULT));
		}
		catch (Exception ex) {
			sosAdr = jo.getString("adr");
		}
		String sosDist = jo.getString("dist");
		int sosStat = jo.getInt("s");
		int going = jo.getInt("going");
		int needTransp = jo.getInt("need_transport");
		int needPeople = jo.getInt("need_people");
		int needJurist = jo.getInt("need_jurist");
		int needMedical = jo.getInt("need_medical");
		int needRemont = jo.getInt("need_remont");
		int needAccum = jo.getInt("need_accum");
		int needFuel = jo.getInt("need_fuel");
		int fr = 0;
		if (jo.has("fr")) {
			fr = jo.getInt("fr");
		}
		SOS existSOS = dbHelper.getSOS(sosId);
		SOS sos = new SOS(sosId, sosType, sosProf, sosName, sosConfl, sosPhone, sosMess, sosTime, sosX, sosY, sosAdr, sosDist, sosStat, going, needTransp, needPeople, needJurist, needMedical, needRemont, needAccum, needFuel);
		dbHelper.insertSOS(sos);
		if ((existSOS == null) && ((sosStat == 0) || (sosStat == 1))) {
			Log.e("6666nis", "get_sos_data response exist sos(" + sosId + ") is null");
			String problem = getResources().getStringArray(R.array.sos_types)[sosType];
			int notif_id = sosId + 10000;
			// Unlike the push path, this notification text starts with "SOS " before the name.
			String mes = "SOS " + sosName + "\n" + problem + " " + sosDist;
			createNotification("Fennevik SOS", mes, notif_id, String.valueOf(sosId), 2, fr);
			Intent intent = new Intent("BROADCAST_SOS");
			intent.putExtra("id", sosId);
			intent.putExtra("type", sosType);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	catch (Exception ex) {
		Log.e("6666nis", "Exception ", ex);
	}
	}

	/**
	 * Shows one notification that opens ActMain with a "NotificationActivatedTo" extra: "Chat",
	 * "SOS_", "Frnd" or "pmes" for types 1 to 4, followed by elementID. Any other type shows
	 * nothing. NOTIFICATION_ID decides which earlier notification is replaced, and pFriend 1 lets
	 * the friends-only sound setting turn the sound on.
	 */
	private void createNotification(String title, String body, int NOTIFICATION_ID, String elementID, int type, int pFriend) {
		Log.e("6666nis", "NIS.createNotofication title=" + title + ", body=" + body + ", id=" + NOTIFICATION_ID + ", elID=" + elementID + ", type=" + type);
		Context context = getApplicationContext();
		PrefManager pref = PrefManager.getInstance(getApplicationContext());
		if (type == 1) {
			Intent notificationIntent = new Intent(context, ActMain.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("NotificationActivatedTo", "Chat" + elementID);
			// Random request codes keep pending intents with different extras from reusing one
			// another: 0 to 99999 for chat, 100000 to 199999 for friend and private messages, and
			// 200000 to 299999 for SOS.
			int requestCode = new Random().nextInt(100_000);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);

			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
					.setContentIntent(pendingIntent)
					.setContentTitle(title)
					.setAutoCancel(true)
					.setContentText(body);
			// The sound plays when all chat sounds are on, or when friend chat sounds are on and
			// the sender is a friend; vibration is set in every case.
			if (pref.NotifMesIvent() || (pref.NotifMesIventFr() && pFriend == 1)) {
				Uri ringURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chat_evt);
				mBuilder.setSound(ringURI);
			}
			// Vibration pattern: wait 0 ms, then on 200, off 200, on 400, off 300.
			mBuilder.setVibrate(new long[]{0, 200, 200, 400,300});
			mBuilder.setSmallIcon(R.mipmap.ic_bar_chat);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		else {
			if (type == 2) {
				Intent notificationIntent = new Intent(context, ActMain.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("NotificationActivatedTo", "SOS_" + elementID);
				int requestCode = new Random().nextInt(100_000) + 200_000;
				PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);

				NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
						.setContentIntent(pendingIntent)
						.setContentTitle(title)
						.setAutoCancel(true)
						.setContentText(body);
				// SOS alerts use their own pair of sound settings and the sos_evt sound.
				if (pref.NotifSosIvent() || (pref.NotifSosIventFr() && pFriend == 1)) {
					Uri ringURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sos_evt);
					mBuilder.setSound(ringURI);
				}
				mBuilder.setVibrate(new long[]{0, 200, 200, 400, 300});
				mBuilder.setSmallIcon(R.mipmap.ic_bar_help);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
			else {
				if (type == 3) {
					Intent notificationIntent = new Intent(context, ActMain.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("NotificationActivatedTo", "Frnd" + elementID);
					int requestCode = new Random().nextInt(100_000) + 100_000;
					PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);

					NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context)
							.setContentIntent(pendingIntent)
							.setContentTitle(title)
							.setAutoCancel(true)
							.setContentText(body);
					if (pref.NotifMesIvent() || (pref.NotifMesIventFr() && pFriend == 1)) { // Use chat NotifMesIvent
						Uri ringURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chat_evt);
						mBuilder.setSound(ringURI);
					}
					mBuilder.setVibrate(new long[]{0, 200, 200, 400, 300});
					mBuilder.setSmallIcon(R.mipmap.ic_bar_account_multiple);
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				}
				else {
					if (type == 4) {
						Intent notificationIntent = new Intent(context, ActMain.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						notificationIntent.putExtra("NotificationActivatedTo", "pmes" + elementID);
						int requestCode = new Random().nextInt(100_000) + 100_000;
						PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);

						NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(context)
								.setContentIntent(pendingIntent)
								.setContentTitle(title)
								.setAutoCancel(true)
								.setContentText(body);
						// Private messages have their own pair of sound settings but play the chat
						// sound.
						if (pref.NotifSndPMes() || (pref.NotifSndPMesFr() && pFriend == 1)) {
							Uri ringURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chat_evt);
							mBuilder.setSound(ringURI);
						}
						mBuilder.setVibrate(new long[]{0, 200, 200, 400, 300});
						mBuilder.setSmallIcon(R.drawable.ic_comment_account_grey600_36dp);
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
				}
			}
		}
	}

	/**
	 * Parses 14-digit yyyyMMddHHmmss text in the device time zone; the German locale only fixes
	 * how digits are read. Unparseable text gives the current time, so a bad timestamp never fails
	 * the caller.
	 */
	public static Long getFmtTime(String time) {
		SimpleDateFormat oldDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMAN);
		Long l;

		try {
			Date date = oldDate.parse(time);
			l = date.getTime();
		}
		catch (ParseException e) {
			Log.e("6666nis", "Exception ", e);
			l = System.currentTimeMillis();
		}

		return l;
	}

	/**
	 * Haversine term for two latitudes in radians and a longitude difference: hav(dLat) +
	 * hav(dLng)·cos(lat1)·cos(lat2).
	 */
	static double havDistance(double lat1, double lat2, double dLng) {
		return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
	}

	/**
	 * Computes sin²(x/2); e.g. hav(0) is 0 and hav(π) is 1.
	 */
	static double hav(double x) {
		double sinHalf = Math.sin(x * 0.5);
		return sinHalf * sinHalf;
	}

	/**
	 * Distance in meters on a sphere of radius 6371009 m, as the central angle 2·asin(√h) times
	 * the radius. Two points one degree of latitude apart give 0.0174533 × 6371009 ≈ 111195 m.
	 */
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		return 6371009 * 2 * Math.asin(Math.sqrt(havDistance(Math.toRadians(from.latitude),
			Math.toRadians(to.latitude),
			Math.toRadians(from.longitude)
				- Math.toRadians(to.longitude))));
	}

	/**
	 * Depth-first search that returns the first file named fname, or "" when nothing matches
	 * or a folder cannot be listed.
	 */
	public String walk( File root, String fname) {
		File[] list = root.listFiles();
		// missing or unreadable directory
		if (list == null) {
			return "";
		}
		for ( File f : list ) {
			if ( f.isDirectory() ) {
				Log.e("6666nis", "Dir: " + f.getAbsoluteFile() );
				String abs = walk( f, fname );
				// A subtree result is accepted only if it ends with the name. The "" from a miss
				// or an unlistable folder lets the search continue with the next entry.
				if (abs.endsWith(fname)) {
					return abs;
				}
			}
			else {
				String abs = f.getAbsolutePath();
				if (f.getName().equals(fname)) {
					return abs;
				}
			}
		}
		return "";
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}
