package com.garletia.android.tide;

import java.util.Calendar;

/**
 * Singleton holding one TideTable that every MakeTideTable call reuses.
 */
public class TideTableMain {

    private static TideTableMain mySelf = null;

    private TideTable tideTable = null;
    private Calendar cal;

    /**
     * 構造メソッド
     */
    private TideTableMain() {
        this.cal = null;
        tideTable = new TideTable();
    }

    /**
     * シングルトンを提供する 
     *
     * @return TideTableMain
     */
    public static TideTableMain getInstance() {
        if (mySelf == null) {
            mySelf = new TideTableMain();
        }
        return mySelf;
    }

    /**
     * TideTableを取得する 
     *
     * @return TideTable
     */
    public TideTable getTideTable() {
        return tideTable;
    }

    /**
     * 潮汐情報をもとにTideTableを生成する 
     *
     * @param TideDB tideDB 潮汐情報
     * @param String np 番号
     * @param Calendar cal 計算時間
     * @param boolean fast 詳細計算の有無(true:概算 false:詳細)
     * 
     * @return true:正常(潮汐情報あり) false:異常(潮汐情報なし) 
     */
    public boolean MakeTideTable(TideDB tideDB, String np, Calendar cal, boolean fast) {
    	this.cal = cal;
    	// Calendar.MONTH is zero-based, so +1 passes January as 1. The calendar is also kept in
    	// this.cal.
    	return tideTable.MakeTideTable(tideDB, np, cal.get(Calendar.YEAR),
    			cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), fast);
    }

}
