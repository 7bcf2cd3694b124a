/*
 * Keeps a local SQLite table of event alarms in step with the system alarms that CommonHLS
 * schedules. Callers normally take the shared instance from getInstance, then add rows, which also
 * schedule an alarm, delete rows by event id, or change their status. fetchAll reads every row,
 * sorted by the date text in descending order, and re-arms the alarm of each row that passes the
 * compareDateHour check against the current time. The db field is shared by all methods, and each
 * call reassigns it.
 */
package com.pelnenex.percentiles.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelnenex.percentiles.library.CommonHLS;

public class AlarmsDbHandler extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance from the application context, so the shared helper does not
     * hold on to an Activity.
     */
    private static AlarmsDbHandler sInstance;
    /**
     * Reopened by every method; add, deleteAll, deleteById, fetchAll and fetchRowById close it
     * before they return.
     */
    SQLiteDatabase db;
    Context mContext;
    //----VARIABLES
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "gcd_alarms.db";
    private static final String TABLE_DB = "gcd_alarms";

    public AlarmsDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    //Crea tabla BD
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the KEY_ constants declared further down, which as static finals are set before
        // this method runs. The index is named id_event after its column and covers the id_event
        // filters used by the delete, fetch and update methods.
        String CREATE_ALARMS_TABLE = "CREATE TABLE if not exists " + TABLE_DB + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_DATE + " TEXT," + KEY_TITLE + " TEXT," + KEY_ID_EVENT + " INTEGER," + KEY_STATUS + " INTEGER," + KEY_ID_USER + " INTEGER)";
        //create index notification
        String INDEX_NOTIFICATION = "CREATE INDEX " + KEY_ID_EVENT + " ON " + TABLE_DB + "(" + KEY_ID_EVENT + ")";
        db.execSQL(CREATE_ALARMS_TABLE);
        db.execSQL(INDEX_NOTIFICATION);
    }
    /**
     * Synchronized so that two threads calling at once cannot build two helpers for the same
     * database file.
     */
    public static synchronized AlarmsDbHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlarmsDbHandler(context.getApplicationContext());
        }
        return sInstance;
    }
    /**
     * Any version change drops the table and recreates it, so stored alarms do not survive an
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Elimina tabla si existe y la vuelve a crear
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DB);
        onCreate(db);
    }

    public static final String KEY_ID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ID_EVENT = "id_event";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ID_USER = "id_user";

    /**
     * The insert and the alarm scheduling share one try block. If insertOrThrow fails, the
     * exception is logged and no alarm is set. Status is left unset until updateStatusById or
     * cancelAllByPatient writes it.
     */
    public void add(Integer idEvent, String dateEvent, Integer idUser, String title) {
        db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ID_EVENT, idEvent); // id event
            values.put(KEY_DATE, dateEvent);
            values.put(KEY_TITLE, title);
            values.put(KEY_ID_USER, idUser);
            db.insertOrThrow(TABLE_DB, null, values);
            //set Alarm
            CommonHLS.setEventAlarm(mContext,idEvent,dateEvent,idUser,title);
        } catch (Exception e) {
            Log.e("Exception insert",Log.getStackTraceString(e));
        }
        db.close();
    }

    /**
     * Empties the table by dropping and recreating it, which also rebuilds the index. Alarms
     * already scheduled are not cancelled here.
     */
    public void deleteAll() {
        db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_DB + "'");
        onCreate(db);
        db.close();
    }

    /**
     * Removes every row with this event id for all users; the system alarm is left untouched.
     */
    public void deleteById(Integer idEvent) {
        db = this.getWritableDatabase();
        db.delete(TABLE_DB, KEY_ID_EVENT + "=?", new String[]{String.valueOf(idEvent)});
        db.close();
    }

    //FETCH ALL ----/////////
    public Cursor fetchAll() {
        db = this.getReadableDatabase();
        Cursor mCursor = db.query(TABLE_DB,
                new String[]{KEY_ID, KEY_ID_EVENT, KEY_STATUS, KEY_DATE, KEY_TITLE, KEY_ID_USER},
                null,
                null,
                null,
                null,
                KEY_DATE + " DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();

            // The do-while handles the current row before it calls moveToNext. For each row that
            // passes compareDateHour, the event's alarm is cancelled and then set again from the
            // stored date, title and user.
            do {
                try {
                    Integer idEvent = mCursor.getInt(mCursor.getColumnIndex(KEY_ID_EVENT));
                    String dateEvent = mCursor.getString(mCursor.getColumnIndex(KEY_DATE));
                    String title = mCursor.getString(mCursor.getColumnIndex(KEY_TITLE));
                    Integer idUser = mCursor.getInt(mCursor.getColumnIndex(KEY_ID_USER));

                    if(CommonHLS.compareDateHour(CommonHLS.datetimeNow(),dateEvent)) {
                        CommonHLS.cancelEventAlarm(mContext, idEvent);
                        CommonHLS.setEventAlarm(mContext, idEvent, dateEvent, idUser, title);
                    }
                }catch(Exception e){return mCursor;}
            } while (mCursor.moveToNext());
        }

        db.close();
        return mCursor;
    }

    ///////////// FETCH EVENT
    public Cursor fetchRowById(Integer idEvent, Integer idPatient) {
        db = this.getReadableDatabase();
        Cursor mCursor = db.query(TABLE_DB,
                new String[]{KEY_ID, KEY_ID_EVENT, KEY_STATUS, KEY_DATE, KEY_ID_USER},
                KEY_ID_EVENT + "=? AND " + KEY_ID_USER + "=?",
                new String[]{idEvent.toString(),idPatient.toString()},
                null,
                null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        db.close();
        return mCursor;
    }

    //EXIST
    public boolean checkAlarmExists(Integer idEvent, Integer idPatient) {
        Integer flag = 0;
        Cursor cAlarm = fetchRowById(idEvent, idPatient);
        if (cAlarm != null && cAlarm.getCount() > 0) {
            flag = cAlarm.getInt(cAlarm.getColumnIndex(KEY_ID_EVENT));
            cAlarm.close();
            return true;
        }
        if (cAlarm != null)
            cAlarm.close();
        return false;
    }

    //Set status = 0 all alarm by patient
    public void cancelAllByPatient(Integer idPatient) {
        db = this.getReadableDatabase();
        String sql = "UPDATE " + TABLE_DB + " SET " + KEY_STATUS + " = 0 WHERE " + KEY_ID_USER + " = " + idPatient.toString();
        db.execSQL(sql);
    }

    /**
     * Both arguments are Integers, so the SQL text gets only integer literals.
     */
    public void updateStatusById(Integer idEvent, Integer iStatus) {
        db = this.getReadableDatabase();
        // No LIMIT: UPDATE ... LIMIT needs SQLite built with that option, which Android's is not.
        // Every row with this event id changes.
        String sql = "UPDATE " + TABLE_DB + " SET " + KEY_STATUS + " = " + iStatus.toString() + " WHERE " + KEY_ID_EVENT + " = " + idEvent.toString();
        db.execSQL(sql);
    }
}
