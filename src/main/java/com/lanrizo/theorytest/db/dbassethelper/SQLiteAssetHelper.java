package com.lanrizo.theorytest.db.dbassethelper;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The served asset helper with a forced upgrade: an installed bank older than the shipped version
 * is replaced by the asset copy, and onDatabaseUpdated(Context) then runs once, with the first
 * Activity context that opens the database, so it may show a dialog.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    private static boolean updatePending;

    private final Context context;
    private final File databaseFile;
    private final int version;
    private boolean opened;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.version = version;
        databaseFile = new File(context.getApplicationInfo().dataDir + "/databases/" + name);
        setForcedUpgrade();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (!opened && databaseFile.exists()) {
            SQLiteDatabase installed = SQLiteDatabase.openDatabase(databaseFile.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            int installedVersion = installed.getVersion();
            installed.close();
            if (installedVersion > 0 && installedVersion < version) {
                updatePending = true;
            }
        }
        SQLiteDatabase db = super.getWritableDatabase();
        opened = true;
        if (updatePending && context instanceof Activity) {
            updatePending = false;
            onDatabaseUpdated(context);
        }
        return db;
    }

    /**
     * Called once after the bank has been re-copied from the assets.
     */
    public void onDatabaseUpdated(Context context) {
    }
}
