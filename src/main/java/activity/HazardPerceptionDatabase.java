/*
 * Keeps the hazard perception data in SQLite: a videos table seeded with 32 clips when the
 * database is created, and a clicks table of flag times per clip. Lock state is only changed for
 * all rows at once, and the two counts compare unlocked rows with all rows. Ratings and flags are
 * written per clip after a test and read back through getVideos, getBounds and getClickRecords.
 * resetProgress clears both in one pass.
 */
package activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import common.ClickRecord;
import common.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The hazard perception store: the clips with their scoring windows (in seconds), their ratings,
 * the stored flags and whether the clips are unlocked. Clips 1-20 are the CGI clips "cgi1".."cgi20",
 * clips 21-32 the filmed clips "clip1".."clip12"; all start locked.
 */
public class HazardPerceptionDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hazard_perception.db";
    private static final int DATABASE_VERSION = 1;

    private static final int CGI_CLIPS = 20;
    private static final int FILMED_CLIPS = 12;
    /**
     * Every seeded clip gets the same scoring window, 5.0 to 10.0 seconds, and getBounds returns
     * these values.
     */
    private static final double WINDOW_START = 5.0;
    private static final double WINDOW_END = 10.0;

    public HazardPerceptionDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // rating defaults to -1, the same value resetProgress writes back. is_locked defaults to
        // 1, so seeded rows start locked without the insert setting it.
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, filename TEXT NOT NULL, title TEXT NOT NULL,"
                + " lower_bound REAL NOT NULL, upper_bound REAL NOT NULL, rating INTEGER NOT NULL DEFAULT -1,"
                + " is_locked INTEGER NOT NULL DEFAULT 1)");
        // video_id holds a videos _id, but no constraint links the tables, so flags are deleted by
        // video_id in setClickRecords and all at once in resetProgress.
        db.execSQL("CREATE TABLE clicks (_id INTEGER PRIMARY KEY, video_id INTEGER NOT NULL,"
                + " time_in_millis INTEGER NOT NULL)");

        // SQLiteOpenHelper runs this only when the database file is first created. Ids above 20
        // are renumbered from 1: for example, id 21 gives number 1, filename "clip1" and title
        // "Clip 1".
        for (int id = 1; id <= CGI_CLIPS + FILMED_CLIPS; id++) {
            boolean cgi = id <= CGI_CLIPS;
            int number = cgi ? id : id - CGI_CLIPS;
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("filename", (cgi ? "cgi" : "clip") + number);
            values.put("title", (cgi ? "CGI clip " : "Clip ") + number);
            values.put("lower_bound", WINDOW_START);
            values.put("upper_bound", WINDOW_END);
            db.insert("videos", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getCurrentState() {
        // Counts the unlocked clips. When this equals getExpectedState, no clip is locked, as
        // after unlockAll (32 of 32).
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "videos", "is_locked = 0");
    }

    public int getExpectedState() {
        // Counts every row, locked or not, which is 32 after seeding.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "videos");
    }

    public void unlockCategories() {
        // Has the same effect as unlockAll: every row is unlocked, not one category.
        setLocked(false);
    }

    public void lockCategories() {
        // Locks every clip, because setLocked updates with no selection.
        setLocked(true);
    }

    public void unlockAll() {
        setLocked(false);
    }

    /**
     * Called once a purchase went through: everything is unlocked and the database closed.
     */
    public void finish() {
        unlockAll();
        // SQLiteOpenHelper opens the database again on a later getReadableDatabase or
        // getWritableDatabase call.
        close();
    }

    private void setLocked(boolean locked) {
        ContentValues values = new ContentValues();
        values.put("is_locked", locked ? 1 : 0);
        // A null where clause makes the update reach every row of videos.
        getWritableDatabase().update("videos", values, null, null);
    }

    /**
     * Sets every rating back to -1 and deletes every flag, but leaves the lock state as it is.
     */
    public void resetProgress() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rating", -1);
        db.update("videos", values, null, null);
        db.delete("clicks", null, null);
    }

    public ArrayList<VideoItem> getVideos(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        // selection, selectionArgs and orderBy go straight into the query. A null selection
        // returns all clips, and a null orderBy leaves the order to SQLite.
        Cursor c = getReadableDatabase().query("videos", new String[] {"_id", "filename", "title", "rating"},
                selection, selectionArgs, null, null, orderBy);
        while (c.moveToNext()) {
            // The indices follow the projection: 0 is _id, 1 filename, 2 title and 3 rating.
            videos.add(new VideoItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3)));
        }
        c.close();
        return videos;
    }

    /**
     * The scoring window of a clip: {start, end} in seconds.
     */
    public double[] getBounds(int videoId) {
        double[] bounds = new double[2];
        Cursor c = getReadableDatabase().query("videos", new String[] {"lower_bound", "upper_bound"},
                "_id = ?", new String[] {String.valueOf(videoId)}, null, null, null);
        // An unknown id leaves both values at 0.0, because the new array starts zeroed.
        if (c.moveToFirst()) {
            bounds[0] = c.getDouble(0);
            bounds[1] = c.getDouble(1);
        }
        c.close();
        return bounds;
    }

    public void setRating(int videoId, int rating) {
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        // The rating is stored as given; no range is enforced here.
        getWritableDatabase().update("videos", values, "_id = ?", new String[] {String.valueOf(videoId)});
    }

    /**
     * Replaces the stored flags of a clip with the times (ms) of its latest test; null stores none.
     */
    public void setClickRecords(int videoId, List<Integer> timesInMillis) {
        SQLiteDatabase db = getWritableDatabase();
        // The old flags are deleted first, so the new list replaces them instead of adding to
        // them. An empty list, like null, leaves the clip with no flags.
        db.delete("clicks", "video_id = ?", new String[] {String.valueOf(videoId)});
        if (timesInMillis != null) {
            for (int time : timesInMillis) {
                ContentValues values = new ContentValues();
                values.put("video_id", videoId);
                values.put("time_in_millis", time);
                db.insert("clicks", null, values);
            }
        }
    }

    public ArrayList<ClickRecord> getClickRecords(int videoId) {
        ArrayList<ClickRecord> records = new ArrayList<>();
        Cursor c = getReadableDatabase().query("clicks", new String[] {"time_in_millis"},
                "video_id = ?", new String[] {String.valueOf(videoId)}, null, null, "time_in_millis");
        while (c.moveToNext()) {
            records.add(new ClickRecord(videoId, c.getInt(0)));
        }
        c.close();
        return records;
    }
}
