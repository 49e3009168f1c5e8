/*
 * Opens the weeds.sqlite database through SQLiteOpenHelper and builds its schema from a SQL script
 * in the app assets. Creation and upgrade both run that same script. The version passed to the
 * superclass decides when Android calls onUpgrade instead of onCreate.
 */
package au.com.belretec.aweeds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.belretec.alib.helpers.LibraryCommon;

import java.io.IOException;

public class WeedsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    public static final String DATABASE_FILENAME = "weeds.sqlite";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on any existing database stored with a
     * lower version.
     */
    private static final int CURRENT_DATABASE_VERSION = 3;
    private static final String CREATE_SCRIPT = "create_weeds_db.sql";


    private final Context context;

    public WeedsDatabaseHelper(Context context) {
        super(context, DATABASE_FILENAME, null, CURRENT_DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate()");
        try {
            // The overridden method cannot throw the checked IOException, so it is wrapped and a
            // missing or unreadable script aborts creation.
            LibraryCommon.runCreateScript(db, context.getAssets(), CREATE_SCRIPT);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, String.format("onUpgrade(); old version: '%s'; new version: '%s'", oldVersion, newVersion));

        try {
            // The old and new versions are only logged, and the full create script runs again
            // instead of step-by-step migrations.
            LibraryCommon.runCreateScript(db, context.getAssets(), CREATE_SCRIPT);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

}
