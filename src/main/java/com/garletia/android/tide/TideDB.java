/*
 * Wraps one shared read-only SQLite handle to the bundled tide database and answers the lookups a
 * place picker and the tide calculation need. getArea, getRegion and getPlace each clear the
 * caller's list and refill it with key/value pairs, and the key from one level feeds the next:
 * region number, then state number, then tide point number (NP). getTideData, getLatLong and
 * checkTideData then query the td2 table by that NP. All queries run on the db field, which the
 * constructor opens and CloseDB releases.
 */
package com.garletia.android.tide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garletia.android.surftidedeltawidget.SurfTideDeltaWidget;
import com.garletia.android.surftidedeltawidget.XLog;

import java.util.List;

public class TideDB {

	static String TAG = "Widget-TideDB";
	/**
	 * Created lazily by getInstance without synchronization, so only the context from the first
	 * call reaches the helper and later contexts are ignored.
	 */
	private static TideDB mySelf = null;

	private TideDBHelper dbHelper;
	/**
	 * The query methods dereference this without a null check, so after CloseDB the caller must
	 * call OpenDB before querying again.
	 */
	private SQLiteDatabase db = null;


	/**
	 * Key is the id passed to the next lookup level; value is the text to display.
	 */
	public static class PlaceData {
		String key = "";
		String value = "";
		public PlaceData() {}
		public PlaceData(String key, String value) {
			this.key = key;
			this.value = value;
		}
		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value; }
	}

	/**
	 * 構造メソッド
	 * 
	 * @param Context context
	 */
	private TideDB(Context context) {
		dbHelper = new TideDBHelper(context);
		OpenDB();
	}

	/**
	 * シングルトンを提供する 
	 * 
	 * @param Context context
	 * @return TideDB
	 */
	public static TideDB getInstance(Context context) {
		if (mySelf == null) {
			mySelf = new TideDB(context);
		}
		return mySelf;
	}

	/**
	 * 潮汐DBをオープンする 
	 */
	public void OpenDB() {
		if (db == null) {
			// The helper's getReadableDatabase may first replace the database file from the app
			// assets before handing back the handle.
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * 潮汐DBをクローズする 
	 */
	public void CloseDB() {
		if (db != null) {
			XLog.d(TAG, "CloseDB!!");
			db.close();
			db = null;
		}
	}

	/**
	 * 地方の一覧を取得する 
	 * 
	 * @param List<PlaceData> dataList データを取得するリスト
	 */
	public void getArea(List<PlaceData> dataList) {
		XLog.d(TAG, "getArea");
		dataList.clear();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT rno,name,roman FROM region ORDER BY rno;", null );
			while(cursor.moveToNext()) {
				PlaceData pd = new PlaceData();
				pd.setKey(cursor.getString(0));
				// isJP picks the Japanese name column (1); otherwise the romanized column (2) is
				// shown.
				pd.setValue(cursor.getString(SurfTideDeltaWidget.isJP ? 1 : 2));
				dataList.add(pd);
			}
		}finally{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 都道府県の一覧を取得する 
	 * 
	 * @param List<PlaceData> dataList データを取得するリスト
	 */
	public void getRegion(String rno, List<PlaceData> dataList) {
		XLog.d(TAG, "getRegion rno="+rno);
		dataList.clear();
		Cursor cursor = null;
		try {
			// The keys collected here are state numbers, which getPlace takes as its argument.
			cursor = db.rawQuery("SELECT sno,name,roman FROM state WHERE rno=? ORDER BY rno;", new String[]{rno});
			while(cursor.moveToNext()) {
				PlaceData pd = new PlaceData();
				pd.setKey(cursor.getString(0));
				pd.setValue(cursor.getString(SurfTideDeltaWidget.isJP ? 1 : 2));
				dataList.add(pd);
			}
		}finally{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 地方の潮位場所情報の一覧を取得する 
	 * 
	 * @param List<PlaceData> dataList データを取得するリスト
	 */
	public void getPlace(String sno, List<PlaceData> dataList) {
		XLog.d(TAG, "getPlace sno="+sno);
		dataList.clear();
		Cursor cursor = null;
		try {
			// Key is the state number and value is the NP point number that getTideData,
			// getLatLong and checkTideData look up.
			cursor = db.rawQuery("SELECT sno,NP FROM td2 WHERE sno=?;", new String[]{sno});
			while(cursor.moveToNext()) {
				PlaceData pd = new PlaceData();
				pd.setKey(cursor.getString(0));
				pd.setValue(cursor.getString(1));
				dataList.add(pd);
			}
		}finally{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 潮汐情報を取得する
	 * 
	 * @param String NP   取得したい潮位情報の基準値ポイント番号
	 * @param TideTable._TD2 td2 潮汐情報を格納する先
	 */
	public void getTideData(String NP, TideTable._TD2 td2) {
		if (td2 == null) return;
		XLog.d(TAG, "getTideData NP="+NP);
		Cursor cursor = null;		
		try {
			cursor = db.rawQuery("SELECT NP,lat,lon,TC0,wN_tbl,HR_tbl,PL_tbl FROM td2 WHERE NP=?;", new String[]{NP});
			// Only the first matching row is read; if none matches, td2 keeps whatever it held
			// before.
			if (cursor.moveToNext()) {
				td2.NP = cursor.getString(0);
				td2.lat = Double.parseDouble(cursor.getString(1));
				td2.lon = Double.parseDouble(cursor.getString(2));
				td2.TC0 = Double.parseDouble(cursor.getString(3));
				// Each column holds a colon-separated list; split with limit 0 drops trailing
				// empty strings.
				String[] wNar = cursor.getString(4).split(":", 0);
				String[] HRar = cursor.getString(5).split(":", 0);
				String[] PLar = cursor.getString(6).split(":", 0);
				td2.wN.clear();
				// Exactly the first 40 entries are used; a list shorter than 40 or an unparsable
				// number throws, which the catch below logs, leaving td2 partly overwritten with
				// wN already cleared.
				for (int i=0; i < 40; i++) {
					td2.wN.add(i, wNar[i]);
					td2.HR[i] = Double.parseDouble(HRar[i]);
					td2.PL[i] = Double.parseDouble(PLar[i]);
				}
			}
		}catch (Exception e) {
			XLog.d(TAG+" getTideData error", e.toString());
		}finally{
			if (cursor != null) cursor.close();
		}

		return;		
	}

	/**
	 * 潮汐場所の緯度・経度を取得する
	 * 
	 * @param String NP   取得したい潮位情報の基準値ポイント番号
	 */
	public String getLatLong(String NP) {
		XLog.d(TAG, "getLatLong NP="+NP);
		Cursor cursor = null;
		String latlong = null;
		try {
			cursor = db.rawQuery("SELECT NP,lat,lon FROM td2 WHERE NP=?;", new String[]{NP});
			if (cursor.moveToNext()) {
				// For example, lat "35.1" and lon "139.5" give "lat=35.1&lon=139.5"; the result
				// stays null when no row matches or the query fails.
				latlong = "lat="+cursor.getString(1)+"&lon="+cursor.getString(2);
			}
		}catch (Exception e) {
			XLog.d(TAG+" getLatLong error", e.toString());
		}finally{
			if (cursor != null) cursor.close();
		}

		return latlong;		
	}

	/**
	 * 潮汐情報の存在チェックをする
	 * 
	 * @param String NP   取得したい潮位情報の基準値ポイント番号
	 */
	public boolean checkTideData(String NP) {
		if (NP == null) return false;
		XLog.d(TAG, "checkTideData NP="+NP);
		Cursor cursor = null;
		int cnt = 0;
		try {
			cursor = db.rawQuery("SELECT COUNT(*) FROM td2 WHERE NP=?;", new String[]{NP});
			cursor.moveToFirst();
			cnt = cursor.getInt(0);
		}catch (Exception e) {
			XLog.d(TAG+" checkTideData error", e.toString());
		}finally{
			if (cursor != null) cursor.close();
		}

		// True only for exactly one match; no match, duplicates, or a failed query (cnt stays 0)
		// all give false.
		return cnt == 1;		
	}

	// 度.分 形式を10進の度に変換
	private double minute2decimal(double minute) {
		int min_int = (int) minute;
		double min_frac = minute - min_int;
		return (min_int + min_frac * 10.0 / 6.0);
	}

}
