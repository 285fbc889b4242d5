/*
 * Opens the SQLite file in the app cache directory that holds queued statistics. initInstance
 * replaces the shared instance on every call, and StatDbUtils reads it through getInstance, so
 * initInstance must run before any query.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

class StatDbHelper extends SQLiteOpenHelper {
    private static StatDbHelper sInstance;
    private static boolean DEBUG = false;

    static synchronized StatDbHelper initInstance(Context context) {
        sInstance = new StatDbHelper(context);
        return sInstance;
    }

    public static StatDbHelper getInstance() {
        return sInstance;
    }

    public static void enableDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    private StatDbHelper(Context context) {
        // Because the file sits under getCacheDir, the system may delete it when storage runs low,
        // together with any queued rows.
        super(context, context.getCacheDir() + File.separator + StatDbMeta.DB_NAME, null, StatDbMeta.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StatDbMeta.TableStatCache.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any version below 4 drops and recreates the table, discarding queued
        // rows. From version 4 on, upgrades change nothing.
        if (oldVersion < 4) {
            db.execSQL(StatDbMeta.TableStatCache.DROP_TABLE);
            onCreate(db);
        }
    }
}
