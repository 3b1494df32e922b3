/*
 * Runs a chat screen: a spinner of conversations read from the local database, a RecyclerView with
 * the selected conversation's messages, and one button that either sends the typed text or opens
 * an attachment menu. New, deleted and SOS messages arrive as local broadcasts, which are
 * registered in onResume and unregistered in onPause, onStop and onDestroy. Network work is handed
 * to NetworkIntentService, and its answers come back through IntentServiceResultReceiver to
 * onReceiveResult. A sent message is shown at once under a negative local id, which the
 * "chat_send" answer later swaps for the server id or removes. currentConv, convList and the
 * spinner selection are shared state that updateConversations keeps in step. For a new
 * unregistered user the database is never opened, and a fixed prompt message replaces the chat.
 */
package bg.fennevik.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bg.fennevik.app.helper.DBhelper;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.utils.AnimUtils;
import bg.fennevik.app.utils.SimpleProgressDialog;
import bg.fennevik.app.view.CustomEditText;
import bg.fennevik.app.view.menu.MenuManager;
import bg.fennevik.app.view.menu.OnMenuButtonsListener;
import bg.fennevik.app.view.menu.OnMenuManageListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ActChat extends AppCompatActivity implements IntentServiceResultReceiver.Receiver{

	/**
	 * Progress dialog that is created, shown and dismissed only through handleProgress; it is null
	 * whenever no dialog is showing.
	 */
	SimpleProgressDialog dialog;
	/**
	 * Assigned only when the user is not new and unregistered, so each database call in this class
	 * sits behind the same getNewUnregistered check.
	 */
	DBhelper dbHelper;
	private PrefManager pref;
	/**
	 * Set from the text field in onResume, and moved from WAIT_TEXT to PICTURE when a chat
	 * broadcast arrives.
	 */
	ESendButtonAction sendButtonAction;

	private ImageButton convIgnoreButton;
	private Spinner convSpinner;
	private ConvAdapter convAdapter;
	/**
	 * Backing list of convAdapter. It is cleared and refilled in place, never replaced, so the
	 * adapter keeps reading the same instance; each refill must be followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<Conversation> convList = new ArrayList<>();
	/**
	 * Conversation whose messages are listed. It is read again from the spinner after every
	 * refresh and may be null when the list is empty.
	 */
	private Conversation currentConv;
	/**
	 * Copy of currentConv.ignored (0, 1 or 2) that the ignore button cycles and sends to the
	 * server as "status".
	 */
	int currentConvIgnored = 0;

	/**
	 * Put into service intents as the "receiver" extra, so results come back to onReceiveResult
	 * through the Handler made on the main thread.
	 */
	private IntentServiceResultReceiver mReceiver;
	private BroadcastReceiver chatBroadcastReceiver;
	private BroadcastReceiver chatDelBroadcastReceiver;
	private BroadcastReceiver sosBroadcastReceiver;

	protected RecyclerView rvMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resetting to 0 makes the first onResume always reload conversations, because 0 is below
		// any value of currentTimeMillis() minus 1000.
		System.gc();
		returnedOnResult=0;

		setContentView(R.layout.activity_chat);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		pref = PrefManager.getInstance(getApplicationContext());
		if (!pref.getNewUnregistered()) {
			dbHelper = DBhelper.getInstance(getApplicationContext());
		}

		rvMessages = (RecyclerView) findViewById(R.id.rvMain);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		// Stacks items from the bottom, so a short conversation sits against the input field with
		// the newest message last.
		llm.setStackFromEnd(true);
		rvMessages.setLayoutManager(llm);

		btnSend = (ImageButton) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(mSendButtonListener);

		etMessage = (CustomEditText) findViewById(R.id.etMessage);
		etMessage.addTextChangedListener(etMessageTextWatcher);

		menuManager = new MenuManager();
		menuManager.setMenuLayout(this, R.id.menuMain, onMenuManagerListener, onMenuButtonsListener);

		// Image height for the adapter is half the shorter screen side; a 1080 by 1920 screen
		// gives min(1080, 1920) / 2 = 540 pixels, in either orientation.
		int scrWidth = getResources().getDisplayMetrics().widthPixels;
		int scrHeight = getResources().getDisplayMetrics().heightPixels;

		// half of the shorter screen side
		int height;
		if(scrWidth<scrHeight) height=scrWidth/2;
		else height=scrHeight/2;

		// The adapter starts with an empty list that getMessages fills later. The own mobile
		// number from preferences is parsed as a long here, so a value that is not a number makes
		// onCreate throw.
		rvMessages.setAdapter(new ChatRVAdapter(getApplicationContext(), new ArrayList<Message>(), Long.parseLong(pref.getMobileNumber()), height, new ChatRVAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(Message message, int position) {
				Log.e("6666ca", "onClickItem adapter");

				// While a message is selected, a tap on any message only clears the selection
				// instead of opening it.
				if (hasSelectedMessages()) {
					unselectAllMessages();
				} else {
					//if user click on message image
					if (message.type == 1 && message.uploadId > 0) {
						Log.e("6666ca", "onClickItem image " + message.getTimeInfoCreated() + " " + message.uploadId + " " + message.body);
						if (ContextCompat.checkSelfPermission(ActChat.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
							downloadAndShowImage(message);
						else
							checkPermissions(REQUEST_STORAGE_PERMISSION_FROM_MESSAGE_PRESSED);
					}
					//if user click on message map
					if (message.type == 2 && message.uploadId > 0) {
						// Builds a geo URI with y first and x second, as latitude and longitude;
						// y=42.7 and x=23.3 give "geo:42.7,23.3?q=42.7,23.3(name)", so the map app
						// drops a labelled pin.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("geo:" + message.y + "," + message.x + "?q=" + message.y + "," + message.x + "(" + message.name + ")"));
						startActivity(intent);
					}
				}
			}
		},new ChatRVAdapter.OnItemLongClickListener() {
			@Override
			public void onItemLongClick(Message message, int position) {
				// Long-press selection is open only when the admin and test flags add up to more
				// than zero.
				if ((pref.getAdmin() + pref.getTest()) > 0) {
					try {
						((Vibrator) ActChat.this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
					} catch (Exception e) {
					}

					// Clearing first keeps at most one message selected; selectMessage then asks
					// the server who wrote it before the bottom menu appears.
					unselectAllMessages();
					selectMessage(message, position);
				}
			}
		}));

		// The full-size view behind the open attachment menu acts as a dismiss area; taps reach it
		// only while the menu is open.
		findViewById(R.id.viewForMenuBehind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (buttonType == ButtonType.MENU_OPENED) {
					closeMenuByButton();
				}
			}
		});

		convSpinner = (Spinner) findViewById(R.id.spConv);
		convIgnoreButton = (ImageButton) findViewById(R.id.btnIgnoreConv);
		convIgnoreButton.setOnClickListener(mIgnoreButtonListener);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the chat notification with this id while the chat is on screen; onResume, onStop
		// and onDestroy cancel it too.
		notificationManager.cancel(435345);


		chatBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				Log.e("6666ca", "chatBroadcastReceiver.onReceive");
					unselectAllMessages();

				// The selection is read from the spinner, because the user may have switched
				// conversations since currentConv was last set.
				currentConv = (Conversation) convSpinner.getSelectedItem();

				try {
					long messid = i.getLongExtra("id",0);
					// The conversation id comes as a string extra; a missing or non-numeric value
					// leaves convid at 0, which matches no conversation except one with id 0.
					long convid =0; try{convid = Long.parseLong(i.getStringExtra("c"));}catch(Exception e){}
					int my = i.getIntExtra("my",0);
					int ignor = i.getIntExtra("ignor",0);
					long t= i.getLongExtra("t",0);
					long phone = i.getLongExtra("phone",0);

					// Vibrates for every message unless its conversation is ignored and is not the
					// one on screen.
					if(ignor==0 || convid==currentConv.id){
						try{
							((Vibrator) ActChat.this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
							}catch (Exception e){}
					}

					Log.e("6666ca", "chatBroadcastReceiver currentConv.id=" + currentConv.id + " convid=" + convid+" phone="+phone+" my="+my+" t="+t);
					// Only the conversation on screen changes the list. With my==0 a message from
					// someone else is built from the extras, appended and marked read; otherwise
					// the existing own message with this id is updated through updateSetOld.
					if (currentConv.id == convid) {
						if (my==0) {
							String name = i.getStringExtra("name");
							String body = i.getStringExtra("body");
							String dist = i.getStringExtra("dist");
							int mtype = i.getIntExtra("mtype", 0);
							long upload_id = i.getLongExtra("upload_id", 0);
							int twidth = i.getIntExtra("tw", 0);
							int theight =i.getIntExtra("th",0);
							long normsize =i.getLongExtra("normsize",0);
							double x = i.getDoubleExtra("x",0);
							double y = i.getDoubleExtra("y",0);
							String adr = i.getStringExtra("adr");

							Message m = new Message(messid, convid, my, phone, name, body, dist, t, mtype, true, t, upload_id,twidth,theight,normsize,x,y,adr);
							((ChatRVAdapter) rvMessages.getAdapter()).add(m);
							rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);

							markConvRead(currentConv.id);
						}else{
							((ChatRVAdapter) rvMessages.getAdapter()).updateSetOld(messid);
							rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);
						}
					}
				} catch (Exception e) {
					Log.e("6666ca", "mRegistrationBroadcastReceiver exception ", e);
				}
				// Runs even when the broadcast could not be parsed, so unread counts in the
				// spinner are refreshed and the current conversation stays selected.
				updateConversations(currentConv.id);
				if (sendButtonAction == ESendButtonAction.WAIT_TEXT) {
					sendButtonAction = ESendButtonAction.PICTURE;
				}
				Log.e("6666ca", "Broadcast receiver got chat message -----");
			}
		};
		chatDelBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				Log.e("6666ca", "chatDelBroadcastReceiver.onReceive");
				// A missing "id" extra gives 0, and the adapter is asked to delete that id.
				long id=i.getLongExtra("id",0);
				((ChatRVAdapter) rvMessages.getAdapter()).deleteId(id);

				rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);
			}
		};

		mReceiver = new IntentServiceResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		// Runs when the user picks another conversation: it loads its messages, sets the ignore
		// icon and refreshes the list with the left conversation marked read.
		spListener=new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The old id is taken before currentConv is replaced, because
				// getConversationsAndMarkConvRead needs both the conversation being left and the
				// new one.
				long oldConvId=currentConv.id;
				currentConv = (Conversation) parent.getItemAtPosition(position);
				currentConvIgnored=currentConv.ignored;
				pref.setChatRoom(currentConv.id);
				Log.e("6666ca", "convSpinner.OnItemSelectedListener convid=" + currentConv.id);
				hideSoftKeyboard();
				boolean ok=false;
				// Repeats getMessages until it completes without an exception; a call that keeps
				// failing keeps this loop running on the main thread.
				do {
					try {
						getMessages(currentConv.id);
						ok=true;
					}catch (Exception e) {
						Log.e("6666ac", "Exception ", e);
					}
				}while (!ok);

				rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);

				// Ignore state 1 shows the muted icon, 2 the blocked icon, and any other value the
				// sound-on icon, matching the cycle in mIgnoreButtonListener.
				if (currentConv.ignored == 1) {
					convIgnoreButton.setImageResource(R.drawable.ic_volume_off_white_48dp);
				} else if (currentConv.ignored == 2) {
					convIgnoreButton.setImageResource(R.drawable.ic_close_octagon_white_48dp);
				} else {
					convIgnoreButton.setImageResource(R.drawable.ic_volume_high_white_48dp);
				}

				// Refills convList in place with the database's view after marking, retrying until
				// the call succeeds; the adapter is notified afterwards in either case.
				if (!pref.getNewUnregistered()) {
					do {
						try {
							convList.clear();
							System.gc();
							convList.addAll(dbHelper.getConversationsAndMarkConvRead(oldConvId,currentConv.id));

							ok=true;
						}catch (Exception e) {
							Log.e("6666ac", "Exception ", e);
							ok=false;
						}
					} while (!ok);
				}
				convAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.e("6666ca","convSpinner.OnItemSelectedListener nothing selected");
			}
		};

		convSpinner.setOnItemSelectedListener(spListener);
		convList.clear();

		// First fill of the list, retried until the database call succeeds; an unregistered user
		// gets an empty spinner.
		if (!pref.getNewUnregistered()) {
			boolean ok;
			do {
				try {
					convList.clear();
					convList.addAll(dbHelper.getConversations());
					ok=true;
				}catch (Exception e) {
					Log.e("6666ac", "Exception ", e);
					ok=false;
				}
			} while (!ok);
		}
		convAdapter=new ConvAdapter(this,convList);
		convSpinner.setAdapter(convAdapter);
		convAdapter.notifyDataSetChanged();
		// Defaults to the spinner's first item, or null if the list is empty, then moves to the
		// conversation stored as the chat room if it is in the list; setSelection with false skips
		// the animation.
		currentConv = (Conversation) convSpinner.getSelectedItem();
		for(int i=0;i<convList.size();i++) {
			if (convList.get(i).id == pref.getChatRoom()) {
				convSpinner.setSelection(i, false);
				currentConv = (Conversation) convSpinner.getSelectedItem();
			}
		}

		// An SOS broadcast only refreshes the conversation list, keeping the current selection,
		// since SOS events can add or change conversations.
		sosBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				Log.e("6666ca", "sosBroadcastReceiver.onReceive");

					currentConv = (Conversation) convSpinner.getSelectedItem();
					updateConversations(currentConv.id);
			}
		};

		// Asks the service for "get_chat_max"; the answer arrives in onReceiveResult, which
		// compares the database list with convList. isOnline shows its own alert when there is no
		// network.
		if(isOnline()) {
			Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("requestType", "get_chat_max");
			intent.putExtra("requestId", "28101");
			if (!pref.getNewUnregistered()) getApplicationContext().startService(intent);
		}
		try{
			// getSelectedItem throws only in unusual states; the catch then loads the stored chat
			// room straight from the database, retrying until that succeeds.
			if(currentConv==null) currentConv = (Conversation) convSpinner.getSelectedItem();
		}
		catch(Exception e){
			if (!pref.getNewUnregistered()) {
				boolean ok;
				do {
					try {
						currentConv = dbHelper.getConversation(pref.getChatRoom());
						ok = true;
					}catch (Exception e1) {
						Log.e("6666ac", "Exception ", e);
						ok = false;
					}
				} while (!ok);
			}
		}

		// These four toolbar buttons act only in conversations whose id is below -1000; the
		// absolute value of that id is used as the SOS id, so -1234 gives "SOS_1234" or
		// getSOS(1234).
		final ImageButton btnCTMSOSList = (ImageButton) findViewById(R.id.btnCTMSOSList);
		ImageButton btnCTMMap=(ImageButton) findViewById(R.id.btnCTMMap);
		ImageButton btnCTMNavigate=(ImageButton) findViewById(R.id.btnCTMNavigate);
		ImageButton btnCTMGo=(ImageButton) findViewById(R.id.btnCTMGo);

		btnCTMSOSList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (!pref.getNewUnregistered() && currentConv != null && currentConv.id < -1000) {
						// This activity finishes before the map starts, and CLEAR_TOP with
						// SINGLE_TOP brings back an existing map instead of stacking a new one.
						ActChat.this.finish();
						Intent i = new Intent(getApplicationContext(), ActMap.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("NotificationActivatedTo", "SOS_"+ StrictMath.abs(currentConv.id));
						System.gc();
						ActChat.this.startActivity(i);
					}
				}catch(Exception e){}
			}
		});

		btnCTMMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (!pref.getNewUnregistered() && currentConv != null && currentConv.id < -1000) {
						ActChat.this.finish();
						// The SOS row supplies the coordinates the map centres on; a failing
						// lookup is swallowed by the catch, after finish has already run.
						SOS sos = dbHelper.getSOS(StrictMath.abs(currentConv.id));

						Intent i = new Intent(getApplicationContext(), ActMap.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("sosy", sos.y);
						i.putExtra("sosx", sos.x);
						System.gc();
						ActChat.this.startActivity(i);
					}
				}catch(Exception e){}
			}
		});

		btnCTMNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (!pref.getNewUnregistered() && currentConv != null && currentConv.id < -1000) {
						ActChat.this.finish();
						SOS sos = dbHelper.getSOS(StrictMath.abs(currentConv.id));

						// With the maps app installed, navigation starts to "y, x"; without it the
						// store page for that app opens instead.
						if (isPackageExisted("com.google.android.apps.maps")) {
							final String Pointer1String = sos.y + ", " + sos.x;
							Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Pointer1String);
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							mapIntent.setPackage("com.google.android.apps.maps");
							System.gc();
							ActChat.this.startActivity(mapIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
							System.gc();
							ActChat.this.startActivity(intent);
						}
					}
				}catch(Exception e){}
			}
		});

		btnCTMGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (!pref.getNewUnregistered() && currentConv != null && currentConv.id < -1000) {
						final SOS sos = dbHelper.getSOS(StrictMath.abs(currentConv.id));
						// No dialog is shown for an SOS that the user raised himself, compared by
						// mobile number.
						if(sos.phone==Long.parseLong(pref.getMobileNumber()))return;
							final Dialog dialog;
							dialog = new Dialog(ActChat.this);
							dialog.setContentView(R.layout.dialog_sos_list);
							dialog.setTitle("");
							Button btnSOSLToChat = (Button) dialog.findViewById(R.id.btn_soslist_to_chat);
							Button btnNavSOSLToChat = (Button) dialog.findViewById(R.id.btn_nav_sos);
							Button btnMapsSOSLToChat = (Button) dialog.findViewById(R.id.btn_map);
							// The dialog layout is shared with the SOS list, so its chat, navigate
							// and map buttons are hidden and only the transport choices remain.
							btnSOSLToChat.setVisibility(View.GONE);
							btnNavSOSLToChat.setVisibility(View.GONE);
							btnMapsSOSLToChat.setVisibility(View.GONE);

							ImageButton btnGoMotor = (ImageButton) dialog.findViewById(R.id.btnGoMotor);
							ImageButton btnGoCar = (ImageButton) dialog.findViewById(R.id.btnGoCar);
							ImageButton btnGoBus = (ImageButton) dialog.findViewById(R.id.btnGoBus);
							ImageButton btnGoPesh = (ImageButton) dialog.findViewById(R.id.btnGoPesh);
							ImageButton btnGoNo = (ImageButton) dialog.findViewById(R.id.btnGoNo);

							// Each transport button sends "go_to_sos" with its own "transp" code
							// (1 to 4, and 0 for the last button) and the SOS id; the dialog
							// closes only when online.
							btnGoMotor.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isOnline()) {
										Intent intent = new Intent(ActChat.this, NetworkIntentService.class);
										intent.putExtra("requestType", "go_to_sos");
										intent.putExtra("transp", "1");
										intent.putExtra("tosos", "" + sos.id);
										getApplicationContext().startService(intent);
										System.gc();
										dialog.dismiss();
									}
								}
							});
							btnGoCar.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isOnline()) {
										Intent intent = new Intent(ActChat.this, NetworkIntentService.class);
										intent.putExtra("requestType", "go_to_sos");
										intent.putExtra("transp", "2");
										intent.putExtra("tosos", "" + sos.id);
										getApplicationContext().startService(intent);
										System.gc();
										dialog.dismiss();
									}
								}
							});
							btnGoBus.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isOnline()) {
										Intent intent = new Intent(ActChat.this, NetworkIntentService.class);
										intent.putExtra("requestType", "go_to_sos");
										intent.putExtra("transp", "3");
										intent.putExtra("tosos", "" + sos.id);
										getApplicationContext().startService(intent);
										System.gc();
										dialog.dismiss();
									}
								}
							});
							btnGoPesh.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isOnline()) {
										Intent intent = new Intent(ActChat.this, NetworkIntentService.class);
										intent.putExtra("requestType", "go_to_sos");
										intent.putExtra("transp", "4");
										intent.putExtra("tosos", "" + sos.id);
										getApplicationContext().startService(intent);
										System.gc();
										dialog.dismiss();
									}
								}
							});
							btnGoNo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isOnline()) {
										Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
										intent.putExtra("requestType", "go_to_sos");
										intent.putExtra("transp", "0");
										intent.putExtra("tosos", "" + sos.id);
										getApplicationContext().startService(intent);
										System.gc();
										dialog.dismiss();
									}
								}
							});
							dialog.show();
					}
				}catch(Exception e){}
			}
		});
	}


	/**
	 * Returns whether a network is connected. When not, it also shows an alert, so a caller needs
	 * no message of its own; the OK button only closes the alert.
	 */
	public boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		boolean isOnline = netInfo != null && netInfo.isConnected();

		if(!isOnline) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.alert_mes_no_internet))
					.setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								int pid = android.os.Process.myPid();  //Get ID of this app's process
						}})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		}
		return isOnline;
	}

	private boolean isPackageExisted(String targetPackage){
		boolean isExist = false;
		PackageManager pm = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a missing package, which leaves
			// isExist false.
			PackageInfo info = pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
			if (info != null){isExist = true;}
		}
		catch(PackageManager.NameNotFoundException e) {}
		return isExist;
	}

	/**
	 * Returns false, and selectedMessageId returns 0, while the list or its adapter is not there
	 * yet.
	 */
	boolean hasSelectedMessages() {
		if (rvMessages != null) {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) return adapter.hasSelectedItem();
		}
		return false;
	}

	long selectedMessageId() {
		if (rvMessages != null) {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) return adapter.selectedMessageId();
		}

		return 0;
	}

	/**
	 * Clearing the selection always collapses the bottom menu, which belongs only to a selected
	 * message.
	 */
	void unselectAllMessages() {
		if (rvMessages != null) {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) {
				adapter.unselectAll();
				HideBottomMenu();
			}
		}
	}

	void deleteMessagesFrom(long phone) {
		if (rvMessages != null) {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) {
				adapter.deleteMessagesFrom(phone);
			}
		}
	}

	/**
	 * A message with phone 0 has no author to check, so the menu opens at once with result 0,
	 * which hides the author button. Otherwise "check_message_author" is sent with the id and
	 * position, and onReceiveResult opens the menu only if that message is still selected.
	 */
	void selectMessage(Message message, int position) {
		Log.e("6666ac","selectMessage(id="+message.id+",pos="+position+")");
		if (rvMessages != null) {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) {
				adapter.selectItem(position);
			}
		}

		if(message.phone==0) ShowBottomMenu(message,position,0,0,"0","",0L,0.0,0.0);
		else {
			if (isOnline()) {
				Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
				intent.putExtra("receiver", mReceiver);
				intent.putExtra("requestType", "check_message_author");
				intent.putExtra("id", message.id);
				intent.putExtra("position", position);
				getApplicationContext().startService(intent);
			}
		}
	}

	void InitTopMenu() {
		LinearLayout llChatTopMenu = (LinearLayout) findViewById(R.id.chatTopMenu);
		// The top SOS menu shows for conversations with a negative id and a status below 2, the
		// same test that gives them a red row in ConvAdapter.
		if(!pref.getNewUnregistered() && currentConv!=null && currentConv.id<0 && currentConv.status<2) llChatTopMenu.setVisibility(View.VISIBLE);
		else llChatTopMenu.setVisibility(View.GONE);
	}
	/**
	 * Called again for each selection; the listeners are rebuilt each time so they capture this
	 * message and its author data. authorCheckResult chooses which author actions appear, and
	 * phone, name, accepted, x and y come from the check answer.
	 */
	void ShowBottomMenu(final Message message, final int position, final int authorCheckResult, final long phone, final String profileid, final String name, final Long accepted, final Double x, final Double y) {

		Log.e("6666ca", "ShowBottomMenu ch="+authorCheckResult);
		if (message == null) return;

		final LinearLayout llChatBottomMenu = (LinearLayout) findViewById(R.id.chatBottomMenu);
		if (llChatBottomMenu == null) return;

		ImageButton btnCopyMessage = (ImageButton) findViewById(R.id.btnCopyMessage);
		ImageButton btnDeleteMessage = (ImageButton) findViewById(R.id.btnDeleteMessage);
		ImageButton btnMessageAuthor = (ImageButton) findViewById(R.id.btnMessageAuthor);
		if (btnCopyMessage == null || btnDeleteMessage == null || btnMessageAuthor == null) return;

		btnCopyMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("6666ca", "btnCopyMessage.onClick");
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				String copied;
				// A picture copies its image link, a location copies a maps link with y and x, and
				// any other type copies the conversation name, author, time and text on separate
				// lines.
				if(message.type==1){
					copied="https://www.ridechat.example/media/norm/"+message.uploadId+".jpg";
				}
				else if(message.type==2){
						copied="https://maps.google.com/maps?q="+message.y+","+message.x;
				}
				else copied = "RideChat\n" + currentConv.name + "\n" + message.name + " " + message.getTimeInfoCreated() + "\n" + message.body;

// Creates a new text clip to put on the clipboard
				ClipData clip = ClipData.newPlainText("RideChat message", copied);

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_copied),Toast.LENGTH_LONG).show();

// Set the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
				unselectAllMessages();
			}
		});

		// Deleting on the server is offered to admins only; the message leaves the list when the
		// delete broadcast comes back.
		if (pref.getAdmin() > 0)
			btnDeleteMessage.setVisibility(View.VISIBLE);
		else
			btnDeleteMessage.setVisibility(View.GONE);

		btnDeleteMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline()) {
					Log.e("6666ca", "btnDeleteMessage.onClick");
					Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
					intent.putExtra("requestType", "del_chat_by_id");
					intent.putExtra("id", message.id);
					getApplicationContext().startService(intent);

					unselectAllMessages();
				}
			}
		});

		// Result 0 hides the author button; 1, 4, 5 and 6 show it. The other results never reach
		// this method, because onReceiveResult handles 2 and 3 itself.
		if (authorCheckResult == 0) {
			btnMessageAuthor.setVisibility(View.GONE);
		}
		else {
			btnMessageAuthor.setVisibility(View.VISIBLE);
		}
		btnMessageAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("6666ca", "btnMessageAuthor.onClick");
				unselectAllMessages();

				final Dialog dialog;
				dialog = new Dialog(ActChat.this);
				dialog.setContentView(R.layout.dialog_message_author);
				dialog.setTitle("");

				SimpleDraweeView imageAvatar = (SimpleDraweeView) dialog.findViewById(R.id.messAuthDlgAvatar);
				imageAvatar.setImageURI(Uri.parse(URLS.server("https://www.ridechat.example/get_avatar.php?p=" + phone)));

				TextView tvTitle = (TextView) dialog.findViewById(R.id.messAuthDlgName);
				tvTitle.setText(name);

				TextView tvStatus = (TextView) dialog.findViewById(R.id.messAuthDlgStatus);
				if (tvStatus != null) {
					// Result 4 shows the friend_since text with a date, 5 and 6 show a sent or
					// received request with date and time, and any other result shows no status.
					if (authorCheckResult==4) {
						tvStatus.setText(getApplicationContext().getResources().getString(R.string.friend_since, getDate(accepted)));
					} else if (authorCheckResult==5) {
						tvStatus.setText(getApplicationContext().getResources().getString(R.string.friend_request_sent_full, getDateTime(accepted)));
					} else if (authorCheckResult==6) {
						tvStatus.setText(getApplicationContext().getResources().getString(R.string.friend_request_received_full, getDateTime(accepted)));
					} else {
						tvStatus.setText("");
					}

					Button addButton = (Button) dialog.findViewById(R.id.btnAuthDlgAccept);
					  // The main button depends on the result: 1 sends "friend_new", 4 opens the
					  // author's position on the map, 6 sends "friend_request_accept", and for
					  // other results it is hidden.
					  if (authorCheckResult==1) {
						addButton.setText(getApplicationContext().getResources().getString(R.string.friend_add));
						addButton.setVisibility(View.VISIBLE);
						addButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isOnline()) {
									Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
									intent.putExtra("requestType", "friend_new");
									intent.putExtra("friendphone", String.valueOf(phone));
									intent.putExtra("pattern", "");
									startService(intent);

									unselectAllMessages();
									dialog.dismiss();} 
								}
						});
					}else if (authorCheckResult==4) {
							addButton.setText(getApplicationContext().getResources().getString(R.string.reg_btn_map));
						addButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_map,0,0,0);
						addButton.setVisibility(View.VISIBLE);
						addButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActChat.this.finish();

								Intent i = new Intent(getApplicationContext(), ActMap.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								// x and y are boxed Doubles that onReceiveResult sets to 0.0 when
								// the answer has no coordinates, so the casts never unbox null.
								i.putExtra("friendy", (double) y);
								i.putExtra("friendx", (double) x);
								System.gc();
								ActChat.this.startActivity(i);
								dialog.dismiss();
							}
						});
					} else if (authorCheckResult==6) {
						addButton.setText(getApplicationContext().getResources().getString(R.string.friend_request_accept));
						addButton.setVisibility(View.VISIBLE);
						addButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isOnline()) {
									Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
									intent.putExtra("requestType", "friend_request_accept");
									intent.putExtra("friendphone", String.valueOf(phone));
									startService(intent);

									unselectAllMessages();
									dialog.dismiss();} 
								}
						});
					} else {
						addButton.setVisibility(View.GONE);
					}

					Button rejectButton = (Button) dialog.findViewById(R.id.btnAuthDlgReject);
					// The second button is unfriend for 4, and for 5 or 6 a
					// "friend_request_reject" whose "isforeign" is 0 for the user's own request
					// and 1 for one received.
					if (authorCheckResult==4) {
						rejectButton.setText(getApplicationContext().getResources().getString(R.string.button_unfriend));
						rejectButton.setVisibility(View.VISIBLE);
						rejectButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isOnline()) {
									Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
									intent.putExtra("requestType", "friend_delete");
									intent.putExtra("friendphone", String.valueOf(phone));
									startService(intent);

									unselectAllMessages();
									dialog.dismiss();} 
								}
						});
					} else if (authorCheckResult == 5) {
						rejectButton.setText(getApplicationContext().getResources().getString(R.string.friend_request_mycancel));
						rejectButton.setVisibility(View.VISIBLE);
						rejectButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isOnline()) {
									Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
									intent.putExtra("requestType", "friend_request_reject");
									intent.putExtra("friendphone", String.valueOf(phone));
									intent.putExtra("isforeign","0");
									startService(intent);

									unselectAllMessages();
									dialog.dismiss(); }
								}
						});
					}
					else if (authorCheckResult == 6) {
						rejectButton.setText(getApplicationContext().getResources().getString(R.string.friend_request_reject));
						rejectButton.setVisibility(View.VISIBLE);
						rejectButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isOnline()) {
									Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
									intent.putExtra("requestType", "friend_request_reject");
									intent.putExtra("friendphone", String.valueOf(phone));
									intent.putExtra("isforeign","1");
									startService(intent);

									unselectAllMessages();
									dialog.dismiss();} 
								}
						});
					} else {
						rejectButton.setVisibility(View.GONE);
					}

					// Blocking also drops every message from that phone in the list at once,
					// without waiting for the server.
					Button blockButton = (Button) dialog.findViewById(R.id.btnAuthDlgBlock);
					blockButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isOnline()) {
								Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
								intent.putExtra("requestType", "block_user");
								intent.putExtra("blockphone", String.valueOf(phone));
								intent.putExtra("pattern", "");
								startService(intent);

								deleteMessagesFrom(message.phone);

								unselectAllMessages();
								dialog.dismiss(); }
							}
					});
				}
				dialog.show();
			}
		});

		// Measures the natural height first, then starts from 1 pixel and grows to it; the
		// duration equals the height in dp, so 144 px at density 3 takes 48 ms.
		llChatBottomMenu.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int targetHeight = llChatBottomMenu.getMeasuredHeight();

		llChatBottomMenu.getLayoutParams().height = 1;
		llChatBottomMenu.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height goes back to WRAP_CONTENT, so the menu resizes with
				// its content afterwards.
				llChatBottomMenu.getLayoutParams().height = interpolatedTime == 1
						? LinearLayout.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
				llChatBottomMenu.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

// Expansion speed of 1dp/ms
		a.setDuration((int)(targetHeight / llChatBottomMenu.getContext().getResources().getDisplayMetrics().density));
		llChatBottomMenu.startAnimation(a);
	}
	/**
	 * Shrinks the menu from its measured height to nothing and makes it GONE on the last frame;
	 * the next ShowBottomMenu sets the height again from 1.
	 */
	void HideBottomMenu() {
		final LinearLayout llChatBottomMenu = (LinearLayout) findViewById(R.id.chatBottomMenu);
		if (llChatBottomMenu == null) return;

		llChatBottomMenu.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int initialHeight = llChatBottomMenu.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					llChatBottomMenu.setVisibility(View.GONE);
				}else{
					// With 150 px measured, halfway through the animation the height is 150 - 75 =
					// 75 px.
					llChatBottomMenu.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					llChatBottomMenu.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

// Collapse speed of 1dp/ms
		a.setDuration((int)(initialHeight / llChatBottomMenu.getContext().getResources().getDisplayMetrics().density));
		llChatBottomMenu.startAnimation(a);

	}

	/**
	 * Dispatches the single send button by state: MENU opens the attachment menu, MENU_OPENED
	 * closes it, SEND sends the text, and IN_ANIMATION does nothing.
	 */
	protected void onSendMenuButtonClicked() {
		if (buttonType == ButtonType.MENU) {
			onButtonMenuClicked();
		} else if (buttonType == ButtonType.MENU_OPENED) {
			closeMenuByButton();
		} else if(buttonType == ButtonType.SEND) {
			onButtonSendClicked();
		}
	}

	private void onButtonMenuClicked() {
		if (buttonType == ButtonType.IN_ANIMATION) {
			return;
		}
		// Input is locked and the state is IN_ANIMATION until onMenuOpened sets MENU_OPENED, so a
		// second tap during the opening animation is ignored.
		etMessage.setEnabled(false);
		buttonType = ButtonType.IN_ANIMATION;
		menuManager.openMenu(btnSend);

		findViewById(R.id.viewForMenuBehind).setVisibility(View.VISIBLE);
	}

	protected void onButtonSendClicked() {
		// Text is trimmed and blank lines are removed. Whitespace-only text sends nothing. The
		// etMessageTextWatcher uses the same rule to choose the icon.
		String body = etMessage.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
		// For example, "  hi\n\n  " becomes "hi" and is sent, while "  \n " becomes empty and
		// nothing happens.
		if (body.length() != 0) {
			// send message
			try{((Vibrator) ActChat.this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);}catch (Exception e){}

			sendMessage(0, body);

			hideSoftKeyboard();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the toolbar shows only the up arrow, which onOptionsItemSelected
		// maps to back.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				// Hides the keyboard only if a view has focus, since the window token comes from
				// that view.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		Log.e("6666ac","Chat - onResume()");

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(435345);
		
		IntentFilter intFiltChat = new IntentFilter("BROADCAST_CHAT");
		// The three receivers live from here until onPause, which unregisters them again, so
		// broadcasts reach this screen only while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(chatBroadcastReceiver, intFiltChat);
		IntentFilter intFiltDelChat = new IntentFilter("BROADCAST_DELETE_CHAT");
		LocalBroadcastManager.getInstance(this).registerReceiver(chatDelBroadcastReceiver, intFiltDelChat);
		IntentFilter intFiltSOS = new IntentFilter("BROADCAST_SOS");
		LocalBroadcastManager.getInstance(this).registerReceiver(sosBroadcastReceiver, intFiltSOS);

		hideSoftKeyboard();
        // Sets the send action from what the text field holds when the screen comes back.
        if(etMessage.getText().toString().trim().length()> 0){
        	sendButtonAction = ESendButtonAction.TEXT;
        }else{
        	sendButtonAction = ESendButtonAction.PICTURE;
        }
		boolean ok;
		// Same fallback as in onCreate: if reading the spinner throws, the stored chat room is
		// loaded from the database.
		try{
			if(currentConv==null) currentConv = (Conversation) convSpinner.getSelectedItem();
		}
		catch(Exception e){
			if (!pref.getNewUnregistered()) {
				do {
					try {
						currentConv = dbHelper.getConversation(pref.getChatRoom());
						ok = true;
					}catch (Exception ei) {
						Log.e("6666ac", "Exception ", ei);
						ok = false;
					}
				} while (!ok);
			}
		}

		// skip the reload right after returning from another activity
		if(returnedOnResult<System.currentTimeMillis()-1000) {

			// For example, onActivityResult at 5000 ms and onResume at 5300 ms give 5000 < 4300,
			// which is false, so the reload is skipped and a message just sent from the result is
			// not wiped by reloading.
			try {
				if (currentConv == null && !pref.getNewUnregistered()) {
					do {
						try {
							currentConv = dbHelper.getConversation(pref.getChatRoom());
							ok = true;
						}catch (Exception ei) {
							Log.e("6666ac", "Exception ", ei);
							ok = false;
						}
					} while (!ok);
				}
			} catch (Exception e) {
				Log.e("6666ca", "chatActivity.onResume exception ", e);
			}

			try {
				// Reloads conversations and selects the stored chat room, or index 0 if it is no
				// longer in the list.
				updateConversations(pref.getChatRoom());
			} catch (Exception e) {
				Log.e("6666ca", "chatActivity.onResume exception ", e);
			}
		}
		// An unregistered user sees only one fixed message from phone 1 that asks them to
		// register, in place of real messages.
		if(pref.getNewUnregistered()){
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null) {
				adapter.clear();
			Message m = new Message(0, 0, 0, 1, "RideChat", getResources().getString(R.string.mess_register_chat) , "", System.currentTimeMillis(), 0, false,0,0,0,0,0,0.0,0.0,"");
			adapter.add(m);
		}}
		// Tells the rest of the app the chat is on screen; onStop and onDestroy set it back to
		// false.
		pref.setChatOpen(true);
	}
	
	@Override
	protected void onStop() {
		pref.setChatOpen(false);
		Log.e("6666ac","Chat - onStop()");
		if(currentConv==null) currentConv = (Conversation) convSpinner.getSelectedItem();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(435345);
		try{
		// Each receiver is unregistered in its own try block, so a failure on one does not skip
		// the others; onPause and onDestroy repeat the same three calls.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatDelBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}

		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(currentConv==null) currentConv = (Conversation) convSpinner.getSelectedItem();

		if(currentConv!=null){
			try {
				// Leaving the screen marks the open conversation read, both on the server side and
				// in the list.
				markConvRead(currentConv.id);
			}catch (Exception e) {
				Log.e("6666ac", "Exception ", e);
			}
		}

		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatDelBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
	}

	@Override
	public void onDestroy(){
		pref.setChatOpen(false);
		if(currentConv==null) currentConv = (Conversation) convSpinner.getSelectedItem();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(435345);

		try {
			// Only a registered user's conversation is marked read here, since markConvRead would
			// otherwise only update the list, which is being destroyed.
			if (!pref.getNewUnregistered() && currentConv != null) {
				markConvRead(currentConv.id);
			}
		}catch (Exception e) {
			Log.e("6666ac", "Exception ", e);
		}

		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatDelBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);}
		catch (Exception e){
			Log.e("6666ac", "Exception ", e);
		}
		Log.e("6666ac","Chat - onDestroy()");
		super.onDestroy();
	}

	/**
	 * Replaces the list with at most 1000 stored messages of the conversation, retrying until the
	 * load succeeds, then hides any progress, updates the top menu, clears the selection and
	 * scrolls to the last message.
	 */
	private void getMessages(Long convId) {
		ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
		adapter.clear();
		if (!pref.getNewUnregistered()) {
			boolean ok;
			do {
				try {
					adapter.reload(dbHelper.getMessages(convId, 1000));
					ok=true;
				}catch (Exception e) {
					Log.e("6666ac", "Exception ", e);
					ok=false;
				}
			} while (!ok);
		}
		handleProgress(false);
		InitTopMenu();
		unselectAllMessages();
		rvMessages.scrollToPosition(adapter.getItemCount() - 1);
	}

	/**
	 * Sends "internal:markConvRead" to the service for registered users; the adapter is marked
	 * all-read locally in every case.
	 */
	private void markConvRead(long convId){
		if (!pref.getNewUnregistered()) {
			Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
			intent.putExtra("requestType", "internal:markConvRead");
			intent.putExtra("convId", convId);
			getApplicationContext().startService(intent);
			Log.e("6666chat_act", "internal:markConvRead("+convId+") sent");
		}
		((ChatRVAdapter) rvMessages.getAdapter()).markAllRead();

	}

	/**
	 * Opens a picture message from a per-conversation folder in public Pictures, named by upload
	 * id. A file already saved is handed to the media scanner and viewed; otherwise it is
	 * downloaded first, with a cancellable progress dialog.
	 */
	private void downloadAndShowImage(Message m) {
		Log.e("6666ca","downloadAndShowImage");
		Conversation c = (Conversation) convSpinner.getSelectedItem();

		// The conversation name becomes part of the folder path, so each conversation keeps its
		// own pictures.
		final String dirPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.getAbsolutePath()+"/RideChat/"
				+c.name+"/";

		final String filePath= dirPath+m.uploadId+".jpg";
		File saveDir = new File(dirPath);
		if (!saveDir.exists()) {
			Boolean res=saveDir.mkdirs();
			Log.e("6666ca","dir creation result="+res);
		}

		final File savePic = new File(filePath);
		if(!savePic.exists()) {
			Log.e("6666ca","downloadAndShowImage file not exists "+savePic.getAbsolutePath());
			Boolean res=savePic.delete();
			Log.e("6666ca","file deletion result="+res);

			final ProgressDialog mProgressDialog;

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);

			// Anonymous subclass that adds the wake lock, the progress dialog and opening the file
			// to the plain download in DownloadTask.
			final DownloadTask downloadTask = new DownloadTask(this) {
				@Override
				protected void onPreExecute() {
					try {
					super.onPreExecute();
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					// The wake lock keeps the CPU running until onPostExecute, or onCancelled for a
					// cancelled download, releases it, so a download with the screen off can finish.
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
					mWakeLock.acquire();
					mProgressDialog.show();
					}catch(Exception e){Log.e("6666chat", "downloadAndShowImage.onPreExecute exception ",e);}
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {
					try {
					super.onProgressUpdate(progress);
// if we get here, length is known, now set indeterminate to false
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setMax(100);
					mProgressDialog.setProgress(progress[0]);}catch(Exception e){Log.e("6666chat", "downloadAndShowImage.onProgressUpdate exception ",e);}
				}

				@Override
				protected void onPostExecute(String result) {
					try {
					mWakeLock.release();
					mProgressDialog.dismiss();
					// A non-null result is the error text from doInBackground and is shown as a
					// toast; null means the file is complete.
					if (result != null)
						Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
					else {

						ArrayList<String> toBeScanned = new ArrayList<String>(); //contains file path references of The files that are to be scanned
						toBeScanned.add(filePath);
						String[] toBeScannedStr = new String[toBeScanned.size()];
						toBeScannedStr = toBeScanned.toArray(toBeScannedStr);

// Tells the media scanner to scan files so that they can be made available to Java code in the media provider.
						MediaScannerConnection.scanFile(ActChat.this, toBeScannedStr, null, new MediaScannerConnection.OnScanCompletedListener()
						{
							@Override
							public void onScanCompleted(String path, Uri uri) {
// view the file: ACTION_VIEW described intent action to display the specified content
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(uri);
								ActChat.this.startActivity(intent);
							}
						});

					}
					}catch(Exception e){Log.e("6666chat", "downloadAndShowImage.onPostExecute exception ",e);}
				}

				@Override
				protected void onCancelled(String result) {
					try {
					mWakeLock.release();
					mProgressDialog.dismiss();
					}catch(Exception e){Log.e("6666chat", "downloadAndShowImage.onCancelled exception ",e);}
				}
			};

			// The first parameter is the URL and the second the destination path, the order
			// doInBackground reads them in.
			downloadTask.execute(URLS.server("https://www.ridechat.example/media/norm/" + m.uploadId + ".jpg"), filePath);

			// Cancelling the dialog cancels the task; doInBackground sees isCancelled in its loop,
			// stops, and its finally block deletes the partial file.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					downloadTask.cancel(true);
				}
			});
		}else{
			Log.e("6666ca","downloadAndShowImage file exists "+savePic.getAbsolutePath());

			ArrayList<String> toBeScanned = new ArrayList<String>(); //contains file path references of The files that are to be scanned
			toBeScanned.add(filePath);
			String[] toBeScannedStr = new String[toBeScanned.size()];
			toBeScannedStr = toBeScanned.toArray(toBeScannedStr);

// Tells the media scanner to scan files so that they can be made available to Java code in the media provider.
			MediaScannerConnection.scanFile(this, toBeScannedStr, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri) {
// view the file: ACTION_VIEW described intent action to display the specified content

					try {
						// NO_HISTORY keeps the viewer out of the back stack; a missing viewer only
						// shows a toast.
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						ActChat.this.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(ActChat.this,
								getResources().getString(R.string.no_viewer),
								Toast.LENGTH_LONG).show();
					}
				}
			});

		}
	}

	/**
	 * Adds the message to the list at once and sends "chat_send" to the service; nothing happens
	 * offline. Type 0 is text, 1 a picture and 2 a location, the last two with JSON bodies.
	 */
	protected void sendMessage(int messType, String body) {
		if (isOnline()) {
			etMessage.setText("");


			Long convId;
			convId =((Conversation) convSpinner.getSelectedItem()).id;

			Long curTime = System.currentTimeMillis();
			// The local id is the current time followed by the last two digits of the own number:
			// 1234567890123 and a number ending in 67 give 123456789012367. The number needs at
			// least two characters.
			Long localId = Long.parseLong(curTime + pref.getMobileNumber().substring(pref.getMobileNumber().length() - 2));
			long uploadId = 0L;
			int twidth = 0;
			int theight = 0;
			long normSize = 0L;
			// The stored position is the default for every message; only a location message
			// replaces it with the coordinates from its body.
			double x = Double.parseDouble(pref.getX());
			double y = Double.parseDouble(pref.getY());
			String adr="";
			// A picture body must hold id, th, tw and s; a location body also holds x, y and a. A
			// parse error is only logged and the message still goes out with the default values.
			if (messType == 1) {
				try {
					Log.e("6666ca", "sendMessage body=" + body);
					JSONObject jo = new JSONObject(body);
					uploadId = jo.getLong("id");
					theight = jo.getInt("th");
					twidth = jo.getInt("tw");
					normSize = jo.getLong("s");
				} catch (Exception e) {
					Log.e("6666ca", "exception ", e);
				}
			}
			if (messType == 2) {
				try {
					Log.e("6666ca", "sendMessage body=" + body);
					JSONObject jo = new JSONObject(body);
					uploadId = jo.getLong("id");
					theight = jo.getInt("th");
					twidth = jo.getInt("tw");
					normSize = jo.getLong("s");
					x= jo.getDouble("x");
					y= jo.getDouble("y");
					adr= jo.getString("a");
				} catch (Exception e) {
					Log.e("6666ca", "exception ", e);
				}
			}else{adr="";}

			// The list entry uses the negated local id, which the "chat_send" answer finds again
			// through updateLocalId on success or deleteId(-localId) on failure.
			Message m = new Message(-localId, convId, 1, Long.parseLong(pref.getMobileNumber()), pref.getUserName(), body, "", curTime, messType, true, localId, uploadId,twidth,theight,normSize,x,y,adr );

			((ChatRVAdapter) rvMessages.getAdapter()).add(m);
			rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);
			Log.e("6666ca", "mSendButtonListener calling chat_send");

			Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("requestType", "chat_send");
			intent.putExtra("requestId", "28101");
			intent.putExtra("conv", String.valueOf(convId));
			intent.putExtra("created", curTime);
			intent.putExtra("localid", localId);
			intent.putExtra("body", body);
			intent.putExtra("type", messType);

			if (!pref.getNewUnregistered()) getApplicationContext().startService(intent);
		}
	}

	/**
	 * Fades the button out over 100 ms, swaps the icon to send or paperclip, and fades it back in
	 * over 100 ms; a request for send while already in SEND does nothing.
	 */
	private void animateSendButton(final boolean toSend) {
		if (toSend && buttonType == ButtonType.SEND) {
			return;
		}

		if (toSend) {
			buttonType = ButtonType.SEND;
		} else {
			buttonType = ButtonType.MENU;
		}

		AnimUtils.fade(btnSend, 1f, 0f, 100, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (toSend) {
					btnSend.setImageResource(R.drawable.ic_send_text_offline);
				} else {
					btnSend.setImageResource(R.drawable.ic_paperclip_grey600_48dp);
				}
				AnimUtils.fade(btnSend, 0f, 1f, 100, null);
			}
		});
	}

	/**
	 * Works like onButtonMenuClicked in reverse: IN_ANIMATION blocks taps until onMenuClosed sets
	 * MENU.
	 */
	private void closeMenuByButton() {
		if (buttonType == ButtonType.IN_ANIMATION) {
			return;
		}
		buttonType = ButtonType.IN_ANIMATION;
		menuManager.closeMenu();
	}

	/**
	 * With the permission granted, the camera or gallery code opens the photo preview at once.
	 * Without it, a rationale dialog with a settings button is shown if the system asks for one,
	 * and otherwise the permission is requested with the same code for onRequestPermissionsResult.
	 */
	private void checkPermissions(int requestCode) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_STORAGE_PERMISSION_FROM_CAMERA_PRESSED:
					ActPhotoPreview.startCameraPhotoPreviewActivity(this);
					break;
				case REQUEST_STORAGE_PERMISSION_FROM_GALLERY_PRESSED:
					ActPhotoPreview.startGalleryPhotoPreviewActivity(this);
					break;
			}
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.storage_access_needed).setCancelable(false);
					builder.setNeutralButton(getResources().getString(R.string.to_settings), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							System.gc();
							startActivity(intent);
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
				} catch (Exception e) {
					Log.e("6666UpU", "ActUserInfo.checkPermissions can't show dialog ", e);
				}
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.e("6666ma", "onRequestPermissionsResult- requestCode=" + requestCode);

		// The current permission state is read instead of grantResults, and the same request code
		// picks what to open. A refusal shows the dialog that leads to the app's settings page.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_STORAGE_PERMISSION_FROM_CAMERA_PRESSED:
					ActPhotoPreview.startCameraPhotoPreviewActivity(this);
					break;
				case REQUEST_STORAGE_PERMISSION_FROM_GALLERY_PRESSED:
					ActPhotoPreview.startGalleryPhotoPreviewActivity(this);
					break;
			}
		} else {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.storage_access_needed).setCancelable(false);
				builder.setNeutralButton(getResources().getString(R.string.to_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						System.gc();
						startActivity(intent);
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
			} catch (Exception e) {
				Log.e("6666UpU", "ActUserInfo.onRequestPermissionsResult can't show dialog ", e);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Recording the time lets the onResume that follows within a second skip its reload.
		returnedOnResult=System.currentTimeMillis();
		Log.e("6666ca", "onActivityResult requestCode=" + requestCode + " resultcode=" + resultCode+"///////////////////////////");
		// Code 3 carries an uploaded picture's JSON under "image_uploaded" and is sent as a type 1
		// message; code 351 is the location screen's "result", sent as type 2.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras().containsKey("image_uploaded")) {
					String result = data.getStringExtra("image_uploaded");
					Log.e("6666ca", "onActivityResult result=" + result);
					sendMessage(1, result);
				}
			}
		}
		if (requestCode == 351) {
			if (resultCode == RESULT_OK) {
				try {
					String result = data.getStringExtra("result");
					Log.e("6666ca", "onActivityResult351 result=" + result);
					sendMessage(2, result);

				} catch (Exception e) { Log.e("6666ca", "exception ", e); }
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the open attachment menu, then clears a selected message, and only
		// then leaves the screen.
		if (buttonType == ButtonType.MENU_OPENED) {
			closeMenuByButton();
		} else {
			ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
			if (adapter != null && adapter.hasSelectedItem()) {
				adapter.unselectAll();
				HideBottomMenu();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Handles the service results: code 0 means running and is only logged, 1 means finished and
	 * is dispatched on "requestType", and 2 means error.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		Log.e("6666ca", "ActChat.onReceiveResult resultCode=" + resultCode);
		System.gc();
		String requestType;

		switch (resultCode) {
			case 0: // running
				Log.e("6666ca", "ActChat.onReceiveResult (running)");
				break;
			case 1: // finished
				String results = resultData.getString("result");
				requestType=resultData.getString("requestType");

				Log.e("6666ca", "ActChat.onReceiveResult "+requestType+"(finished)");
				if (requestType != null) {

					switch (requestType) {

						case "get_chat_max": {
							try {

								JSONObject jo = new JSONObject(results);
								String status = jo.getString("st");
								Log.e("6666ca", "ActChat.onReceiveResult "+requestType+" st= " + status);

								// A server error here is only logged; the local list is still
								// compared and refreshed below.
								if (status.equals("-1")) {
									Log.e("6666ca", "ActChat ("+requestType+") st=-1 (Ошибка сервера)");
								}

								Log.e("6666ca","long convSel1="+currentConv.id);

								// For an unregistered user newConvList stays null, which counts as
								// a change and empties convList.
								ArrayList<Conversation> newConvList = null;
								if (!pref.getNewUnregistered()) {
									do {
										try {
											newConvList = dbHelper.getConversations();
										}catch (Exception e) {
											Log.e("6666ac", "Exception ", e);
											newConvList = null;
										}
									} while (newConvList == null);
								}

								// The lists count as equal when their sizes match and every new
								// conversation matches some old one on id, unread, created,
								// status, name and type. One unread count going from 2 to 3 finds
								// no match, so the spinner is reloaded.
								boolean equal = true;
								if (newConvList != null && newConvList.size()==convList.size()) {
									for (int i = 0; i < newConvList.size(); i++) {
										Conversation newConvElement = newConvList.get(i);
										int ind = -1;
										for (int j = 0; j < newConvList.size(); j++) {
											Conversation oldConvElement = convList.get(j);
// comparing elements for equality
											{
												if (newConvElement.id == oldConvElement.id &&
														newConvElement.unread == oldConvElement.unread &&
														newConvElement.created.equals(oldConvElement.created) &&
														newConvElement.status == oldConvElement.status &&
														newConvElement.name.equals(oldConvElement.name) &&
														newConvElement.type == oldConvElement.type
														) {
													ind = j;
													break;
												}
											}
										}
										if (ind == -1) {
											equal = false;
											break;
										}
									}
								} else {
									equal = false;
								}


								if (!equal) {
									// lists aren't equal
									convList.clear();
									if (newConvList != null) {
										convList.addAll(newConvList);
									}
									if (convAdapter == null) {
										convAdapter = new ConvAdapter(this, convList);
										convSpinner.setAdapter(convAdapter);
									}
									convAdapter.notifyDataSetChanged();
									// Reselects the current conversation after the refill, so the
									// spinner does not jump to the first item.
									updateConversations(currentConv.id);
								}


								rvMessages.scrollToPosition(rvMessages.getAdapter().getItemCount() - 1);
								Log.e("6666ca","long convSel2="+currentConv.id);

							} catch (Exception e) {
								Log.e("6666ca", "ActChat "+requestType+"(finished) exception=", e);
							}
						}
						break;
						case "check_message_author": {
							try {
								Log.e("6666ca","ActChat.onReceiveResult res=" + results);

								JSONObject jo = new JSONObject(results);
								if (jo.has("st")) {
									String status = jo.getString("st");
									Log.e("6666ca", "ActChat.onReceiveResult "+requestType+" st= " + status);
									if (status.equals("0")) {
										if (jo.has("ch") && jo.has("position")) {
											int checkResult = jo.getInt("ch");
											int position = jo.getInt("position");
											if (rvMessages != null) {
												ChatRVAdapter adapter = (ChatRVAdapter) rvMessages.getAdapter();
												if (adapter != null) {
													// The answer carries the position that was sent; it
													// applies only if that row still holds the selected
													// message, so a late answer for an earlier selection
													// is dropped and clears the selection.
													Message message = adapter.getMessageAtPosition(position);
													if (message != null) {
														long selId = selectedMessageId();
														if (message.id == selId) {
															// Results 0, 1, 4, 5 and 6 open the bottom menu with
															// the author data, taking the message's own phone
															// and name when the answer leaves them out; 2
															// removes this message and 3 removes all messages
															// from its author.
															if (checkResult == 0 || checkResult == 1|| checkResult==4 || checkResult==5|| checkResult==6) {

																long phone;
																if (jo.has("phone")) phone = jo.getLong("phone");
																else phone = message.phone;

																String profileid;
																if (jo.has("profileid")) profileid = jo.getString("profileid");
																else profileid = "0";

																String name;
																if (jo.has("name")) name = jo.getString("name");
																else name = message.name;

																Long accepted;
																if (jo.has("accepted")) accepted = jo.getLong("accepted");
																else accepted = 0L;

																Double x;
																if (jo.has("x")) x = jo.getDouble("x");
																else x = 0.0;

																Double y;
																if (jo.has("y")) y = jo.getDouble("y");
																else y = 0.0;

																adapter.selectItem(position);

																ShowBottomMenu(message, position, checkResult, phone, profileid, name, accepted,x,y);
															}

															else if (checkResult == 2) {
																adapter.deleteMessagePosition(position, message.id);
															}
															else if (checkResult == 3) {
																adapter.deleteMessagesFrom(message.phone);
															}

														} else {
															Log.e("6666ca", "ActChat.onReceiveResult selected another message. getMessageAtPosition("+position+")=" + message.id+", selectedMessageId()="+selId);
															unselectAllMessages();
														}
													}
												}
											}
										}

									}
								}
							} catch (Exception e) {
								Log.e("6666ac", "Exception ", e);
							}
						}
						break;
						case "chat_send": {
							try {
								JSONObject jo = new JSONObject(results);
								if (jo.has("st")) {
									String status = jo.getString("st");
									Log.e("6666ca", "ActChat.onReceiveResult "+requestType+" st= " + status);

									// On success the spinner is refreshed and, if the message
									// belongs to the open conversation, its temporary id is
									// replaced by the server id.
									if (status.equals("0")) {
										long messId = jo.getLong("messid");
										long convId = jo.getLong("convid");
										long localId = jo.getLong("l");

										currentConv = (Conversation) convSpinner.getSelectedItem();
										updateConversations(currentConv.id);
										
										if (convId == currentConv.id) {
											((ChatRVAdapter) rvMessages.getAdapter()).updateLocalId(localId, messId);
										}
									} else {
										Log.e("6666ca", "ActChat ("+requestType+") st=" + status);

										// On st=-1 the temporary message is removed by its negated
										// local id and an error toast is shown; other non-zero
										// statuses are only logged.
										if (status.equals("-1")) {
											long localId = jo.getLong("local_id");

											((ChatRVAdapter) rvMessages.getAdapter()).deleteId(-localId);
											Toast.makeText(this, getResources().getString(R.string.error_sending), Toast.LENGTH_LONG).show();
										}
									}
								}
							} catch (Exception e) {
								Log.e("6666ca", "ActChat "+requestType+"(finished) exception=", e);
							}
						}
						break;

					}
				}
				break;
			case 2: // error
				try {
					String error = resultData.getString(Intent.EXTRA_TEXT);
					requestType = resultData.getString("requestType");
					if (requestType != null) {
						switch (requestType) {
							// Only "chat_get_earlier" errors are recognised, and they are only
							// logged.
							case "chat_get_earlier": {
								Log.e("6666ca", "ActChat.onErrorResponse" + error);
							}
							break;

						}
					}
				}catch(Exception e){
					Log.e("6666ca", "ActChat.exception", e);
				}
				break;
		}
	}

	/**
	 * Button state: MENU and SEND swap as text appears or goes; opening or closing the menu passes
	 * through IN_ANIMATION to MENU_OPENED or back to MENU.
	 */
	private ButtonType buttonType = ButtonType.MENU;
	private CustomEditText etMessage;
	private ImageButton btnSend;
	protected MenuManager menuManager;

	protected OnMenuManageListener onMenuManagerListener = new OnMenuManageListener() {
		@Override
		public void onMenuOpened() {
			// MenuManager calls these at the end of its animations, which ends the IN_ANIMATION
			// state set by the button handlers.
			buttonType = ButtonType.MENU_OPENED;
		}

		@Override
		public void onMenuClosed() {
			buttonType = ButtonType.MENU;
			// Typing and the menu backdrop are restored only after the menu has fully closed.
			etMessage.setEnabled(true);
			findViewById(R.id.viewForMenuBehind).setVisibility(View.GONE);
		}
	};

	protected OnMenuButtonsListener onMenuButtonsListener = new OnMenuButtonsListener() {
		@Override
		public void onCameraClicked() {
			// Permission handling opens the photo preview; its result comes back to
			// onActivityResult with request code 3.
			checkPermissions(REQUEST_STORAGE_PERMISSION_FROM_CAMERA_PRESSED);
			closeMenuByButton();
		}

		@Override
		public void onFileClicked() {

		}

		@Override
		public void onGalleryClicked() {
			checkPermissions(REQUEST_STORAGE_PERMISSION_FROM_GALLERY_PRESSED);
			closeMenuByButton();
		}

		@Override
		public void onLocationClicked() {
			// Request code 351 is the one onActivityResult reads as a location message.
			Intent intent = new Intent(ActChat.this, ActLocUpload.class);
			startActivityForResult(intent, 351);
			closeMenuByButton();
		}

		@Override
		public void onContactClicked() {
			closeMenuByButton();
		}

		@Override
		public void onVideoClicked() {
			closeMenuByButton();
		}

		@Override
		public void onAudioClicked() {
			closeMenuByButton();
		}


	};
	/**
	 * Request codes for storage permission, telling checkPermissions and
	 * onRequestPermissionsResult which action to run once access is granted.
	 */
	private final int REQUEST_STORAGE_PERMISSION_FROM_CAMERA_PRESSED=229;
	private final int REQUEST_STORAGE_PERMISSION_FROM_GALLERY_PRESSED = 230;
	private final int REQUEST_STORAGE_PERMISSION_FROM_MESSAGE_PRESSED = 231;

	private enum ButtonType {
		MENU,
		SEND, // text presented
		MENU_OPENED,
		IN_ANIMATION
	}

	private enum ESendButtonAction {
		TEXT,
		PICTURE,
		WAIT_TEXT,
		PREPARE_PICTURE,
		WAIT_PICTURE
	}

	/**
	 * Time of the last onActivityResult, or 0 from onCreate; onResume compares it with the clock
	 * to skip one reload.
	 */
	private long returnedOnResult;
	protected TextWatcher etMessageTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				// Uses the same trimming rule as onButtonSendClicked, so the button shows send
				// exactly when a tap would send something.
				int length = s.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length();
				animateSendButton(length != 0);
			}
		}
	};


	/**
	 * Each flag makes handleProgress skip exactly one call and then resets itself;
	 * doNotHideProgressNow is checked first.
	 */
	protected boolean doNotHideProgressNow=false;
	protected boolean doNotShowProgressNow=false;

	/**
	 * true replaces any showing dialog with a new one, false dismisses it; in both cases an
	 * exception is only logged.
	 */
	public void handleProgress(boolean showProgress) {
		if(doNotHideProgressNow) doNotHideProgressNow=false;
		else{if(doNotShowProgressNow) doNotShowProgressNow=false;
			else{
				try {
					if (showProgress) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog = null;
						}
						dialog = new SimpleProgressDialog(this);
						dialog.show();
					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = null;
					}
				}catch(Exception ex){
					Log.e("6666ac", "Exception ", ex);
				}
			}
		}
	}

	/**
	 * Reloads the conversations and selects the one with the given id. If id 55 is now at index 3,
	 * index 3 is selected; if it is gone, index 0 is selected; currentConv follows the spinner and
	 * is null for an empty list.
	 */
	private void updateConversations(long id) {
		Log.e("6666ca", "ActChat.updateConversations id="+id);
		// An unregistered user ends with an empty list and a spinner showing nothing.
		convList.clear();
		if (!pref.getNewUnregistered()) {
			boolean ok;
			do {
				try {
					convList.clear();
					convList.addAll(dbHelper.getConversations());
					ok=true;
				}catch (Exception e) {
					Log.e("6666ac", "Exception ", e);
					ok=false;
				}
			} while (!ok);
		}

		// select old conversation again
		int newIndex=0;
		for(int i=0;i<convList.size();i++){
			if(convList.get(i).id==id) {newIndex = i;break;}
		}
		Log.e("6666ca", "ActChat.updateConversations newIndex="+newIndex);

		// spListener is detached only around notifyDataSetChanged and attached again before
		// setSelection, which passes false to skip the animation.
		convSpinner.setOnItemSelectedListener(null);
		convAdapter.notifyDataSetChanged();
		convSpinner.setOnItemSelectedListener(spListener);
		convSpinner.setSelection(newIndex, false);

		currentConv = (Conversation) convSpinner.getSelectedItem();
	}


	private View.OnClickListener mIgnoreButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Cycles the ignore state 0, 1, 2, 0 with matching icons, refreshes the spinner and
			// sends "store_subscription" with the new state; it acts only when online and
			// registered.
			if(isOnline()){
				Log.e("6666ca", "mIgnoreButtonListener.onClick currentConvIgnored="+currentConvIgnored);
			if (!pref.getNewUnregistered())
			{

					if(currentConv==null) currentConv=(Conversation) convSpinner.getSelectedItem();

					if(currentConv!=null){
                    if (currentConvIgnored == 0) {
						convIgnoreButton.setImageResource(R.drawable.ic_volume_off_white_48dp);
						currentConv.ignored = 1;
						currentConvIgnored = 1;
					} else if (currentConvIgnored == 1) {
						convIgnoreButton.setImageResource(R.drawable.ic_close_octagon_white_48dp);
						currentConv.ignored = 2;
						currentConvIgnored = 2;
					} else {
						convIgnoreButton.setImageResource(R.drawable.ic_volume_high_white_48dp);
						currentConv.ignored = 0;
						currentConvIgnored = 0;
					}

						updateConversations(currentConv.id);

					Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
					intent.putExtra("receiver", mReceiver);
					intent.putExtra("requestType", "store_subscription");
					intent.putExtra("requestId", "28101");
					intent.putExtra("conv", String.valueOf(currentConv.id));
					intent.putExtra("status", currentConvIgnored);

					getApplicationContext().startService(intent);
				}
			}}
		}
	};

	private AdapterView.OnItemSelectedListener spListener;

	/**
	 * Downloads sParams[0] into the file at path sParams[1] on a background thread. doInBackground
	 * returns null on success or when cancelled, and an error text otherwise; a failed or cancelled
	 * download leaves no file. Subclasses must create and release mWakeLock, because this class
	 * never touches it.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Activity context taken in the constructor, used by the subclass for the power service
		 * and toasts.
		 */
		protected Context context;
		/**
		 * Created and released only by subclass callbacks, never inside DownloadTask itself.
		 */
		PowerManager.WakeLock mWakeLock;

		DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sParams) {
			InputStream input = null;
			OutputStream output = null;
			HttpsURLConnection connection = null;
			boolean done = false;
			try {
				URL url = new URL(sParams[0]);
				connection = (HttpsURLConnection) url.openConnection();
				connection.connect();


// expect HTTP 200 OK, so we don't mistakenly save error report
// instead of the file
				if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}


// this will be useful to display download percentage
// might be -1: server did not report the length
				int fileLength = connection.getContentLength();


// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(sParams[1]);

				// Copies in 4096-byte chunks and checks for cancellation before writing each one.
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
// allow canceling
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// Reached only after the last chunk is written; an early return, an error or a
				// cancellation leaves it false, so the finally block deletes the file.
				done = true;
			} catch (Exception e) {
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
				// A partial file would be taken for the picture on the next tap.
				if (!done)
					new File(sParams[1]).delete();

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}
	}

	private View.OnClickListener mSendButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// An unregistered user gets a dialog instead of sending. Registering clears the flag,
			// deletes the "mldb" database and restarts ActMain in a fresh task; cancel only closes
			// the dialog.
			if (pref.getNewUnregistered()) {

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActChat.this);

                TextView Msg = new TextView(ActChat.this);
                Msg.setText(getResources().getString(R.string.mess_register_chat_send_alert));
                Msg.setGravity(Gravity.CENTER_HORIZONTAL);

                builder.setView(Msg).setCancelable(false);

                builder.setTitle(R.string.reg_required);

                builder.setNeutralButton(R.string.reg_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(R.string.reg_btn_register, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        pref.setNewUnregistered(false);
                        ActChat.this.deleteDatabase("mldb");
                        Intent intent = new Intent(ActChat.this, ActMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        System.gc();
                        startActivity(intent);
                        finish();


                        dialog.cancel();
                    }
                });
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();

            } else {
                // For a registered user the tap goes to the state dispatch in
                // onSendMenuButtonClicked.
                onSendMenuButtonClicked();
            }
		}
	};

	/**
	 * Spinner adapter over convList. The closed view shows the name and description on a red or
	 * normal background; the drop-down row also shows the ignore icon and the unread badge.
	 */
	private class ConvAdapter extends ArrayAdapter<Conversation> {

		ConvAdapter(Context context, ArrayList<Conversation> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			// Each drop-down row is inflated new, so the visibility set below never carries over
			// from another conversation.
			View row = getLayoutInflater().inflate(R.layout.conv_sp_layout_drop, parent, false);

			Conversation conv = getItem(position);
			if (conv != null) {
				TextView tvName = (TextView) row.findViewById(R.id.tvConvName);
				tvName.setText(conv.name);

				TextView tvDesc = (TextView) row.findViewById(R.id.tvConvDesc);
				RelativeLayout rlOuter = (RelativeLayout) row.findViewById(R.id.rlOuter);
                // Conversations with a negative id and a status below 2 get the red background,
                // the same test used for the top SOS menu.
                if (conv.id < 0 && conv.status < 2){
                    rlOuter.setBackgroundColor(ContextCompat.getColor(ActChat.this,R.color.red_dark));
                } else {
                    rlOuter.setBackgroundColor(ContextCompat.getColor(ActChat.this,R.color.colorPrimary));
                }
                String sType;
                // Type -1 means no description; otherwise the created value is followed by the
                // type's name from sos_types, so type must be a valid index there.
                if(conv.type==-1) sType="";
                else sType= conv.created+" "+getResources().getStringArray(R.array.sos_types)[conv.type];
                tvDesc.setText(sType);
                if (sType.trim().length()==0)tvDesc.setVisibility(View.GONE);

				ImageView ignIcon = (ImageView) row.findViewById(R.id.convIgnInd);
				if (conv.ignored == 1) {
					ignIcon.setImageResource(R.drawable.ic_volume_off_white_36dp);
					ignIcon.setVisibility(View.VISIBLE);

					tvName.setTextColor(Color.parseColor("#999999"));
					tvDesc.setTextColor(Color.parseColor("#999999"));
				} else if (conv.ignored == 2) {
					ignIcon.setImageResource(R.drawable.ic_close_octagon_white_36dp);
					ignIcon.setVisibility(View.VISIBLE);

					tvName.setTextColor(Color.parseColor("#555555"));
					tvDesc.setTextColor(Color.parseColor("#555555"));
				} else {
					ignIcon.setVisibility(View.INVISIBLE);

					tvName.setTextColor(Color.parseColor("#ffffff"));
					tvDesc.setTextColor(Color.parseColor("#ffffff"));
				}

				TextView tvUnreadBadge = (TextView) row.findViewById(R.id.badge_unread_conv);
				// The unread badge is hidden for blocked conversations (ignored 2) and for counts
				// of zero or less.
				if (conv.ignored == 2) {
					tvUnreadBadge.setVisibility(View.INVISIBLE);
				} else {
					tvUnreadBadge.setText(String.valueOf(conv.unread));

					if (conv.unread <= 0) {
						tvUnreadBadge.setVisibility(View.INVISIBLE);
					} else {
						tvUnreadBadge.setVisibility(View.VISIBLE);
					}
				}
			}

			return row;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

// Get the view
			View row = convertView;
// If the view passed in was null, then this is the first time so
// inflate it
			if (convertView != null) {
				row = convertView;
			} else {
				row = getLayoutInflater().inflate(R.layout.conv_sp_layout, parent, false);
			}

// Get the item
			Conversation conv = getItem(position);

			if (conv != null) {
				RelativeLayout rlOuter = (RelativeLayout) row.findViewById(R.id.rlOuter);
                if (conv.id < 0 && conv.status < 2) {
                    rlOuter.setBackgroundResource(R.drawable.conv_spinner_background_red);
                } else {
                    rlOuter.setBackgroundResource(R.drawable.conv_spinner_background);
                }
                TextView tvName = (TextView) row.findViewById(R.id.tvConvName);
				tvName.setText(conv.name);

				TextView tvDesc = (TextView) row.findViewById(R.id.tvConvDesc);
                String sType;
                if(conv.type==-1) sType="";
                else sType= conv.created+" "+getResources().getStringArray(R.array.sos_types)[conv.type];
				tvDesc.setText(sType);
                // A reused row that once had an empty description is shown again.
                if (sType.trim().length()==0)tvDesc.setVisibility(View.GONE);
                else tvDesc.setVisibility(View.VISIBLE);

                if (conv.ignored == 1) {
					tvName.setTextColor(Color.parseColor("#999999"));
					tvDesc.setTextColor(Color.parseColor("#999999"));
				} else if (conv.ignored == 2) {

					tvName.setTextColor(Color.parseColor("#555555"));
					tvDesc.setTextColor(Color.parseColor("#555555"));
				} else {
					tvName.setTextColor(Color.parseColor("#ffffff"));
					tvDesc.setTextColor(Color.parseColor("#ffffff"));
				}
			}
			return row;
		}
	}

	/**
	 * Reads t as a 14-digit yyyyMMddHHmmss number and formats it as a short date; 0 or an
	 * unparseable value gives an empty string.
	 */
	public String getDate(long t){
		Log.e("6666ca", "getDate("+t+")");
		if (t==0) return "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		SimpleDateFormat df = new SimpleDateFormat("d MMM yy", Locale.getDefault());
		String output = "";
		try {
			Date date = sdf.parse(String.valueOf(t));
			output = df.format(date);
		} catch (Exception e){
		}
		return output;
	}

	public String getDateTime(long t){
		Log.e("6666ca", "getDateTime("+t+")");
		// Unlike getDate, 0 returns null here, while a value that fails to parse still gives an
		// empty string.
		if (t==0) return null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		SimpleDateFormat df = new SimpleDateFormat("d MMM yy, HH:mm", Locale.getDefault());
		String output = "";
		try {
			Date date = sdf.parse(String.valueOf(t));
			output = df.format(date);
		} catch (Exception e){
		}
		return output;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Logs the extras of the old intent, then setIntent makes the new intent the one getIntent
		// returns.
		Log.e("6666ca", "ActChat.onNewIntent"+getIntent().getExtras());
		super.onNewIntent(intent);
		setIntent(intent);
	System.gc();
	}

}
