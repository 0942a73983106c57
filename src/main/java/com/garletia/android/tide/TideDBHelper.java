/*
 * Opens the app's tide.db and makes sure it holds the tide data bundled in the asset tide.sqlite.
 * The overridden getReadableDatabase checks the opened file and, when the td2 table is missing or
 * the version row lacks the expected marker, copyDatabase closes the handle, overwrites the
 * database file with the asset bytes and reopens it. Because onCreate creates nothing, a first
 * open yields an empty file, which is what triggers the initial copy.
 */
package com.garletia.android.tide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garletia.android.surftidedeltawidget.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TideDBHelper extends SQLiteOpenHelper{

	static String TAG = "Widget-TideDBHelper";

	private static final String DB_NAME = "tide.db";
	private static final String DB_FILE_NAME = "tide.sqlite";

	private Context context;
	/**
	 * The file that copyDatabase overwrites; it is the same path the helper opens under DB_NAME.
	 */
	private File dbPath;

	public TideDBHelper(Context context) {

		super(context, DB_NAME, null , 1);
		this.context = context;
		this.dbPath = context.getDatabasePath(DB_NAME);
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase(){
		SQLiteDatabase db = super.getReadableDatabase();
		boolean dbExist = false;

		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='td2';", null);
		cursor.moveToFirst();
		// Here dbExist being true means td2 is absent, so the asset must be copied in.
		if (cursor.getInt(0) == 0) dbExist = true;
		cursor.close();
		if (dbExist) {
			XLog.d(TAG, "Tide DB copy:"+DB_FILE_NAME+"->"+DB_NAME);
			try {
				db = copyDatabase(db);
			}catch (IOException e) {
				XLog.d(TAG, "Tide DB copy err:"+e.toString());
				// copyDatabase closed the handle; reopen it so callers can query.
				db = super.getReadableDatabase();
			}
		}else{
			try {
				dbExist = true;
				cursor = db.rawQuery("select * from version where idx=0;", null);
				if (cursor.moveToNext()) {
					String ver = cursor.getString(1);
					// The version row's second column must contain the expected marker; otherwise
					// the file counts as old and is recopied, while a missing version row leaves
					// it counted as current.
					if (ver.indexOf("2017/6/15") == -1) dbExist = false;
				}
			}finally{
				if (cursor != null) cursor.close();
			}

			XLog.d(TAG, "Tide DB copied already: It's " + (dbExist ? "NEW..":"OLD.."));
			if (!dbExist) {
				try {
					db = copyDatabase(db);
					XLog.d(TAG, "Tide DB updated!!");
				}catch (IOException e) {
					XLog.d(TAG, "Tide DB update err:"+e.toString());
					// copyDatabase closed the handle; reopen it so callers can query.
					db = super.getReadableDatabase();
				}
			}
		}

		return db;
	}

	private SQLiteDatabase copyDatabase(SQLiteDatabase db) throws IOException{
		// Closed before the file is overwritten, so the reopen below returns a handle on the new
		// contents.
		db.close();
		InputStream input = context.getAssets().open(DB_FILE_NAME);
		OutputStream output = new FileOutputStream(dbPath); 

		try {
			copy(input, output);
		} finally {
			input.close();
			output.close();
		}

		return super.getReadableDatabase();
	}

	private static int copy(InputStream input, OutputStream output) throws IOException{
		byte[] buffer = new byte[4096];
		int total = 0;
		while(true){
			// Reads 4096-byte chunks until read returns -1, writing exactly the bytes read, and
			// counts the total copied.
			int count = input.read(buffer);
			if (-1 == count) break;
			output.write(buffer, 0, count);
			total += count;
		}
		return total;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		XLog.d(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

}
