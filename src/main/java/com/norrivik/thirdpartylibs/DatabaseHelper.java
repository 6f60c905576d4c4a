/*
 * Keeps app files as rows of one SQLite table, keyed by lower-cased path with the bytes in a blob,
 * behind a single lazily created helper. When the database is first created, it moves any files
 * found under the app's ToyDefense folder on external storage into the table, deleting each file
 * that was inserted. getFilesList can repeat that move when the table is empty. Reads, writes and
 * deletes lower-case the path, so lookups ignore case, and payment transactions are stored as rows
 * under a transactions prefix. Most methods that touch the database are synchronized on the
 * helper.
 */
package com.norrivik.thirdpartylibs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.norrivik.payment.PaymentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "fs";
    private final static int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = DATABASE_NAME;
    private static final String PATH = "path";
    private static final String CONTENT = "content";
    private static final String ROWID = "ROWID";

    private static final String[] PATH_COLUMN = { PATH };
    private static final String[] CONTENT_COLUMN = { CONTENT };
    private static final String[] ALL_COLUMNS = { PATH, CONTENT };
    private static DatabaseHelper mInstance = null;
    private final Context mContext;

    /**
     * The first call fixes the context for the helper's lifetime; contexts passed in later calls
     * are ignored.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (mInstance == null)
            mInstance = new DatabaseHelper(context);

        return mInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;

        // Opening the database here runs onCreate, and with it the file move, the first time. The
        // default locale is English only during the open and is restored once it succeeds.
        try {
            Locale old = Locale.getDefault();
            Locale.setDefault(Locale.ENGLISH);
            getReadableDatabase();
            Locale.setDefault(old);
        } catch (Exception e) {
            Error.processException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + PATH
                    + " TEXT PRIMARY KEY," + CONTENT + " BLOB);";

            // A failed create, for example because the table already exists, is ignored, and the
            // move below still runs.
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {

        }

        moveFilesToDb(db);
    }

    synchronized void moveFilesToDb(SQLiteDatabase db) {
        String basePath;

        basePath = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + mContext.getPackageName() + "/ToyDefense/";

        moveToDb(db, (new File(basePath)).list(), "", basePath);
    }

    public synchronized void moveFilesToDb() {
        moveFilesToDb(getWritableDatabase());
    }

    private synchronized void moveToDb(SQLiteDatabase db, String[] fileList,
                                       String currentPath, String basePath) {

        // list() returns null when the folder is missing or is not a directory, so nothing is
        // moved.
        if (fileList == null)
            return;

        try {
            int filesCount = fileList.length;
            for (int i = 0; i < filesCount; i++) {
                // Paths are relative to basePath: a file a.xml in subfolder levels becomes
                // "levels/a.xml".
                final String currentString = currentPath + fileList[i];
                File currentFile = new File(basePath + currentString);

                if (currentFile.isFile()) {
                    try (FileInputStream in = new FileInputStream(currentFile)) {
                        final int len = (int) currentFile.length();
                        final byte content[] = new byte[len];
                        in.read(content);
                        new String(content, "UTF-8");

                        ContentValues cv = new ContentValues();
                        // Stored lower-cased so the case-insensitive lookups elsewhere in the
                        // class find it.
                        cv.put(PATH, currentString.toLowerCase());
                        cv.put(CONTENT, content);
                        // insert returns -1 on failure, including when a row with the same path
                        // already exists; in that case the file stays on disk.
                        if (db.insert(TABLE_NAME, PATH, cv) != -1)
                            currentFile.delete();
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                } else {
                    // Directories are walked recursively with their name and a slash added to the
                    // prefix. The delete after the walk succeeds only if the directory has become
                    // empty.
                    moveToDb(db, currentFile.list(), currentString + "/",
                            basePath);

                    currentFile.delete();
                }
            }
        } catch (Exception e) {
            Error.processException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the schema is left unchanged when the version changes.
        Log.w("engine", "Upgrading database from version " + oldVersion + " to "
                + newVersion);
    }

    // If there are no files in DB and forceFlush is set,
    // tries to move them from file system to DB and reads the list again
    public List<String> getFilesList(boolean forceFlush) {
        List<String> resList = internalGetFilesList();

        if (forceFlush && resList.size() == 0) {
            moveFilesToDb();
            resList = internalGetFilesList();
        }

        return resList;
    }

    private synchronized List<String> internalGetFilesList() {
        List<String> resList = new ArrayList<String>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE_NAME, PATH_COLUMN, null, null, null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is the path, the only column requested.
                    resList.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Error.processException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return resList;
    }

    public synchronized boolean isExists(String path) {
        boolean res = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery("select 1 from " + TABLE_NAME + " where "
                    + PATH + "=?", new String[] { path.toLowerCase() });
            if (cursor.getCount() > 0) {
                res = true;
            }
        } catch (Exception e) {
            Error.processException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return res;
    }

    public synchronized byte[] getFile(String path) {
        byte res[] = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE_NAME, CONTENT_COLUMN, PATH + "=?",
                    new String[] { path.toLowerCase() }, null, null, null);

            // Path is the primary key, so there is at most one matching row.
            if (cursor != null && cursor.moveToNext()) {
                res = cursor.getBlob(0);

                new String(res, "UTF-8").toLowerCase();
            }
        } catch (Exception e) {
            Error.processException(e);
            // Any failure returns null, the same as a missing path.
            res = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return res;
    }

    public synchronized void saveFile(String path, byte[] data) {
        try {
            String path_low = path.toLowerCase();
            ContentValues cv = new ContentValues();

            cv.put(PATH, path_low);
            cv.put(CONTENT, data);

            new String(data, "UTF-8");

            // replace inserts the row or overwrites the one with the same path, so saving twice
            // keeps the latest data.
            long sqres = getWritableDatabase().replace(TABLE_NAME, PATH, cv);
            if (sqres == -1) {
                Log.e("engine", "Can't update file:" + path_low);
            }
        } catch (Exception e) {
            Error.processException(e);
        }
    }

    public synchronized void fileDelete(String path) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_NAME, PATH + "=?",
                    new String[] { path.toLowerCase() });
        } catch (Exception e) {
            Error.processException(e);
        }
    }

    public synchronized void forEachFile(IDbFileProcessor processor) {
        if (processor == null)
            return;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    byte content[] = cursor.getBlob(1);
                    try {
                        // An IOException from one row is reported and the loop moves on; any other
                        // exception ends the walk.
                        processor.process(path, content);
                    } catch (IOException e) {
                        Error.processException(e);
                    }
                }
            }
        } catch (Exception e) {
            Error.processException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Transactions are kept as files of their own, under the transaction's id
    private static final String TRANSACTION_PATH = "transactions/";

    public synchronized PaymentTransaction getTransaction(long id) {
        // Id 42 is stored at "transactions/42"; returns null when there is no such row.
        byte[] data = getFile(TRANSACTION_PATH + id);
        return data == null ? null : PaymentTransaction.deserialize(data);
    }

    public synchronized void saveTransaction(long id, PaymentTransaction transaction) {
        saveFile(TRANSACTION_PATH + id, transaction.serialize());
    }

    public interface IDbFileProcessor {
        public void process(String path, byte[] content) throws IOException;
    }

    public long getDbModificationTime() {
        // File.lastModified returns 0 when the database file does not exist.
        return new File(mContext.getApplicationInfo().dataDir + "/databases/"
                + DATABASE_NAME).lastModified();
    }

    public void deleteAllFiles() {
        try {
            // The condition matches every row whose rowid is not -1.
            getWritableDatabase().delete(TABLE_NAME, ROWID + "!=-1",
                    new String[] {});
        } catch (Exception e) {
            Error.processException(e);
        }
    }

    public interface IObjectFilter {
        boolean filter(Object obj);
    }

    /**
     * This is an inner (non-static) class, so creating one needs an enclosing DatabaseHelper
     * instance.
     */
    public class IdAndObjectPair {
        public int id;
        public byte[] obj;

        public IdAndObjectPair(int a_id, byte[] a_obj) {
            id = a_id;
            obj = a_obj;
        }
    }
}
