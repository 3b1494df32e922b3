/*
 * Keeps the app's shared conversations, SOS alerts and messages in one SQLite database, reached
 * through a single shared helper instance. Shared conversations live in convers, and each SOS
 * alert in tsos is mirrored as a convers row whose _id is the negated alert id; incoming messages
 * wait in mess_new until marked read, then move to mess_old. Personal and group conversations are
 * rows in pers_convs, each owning a pair of tables, pmnew_N and pmold_N, named by the row's local
 * _id. Each method that opens the database first takes the same write lock, then opens, works,
 * closes and unlocks, so no two calls overlap. Cleanup through deleteOldMessages runs only outside
 * another method's locked section.
 */
package bg.fennevik.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import bg.fennevik.app.Conversation;
import bg.fennevik.app.Message;
import bg.fennevik.app.SOS;
import bg.fennevik.app.mess.PMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBhelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion. A
	 * new schema step needs its own oldVersion<N block there and the same column in onCreate,
	 * which builds fresh stores at the current version directly.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Set once by getInstance and never cleared, so the whole process shares one helper and,
	 * through it, one database object and one lock.
	 */
	private static DBhelper instance = null;
	
	/**
	 * Only the write lock is ever taken, by read methods as well as writers, so every database
	 * call is serialised against every other. rwl itself is used only to put isWriteLocked and
	 * isWriteLockedByCurrentThread into the log, which shows whether a call had to wait.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock w = rwl.writeLock();
	
	/**
	 * Private so that instances come only from getInstance; the file is named mldb, and the null
	 * factory selects the default cursor factory.
	 */
	private DBhelper(Context context) {
		super(context, "mldb", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.gc();
		// SQLite keeps foreign key enforcement per connection and off by default, so it is
		// switched on both here and on every later open in getWritableDatabase.
		db.execSQL("PRAGMA foreign_keys=ON;");
		// _id holds the server id for shared conversations and the negated tsos _id for SOS
		// conversations, as insertSOS writes them; status and ignored default to 0.
		db.execSQL("create table convers(" +
                   "_id     NUMBER PRIMARY KEY," +
				   "name TEXT," +
                   "addr   TEXT," +
				   "created TEXT," +
                   "type TEXT," +
                   "status NUMBER DEFAULT 0," +
				   "ignored  NUMBER DEFAULT 0" +
                   ");");
        // Read messages. ON DELETE CASCADE removes a conversation's rows here when its convers row
        // is deleted, as long as foreign keys are on for the connection.
        db.execSQL("create table mess_old(" +
                         "_id  NUMBER PRIMARY KEY," +
                         "conv_id  NUMBER," +
			             "my        NUMBER," +
                         "phone   NUMBER," +
                         "name         TEXT," +
			             "body     TEXT," +
			             "dist      TEXT," +
			             "created NUMBER," +
                         "message_type NUMBER," +
			             "local_id NUMBER," +
                         "upload_id NUMBER," +
				         "theight NUMBER," +
                         "twidth       NUMBER," +
			             "normsize NUMBER," +
                         "x         NUMBER," +
                         "y       NUMBER," +
                         "adr          TEXT," +
				         "FOREIGN KEY(conv_id) REFERENCES convers(_id) ON DELETE CASCADE" +
                         ");");
        // Same columns as mess_old. insertMessage keeps a message id in only one of the two
        // tables, and getMessages tags rows from this table as isnew 1.
        db.execSQL("create table mess_new(" +
                   "_id  NUMBER PRIMARY KEY," +
                   "conv_id  NUMBER," +
                   "my        NUMBER," +
                   "phone   NUMBER," +
                   "name         TEXT," +
			       "body     TEXT," +
                   "dist      TEXT," +
                   "created NUMBER," +
			       "message_type NUMBER," +
                   "local_id NUMBER," +
                   "upload_id NUMBER," +
			       "theight NUMBER," +
			       "twidth       NUMBER," +
                   "normsize     NUMBER," +
                   "x        NUMBER," +
			       "y         NUMBER," +
                   "adr          TEXT," +
                   "FOREIGN KEY(conv_id) REFERENCES convers(_id) ON DELETE CASCADE" +
                   ");");
        // SOS alerts keyed by alert id. Status 2 is what closeSOS writes; getActiveSOS and
        // getUnreadChat treat only 0 and 1 as active.
        db.execSQL("create table tsos(" +
                        "_id            NUMBER PRIMARY KEY," +
                        "type           NUMBER," +
                        "prof           TEXT," +
                        "name           TEXT," +
                        "conflict       NUMBER," +
                        "phone          NUMBER," +
                        "body           TEXT," +
                        "created        NUMBER," +
                        "x              NUMBER," +
                        "y              NUMBER," +
                        "addr           TEXT," +
                        "dist           TEXT," +
                        "status         NUMBER," +
						"going          NUMBER DEFAULT 0," +
						"need_transport NUMBER DEFAULT 0," +
						"need_people    NUMBER DEFAULT 0," +
						"need_jurist    NUMBER DEFAULT 0," +
						"need_medical   NUMBER DEFAULT 0," +
						"need_remont    NUMBER DEFAULT 0," +
						"need_accum     NUMBER DEFAULT 0," +
						"need_fuel      NUMBER DEFAULT 0" +
						");");
		// _id is a local number chosen by nextPersConvId or insertNewGroup and used as the suffix
		// of the conversation's pmold_/pmnew_ tables. conv_id is the server key, made unique by
		// the index below, so a lookup by conv_id finds at most one row.
		db.execSQL("create table pers_convs(" +
								"_id            NUMBER PRIMARY KEY," +
								"conv_id        TEXT," +
				                "name           TEXT," +
								"last_time      NUMBER," +
								"unread         NUMBER DEFAULT 0," +
					            "ignored        NUMBER DEFAULT 0," +
					            "role           NUMBER DEFAULT 0," +
				                "closed         NUMBER DEFAULT 0," +
					            "members        NUMBER DEFAULT 0," +
								"waiting        NUMBER DEFAULT 0," +
								"state          NUMBER DEFAULT 0" +
					    ");");
		db.execSQL("CREATE UNIQUE INDEX ux_pers_convs_conv_id on pers_convs(conv_id);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("6666db", "onUpgrade oldVersion="+oldVersion+" newVersion="+newVersion);
		// Each step fires when the stored version is below its number and the target is at or
		// above it, so an upgrade from any older version runs every later step in order; for
		// example, 4 to 13 runs steps 5 through 13, and there is no step 10. From step 5 on, each
		// statement catches and logs its own failure, such as a column that already exists, so the
		// steps after it still run.
		if(oldVersion<2 && newVersion>=2)  db.execSQL("ALTER TABLE mess_new ADD COLUMN sent NUMBER DEFAULT 0");
		if(oldVersion<3 && newVersion>=3) {
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_transport NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_people    NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_jurist    NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_medical   NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_remont    NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_accum     NUMBER DEFAULT 0");
			db.execSQL("ALTER TABLE tsos ADD COLUMN need_fuel      NUMBER DEFAULT 0");
		}
		if(oldVersion<4 && newVersion>=4)  db.execSQL("ALTER TABLE tsos ADD COLUMN going NUMBER DEFAULT 0");
		if(oldVersion<5 && newVersion>=5) {
			try {
				db.execSQL("ALTER TABLE convers ADD COLUMN addr TEXT");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<6 && newVersion>=6) {
			try {
				// This first form of pers_convs has a text _id, and the later steps only add
				// columns to it. That text key is why nextPersConvId casts _id to integer before
				// taking the max.
				db.execSQL("create table pers_convs(" +
						"_id            TEXT PRIMARY KEY," +
						"name           TEXT," +
						"last_time      NUMBER," +
						"unread         NUMBER DEFAULT 0);");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<7 && newVersion>=7) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN conv_id TEXT");
				// Created in the same step as conv_id, so every later lookup by conv_id matches at
				// most one row.
				db.execSQL("CREATE UNIQUE INDEX ux_pers_convs_conv_id on pers_convs(conv_id);");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<8 && newVersion>=8) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN role NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<9 && newVersion>=9) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN ignored NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN closed  NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<11 && newVersion>=11) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN members  NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<12 && newVersion>=12) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN waiting  NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		if(oldVersion<13 && newVersion>=13) {
			try {
				db.execSQL("ALTER TABLE pers_convs ADD COLUMN state  NUMBER DEFAULT 0");
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db= super.getWritableDatabase();
		db.execSQL("PRAGMA foreign_keys=ON;");
		return db;
	}

	/**
	 * synchronized keeps two first callers from building two helpers. Only the first call's
	 * context is kept; contexts passed on later calls are ignored.
	 */
	public static synchronized DBhelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBhelper(context);
		}
		return instance;
	}

	/**
	 * Marks an SOS as status 2 in both tsos and its mirrored convers row; for example, pId 42
	 * updates tsos _id 42 and convers _id -42. The two updates are tried separately, so a failure
	 * in one still lets the other run.
	 */
	public void closeSOS(long pId) {
		Log.e("6666db", "closeSOS("+pId+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		// Every method here follows the pattern lock, open, work, close, unlock. SQLiteOpenHelper
		// hands the same database object to every caller, so a close from one thread would end
		// another thread's work if the lock did not span the whole open-to-close section.
		w.lock(); 
		Log.e("6666db", "closeSOS("+pId+") got lock");
		SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
    	} catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    // A failed open leaves db null; the method then only releases the lock.
	    if(db!=null) {
	    	String [] args= {String.valueOf(pId)};
	    	try {
	    		db.execSQL("update tsos set status=2 where _id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	args= new String[1];args[0]= String.valueOf(-pId);
			try {
				db.execSQL("update convers set status=2 where _id=?", args);
			} catch(Exception e) { 
				Log.e("6666db", "Exception ", e);
			}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "closeSOS END");
	}

	/**
	 * Trims storage in two passes. mess_old keeps at most the 1000 highest ids per conversation,
	 * and mess_new loses the user's own messages (my=1) created more than 1800000 ms, that is 30
	 * minutes, ago. It opens and closes the database itself, so callers run it only after they
	 * have closed theirs and released the lock.
	 */
	private void deleteOldMessages() {
		Log.e("6666db", "deleteOldMessages begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "deleteOldMessages got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    if(db!=null) {
	    	String sql = " select _id from convers order by _id desc ";
	    	Cursor cursor = null;
	    	try { 
	    		cursor = db.rawQuery(sql, null);
	    	} catch(Exception e) {
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		// The count check keeps moveToLast from being used on an empty result. Because the
	    		// query sorts _id descending and the loop walks back from the last row,
	    		// conversations are handled in ascending _id order.
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		String [] args= new String[2];
		    		do {
	    				long convId = cursor.getLong(cursor.getColumnIndex("_id"));
	    				args[0] = String.valueOf(convId);
	    				args[1] = String.valueOf(convId);
	    				// keep only the latest 1000 read messages per conversation
	    				db.delete("mess_old", " conv_id=? and _id not in "
	    						+"(select _id from mess_old where conv_id=? order by _id desc limit 1000)", args);
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	    	// created holds epoch milliseconds, the unit insertJSONMessages stores. For example, a
	    	// current time of 10,000,000 gives a cutoff of 8,200,000, and the user's own mess_new
	    	// rows created before that are removed.
	    	long curTime = System.currentTimeMillis();
    		curTime = curTime-1800000;
	    	Log.e("6666db", "deleteOldMessages curTime="+curTime);
    		String [] args= {String.valueOf(curTime)};
	    	try {
    			db.delete("mess_new", " my=1 and created<?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "deleteOldMessages END");
	}

	/**
	 * Removes a shared-conversation message from both mess_new and mess_old, since the id may be
	 * in either table; an id that is not stored deletes nothing.
	 */
	public void deleteMessage(long pId) {
		Log.e("6666db", "deleteMessage("+pId+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "deleteMessage("+pId+") got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    if(db!=null) {
	    	String [] args= {String.valueOf(pId)};
	    	try {
    			db.delete("mess_new", " _id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	try {
    			db.delete("mess_old", " _id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "deleteMessage END");
	}

	/**
	 * Deletes one message of a personal conversation. pConvId is the server conv_id, mapped
	 * through pers_convs to the local _id that names the tables; for example, conv_id g12 stored
	 * under _id 3 targets pmold_3 and pmnew_3. If no pers_convs row matches, nothing is deleted.
	 */
	public void deleteMessage(long pId, String pConvId) {
		Log.e("6666db", "deleteMessage("+pId+","+pConvId+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "deleteMessage("+pId+","+pConvId+") got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    if(db!=null) {
	    	String [] args= {pConvId};
	    	long persConvId=0;
			Cursor cursor= db.rawQuery("select _id from pers_convs where conv_id=?", args);
	    	if(cursor!=null) {
	    		if (cursor.moveToFirst()) {
		    		persConvId = 	cursor.getLong(cursor.getColumnIndex("_id"));
	    			cursor.close();
	    			args= new String[1];args[0]= String.valueOf(pId);
			    	try {
		    			db.delete("pmold_"+persConvId, " _id=?", args);
			    	} catch(Exception e) { 
			    		Log.e("6666db", "Exception ", e);
					}
			    	try {
		    			db.delete("pmnew_"+persConvId, " _id=?", args);
			    	} catch(Exception e) { 
			    		Log.e("6666db", "Exception ", e);
					}
			    	args= new String[1];args[0]= String.valueOf(persConvId);
	    			// unread is recounted from scratch as the incoming (my=0) rows left in pmnew.
	    			// Deleting an unread message therefore lowers the count, and deleting a read
	    			// one leaves it unchanged.
	    			db.execSQL("update pers_convs set unread=(select count(*) from pmnew_"+persConvId+" where my=0) where _id=?", args);
		    	} else {
	    			cursor.close();
		    	}
	    	}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "deleteMessage("+pId+","+pConvId+") END");
	}

	/**
	 * abs(phone) matches the stored number whatever its sign: fromphone 700 removes rows with
	 * phone 700 and -700 from both message tables. A negative fromphone matches nothing.
	 */
	public void deleteMessagesFrom(long fromphone) {
		Log.e("6666db", "deleteMessagesFrom("+fromphone+") begin");
		w.lock(); 
		Log.e("6666db", "deleteMessagesFrom("+fromphone+") got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
    	} catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    if(db!=null) {
	    	String [] args= {String.valueOf(fromphone)};
	    	try {
    			db.delete("mess_new", " abs(phone)=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	try {
    			db.delete("mess_old", " abs(phone)=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "deleteMessagesFrom END");
	}

	/**
	 * Removes a personal conversation completely: its pers_convs row and both of its message
	 * tables. Each step is tried on its own, so a missing table does not stop the others.
	 * deleteOldMessages runs only after unlock because it takes the lock and reopens the database
	 * itself.
	 */
	public void delelePersConv(String pPersConvId) {
		Log.e("6666db", "delelePersConv begin id="+pPersConvId);
		w.lock(); 
		Log.e("6666db", "delelePersConv got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
    	} catch(Exception e) {
    		Log.e("6666db", "Exception delelePersConv ", e);
    	}
	    if(db!=null) {
	    	try {
				String [] args= {pPersConvId};
				Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?", args);
				if(cursor!=null) {
					if (cursor.moveToFirst()) {
		    			long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
		    			cursor.close();
		    			args= new String[1];args[0]= String.valueOf(persConvId);
		    			Log.e("6666dbp", "delelePersConv delete from pers_convs where id="+persConvId);
		    			try {
				    		db.delete("pers_convs", "_id=?", args);
		    	    	} catch(Exception e) { 
		    	    		Log.e("6666db", "Exception delelePersConv ", e);
		    			}
		    			try {
		    				db.execSQL("drop table pmold_"+persConvId+";");
				    	} catch(Exception e) { 
				    		Log.e("6666db", "Exception delelePersConv ", e);
						}
		    			try {
		    				db.execSQL("drop table pmnew_"+persConvId+";");
				    	} catch(Exception e) { 
				    		Log.e("6666db", "Exception delelePersConv ", e);
						}
			    	} else {
		    			cursor.close();
			    	}
				}
    		} catch(Exception e) {
				Log.e("6666db", "Exception delelePersConv ", e);
			}
			try {
	    		db.close();
    		} catch(Exception e) { 
    			Log.e("6666db", "Exception delelePersConv ", e);
    		}
	    }
	    w.unlock();
	    Log.e("6666db", "delelePersConv END");
		deleteOldMessages();
        System.gc();
	}

	/**
	 * Deletes an alert and everything mirrored for it: the tsos row keyed by pId, then the
	 * messages and the convers row keyed by -pId. The messages are deleted explicitly before the
	 * convers row, so their removal does not depend on the cascade.
	 */
	public void deleteSOS(long pId) {
		Log.e("6666db", "deleteSOS("+pId+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "deleteSOS id("+pId+") got lock");
	    SQLiteDatabase db=null;
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	String [] args= {String.valueOf(pId)};
	    	try {
    			db.delete("tsos", " _id=?", args);
	    	} catch(Exception e) {
	    		Log.e("6666db", "Exception ", e);
			}
	    	args= new String[1];args[0]= String.valueOf(-pId);
			try {
    			db.delete("mess_old", " conv_id=?", args);
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
	    	try {
    			db.delete("mess_new", " conv_id=?", args);
	    	} catch(Exception e) {
	    		Log.e("6666db", "Exception ", e);
			}
	    	try {
    			db.delete("convers", " _id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "deleteSOS END");
	}

	/**
	 * Returns alerts with status 0 or 1 in ascending _id order. The query sorts descending and the
	 * loop reads from the last row back, so ids 9, 7, 4 are added as 4, 7, 9. An empty table or a
	 * failed query gives an empty list, never null.
	 */
	public ArrayList<SOS> getActiveSOS() {
		Log.e("6666db", "getActiveSOS begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "getActiveSOS got lock");
	    SQLiteDatabase db=null;
	    ArrayList<SOS> list = new ArrayList<SOS>();
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	Cursor cursor = null;
	    	try { 
	    		cursor = db.rawQuery("select _id,type,prof,name,conflict,phone,body,created,x,y,addr,dist,status" +
								",going,need_transport,need_people,need_jurist,need_medical,need_remont,need_accum,need_fuel " +
								"from tsos where status in (0,1) order by _id desc", null);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		do {
		    			list.add(SOS.fromCursor(cursor));
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getActiveSOS END");
	    return list;
	}
	
	/**
	 * Returns the same rows in the same order as getActiveSOS, but each row becomes a JSONObject
	 * keyed by column name, with _id under id. A row that fails to convert is logged and left out;
	 * the other rows are kept.
	 */
	public JSONArray getActiveSOSJSON() {
		Log.e("6666db", "getActiveSOSJSON begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "getActiveSOSJSON got lock");
	    SQLiteDatabase db=null;
	    JSONArray jsonArray = new JSONArray();
	    try { 
	    	db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	Cursor cursor = null;
	    	try { 
	    		cursor = db.rawQuery("select _id,type,prof,name,conflict,phone,body,created,x,y,addr,dist,status" +
									",going,need_transport,need_people,need_jurist,need_medical,need_remont,need_accum,need_fuel " +
									"from tsos where status in (0,1) order by _id desc", null);
	    	} catch(Exception e) {
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		do {
		    			try {
							JSONObject item = new JSONObject();
							item.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
							item.put("type", cursor.getInt(cursor.getColumnIndex("type")));
							item.put("prof", cursor.getString(cursor.getColumnIndex("prof")));
							item.put("name", cursor.getString(cursor.getColumnIndex("name")));
							item.put("conflict", cursor.getInt(cursor.getColumnIndex("conflict")));
							item.put("phone", cursor.getLong(cursor.getColumnIndex("phone")));
							item.put("body", cursor.getString(cursor.getColumnIndex("body")));
							item.put("created", cursor.getLong(cursor.getColumnIndex("created")));
							item.put("x", cursor.getDouble(cursor.getColumnIndex("x")));
							item.put("y", cursor.getDouble(cursor.getColumnIndex("y")));
							item.put("addr", cursor.getString(cursor.getColumnIndex("addr")));
							item.put("dist", cursor.getString(cursor.getColumnIndex("dist")));

							item.put("status", cursor.getInt(cursor.getColumnIndex("status")));
							item.put("going", cursor.getInt(cursor.getColumnIndex("going")));
							item.put("need_transport", cursor.getInt(cursor.getColumnIndex("need_transport")));
							item.put("need_people", cursor.getInt(cursor.getColumnIndex("need_people")));
							item.put("need_jurist", cursor.getInt(cursor.getColumnIndex("need_jurist")));
							item.put("need_medical", cursor.getInt(cursor.getColumnIndex("need_medical")));
							item.put("need_remont", cursor.getInt(cursor.getColumnIndex("need_remont")));
							item.put("need_accum", cursor.getInt(cursor.getColumnIndex("need_accum")));
							item.put("need_fuel", cursor.getInt(cursor.getColumnIndex("need_fuel")));

							jsonArray.put(item);
		    			}catch(Exception e) {
				    		Log.e("6666db", "Exception ", e);
		    			}
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	        System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getActiveSOS END");
	    return jsonArray;
	}
	
	/**
	 * Takes the write lock like every other method, and reads with getReadableDatabase.
	 */
	public Conversation getConversation(long pId) {
		Log.e("6666db", "getConversation begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Conversation conv=null;
	    SQLiteDatabase db = this.getReadableDatabase();
	    if(db!=null) {
	    	// Both placeholders take pId: one filters the unread subquery and the other picks the
	    	// conversation.
	    	String [] args= new String[2];
    		args[0]=String.valueOf(pId);
    		args[1]=String.valueOf(pId);
	    	// status comes from the joined tsos row when there is one. Otherwise a negative _id,
	    	// meaning an SOS conversation whose alert row is gone, reports -1, and any other _id
	    	// reports the convers status. For example, convers -42 with tsos 42 at status 1 gives
	    	// 1, and with tsos 42 deleted gives -1. unread counts every mess_new row of this
	    	// conversation.
	    	String sql= " select c._id,c.name,c.created,ifnull(c.addr,'') addr,c.type,ifnull(s.status,case when c._id<0 then -1 else c.status end) status,c.ignored,ifnull(mes.cnt,0) unread"+ 
            			" from convers c left join tsos s on s._id=-c._id left join (select conv_id,count(*) cnt from mess_new where conv_id=?) mes on c._id=mes.conv_id where c._id=? ";
			Cursor cursor= db.rawQuery(sql, args);
	    	if(cursor!=null) {
	    		// _id is the primary key, so at most one row matches; when none does, conv stays
	    		// null.
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		conv = Conversation.fromCursor(cursor);
		            System.gc();
		    		Log.e("6666db", "getConversation return id="+conv.id+" ignored="+conv.ignored);
	    		}
	    		cursor.close();
	    	}
	    	System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getConversation END return null");
	    return conv;
	}

	/**
	 * Marks convId read, then lists every shared conversation. The incoming (my=0) rows are copied
	 * from mess_new into mess_old before they are deleted from mess_new, so each row is in
	 * mess_old before it leaves mess_new.
	 */
	public ArrayList<Conversation> getConversationsAndMarkConvRead(long convId,long newConvId) {
		Log.e("6666db", "getConversationsAndMarkConvRead begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getConversationsAndMarkConvRead got lock");
	    SQLiteDatabase db=null;
	    ArrayList<Conversation> list = new ArrayList<Conversation>();
	    try {
			db = this.getWritableDatabase();
    	} catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
	    if(db!=null) {
	    	String [] args= {String.valueOf(convId)};
	    	try {
	    		db.execSQL("insert or replace into mess_old(_id,conv_id,my,phone,name,body,dist,created,message_type," +
	    					"local_id,upload_id,twidth,theight,normsize,x,y,adr) " +
	    					"select _id,conv_id,my,phone,name,body,dist,created,message_type,"+
	    					"local_id,upload_id,twidth,theight,normsize,x,y,adr from mess_new where conv_id=? and my=0", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	try {
	    		db.execSQL("delete from mess_new where conv_id=? and my=0", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	Cursor cursor = null;
	    	// Sorted by status and then _id, both descending, and read back from the last row. The
	    	// list therefore runs by ascending status and, within each status, by ascending _id.
	    	String sql = " select c._id,c.name,c.created,ifnull(c.addr,'') addr,c.type,c.status,c.ignored,ifnull(mes.cnt,0) unread\n"+
	    			"from   convers c \n"+
	    			"left join (select conv_id,count(*) cnt from mess_new where my=0 group by conv_id) mes on c._id=mes.conv_id\n"+
					"order by c.status desc,c._id desc ";
	    	try { 
		    	cursor = db.rawQuery(sql, null);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		do {
		    			Conversation conv = Conversation.fromCursor(cursor);
		    			// newConvId's unread is forced to 0 only in the returned list; its
		    			// mess_new rows are left as they are.
		    			if(conv.id==newConvId) conv.unread=0;
		    			list.add(conv);
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	    	db.close();
	    }
		w.unlock();
		Log.e("6666db", "getConversationsAndMarkConvRead END");
        System.gc();
	    return list;
	}

	/**
	 * Gives the same listing and order as getConversationsAndMarkConvRead without marking anything
	 * read. unread counts only incoming (my=0) mess_new rows.
	 */
	public ArrayList<Conversation> getConversations() {
		Log.e("6666db", "getConversations begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getConversations got lock");
	    ArrayList<Conversation> list = new ArrayList<Conversation>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    if(db!=null) {
	    	String sql = " select c._id,c.name,c.created,ifnull(c.addr,'') addr,c.type,c.status,c.ignored,ifnull(mes.cnt,0) unread \n"+
	    			"from   convers c \n"+
	    			"left join (select conv_id,count(*) cnt from mess_new where my=0 group by conv_id) mes on c._id=mes.conv_id \n"+
					"order by c.status desc,c._id desc ";
	    	Cursor cursor = db.rawQuery(sql, null);
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		do {
		    			list.add(Conversation.fromCursor(cursor));
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getConversations END");
	    System.gc();
	    return list;
	}

	public String getConversationsJSON() {
		// getConversations takes and releases the lock itself, so the JSON below is built with no
		// lock held. A conversation that fails to serialise is left out, and an empty list gives
		// an empty JSON array.
		ArrayList<Conversation> convList = getConversations();
		JSONArray jsonArray = new JSONArray();
		for(int i = 0; i<convList.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", convList.get(i).id);
				jsonObject.put("name", convList.get(i).name);
				jsonObject.put("created", convList.get(i).created);
				jsonObject.put("addr", convList.get(i).addr);
				jsonObject.put("type", convList.get(i).type);
				jsonObject.put("status", convList.get(i).status);
				jsonObject.put("ignored", convList.get(i).ignored);
				jsonObject.put("unread", convList.get(i).unread);
				jsonArray.put(jsonObject);
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * A new conversation's local _id: the current max plus 1, compared as numbers since stores
	 * upgraded from version 5 hold _id as text. With an empty table, max is NULL, getInt reads it
	 * as 0, and the first id is 1.
	 */
	private long nextPersConvId(SQLiteDatabase db) {
		long persConvId = 1;
		Cursor cursor = db.rawQuery("select max(cast(_id as integer)) maxid from pers_convs", null);
		if (cursor.moveToFirst()) persConvId = cursor.getInt(cursor.getColumnIndex("maxid")) + 1;
		cursor.close();
		return persConvId;
	}

	/**
	 * Returns the highest message id across mess_old and mess_new. An aggregate without GROUP BY
	 * always yields one row, so the early return is the usual path; when both tables are empty,
	 * max is NULL and getLong reads it as 0. -1 comes back only when the query itself fails.
	 */
	public long getMaxMessId() {
		Log.e("6666db", "getMaxMessId begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getMaxMessId got lock");
		SQLiteDatabase db = this.getWritableDatabase();
	    if(db!=null) {
	    	String sql = "select max(_id) _id from (select max(_id) _id from mess_old union all select max(_id) _id from mess_new)";
	    	Cursor cursor = null;
	    	try { 
	    		cursor = db.rawQuery(sql, null);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
	    			long maxId =cursor.getLong(cursor.getColumnIndex("_id"));
		    		System.gc();
		    		cursor.close();
		    		db.close();
		    		// This path skips the common tail below, so it closes the database and
		    		// releases the lock itself before returning.
		    		w.unlock();
		    		return maxId;
	    		}
	    		cursor.close();
	    	}
	    	System.gc();
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getMaxMessId END");
	    
	    return -1;
	}

	/**
	 * Returns the latest limit messages with no time bound; -1 is the value the private overload
	 * treats as having no timestamp.
	 */
	public ArrayList<Message> getMessages(long convId, int limit) {
		return getMessages(convId,limit,-1);
	}

	/**
	 * Merges both message tables into one list. A mess_old row whose id is also in mess_new is
	 * skipped, so each id appears once, and isnew shows its table (0 old, 1 new). The limit
	 * highest ids are kept and returned oldest first; for example, limit 50 over 80 stored rows
	 * gives the 50 newest in ascending order. ifnull turns missing numeric fields into 0 before
	 * Message.fromCursor reads them.
	 */
	private ArrayList<Message> getMessages(long convId, int limit, long timestamp) {
		Log.e("6666db", "getMessages begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getMessages got lock");
	    ArrayList<Message> list = new ArrayList<Message>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    if(db!=null) {
	    	String sql;
	    	Cursor cursor = null;
	    	if(timestamp==-1) {
	    		String [] args= new String[3];
				// The three placeholders take convId for mess_old, convId for mess_new and then
				// limit, in query order.
				args[0]=String.valueOf(convId);
				args[1]=String.valueOf(convId);
				args[2]=String.valueOf(limit);
				
	    		sql= "select _id,conv_id,my,phone,name,body,dist,created,message_type,local_id,isnew," +
	    				"upload_id,theight,twidth,normsize,ifnull(x,0) x,ifnull(y,0) y,adr from " +
	    				"(select _id,conv_id,my,phone,name,body,dist,created,message_type," +
	    				"ifnull(local_id,0) local_id,0 isnew,ifnull(upload_id,0) upload_id," +
	    				" ifnull(theight,0) theight,ifnull(twidth,0) twidth," +
	    				"ifnull(normsize,0) normsize,x,y,adr from mess_old o where conv_id=? and not exists " +
	    				"(select _id from mess_new n where n._id=o._id) " +
	    				"union select _id,conv_id,my,phone,name,body,dist,created,message_type," +
	    				"ifnull(local_id,0) local_id,1 isnew,ifnull(upload_id,0) upload_id, ifnull(theight,0) theight," +
	    				"ifnull(twidth,0) twidth,ifnull(normsize,0) normsize,x,y,adr from mess_new " +
	    				"where conv_id=?)si order by _id desc limit ?";
	    		cursor = db.rawQuery(sql, args);
	    	} else {
	    		String [] args= new String[6];
				// The six placeholders are filled in query order: convId, the mess_old timestamp,
				// the subquery timestamp, convId, the mess_new timestamp and limit.
				args[0]=String.valueOf(convId);
				args[1]=Long.toString(timestamp);
				args[2]=Long.toString(timestamp);
				args[3]=String.valueOf(convId);
				args[4]=Long.toString(timestamp);
				args[5]=String.valueOf(limit);
				sql= "select _id,conv_id,my,phone,name,body,dist,created,message_type,local_id,isnew," +
	    				"upload_id,theight,twidth,normsize,ifnull(x,0) x,ifnull(y,0) y,adr from " +
	    				"(select _id,conv_id,my,phone,name,body,dist,created,message_type," +
	    				"ifnull(local_id,0) local_id,0 isnew,ifnull(upload_id,0) upload_id," +
	    				" ifnull(theight,0) theight,ifnull(twidth,0) twidth," +
	    				"ifnull(normsize,0) normsize,x,y,adr from mess_old o where conv_id=? and created<? " +
	    				"and not exists " +
	    				"(select _id from mess_new n where n._id=o._id and n.and created<?) " +
	    				"union select _id,conv_id,my,phone,name,body,dist,created,message_type," +
	    				"ifnull(local_id,0) local_id,1 isnew,ifnull(upload_id,0) upload_id, ifnull(theight,0) theight," +
	    				"ifnull(twidth,0) twidth,ifnull(normsize,0) normsize,x,y,adr from mess_new " +
	    				"where conv_id=? and created<?)si order by _id desc limit ?";
	    		cursor = db.rawQuery(sql, args);
	    	}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			cursor.moveToLast();
		    		do {
		    			list.add(Message.fromCursor(cursor));
		    		} while(cursor.moveToPrevious());
	    		}
	    		cursor.close();
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getMessages END");
        System.gc();
	    return list;
	}

	/**
	 * Lists only personal conversations in state 3. Each row becomes an object keyed by one
	 * letter: d conv_id, n name, l last_time (0 when null), u unread, i ignored, r role, m
	 * members, c closed, w waiting, s state. A row that fails is logged and skipped; the result is
	 * a JSON array string.
	 */
	public String getPersConvsJSON() {
		Log.e("6666db", "getPersConvsJSON begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getPersConvsJSON got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
    	} catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
    	}
		JSONArray jsonArray = new JSONArray();
	    if(db!=null) {
			Cursor cursor = null;
	    	try { 
	    		cursor = db.rawQuery("select conv_id d,name n,ifnull(last_time,0) l,unread u,ignored i,role r," +
						"members m,closed c,waiting w,state s from pers_convs where state=3", null);
	    	} catch(Exception e) {
	    		Log.e("6666db", "Exception ", e);
			}
			if(cursor!=null){
				if(cursor.getCount()>0){
					cursor.moveToLast();
					do{
						try{
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("d",cursor.getString(cursor.getColumnIndex("d")));
							jsonObject.put("n",cursor.getString(cursor.getColumnIndex("n")));
							jsonObject.put("l",cursor.getLong(cursor.getColumnIndex("l")));
							jsonObject.put("u",cursor.getInt(cursor.getColumnIndex("u")));
							jsonObject.put("i",cursor.getInt(cursor.getColumnIndex("i")));
							jsonObject.put("m",cursor.getString(cursor.getColumnIndex("m")));
							jsonObject.put("r",cursor.getInt(cursor.getColumnIndex("r")));
							jsonObject.put("c",cursor.getInt(cursor.getColumnIndex("c")));
							jsonObject.put("w",cursor.getInt(cursor.getColumnIndex("w")));
							jsonObject.put("s",cursor.getInt(cursor.getColumnIndex("s")));
							jsonArray.put(jsonObject);
						}catch(Exception e){
							Log.e("6666db","getPersConvsJSON exception",e);
						}
					}while(cursor.moveToPrevious());
				}
				cursor.close();
			}
			db.close();
		}
	    w.unlock();
	    Log.e("6666db", "getPersConvsJSON END");
	    System.gc();
		return jsonArray.toString();
	}

	/**
	 * Builds one conversation's message page, then marks the conversation read. Only a state-3 row
	 * for convId is used. If there is none, the result still carries convid, with ignored, role
	 * and closed at 0 and an empty messarr.
	 */
	public String getPersMesssJSON(String convId, int limit) {
		Log.e("6666db", "getPersMesssJSON("+convId+","+limit+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getPersMesssJSON got lock");
	    SQLiteDatabase db = this.getReadableDatabase();
	    JSONArray jsonArray=new JSONArray();
	    int ignored=0, role=0, closed=0;
	    if(db!=null) {
	    	try {
	    		String [] args= {convId};
				Cursor cursor = db.rawQuery("select _id,name,ignored,role,closed,state from pers_convs where conv_id=? and state=3", args);
				if(cursor!=null && cursor.moveToFirst()) {
	    			long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
	    			String convName = cursor.getString(cursor.getColumnIndex("name"));
					ignored = cursor.getInt(cursor.getColumnIndex("ignored"));
					role = cursor.getInt(cursor.getColumnIndex("role"));
					closed = cursor.getInt(cursor.getColumnIndex("closed"));

					args= new String[1];args[0]= String.valueOf(limit);
	    			// Rows are ordered by isnew and then _id, both descending, so unread rows come
	    			// before read ones and each group runs newest first. For example, limit 20
	    			// with 3 unread rows returns those 3, then the 17 newest read rows. Old rows
	    			// whose id is also in pmnew are skipped, so each id appears once.
	    			String sql= "select _id,my,phone,name,body,created,message_type,isnew,local_id,upload_id," +
	    					"twidth,theight,normsize,ifnull(x,0) x,ifnull(y,0) y, adr "+
	    					"from (select _id,phone,name,my,body,created,message_type,0" +
	    					" isnew,ifnull(local_id,0) local_id,ifnull(upload_id,0) upload_id," +
	    					"       ifnull(twidth,0) twidth,ifnull(theight,0) theight,"+
							"ifnull(normsize,0) normsize,x,y,adr"+
	    					"       from pmold_"+persConvId+" o where not exists (select _id from pmnew_"+persConvId+" n where n._id=o._id)" +
	    					"       union" +
	    					"       select _id,phone,name,my,body,created,message_type,1" +
	    					" isnew,ifnull(local_id,0) local_id,ifnull(upload_id,0) upload_id,"+
	    					"       ifnull(twidth,0) twidth,ifnull(theight,0) theight,"+
							"ifnull(normsize,0) normsize,x,y,adr"+
	    					"       from pmnew_"+persConvId+") si order by isnew desc,_id desc limit ?";
					cursor.close();
			    	cursor = db.rawQuery(sql, args);
					Log.e("6666db","getPersMesssJSON mes cursor "+cursor.getCount());
	    			// This loop reads forward, so the array keeps the query's order, unlike the
	    			// list methods above, which walk backwards.
	    			if(cursor.moveToFirst()) {
	    				do {
	    					JSONObject jsonObject = new JSONObject();
	    					// Keys are single letters. e, m, u, w, x, y and z are read with
	    					// getString, so those values go out as strings; h, i, l, p, r and t
	    					// keep numeric types.
	    					jsonObject.put("a", cursor.getString(cursor.getColumnIndex("adr")));
							jsonObject.put("b", cursor.getString(cursor.getColumnIndex("body")));
							jsonObject.put("c", convId);
							jsonObject.put("e", cursor.getString(cursor.getColumnIndex("isnew")));
							jsonObject.put("h", cursor.getInt(cursor.getColumnIndex("theight")));
							jsonObject.put("i", cursor.getLong(cursor.getColumnIndex("_id")));
							jsonObject.put("l", cursor.getLong(cursor.getColumnIndex("local_id")));
							jsonObject.put("m", cursor.getString(cursor.getColumnIndex("my")));
							jsonObject.put("n", cursor.getString(cursor.getColumnIndex("name")));
							jsonObject.put("o", convName);
							jsonObject.put("p", cursor.getLong(cursor.getColumnIndex("phone")));
							jsonObject.put("r", cursor.getLong(cursor.getColumnIndex("created")));
							jsonObject.put("t", cursor.getInt(cursor.getColumnIndex("message_type")));
							jsonObject.put("u", cursor.getString(cursor.getColumnIndex("upload_id")));
							jsonObject.put("w", cursor.getString(cursor.getColumnIndex("twidth")));
							jsonObject.put("x", cursor.getString(cursor.getColumnIndex("x")));
							jsonObject.put("y", cursor.getString(cursor.getColumnIndex("y")));
							jsonObject.put("z", cursor.getString(cursor.getColumnIndex("normsize")));
	    					jsonArray.put(jsonObject);
							Log.e("6666db","getPersMesssJSON got"+cursor.getString(cursor.getColumnIndex("name"))+"-"+cursor.getString(cursor.getColumnIndex("body")));
	    				} while(cursor.moveToNext());
	    			}
				}
				if(cursor!=null) cursor.close();
			} catch(Exception e){
				Log.e("6666db","getPersMesssJSON Exception",e);
			}
	    	try{db.close();}catch(Exception e){Log.e("6666db","Exception",e);}
	    }
	    w.unlock();
	    Log.e("6666db","getPersMesssJSON END");
        System.gc();
		JSONObject jsonObject = new JSONObject();
		try{jsonObject.put("convid",convId);}catch(Exception e){Log.e("6666db","getPersMesssJSON Exception",e);}
		try{jsonObject.put("ignored",ignored);}catch(Exception e){Log.e("6666db","getPersMesssJSON Exception",e);}
		try{jsonObject.put("role",role);}catch(Exception e){Log.e("6666db","getPersMesssJSON Exception",e);}
		try{jsonObject.put("closed",closed);}catch(Exception e){Log.e("6666db","getPersMesssJSON Exception",e);}
		try{jsonObject.put("messarr",jsonArray);}catch(Exception e){Log.e("6666db","getPersMesssJSON Exception",e);}
		// Called after unlock because markPersConvRead runs deleteOldMessages and takes the lock
		// itself. Reading a conversation's messages therefore also moves its incoming unread rows
		// to pmold and sets its unread count to 0.
		markPersConvRead(convId);
		return jsonObject.toString();
	}
	
	/**
	 * Returns the alert with this id, or null when there is none. _id is the primary key, so at
	 * most one row comes back despite the ORDER BY.
	 */
	public SOS getSOS(long pId) {
		Log.e("6666db", "getSOS("+pId+") begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getSOS got lock");
	    SOS sos=null;
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	Cursor cursor = null;
	    	String [] args = new String[1];args[0]=String.valueOf(pId);
	    	try { 
	    		cursor = db.rawQuery("select _id,type,prof,name,conflict,phone,body,created,x,y,addr,dist,status" +
									",going,need_transport,need_people,need_jurist,need_medical,need_remont,need_accum,need_fuel " +
									"from tsos where _id=? order by _id desc", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(cursor!=null) {
	    		if(cursor.getCount()>0) {
	    			Log.e("6666db", "getSOS("+pId+") found "+cursor.getCount());
	    			cursor.moveToLast();
	    			sos = SOS.fromCursor(cursor);
	    	        System.gc();
	    		}
	    		cursor.close();
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getSOS END return");
	    return sos;
	}

	public long getUnreadChat() {
		Log.e("6666db", "getUnreadChat begin w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock();
		Log.e("6666db", "getUnreadChat got lock");
	    SQLiteDatabase db=null;
	    long res=0;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	// Sums incoming unread messages (my=0 rows in mess_new) over three sets of shared
	    	// conversations: SOS conversations whose alert has status 0 or 1, every conversation
	    	// with _id 0 or above, and the five status-2 SOS conversations with the highest alert
	    	// ids. limit 0,5 skips none and takes five. UNION merges the sets so each conversation
	    	// counts once, and a conversation without unread rows adds 0 through ifnull.
	    	String sql="select sum(unread) cnt from "+
				"  (select _id,ifnull(cnt,0) unread                                   \n"+
				"        from   (select c._id from   convers c                             \n"+
				"                join tsos s on s._id=-c._id where s.status in (0,1)       \n"+
				"                union                                                     \n"+
				"                select c._id from convers c where c._id>=0                \n"+
				"                union                                                     \n"+
				"                select c._id                                              \n"+
				"                from   (select c._id                                      \n"+
				"                        from convers c join tsos s on s._id=-c._id        \n"+
				"                        where s.status=2 order by s._id desc limit 0,5) c \n"+
				"               ) c                                                        \n"+
				"       left join (select conv_id,count(*) cnt from mess_new where my=0 group by conv_id) mes on c._id=mes.conv_id\n"+
				"       ) u";
	    	res = db.compileStatement(sql).simpleQueryForLong();
	    	
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "getUnreadChat END return="+res);
	    return res;
	}

	/**
	 * Returns the total unread count across personal conversations in state 3, the same set
	 * getPersConvsJSON lists. A failed query leaves 0.
	 */
	public long getUnreadPers() {
		Log.e("6666db", "getUnreadPers begin");
		w.lock();
		Log.e("6666db", "getUnreadPers got lock");
	    SQLiteDatabase db=null;
	    long res=0;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
		if(db!=null) {
			try {
				res = db.compileStatement("select sum(unread) from pers_convs where state=3").simpleQueryForLong();
			} catch(Exception e) {
				Log.e("6666db", "Exception ", e);
			}
			db.close();
		}
		w.unlock();
		Log.e("6666db", "getUnreadPers END return="+res);
	    return res;
	}

	/**
	 * Upserts a shared conversation by first checking whether pId exists. An existing row has
	 * name, created, type, status and ignored overwritten; a missing one is inserted. addr is
	 * never set here, so an update keeps its value and an insert leaves it null. If the existence
	 * query fails, nothing is written.
	 */
	public void insertConversation(long pId, String pCreated, String name, int pTyp, int pStatus, int pIgnored) {
		Log.e("6666db", "insertConversation begin id="+pId+" ignored="+pIgnored+" created="+pCreated+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); 
		Log.e("6666db", "insertConversation got lock");
	    SQLiteDatabase db=null;
	    String [] args= new String[1];args[0]=String.valueOf(pId);
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	Cursor c=null;
	    	try { 
	    		c = db.rawQuery(" select _id from convers c where c._id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(c!=null) {
	    		int cnt = c.getCount();
	    		c.close();
	    		Log.e("6666db", "insertConversation id="+pId+" ignored="+pIgnored);
	    		if(cnt>0) {
	    			// The update binds _id last to match its where clause, while the insert binds
	    			// it first; each array must follow its own statement's placeholder order.
	    			args= new String[6];args[0]=name;args[1]=pCreated;args[2]=String.valueOf(pTyp);args[3]=String.valueOf(pStatus)
	    					;args[4]=String.valueOf(pIgnored);args[5]=String.valueOf(pId);
	    			try { 
	    				db.execSQL("update convers set name=?,created=?,type=?,status=?,ignored=? where _id=?", args);
	    			} catch(Exception e) { 
	    				Log.e("6666db", "Exception ", e);
					}
	    		} else {
	    			args= new String[6];args[0]=String.valueOf(pId);args[1]=name;args[2]=pCreated;args[3]=String.valueOf(pTyp)
	    					;args[4]=String.valueOf(pStatus);args[5]=String.valueOf(pIgnored);
	    			try { 
	    				db.execSQL("insert into convers(_id,name,created,type,status,ignored) values(?,?,?,?,?,?)", args);
	    			} catch(Exception e) { 
	    				Log.e("6666db", "Exception ", e);
					}
	    		}
	            System.gc();
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertConversation END");
	}

	/**
	 * Builds count comma-separated placeholders for an IN list: 3 gives ?,?,? and 0 gives an empty
	 * string, which is why callers check the list size before using it.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Syncs shared conversations from a server array, then deletes every conversation, alert and
	 * message whose id is not in that array. Each entry is inserted first; if the insert fails,
	 * for instance on an _id that already exists, the row is updated instead. The update leaves
	 * ignored alone, so a local ignore setting survives a sync.
	 */
	public void insertJSONConvs(JSONArray jArr) {
		Log.e("6666db", "insertJSONConvs begin size="+jArr.length());
		w.lock(); 
		Log.e("6666db", "insertJSONConvs got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
	    	SimpleDateFormat oldFrm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	    	ArrayList<String> convIDList = new ArrayList<String>();
	    	for(int i=0;i<jArr.length();i++) {
				try {
					JSONObject obj = jArr.getJSONObject(i);
					String id = obj.getString("id");
					// An empty id is still written, but it is not added to the list of ids that
					// survive pruning.
					if(id.length()>0) {
						convIDList.add(id);
					}
					// t arrives as yyyyMMddHHmmss and is stored as dd.MM.yy HH:mm. Text that does
					// not parse is replaced by the current time, and an empty t is stored empty.
					String t = obj.getString("t").trim();
					if(!t.equals("")) {
						Date d;
						try{d= oldFrm.parse(t);} catch(Exception e){d = new Date();}
						t = sdf.format(d);
					}
					String []args= {id, obj.getString("c"), t, obj.getString("adr"),obj.getString("typ"), obj.getString("s"), obj.getString("i")};
					try { 
						db.execSQL("insert into convers(_id,name,created,addr,type,status,ignored) values(?,?,?,?,?,?,?)", args);
					} catch (Exception e) {
						String []args1= {obj.getString("c"), t, obj.getString("adr"),obj.getString("typ"), obj.getString("s"), id};
						try { 
							db.execSQL("update convers set name=?,created=?,addr=?,type=?,status=? where _id=?", args1);
						} catch (Exception ei) {
				    		Log.e("6666db", "insertJSONConversations Exception ", ei);
						}
					}
				} catch (Exception e) {
		    		Log.e("6666db", "insertJSONConversations Exception ", e);
				}
			}
	    	// Pruning runs only when at least one id was collected, so an empty array deletes
	    	// nothing.
	    	if(convIDList.size()>0){
	    		String inList = placeholders(convIDList.size());
	    		String[] ids = convIDList.toArray(new String[0]);
	    		String[] sosIds = new String[ids.length];
	    		// Alert ids are the conversation ids with the minus removed, since SOS
	    		// conversations use the negated alert id; for example, -42 keeps alert 42.
	    		for(int i=0;i<ids.length;i++) sosIds[i] = ids[i].replace("-","");
				try{
					db.execSQL("delete from tsos where _id not in (" + inList + ")", sosIds);
				}catch(Exception e){
					Log.e("6666db","Exception ",e);
				}
				try{
					db.execSQL("delete from mess_new where conv_id not in (" + inList + ")", ids);
				}catch(Exception e){
					Log.e("6666db","Exception ",e);
				}
				try{
					db.execSQL("delete from mess_old where conv_id not in (" + inList + ")", ids);
				}catch(Exception e){
					Log.e("6666db","Exception ",e);
				}
				try{
					db.execSQL("delete from convers where _id not in (" + inList + ")", ids);
				}catch(Exception e){
					Log.e("6666db","Exception ",e);
				}
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertJSONConvs END");
        System.gc();
	}

	/**
	 * Syncs personal conversations from a server array keyed by d. Each entry whose state s is not
	 * 4 is updated in, or added to, pers_convs and gets both of its message tables; an entry with
	 * s 4 loses its row and tables. A new row gets the next local _id, last_time now and unread 0.
	 */
	public void insertJSONPConvs(JSONArray jArr) {
		Log.e("6666db", "insertJSONPConvs begin size="+jArr);
		w.lock(); Log.e("6666db", "insertJSONPConvs got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	ArrayList<String> convIDList = new ArrayList<String>();
	    	for(int i=0;i<jArr.length();i++) {
				try {
					long persConvId;
					JSONObject obj = jArr.getJSONObject(i);
					String convId = obj.getString("d");
					// state 4 means the conversation is removed
					if(obj.getInt("s")!=4) {
						if(convId.length()>0) convIDList.add(convId);
						String[] args=new String[1];
						args[0]=convId;
						Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?", args);
						if(cursor!=null){
							boolean found = false;
							if(cursor.moveToFirst()) {
									found=true;
									persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
									cursor.close();
									String[] args1 = new String[1];
									args1[0] = String.valueOf(persConvId);
									ContentValues cv= new ContentValues();
									cv.put("name",obj.getString("n"));
									cv.put("members",String.valueOf(obj.getString("m")));
									cv.put("ignored",String.valueOf(obj.getInt("i")));
									cv.put("role",String.valueOf(obj.getInt("r")));
									cv.put("closed",String.valueOf(obj.getInt("c")));
									cv.put("waiting",String.valueOf(obj.getInt("w")));
									cv.put("state",String.valueOf(obj.getInt("s")));
									db.update("pers_convs",cv,"_id=?",args1);
							} else {
								found = false;
								cursor.close();
								// nextPersConvId returns the max plus 1, so a number freed by
								// deleting the highest conversation can be handed out again.
								persConvId = nextPersConvId(db);
								long unixTime = System.currentTimeMillis();
								String[] args1 = {String.valueOf(persConvId), convId, obj.getString("n"), String.valueOf(obj.getInt("m")), String.valueOf(unixTime),
										 String.valueOf(obj.getInt("i")), String.valueOf(obj.getInt("r")), String.valueOf(obj.getInt("c")), String.valueOf(obj.getInt("w")),
										String.valueOf(obj.getInt("s"))};
								Log.e("6666db", "replace pers_convs set state="+obj.getInt("s")+" where _id="+persConvId+"(conv_id="+convId+")", new Exception());
								try {
									db.execSQL("insert or replace into pers_convs(_id,conv_id,name,members,last_time,unread,ignored,role,closed,waiting,state) " +
											"values(?,?,?,?,?,0,?,?,?,?,?)", args1);
								} catch (Exception e) {
									Log.e("6666db", "insertJSONPConvs Exception ", e);
								}
							}
							try {
								db.execSQL("create table if not exists pmold_" + persConvId + "("
										+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
										+"created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
										+"twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							// found is false only for rows created in this pass. Their tables are
							// emptied in case tables with this number were left over from a
							// conversation that used it before.
							if(!found){
								try {
									db.execSQL("delete from pmold_" + persConvId);
								} catch (Exception e) {
									Log.e("6666db", "insertJSONPConvs Exception ", e);
								}
							}
							try {
								db.execSQL("create table if not exists pmnew_" + persConvId + "("
										+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
										+"created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
										+"twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							if(!found){
								try {
									db.execSQL("delete from pmnew_" + persConvId);
								} catch (Exception e) {
									Log.e("6666db", "insertJSONPConvs Exception ", e);
								}
							}
						}
					}else{
						String[] args=new String[1];
						args[0]=convId;
						Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?", args);
						// A removed conversation that is not stored locally needs no work. Its id
						// is never added to the keep list, so the pruning after the loop also
						// treats it as gone.
						if(cursor!=null && cursor.moveToFirst()) {
								persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
								args = new String[1];
								args[0] = String.valueOf(persConvId);
								Log.e("6666db", "delete from pers_convs where _id="+persConvId+"(conv_id="+convId+")", new Exception());
							try{
								db.delete("pers_convs", "_id=?", args);
							}catch (Exception e){
						}
							try{
									db.execSQL("drop table pmold_" + persConvId + ";");
							}catch (Exception e){
							}
							try{
									db.execSQL("drop table pmnew_" + persConvId + ";");
							}catch (Exception e){
							}
						}
						if(cursor!=null) cursor.close();
					}
	    		}catch(Exception e){
					Log.e("6666db","insertJSONPConvs Exception ",e);
				}
	    	}
	    	// Conversations missing from the server list are removed, all of them, after the loop
	    	// has processed every entry.
	    	if(convIDList.size()>0){
	    		String []args=convIDList.toArray(new String[0]);
				String sql="select _id from pers_convs where conv_id not in ("+placeholders(args.length)+")";
				Cursor cursor = db.rawQuery(sql, args);
				if(cursor!=null){
					if(cursor.moveToFirst()) do {
						long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
						args = new String[1];
						args[0] = String.valueOf(persConvId);
						Log.e("6666db","delete pers_convs where _id="+persConvId,new Exception());
						try{db.delete("pers_convs", "_id=?", args);}catch(Exception e){Log.e("6666db","Exception delelePersConv ",e);}
						try{db.execSQL("drop table pmold_" + persConvId + ";");}catch(Exception e){Log.e("6666db","Exception delelePersConv ",e);}
						try{db.execSQL("drop table pmnew_" + persConvId + ";");}catch(Exception e){Log.e("6666db","Exception delelePersConv ",e);}
					} while(cursor.moveToNext());
					cursor.close();
				}
	    	}
			db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertJSONPConvs END");
	}
	
	/**
	 * Stores shared-conversation messages from a server array. With pNew, an id already in
	 * mess_old stays there and any other id goes to mess_new, so a message already read is not
	 * made unread again; without pNew every message goes to mess_old. An entry that fails to parse
	 * or decode is logged and skipped, and the rest continue.
	 */
	public void insertJSONMessages(boolean pNew, JSONArray jArr) {
		Log.e("6666db", "insertJSONMessages new="+pNew);
		w.lock(); Log.e("6666db", "insertJSONMessages got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
            DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMANY);
	    	for(int i=0;i<jArr.length();i++) {
				try {
					JSONObject obj = jArr.getJSONObject(i);
					String tblName;
					if(pNew) {
			    		Cursor cursor = null;
				    	try { 
				    		cursor = db.rawQuery("select _id from mess_old where _id=?", new String[]{obj.getString("id")});
				    	} catch(Exception e) { 
				    		Log.e("6666db", "Exception ", e);
						}
				    	if(cursor!=null) {
				    		if (cursor.getCount() > 0) tblName="mess_old"; else tblName="mess_new";
				    		cursor.close();
				    	}else{
				    		tblName="mess_old";
				    	}
					} else {
						tblName="mess_old";
					}
					String phone = obj.getString("phone");
					int message_type = obj.getInt("k");
                    // The m, a and n fields are Base64 text, decoded into strings with the
                    // platform default charset.
                    String body = new String(Base64.decode(obj.getString("m"), Base64.DEFAULT));
					long upload_id = 0;
					int twidth = 0;
					int theight = 0;
					long normsize = 0;
					double x = obj.getDouble("x");
					double y = obj.getDouble("y");
					String adr = new String(Base64.decode(obj.getString("a"), Base64.DEFAULT));
		    		// For message types 1 and 2, the decoded body is itself JSON, and its id, tw,
		    		// th and s fill upload_id, twidth, theight and normsize. Other types keep
		    		// these at 0.
		    		if(message_type==1 || message_type==2) {
		    			JSONObject jo = new JSONObject(body);
		    			upload_id = jo.getLong("id");
		    			twidth = jo.getInt("tw");
		    			theight = jo.getInt("th");
		    			normsize = jo.getInt("s");
		    		}
		            // t is parsed as yyyyMMddHHmmss in the device's default time zone and stored
		            // as epoch milliseconds, the unit deleteOldMessages compares against.
		            Date date = formatter.parse(obj.getString("t"));
		            long longTime = date.getTime();
                    String userName=new String(Base64.decode(obj.getString("n"), Base64.DEFAULT));
					String local_id = obj.getString("l");
					String []args={ obj.getString("id"), obj.getString("c"), String.valueOf(obj.getInt("my")),
                                phone, userName, body, obj.getString("d"),
                                String.valueOf(longTime), String.valueOf(message_type), local_id, String.valueOf(upload_id), String.valueOf(twidth),
							String.valueOf(theight),String.valueOf(normsize), String.valueOf(x), String.valueOf(y),adr};
					try {
						db.execSQL("insert or replace into "+tblName+"(_id,conv_id,my,phone,name,body,dist,created,message_type,local_id," +
									"upload_id,twidth,theight,normsize,x,y,adr)"+
                                   " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
					} catch (Exception e) {
						Log.e("6666db", "Exception ", e);
					}
				} catch (Exception e) {
					Log.e("6666db", "Exception ", e);
				}
			}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertJSONMessages END");
	    // Runs after unlock because deleteOldMessages takes the lock and reopens the database
	    // itself.
	    deleteOldMessages();
	}

	/**
	 * Stores personal-conversation messages grouped by conversation: each entry carries a conv id
	 * in c and a message array in f. An entry whose conv id has no pers_convs row is skipped, and
	 * so is an entry without o, since getString throws on a missing key. After the messages are
	 * written, the conversation's unread count and last_time are recomputed from its tables.
	 */
	public void insertJSONPMessages(boolean pNew, JSONArray jArr) {
		Log.e("6666db", "insertJSONPMessages begin size="+jArr.length()+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); Log.e("6666db", "insertJSONPMessages got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
		    for(int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject obj = jArr.getJSONObject(i);
					String convId = obj.getString("c");
					obj.getString("o");
			    	String []args=new String[1];
			    	args[0]=convId;
			    	Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?", args);
					if(cursor!=null && cursor.moveToFirst()){
						String tblName;
						long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
						Log.e("6666db", "insertJSONPMessages found persConvId="+persConvId);
						cursor.close();
						db.execSQL("create table if not exists pmold_"+persConvId+"("
								+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
								+"created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
								+"twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
						db.execSQL("create table if not exists pmnew_"+persConvId+"("
								+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
								+"created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
								+"twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
						JSONArray messArr = obj.getJSONArray("f");
						for(int j = 0; j < messArr.length(); j++) {
							JSONObject messObj = messArr.getJSONObject(j);
							long id = messObj.getLong("id");
							// With pNew, an id already in pmold stays there, so a read message is
							// not made unread; any other id goes to pmnew. id is a long, so the
							// concatenated query holds a plain number.
							if(pNew) {
								cursor = db.rawQuery("select _id from pmold_"+persConvId+" where _id="+id, null);
								if(cursor!=null) {
									if(cursor.moveToFirst()) tblName = "pmold_"+persConvId;
									else tblName = "pmnew_"+persConvId;
									cursor.close();
								}else tblName = "pmnew_"+persConvId;
							}else tblName="pmold_"+persConvId;
							args=new String[15];
							int k=0;
							args[k++]=String.valueOf(id);
							args[k++]=String.valueOf(messObj.getLong("p"));
							args[k++]=messObj.getString("n");
							args[k++]=String.valueOf(messObj.getInt("my"));
							args[k++]=messObj.getString("m");
							args[k++]=String.valueOf(messObj.getLong("t"));
							args[k++]=String.valueOf(messObj.getInt("k"));
							args[k++]=String.valueOf(messObj.getLong("l"));
							args[k++]=String.valueOf(messObj.getLong("u"));
							args[k++]=String.valueOf(messObj.getInt("w"));
							args[k++]=String.valueOf(messObj.getInt("h"));
							args[k++]=String.valueOf(messObj.getLong("s"));
							args[k++]=String.valueOf(messObj.getDouble("x"));
							args[k++]=String.valueOf(messObj.getDouble("y"));
							args[k++]=messObj.getString("a");
							try {
								db.execSQL("insert or replace into "+tblName+"(_id,phone,name,my,body,created,message_type,local_id,"
										+"upload_id,twidth,theight,normsize,x,y,adr) "
										+"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
								args=new String[1];
								args[0]=String.valueOf(id);
								// After the write, the same id is removed from the other table, so
								// each id lives in only one of the two.
								if(tblName.equals("pmnew_"+persConvId)) {
									try {
										db.delete("pmold_"+persConvId, "_id=?", args);
									} catch (Exception e) {
										Log.e("6666db", "Exception ", e);
									}
								} else {
									try {
										db.delete("pmnew_"+persConvId, "_id=?", args);
									} catch (Exception e) {
										Log.e("6666db", "Exception ", e);
									}
								}
							} catch (Exception e) {
								Log.e("6666db", "Exception ", e);
							}
						}
						// last_time becomes the later of the two tables' newest created values;
						// for example, 1000 in pmold and 900 in pmnew gives 1000. An empty table's
						// max is NULL and reads as 0.
						cursor = db.rawQuery("select max(created) c from pmold_"+persConvId, null);
						long oldCreated=0;
						if(cursor!=null) {
				    		if(cursor.moveToFirst()){
								oldCreated = cursor.getLong(cursor.getColumnIndex("c"));
								cursor.close();
							}
						}
						cursor = db.rawQuery("select max(created) c from pmnew_"+persConvId, null);
						long newCreated=0;
						if(cursor!=null) {
							if(cursor.moveToFirst()){
								newCreated = cursor.getLong(cursor.getColumnIndex("c"));
								cursor.close();
							}
						}

						if(oldCreated>newCreated) newCreated = oldCreated;
						args=new String[2];
						args[0]=String.valueOf(newCreated);
						args[1]=String.valueOf(persConvId);
						// unread counts only incoming (my=0) rows, the same rows markPersConvRead
						// moves out.
						db.execSQL("update pers_convs set unread=(select count(*)" +
								" from pmnew_"+persConvId+" where my=0), last_time=? where _id=?", args);
					} else if(cursor!=null) cursor.close();
				} catch (Exception e) {
					Log.e("6666db", "Exception ", e);
				}
			}
		db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertJSONMessages END");
	    deleteOldMessages();
	}

	/**
	 * Writes one shared-conversation message into mess_new when pNew and into mess_old otherwise,
	 * replacing any row with the same id. It then deletes that id from the other table so the
	 * message is kept once. deleteOldMessages runs after unlock.
	 */
	public void insertMessage(boolean pNew, Message pM) {
		Log.e("6666db", "insertMessage begin id="+pM.id+" conv="+pM.convId+" created="+pM.created+"/"+
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(pM.created)
					+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); Log.e("6666db", "insertMessage got lock");
	    SQLiteDatabase db = null;
	    try {
	    	db = this.getWritableDatabase();	    	
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null){
			String []args={String.valueOf(pM.id), String.valueOf(pM.convId), String.valueOf(pM.my), String.valueOf(pM.phone),
				pM.name, pM.body, pM.dist, String.valueOf(pM.created), String.valueOf(pM.type), String.valueOf(pM.localId),
				String.valueOf(pM.uploadId), String.valueOf(pM.tWidth), String.valueOf(pM.tHeight), String.valueOf(pM.normSize),
				String.valueOf(pM.x),String.valueOf(pM.y),pM.adr};
			String tblName;
			if(pNew) tblName = "mess_new";
			else tblName = "mess_old";
			try { 
				db.execSQL("insert or replace into "+tblName+"(_id,conv_id,my,phone,name,body,dist,created," +
							  "message_type,local_id," +
							  "upload_id,twidth,theight,normsize,x,y,adr)"
						   + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
			} catch(Exception e) { 
				Log.e("6666db", "Exception ", e);
			}
			args= new String[1]; args[0]=String.valueOf(pM.id);
			if(pNew) { try { 
							db.delete("mess_old", "_id=?", args);
						} catch(Exception e) { 
							Log.e("6666db", "Exception ", e);
						}
			} else { 	try { db.delete("mess_new", "_id=?", args);
						} catch(Exception e) { 
							Log.e("6666db", "Exception ", e);
						}
			}
			db.close();
		}
	    w.unlock();
	    Log.e("6666db", "insertMessage END");
	    deleteOldMessages();
        System.gc();
	}

	/**
	 * Writes one personal message, creating the conversation locally if needed. An existing row
	 * whose state is not 3 is set to 3, the state the list and unread queries filter on, so the
	 * conversation is shown again. A new row starts in state 3, with name convName, last_time now
	 * and unread 0.
	 */
	public void insertPMessage(boolean pNew, PMessage pM, String convName) {
		Log.e("6666db", "insertPMessage begin id="+pM.id+" conv="+pM.convId+","+pM.name+" created="+pM.created+"/"+
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(pM.created)
					+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); Log.e("6666db", "insertPMessage got lock");
	    SQLiteDatabase db = null;
	    try {
	    	db = this.getWritableDatabase();	    	
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null){
			Cursor cursor;
			try{
				String[] args = new String[1];args[0] = pM.convId;
				cursor = db.rawQuery("select state,_id from pers_convs where conv_id=?", args);
				if(cursor!=null) {
					boolean found = false;long persConvId; int oldstate;
					if (cursor.moveToFirst()) {
						found = true;
						persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
						oldstate = cursor.getInt(cursor.getColumnIndex("state"));
						cursor.close();
						if(oldstate!=3){
							args = new String[1];
							args[0] = String.valueOf(persConvId);
							ContentValues cv = new ContentValues();
							cv.put("state", "3");
							db.update("pers_convs", cv, "_id=?", args);
						}
					} else {
						cursor.close();

						persConvId = nextPersConvId(db);
						long unixTime = System.currentTimeMillis();
						String[] args1 = {String.valueOf(persConvId), pM.convId, convName, String.valueOf(unixTime)};
						try {
							db.execSQL("insert or replace into pers_convs(_id,conv_id,name,last_time,unread,state) " +
									"values(?,?,?,?,0,3)", args1);
						} catch (Exception e) {
							Log.e("6666db", "Exception ", e);
						}
					}
					db.execSQL("create table if not exists pmold_" + persConvId + "("
							+ "_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
							+ "created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
							+ "twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
					// Tables are emptied only for a newly made row, whose number may match tables
					// left over from an earlier conversation.
					if (!found) {
						try {
							db.execSQL("delete from pmold_" + persConvId);
						} catch (Exception e) {
							Log.e("6666db", "insertPMessage Exception ", e);
						}
					}
					db.execSQL("create table if not exists pmnew_" + persConvId + "("
							+ "_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
							+ "created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
							+ "twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
					if (!found) {
						try {
							db.execSQL("delete from pmnew_" + persConvId);
						} catch (Exception e) {
							Log.e("6666db", "insertPMessage Exception ", e);
						}
					}
					String tblName;
					// The message goes to pmnew when pNew and to pmold otherwise, and the same id
					// is then removed from the other table.
					if (pNew) tblName = "pmnew_"+persConvId;
					else tblName = "pmold_"+persConvId;
					args=new String[]{String.valueOf(pM.id), String.valueOf(pM.phone), pM.name,String.valueOf(pM.my), pM.body,
							String.valueOf(pM.created), String.valueOf(pM.type), String.valueOf(pM.localId),
							String.valueOf(pM.uploadId), String.valueOf(pM.tWidth), String.valueOf(pM.tHeight),
							String.valueOf(pM.normSize), String.valueOf(pM.x),String.valueOf(pM.y),pM.adr};
					try {
						db.execSQL("insert or replace into "+tblName+"(_id,phone,name,my,body,created,message_type,local_id," +
								"upload_id,twidth,theight,normsize,x,y,adr) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
						args= new String[1]; args[0]=String.valueOf(pM.id);
						if(pNew) {
							try {
								db.delete("pmold_"+persConvId, "_id=?", args);
							} catch (Exception e) {
								Log.e("6666db", "Exception ", e);
							}
						} else {
							try {
								db.delete("pmnew_"+persConvId, "_id=?", args);
							} catch (Exception e) {
								Log.e("6666db", "Exception ", e);
							}
						}
						// unread and last_time are recomputed as in insertJSONPMessages: last_time
						// is the newest created value in either table, and unread is the count of
						// my=0 rows in pmnew.
						cursor = db.rawQuery("select max(created) c from pmold_" + persConvId, null);
						long oldCreated = 0;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								oldCreated = cursor.getLong(cursor.getColumnIndex("c"));
								cursor.close();
							}
						}
						cursor = db.rawQuery("select max(created) c from pmnew_" + persConvId, null);
						long newCreated = 0;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								newCreated = cursor.getLong(cursor.getColumnIndex("c"));
								cursor.close();
							}
						}
						if (oldCreated > newCreated) newCreated = oldCreated;
						args = new String[2];
						args[0] = String.valueOf(newCreated);
						args[1] = String.valueOf(persConvId);
						db.execSQL("update pers_convs set unread=(select count(*) from pmnew_" + persConvId + " where my=0),last_time=? where _id=?", args);

					} catch (Exception e) {
						Log.e("6666db", "Exception ", e);
					}
				}
			}catch(Exception e){
				Log.e("6666db","Exception",e);
			}
			try {
				db.close();
			} catch (Exception e) {
				Log.e("6666db","Exception",e);
			}
		}
	    w.unlock();
	    Log.e("6666db", "insertPMessage END");
	    deleteOldMessages();
        System.gc();
	}

	/**
	 * conv_id is "g" + newPConvId. The local _id is that conv_id's own when it has a row, else the
	 * next free one (max plus 1), as for other conversations: a group number may equal another
	 * conversation's _id. For example, 12 gives conv_id "g12" and, in an empty store, tables
	 * pmold_1/pmnew_1. Tables are emptied first so stale rows under that number are dropped.
	 * members starts at 1 and state at 3.
	 */
	public void insertNewGroup(long newPConvId, String pName,int pClosed,int pIgnored,int pRole) {
		Log.e("6666db", "insertNewGroup begin");
		w.lock(); Log.e("6666db", "insertNewGroup got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	String convId = "g"+newPConvId;
			long persConvId = 1;
			try {
				// A single query returns the stored local _id for convId, or the max plus 1 when
				// there is none; if the query fails, 1 is used.
				Cursor cursor = db.rawQuery("select ifnull((select _id from pers_convs where conv_id=?)," +
						"(select ifnull(max(cast(_id as integer)),0)+1 from pers_convs)) id", new String[]{convId});
				if(cursor.moveToFirst()) persConvId = cursor.getLong(cursor.getColumnIndex("id"));
				cursor.close();
			} catch (Exception e) {
				Log.e("6666db", "insertNewGroup Exception ", e);
			}
			try{
				db.execSQL("create table if not exists pmold_" + persConvId + "("
						+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
						+"created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
						+"twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
			} catch (Exception e) {
				Log.e("6666db", "insertJSONPConvs Exception ", e);
			}
			try {
				db.execSQL("delete from pmold_" + persConvId);
			} catch (Exception e) {
				Log.e("6666db", "insertJSONPConvs Exception ", e);
			}
			try {
				db.execSQL("create table if not exists pmnew_" + persConvId + "("
						+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
						+"created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
						+"twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
			} catch (Exception e) {
				Log.e("6666db", "insertJSONPConvs Exception ", e);
			}
			try {
				db.execSQL("delete from pmnew_" + persConvId);
			} catch (Exception e) {
				Log.e("6666db", "insertJSONPConvs Exception ", e);
			}

	    	long unixTime = System.currentTimeMillis();
			String []args={String.valueOf(persConvId),convId,pName,String.valueOf(unixTime),String.valueOf(pIgnored),
					String.valueOf(pRole),String.valueOf(pClosed)};
			try {
				// insert or replace overwrites the row when the group is already stored, resetting
				// unread to 0 along with the other listed columns.
				db.execSQL("insert or replace into pers_convs(_id,conv_id,name,members,last_time,unread,ignored,role,closed,state) " +
						"values(?,?,?,1,?,0,?,?,?,3)", args);
			} catch (Exception e) {
				Log.e("6666db", "insertJSONPConvs Exception ", e);
			}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertNewGroup END");
	}
	
	/**
	 * Stores an alert in two places: a convers row at the negated id, named SOS followed by the
	 * alert name, and the tsos row itself. Each one is updated when its id exists and inserted
	 * otherwise. The convers update keeps ignored, and the convers insert sets it to 0.
	 */
	public void insertSOS(SOS pSOS) {
		Log.e("6666db", "insertSOS begin id="+pSOS.id+" created="+pSOS.created+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); Log.e("6666db", "insertSOS got lock");
    	String [] args = new String[1]; args[0]=String.valueOf(-pSOS.id);
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	Cursor c=null;
	    	try { 
	    		c = db.rawQuery(" select _id from convers c where c._id=?", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	if(c!=null) {
	    		int cnt = c.getCount();
	    		c.close();
	        	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
	    		// created is epoch milliseconds. It is shown in convers as dd.MM.yy HH:mm in the
	    		// default locale and time zone, the same text format insertJSONConvs writes.
	    		String datecr = sdf.format(new Date(pSOS.created));
	    		String name = "SOS "+pSOS.name;
	    		if(cnt>0) {
	    			args= new String[5];args[0]=name;args[1]=datecr;args[2]=String.valueOf(pSOS.type);
	    			args[3]=String.valueOf(pSOS.status);args[4]=String.valueOf(-pSOS.id);
	    			try { 
	    				db.execSQL("update convers set name=?,created=?,type=?,status=? where _id=?", args);
	    			} catch(Exception e) { 
	    				Log.e("6666db", "Exception ", e);
					}
	    		} else {
	    			args= new String[5];args[0]=String.valueOf(-pSOS.id);args[1]=name;args[2]=datecr;args[3]=String.valueOf(pSOS.type);
	    			args[4]=String.valueOf(pSOS.status);
	    			try {
	    				db.execSQL("insert into convers(_id,name,created,type,status,ignored) values(?,?,?,?,?,0)", args);
	    			} catch(Exception e) { 
	    				Log.e("6666db", "Exception ", e);
					}
	    		}
	    		args= new String[1];args[0]=String.valueOf(pSOS.id);
	    		c=null;
	    		try { 
	    			c = db.rawQuery(" select _id from tsos c where c._id=?", args);
	    		} catch(Exception e) { 
	    			Log.e("6666db", "Exception ", e);
				}
	    		if(c!=null) {
	    			cnt = c.getCount();
	    			c.close();
	    			if(cnt>0) {
						// The update binds the alert id last, at index 20, for its where clause,
						// while the insert below binds it first; both arrays hold 21 values but in
						// different orders.
						args= new String[21];
						args[0]=String.valueOf(pSOS.type); args[1]=pSOS.prof; args[2]=pSOS.name; args[3]=String.valueOf(pSOS.conflict);
						args[4]=String.valueOf(pSOS.phone); args[5]=pSOS.body; args[6]=String.valueOf(pSOS.created); args[7]=String.valueOf(pSOS.x);
						args[8]=String.valueOf(pSOS.y); args[9]=pSOS.addr; args[10]=pSOS.dist; args[11]=String.valueOf(pSOS.status);
						args[12] = String.valueOf(pSOS.going);
						args[13] = String.valueOf(pSOS.needTransp);
						args[14] = String.valueOf(pSOS.needPeople);
						args[15] = String.valueOf(pSOS.needJurist);
						args[16] = String.valueOf(pSOS.needMedical);
						args[17] = String.valueOf(pSOS.needRemont);
						args[18] = String.valueOf(pSOS.needAccum);
						args[19] = String.valueOf(pSOS.needFuel);
						args[20] = String.valueOf(pSOS.id);
	    				try { 
	    					db.execSQL("update tsos set type=?,prof=?,name=?,conflict=?,phone=?,body=?,created=?,x=?,y=?,addr=?,dist=?,status=?,going=?,need_transport=?,need_people=?,need_jurist=?,need_medical=?,need_remont=?,need_accum=?,need_fuel=? where _id=?", args);
	    				} catch(Exception e) { 
	    					Log.e("6666db", "Exception ", e);
						}
	    			} else {
						args= new String[21];
						args[0]=String.valueOf(pSOS.id); args[1]=String.valueOf(pSOS.type); args[2]=pSOS.prof; args[3]=pSOS.name;
						args[4]=String.valueOf(pSOS.conflict); args[5]=String.valueOf(pSOS.phone); args[6]=pSOS.body; args[7]=String.valueOf(pSOS.created);
						args[8]=String.valueOf(pSOS.x); args[9]=String.valueOf(pSOS.y); args[10]=pSOS.addr; args[11]=pSOS.dist; args[12]=String.valueOf(pSOS.status);
						args[13] = String.valueOf(pSOS.going);
						args[14] = String.valueOf(pSOS.needTransp);
						args[15] = String.valueOf(pSOS.needPeople);
						args[16] = String.valueOf(pSOS.needJurist);
						args[17] = String.valueOf(pSOS.needMedical);
						args[18] = String.valueOf(pSOS.needRemont);
						args[19] = String.valueOf(pSOS.needAccum);
						args[20] = String.valueOf(pSOS.needFuel);
	    				try { 
	    					db.execSQL("insert or replace into tsos(_id,type,prof,name,conflict,phone,body,created,x,y,addr,dist,status" +
	    							",going,need_transport,need_people,need_jurist,need_medical,need_remont,need_accum,need_fuel)" +
	    							" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
	    				} catch(Exception e) { 
	    					Log.e("6666db", "Exception ", e);
						}
	    			}
	    		}
	    	}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "insertSOS END");
	    System.gc();
	}

	/**
	 * Moves convId's incoming (my=0) messages from mess_new to mess_old, copying them first and
	 * deleting them afterwards. deleteOldMessages runs before the lock is taken, because it opens
	 * and closes the database itself.
	 */
	public void markConvRead(long convId) {
		Log.e("6666db", "markConvRead begin,call deleteOldMessages"+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		deleteOldMessages();
		w.lock(); 
		Log.e("6666db", "markConvRead got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	String [] args= new String[1];args[0]=String.valueOf(convId);
	    	try {
	    		db.execSQL("insert or replace into mess_old(_id,conv_id,my,phone,name,body,dist,created,message_type," +
						"local_id,upload_id,twidth,theight,normsize,x,y,adr) " +
	    					"select _id,conv_id,my,phone,name,body,dist,created,message_type,"+
	    					"local_id,upload_id,twidth,theight,normsize,x,y,adr from mess_new where conv_id=? and my=0", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	try {
	    		db.execSQL("delete from mess_new where conv_id=? and my=0", args);
	    	} catch(Exception e) { 
	    		Log.e("6666db", "Exception ", e);
			}
	    	db.close();
	    }
	    w.unlock();
	    Log.e("6666db", "markConvRead END");
	    System.gc();
	}

	/**
	 * Marks a personal conversation read: pmnew's my=0 rows are copied into pmold, deleted from
	 * pmnew, and unread is set to 0. The user's own rows (my=1) stay in pmnew. If convId has no
	 * pers_convs row, nothing changes.
	 */
	public void markPersConvRead(String convId) {
		Log.e("6666db", "markPersConvRead("+convId+")");
		deleteOldMessages();
		w.lock(); Log.e("6666db", "markPersConvRead got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
			try{
				String [] args= {convId};
				Cursor cursor = db.rawQuery("select _id,name from pers_convs where conv_id=?", args);
				if(cursor!=null && cursor.moveToFirst()){
					long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
					cursor.close();
					Log.e("6666db", "markPersConvRead persConvId="+persConvId);
					try{
						db.execSQL("insert or replace into pmold_"+persConvId+"(_id,phone,name,my,body,created," +
								"message_type,local_id,upload_id,theight,twidth,normsize,x,y,adr) " +
								"select _id,phone,name,my,body,created,message_type," +
								"local_id,upload_id,theight,twidth,normsize,x,y,adr from   pmnew_"+persConvId+" where my=0");

						// changes() reports the rows touched by the last statement on this
						// connection, here the copy, and is used only for the log.
						SQLiteStatement statement = db.compileStatement("SELECT changes()");
						long count = statement.simpleQueryForLong();
						Log.e("6666db", "markPersConvRead replaced to old="+count);
						db.execSQL("delete from pmnew_"+persConvId+" where my=0");
						args= new String[1];
						args[0]= String.valueOf(persConvId);
						ContentValues cv= new ContentValues();
						cv.put("unread","0");
						db.update("pers_convs",cv,"_id=?",args);
					}catch(Exception e){
						Log.e("6666db","Exception markPersConvRead ",e);
					}
				} else if(cursor!=null) cursor.close();
			}catch(Exception e){
				Log.e("6666db","Exception markPersConvRead ",e);
			}
			try {
				db.close();
			} catch(Exception e){
				Log.e("6666db","Exception markPersConvRead ",e);}
	    }
	    w.unlock();
	    Log.e("6666db", "markPersConvRead END");
	    System.gc();
	}

	/**
	 * Sets the ignored flag for either kind of conversation. A numeric id such as -42 or 17 is a
	 * convers _id. Anything else, such as g12, is looked up by conv_id in pers_convs, and that row
	 * is written only when the value actually changes.
	 */
	public void updateConvIgnore(String pConvId, int pIgnored) {
		Log.e("6666db", "updateConvIgnore begin id="+pConvId+" ignored="+pIgnored+" w="+rwl.isWriteLocked()+" cur="+rwl.isWriteLockedByCurrentThread());
		w.lock(); Log.e("6666db", "updateConvIgnore got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	try {
				// numeric ids belong to convers, others to pers_convs
				if (pConvId.matches("-?[0-9]+")) {
					String[] args = new String[2];
					args[0] = String.valueOf(pIgnored);
					args[1] = pConvId;
					db.execSQL("update convers set ignored=? where _id=?", args);
				} else {
					String[] args = new String[1];
					args[0] = pConvId;
					Cursor cursor = db.rawQuery("select _id,ignored from pers_convs where conv_id=?",args);
					if(cursor!=null && cursor.moveToFirst()){
						long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
						int ignored = cursor.getInt(cursor.getColumnIndex("ignored"));
						if(ignored!=pIgnored) {
							args = new String[2];
							args[0] = String.valueOf(pIgnored);
							args[1] = String.valueOf(persConvId);
							db.execSQL("update pers_convs set ignored=? where _id=?", args);
						}
						cursor.close();
					} else if(cursor!=null) cursor.close();
				}
			} catch(Exception e){
				Log.e("6666db","Exception updateConvIgnore",e);
			}
			try{
				db.close();
			}catch(Exception e){
				Log.e("6666db","Exception updateConvIgnore",e);
			}
	    }
	    w.unlock();
	    Log.e("6666db", "updateConvIgnore END");
        System.gc();
	}

	/**
	 * Applies conversation fields from a push to pers_convs, all bound as strings. An existing row
	 * gets name, members, ignored, role, closed, waiting and state replaced; a missing one is
	 * inserted with the next local _id, last_time now and unread 0. Both message tables are
	 * created if they are missing.
	 */
	public void updateConvPush(String conv_id,String name,String ignored,String state,String closed,String members,String role,
							   String waiting) {
		Log.e("6666db", "updateConvPush begin id="+conv_id+" ignored="+ignored+" w="+waiting+" c="+closed);
		w.lock(); Log.e("6666db", "updateConvPush got lock");
	    SQLiteDatabase db=null;
	    try {
			db = this.getWritableDatabase();
	    } catch(Exception e) {
    		Log.e("6666db", "Exception ", e);
	    }
	    if(db!=null) {
	    	try {
				long persConvId;
				String[] args = {conv_id};
				Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?", args);
				if(cursor!=null) {
					if (cursor.moveToFirst()) {
						persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
						cursor.close();
						args = new String[1];
						args[0] = String.valueOf(persConvId);
						ContentValues cv= new ContentValues();
						cv.put("name",name);
						cv.put("members",members);
						cv.put("ignored",ignored);
						cv.put("role",role);
						cv.put("closed",closed);
						cv.put("waiting",waiting);
						cv.put("state",state);
						db.update("pers_convs",cv,"_id=?",args);
					} else {
						cursor.close();
						persConvId = nextPersConvId(db);
						long unixTime = System.currentTimeMillis();
						String []args1={String.valueOf(persConvId),conv_id,name,members,String.valueOf(unixTime),
								ignored,role,closed,waiting,state};
						try {
							db.execSQL("insert or replace into pers_convs(_id,conv_id,name,members,last_time,unread," +
									"ignored,role,closed,waiting,state) "
									+ "values(?,?,?,?,?,0,?,?,?,?,?)", args1);
						} catch (Exception e) {
							Log.e("6666db", "insertJSONPConvs Exception ", e);
						}
					}

					db.execSQL("create table if not exists pmold_" + persConvId + "("
							+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
							+"created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
							+"twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
					db.execSQL("create table if not exists pmnew_" + persConvId + "("
							+"_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
							+"created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
							+"twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
				}
			} catch(Exception e){
				Log.e("6666db","Exception updateConvPush",e);
			}
			try{
				db.close();
			}catch(Exception e){
				Log.e("6666db","Exception updateConvPush",e);
			}
	    }
	    w.unlock();
	    Log.e("6666db", "updateConvPush END");
        System.gc();
	}

	/**
	 * Only conv ids of the form g<digits> are handled. A new row gets the next free local _id
	 * (max plus 1) as table suffix, since the digits may equal another conversation's _id. An
	 * existing row has only name, closed and state updated.
	 */
	public void updateJoinGroup(JSONObject jo){
		Log.e("6666db", "updateJoinGroup begin ="+jo);
		w.lock(); Log.e("6666db", "updateJoinGroup got lock");
		SQLiteDatabase db=null;
		try {
			db = this.getWritableDatabase();
		} catch(Exception e) {
			Log.e("6666db", "Exception ", e);
		}
		if(db!=null) {
			try {
				String conv = jo.getString("convid");
				// For any other conv id the method only opens and closes the database.
				if (conv.matches("g[0-9]+")) {
					String[] args = {conv};
					Cursor cursor = db.rawQuery("select _id from pers_convs where conv_id=?",args);
					if(cursor!=null) {
						if (cursor.moveToFirst()) {
							long persConvId = cursor.getLong(cursor.getColumnIndex("_id"));
							args = new String[1];
							args[0] = String.valueOf(persConvId);
							ContentValues cv = new ContentValues();
							cv.put("name", jo.getString("n"));
							cv.put("closed", String.valueOf(jo.getInt("closed")));
							cv.put("state",String.valueOf(jo.getInt("state")));
							Log.e("6666db", "update pers_convs set state="+jo.getInt("state")+" where _id="+persConvId,new Exception());
							db.update("pers_convs", cv, "_id=?", args);
						} else {
							// A new row takes its name and state from the object, and members,
							// ignored, role, closed and waiting start at 0.
							long persConvId = nextPersConvId(db);
							String []args1={String.valueOf(persConvId),conv,jo.getString("n"),String.valueOf(System.currentTimeMillis())
									,String.valueOf(jo.getInt("state"))};
							try {
								db.execSQL("insert or replace into pers_convs(_id,conv_id,name,members,last_time,unread," +
										"ignored,role,closed,waiting,state) "
										+ "values(?,?,?,0,?,0,0,0,0,0,?)", args1);
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							try {
								db.execSQL("create table if not exists pmold_" + persConvId + "("
										+ "_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
										+ "created NUMBER,            message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
										+ "twidth  NUMBER,            normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							// The new number's tables are emptied in case a conversation that used
							// this number before left rows behind.
							try {
								db.execSQL("delete from pmold_" + persConvId);
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							try {
								db.execSQL("create table if not exists pmnew_" + persConvId + "("
										+ "_id     NUMBER PRIMARY KEY,phone        NUMBER,name     TEXT,  my        NUMBER,body    TEXT,"
										+ "created      NUMBER,       message_type NUMBER,local_id NUMBER,upload_id NUMBER,theight NUMBER,"
										+ "twidth       NUMBER,       normsize     NUMBER,x        NUMBER,y         NUMBER,adr     TEXT);");
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
							try {
								db.execSQL("delete from pmnew_" + persConvId);
							} catch (Exception e) {
								Log.e("6666db", "insertJSONPConvs Exception ", e);
							}
						}
						cursor.close();
					}
				}
			}catch(Exception e){
				Log.e("6666db","updateJoinGroup Exception ",e);
			}

			db.close();
		}
		w.unlock();
		Log.e("6666db", "updateJoinGroup END");
	}
}
