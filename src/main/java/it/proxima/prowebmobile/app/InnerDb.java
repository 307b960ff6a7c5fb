/*
 * Keeps the locally saved user accounts in one SQLite table, utenze, where each row holds four
 * text codes plus isactive and islogged flags. New rows start inactive; activateUser marks one
 * account active and clears the flag on all others, and getActiveUser reads it back. Most public
 * methods open the database, do one job and close it again. Caught errors and misses are only
 * written to the debug log through throwError, and lookups answer them with a null, false or
 * placeholder result.
 */
package it.proxima.prowebmobile.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class InnerDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "proweb";
    /**
     * Raising this version makes onUpgrade drop and rebuild the table, which loses all stored
     * users.
     */
    private static final int DATABASE_VERSION = 1;
    private Context context;

    public InnerDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context =context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique constraint covers appcode and usercode, so the same pair can be stored more
        // than once.
        String CREATE_STORE_TABLE = "CREATE TABLE utenze ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appcode TEXT, usercode TEXT, datasource TEXT, ututent TEXT, " +
                "isactive INTEGER, islogged INTEGER)";
        db.execSQL(CREATE_STORE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Remove the old table
        db.execSQL("DROP TABLE IF EXISTS utenze");
        onCreate(db);
    }

    /**
     * Empties the table at run time by dropping and recreating it, the same way onUpgrade does.
     */
    public void clearDb() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS utenze"); //Delete utenze table
        onCreate(db);
    }

    public void addUser(String appcode, String usercode, String datasource, String ututent) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("appcode", appcode);
        values.put("usercode", usercode);
        values.put("datasource", datasource);
        values.put("ututent",ututent);
        // Every new account starts inactive and not logged in; activateUser must be called to make
        // it the active one.
        values.put("isactive", 0);
        values.put("islogged", 0);
        try {
            db.insertOrThrow("utenze", null, values);
        } catch (SQLException e) {
            throwError("InnerDb", "addUser() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addUser() -> Success");
    }

    /**
     * Sets isactive to 1 on the rows matching the pair, then to 0 on every other row; with three
     * rows A, B and C, activating B updates one row and then two. The second update counts zero
     * when the table holds only that user, which just produces a log line.
     */
    public void activateUser(String appcode, String usercode) {

        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{String.valueOf(appcode), String.valueOf(usercode)};
        ContentValues newValues = new ContentValues();
        newValues.put("isactive", 1);
        int updated = db.update("utenze", newValues, "appcode=? AND usercode=?", args);
        if(updated < 1) {
            throwError("InnerDb", "activateUser() -> Error: cannot activate user " + appcode + ":" + usercode);
        }
        ContentValues newValues2 = new ContentValues();
        newValues2.put("isactive", 0);
        updated = db.update("utenze", newValues2, "NOT (appcode=? AND usercode=?)", args);
        if(updated < 1) {
            throwError("InnerDb", "activateUser() -> Error: cannot deactivate other users in database or only one user is present");
        }
        db.close();
    }

    /**
     * Returns the first row with isactive above 0, or null when there is none or the query fails.
     */
    public Utenza getActiveUser() {
        SQLiteDatabase db = getWritableDatabase();
        Utenza utenza = null;

        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenze WHERE isactive > 0", null);
            if(cursore.getCount() < 1) {
                utenza = null;
                throwError("InnerDb", "getActiveUser() -> no active user found");
            } else {
                cursore.moveToFirst();
                utenza = new Utenza(cursore.getString(cursore.getColumnIndex("appcode")),
                        cursore.getString(cursore.getColumnIndex("usercode")),
                        cursore.getString(cursore.getColumnIndex("datasource")),
                        cursore.getString(cursore.getColumnIndex("ututent")));
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getActiveUser() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return utenza;
    }

    /**
     * Returns the first row matching both codes, or null when there is none; any duplicates after
     * the first are ignored.
     */
    public Utenza getUser(String appcode, String usercode) {
        SQLiteDatabase db = getWritableDatabase();
        Utenza utenza = null;

        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenze WHERE appcode=? AND usercode=?",
                    new String[]{String.valueOf(appcode), String.valueOf(usercode)});
            if(cursore.getCount() < 1) {
                utenza = null;
                throwError("InnerDb", "getUser() -> User not found");
            } else {
                cursore.moveToFirst();
                utenza = new Utenza(cursore.getString(cursore.getColumnIndex("appcode")),
                        cursore.getString(cursore.getColumnIndex("usercode")),
                        cursore.getString(cursore.getColumnIndex("datasource")),
                        cursore.getString(cursore.getColumnIndex("ututent")));
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getActiveUser() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return utenza;
    }

    public void removeUser(String appcode, String usercode) {

        SQLiteDatabase db = getWritableDatabase();
        int deleted = db.delete("utenze", "appcode=? AND usercode=?",
                new String[]{String.valueOf(appcode), String.valueOf(usercode)});
        if(deleted < 1) {
            throwError("InnerDb", "removeUser() -> Error: cannot remove user " + appcode + ":" + usercode);
        }
        db.close();
    }

    /**
     * Returns every stored account in query order. An empty table yields a single placeholder
     * whose four fields are all the text nouser, and the closing log line reads element 0 of the
     * result.
     */
    public ArrayList<Utenza> getUserList() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Utenza> utenze = new ArrayList<Utenza>();

        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenze", null);
            if(cursore.getCount() < 1) {
                throwError("InnerDb", "getUserList() -> no users found");
                Utenza utenza = new Utenza("nouser","nouser","nouser", "nouser");
                utenze.add(utenza);
            } else {
                cursore.moveToFirst();
                do {
                    Utenza utenza = new Utenza(cursore.getString(cursore.getColumnIndex("appcode")),
                            cursore.getString(cursore.getColumnIndex("usercode")),
                            cursore.getString(cursore.getColumnIndex("datasource")),
                            cursore.getString(cursore.getColumnIndex("ututent")));
                    utenze.add(utenza);
                }while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb", "getUserList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        throwError("Utenze found", "" + utenze.get(0).getUtutent());
        return utenze;
    }

    /**
     * True when at least one row matches both codes; false when none does or the query fails.
     */
    public boolean userExist(String appcode, String usercode) {
        boolean exist = false;

        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursore = db.rawQuery("SELECT * FROM utenze WHERE appcode=? AND usercode=?",
                    new String[]{String.valueOf(appcode), String.valueOf(usercode)});
            if(cursore.getCount() < 1) {
                exist = false;
            } else {
                exist = true;
            }
            cursore.close();
        } catch (SQLiteException e) {
            throwError("InnerDb userExist()", "Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return exist;
    }

    /**
     * Despite its name it throws nothing; it only writes the message to the debug log.
     */
    private void throwError(String tag, String message) {
        Log.d(tag, message);
    }
}
