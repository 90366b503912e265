package Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local queue of photo uploads: one row per photo with the card's ticket number, the S3 object
 * key, the local file and whether the upload finished ("NO" or "YES"). One card can have several
 * rows, so a row is identified by ticket number and key together.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "YellowCard.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "image_uploads";
    public static final String COL_TICKET_NUMBER = "ticket_number";
    public static final String COL_IMAGE_KEY = "image_key";
    public static final String COL_FILE_PATH = "file_path";
    public static final String COL_UPLOADED = "uploaded";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TICKET_NUMBER + " TEXT, "
                + COL_IMAGE_KEY + " TEXT, "
                + COL_FILE_PATH + " TEXT, "
                + COL_UPLOADED + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Adds one row. Returns false when the insert failed.
     */
    public boolean insertData(String ticketNumber, String imageKey, String filePath, String uploaded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_TICKET_NUMBER, ticketNumber);
        contentValues.put(COL_IMAGE_KEY, imageKey);
        contentValues.put(COL_FILE_PATH, filePath);
        contentValues.put(COL_UPLOADED, uploaded);
        return db.insert(TABLE_NAME, null, contentValues) != -1;
    }

    /**
     * Sets the file path and uploaded flag of the rows with this ticket number and key. Returns
     * false when no row matched.
     */
    public boolean updateData(String ticketNumber, String imageKey, String filePath, String uploaded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_FILE_PATH, filePath);
        contentValues.put(COL_UPLOADED, uploaded);
        return db.update(TABLE_NAME, contentValues,
                COL_TICKET_NUMBER + " = ? AND " + COL_IMAGE_KEY + " = ?",
                new String[]{ticketNumber, imageKey}) > 0;
    }

    /**
     * All rows, in insertion order, with columns 0 ticket number, 1 key, 2 local path, 3 uploaded.
     */
    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.query(TABLE_NAME,
                new String[]{COL_TICKET_NUMBER, COL_IMAGE_KEY, COL_FILE_PATH, COL_UPLOADED},
                null, null, null, null, "id");
    }
}
