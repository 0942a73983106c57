/*
 * Builds a one-day tide table with sun and moon events for one station. The station's record is
 * loaded from a TideDB into _TD2: mean level TC0, position, and an amplitude HR and phase PL for
 * each of 40 constituents. Date-dependent arguments and node factors are derived into
 * _COEFFICIENT. The tide height is then summed every 20 minutes, and highs and lows are found by
 * interpolation. MakeTideTable is the only entry point and runs these steps in a fixed order. Many
 * m_COEF fields (T, UT, H, BT, BH, Alt) are reused with different meanings by later steps, so each
 * routine sets the ones it reads just before the call that reads them.
 */
package com.garletia.android.tide;

import com.garletia.android.surftidedeltawidget.XLog;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An instance holds the result of its latest MakeTideTable call. The m_COEF fields and the s_*
 * interpolation history are overwritten during each run, so one instance should serve one
 * computation at a time.
 */
public class TideTable implements Closeable
{
    static String TAG = "Widget-TideTable";

    /**
     * Station record filled in by TideDB.getTideData. It is a non-static inner class, so it is
     * created through a TideTable instance, as MakeTideTable does.
     */
    public class _TD2 implements Closeable
    {
        /**
         * Stays null when getTideData finds no data for the path; MakeTideTable treats a null here
         * after loading as failure.
         */
        public String NP = null;
        /**
         * lat and lon arrive in degree.minute form (35.30 means 35°30′). MakeTideTable overwrites
         * them in place with decimal degrees, which is why the raw pair is also kept in lat_save
         * and lon_save.
         */
        public double lat = 0;
        public double lon = 0;
        /**
         * Base level added to every synthesised height in TideCalculation and to Ht in
         * MakeTideTable.
         */
        public double TC0 = 0;
        public double lat_save = 0;
        public double lon_save = 0;
        public List<String> wN = new ArrayList<String>();
        /**
         * One amplitude per constituent, with the same index order as NC, AGS, V, U and F. Index
         * 24 becomes Range, and indices 24 and 28 add into Ht.
         */
        public double[] HR = new double[40];
        /**
         * Phase in degrees per constituent; FNCO subtracts it inside the cosine argument.
         */
        public double[] PL = new double[40];

        public _TD2()
        {
            for(int i=0; i < 40; i++)
            {
                HR[i] = 0;
                PL[i] = 0;
            }
        }
        @Override
        public void close()
        {
            // After close the arrays and list are null, so a closed record must not be reused.
            // PurgeTD2 drops its reference right after calling this.
            XLog.d(TAG + " close _TD2");

            NP = null;
            wN.clear();
            wN = null;
            HR = null;
            PL = null;
        }
    }
    /**
     * Null until the first MakeTideTable call with bPurge true; each such call replaces it with a
     * fresh record.
     */
    private _TD2 m_TD2 = null;
    /**
     * Returns the live record itself. After MakeTideTable its lat and lon hold decimal degrees,
     * while lat_save and lon_save keep the degree.minute values.
     */
    public _TD2 TD2()
    {
        return m_TD2;
    }

    /**
     * Shared working state for every calculation step and the holder of all results. Fields are
     * grouped as constants, node corrections, time and event results, and per-constituent arrays
     * of 40 entries.
     */
    public class _COEFFICIENT implements Closeable
    {
        // 定数
        public double latR = 0;                           // 緯度のラジアン
        public double lonR = 0;                           // 経度のラジアン
        /**
         * A rounded pi is used instead of Math.PI. DR, RD, FNRR, FNR2R and FNATN2 all derive from
         * it, so changing it changes every angle conversion consistently.
         */
        public double PI = 3.141593;                      // 円周率
        public double DR = 0;                             // 度→ラジアン変換係数
        public double RD = 0;                             // ラジアン→度変換係数
        public double TD = 0;                             // J2000.0からのユリウス日数
        /**
         * Coefficient sets T in Julian centuries from TD. The sun and moon routines reset it from
         * TD + UT/24. TideCalculation then reuses it as hours after local midnight for FNCO, so
         * its meaning depends on which step ran last.
         */
        public double T = 0;                              // ユリウス世紀(日付時刻)
        public double S = 0;                              // 月の角
        /**
         * Holds the sun's mean longitude in degrees until ArgumentV has consumed it. SunCalc,
         * MoonCalc and MoonMeriPassCalc later overwrite it with an hour angle in radians, so
         * Coefficient must run before any of them.
         */
        public double H = 0;                              // 太陽の角
        public double P = 0;                              // 月の近地点の角
        public double N = 0;                              // 月の昇交点の角
        // 引数
        public double uMm = 0;
        /**
         * The u values are node corrections in degrees from BasicCoefAug. ArgumentU copies or
         * combines them into U.
         */
        public double uMf = 0;
        public double uO1 = 0;
        public double uK1 = 0;
        public double uJ1 = 0;
        public double uOO1 = 0;
        public double uM2 = 0;
        public double uK2 = 0;
        public double uL2 = 0;
        public double fL2 = 0;
        public double uM1 = 0;
        public double fM1 = 0;
        // 係数
        public double fMm = 0;
        public double fMf = 0;
        public double fO1 = 0;
        public double fK1 = 0;
        public double fJ1 = 0;
        public double fOO1 = 0;
        public double fM2 = 0;
        public double fK2 = 0;

        /**
         * ZT is the zone meridian in degrees of longitude; ZTm is the same offset in hours (ZT /
         * 15), added to GMT results to give local standard time.
         */
        public int ZT = 0;                                  // 標準時
        public int ZTm = 0;                                 // 標準時(時間単位)
        /**
         * Copied from HR[24] on every MakeTideTable call.
         */
        public double Range = 0;                          // 基準振幅
        public double Ht = 0;                             // 最大潮位
        /**
         * Chosen from Ht in fixed bands: 1, 1.5, 2, 3, or 4 for anything else.
         */
        public double graphscale = 0;                     // 目盛り
        // 計算用
        public double UT = 0;                             // 計算中の時間
        public double Td12 = 0;                           // 12時のユリウス日
        public double LM12 = 0;                           // 12時の月の黄経
        public double LS12 = 0;                           // 12時の太陽の黄経
        /**
         * Ecliptic latitude in radians read by EquatCoordinate. MoonPosition writes the moon's
         * value here, and the sun routines set it to 0 before their conversions.
         */
        public double BT = 0;                             // 月の黄緯
        /**
         * Target altitude in radians for the rise/set searches; SunriseSub, MoonRise, ROOT and
         * ROOT2 look for Alt - BH = 0.
         */
        public double BH = 0;                             // 基準高
        public double SMD12 = 0;                          // 日月離角
        public double SMD = 0;                            // 日月離角
        public double IOTA = 0;                           // 月相角
        public double ILUM = 0;                           // 輝面比(%)
        public double Alt = 0;                            // 高度角
        /**
         * SMP stays in GMT hours. SEvent[3], MMP, MoonR and MoonS are shifted to local standard
         * time unless they hold the 99 sentinel.
         */
        public double SMP = 0;                            // 太陽正中時
        public double MMP = 0;                            // 月正中時
        /**
         * Days between noon of the date and the estimated preceding new moon, from MoonAge;
         * Siomawari maps it to a label.
         */
        public double AGE = 0;                            // 潮齢
        public String Sio = null;                         // 小中大潮
        public double MoonR = 0;                          // 月の出
        public double MoonS = 0;                          // 月の入
        // 配列
        public double[] V = new double[40];               // 角度定数
        public double[] U = new double[40];               // 角度引数
        public double[] F = new double[40];               // 係数
        /**
         * VUG is V+U reduced by TideTool.FNRdouble. VU adds the longitude and zone shift applied
         * in MakeTideTable.
         */
        public double[] VUG = new double[40];             // V+U
        public double[] VU = new double[40];              // 角度引数（標準時） UT=0:00
        /**
         * Tide heights at 20-minute steps from 0:00 to 24:00 inclusive, which is 73 samples.
         */
        public double[] yPos = new double[73];            // 潮高グラフ座標
        /**
         * Cycles per day of each constituent, roughly AGS / 15. MakeTideTable multiplies it by
         * longitude when building VU.
         */
        public double[] NC = new double[40];              // サイクルコンスタント
        /**
         * Degrees per hour; FNCO multiplies it by T in hours.
         */
        public double[] AGS = new double[40];             // 角速度
        public double[] SEvent = new double[7];           // 天文薄明始-0,市民薄明始-1,日の出-2,太陽正中-3,日の入-4,市民薄明終-5,天文薄明終-6
        /**
         * Up to five extreme times in local hours, strictly between 0 and 24, with their heights
         * in ChoTC. Unused slots stay 0.
         */
        public double[] ChoT = new double[5];             // 潮時配列
        public double[] ChoTC = new double[5];            // 潮位配列
        public _COEFFICIENT()
        {
            for(int i=0; i < 40; i++)
            {
                V[i] = 0;
                U[i] = 0;
                F[i] = 0;
                VUG[i] = 0;
                NC[i] = 0;
                AGS[i] = 0;
            }
            for(int i=0; i < 73; i++)
            {
                yPos[i] = 0;
            }
            for(int i=0; i < 7; i++)
            {
                SEvent[i] = 0;
            }
            for(int i=0; i < 5; i++)
            {
                ChoT[i] = 0;
                ChoTC[i] = 0;
            }
        }
        @Override
        public void close()
        {
            XLog.d(TAG + " close _COEFFICIENT");

            Sio = null;
            V   = null;
            U   = null;
            F   = null;
            VUG = null;
            VU  = null;
            yPos= null;
            NC  = null;
            AGS = null;
            SEvent= null;
            ChoT  = null;
            ChoTC = null;
        }
    }

    /**
     * Created in the constructor and set to null by close. MakeTideTable dereferences it, so it
     * must not be called after close.
     */
    private _COEFFICIENT m_COEF = null;
    public _COEFFICIENT COEF()
    {
        return m_COEF;
    }

    /**
     * Date of the latest MakeTideTable call, with the month 1-based. Coefficient reads these
     * fields, so they are assigned before it runs.
     */
    private int m_YY = 0;
    private int m_MM = 0;
    private int m_DD = 0;
    public int YY()
    {
        return m_YY;
    }
    public int MM()
    {
        return m_MM;
    }
    public int DD()
    {
        return m_DD;
    }

	/*************************************************************************
	 *  TideTable						Constractor
	 ************************************************************************/
    public TideTable()
    {
        // 潮汐計算係数
        m_COEF = new _COEFFICIENT();
    }

    /*************************************************************************
     *  close							Destractor
     ************************************************************************/
    @Override
    public void close()
    {
        // Releases the station record first, then the coefficient holder. Both are null-checked,
        // so calling close twice only logs again.
        XLog.d(TAG + " close");

        // 解放
        PurgeTD2();
        if( null != m_COEF )
        {
            m_COEF.close();
            m_COEF = null;
        }
    }

    /**
     * Null-safe; also called before each new load so the previous record's arrays are released.
     */
    private void  PurgeTD2()
    {
        if( null != m_TD2 )
        {
            m_TD2.close();
            m_TD2 = null;
        }
    }

    /**
     * Sliding window for Lagrange: the last four sample times (tm) and heights (fx), three
     * successive differences (df) and their signs (sg). s_k counts samples since the priming call.
     * These fields live across calls and across MakeTideTable runs.
     */
    private int s_k = 0;
    private double s_tm1 = 0;
    private double s_tm2 = 0;
    private double s_tm3 = 0;
    private double s_tm4 = 0;
    private double s_fx1 = 0;
    private double s_fx2 = 0;
    private double s_fx3 = 0;
    private double s_fx4 = 0;
    private double s_df1 = 0;
    private double s_df2 = 0;
    private double s_df3 = 0;
    private double s_sg1 = 0;
    private double s_sg2 = 0;
    private double s_sg3 = 0;
    /**
     * Indexed by 1-based month; index 0 is padding. Coefficient overwrites the February entry with
     * the actual length for m_YY on every call.
     */
    private int m_DayOfMonth[] =
            {
                    0,31,28,31,30,31,30,31,31,30,31,30,31
            };
    /********************************************
     *  Make Tide table
     *******************************************/
    public boolean MakeTideTable(TideDB tidedb, String path, int yy, int mm, int dd, boolean bPurge)
    {
        // Returns false only when a bPurge load yields no station name; otherwise it computes
        // everything and returns true. With bPurge false it reuses the record from an earlier
        // load, so m_TD2 must already be non-null. The order below matters because each step
        // leaves values in m_COEF for the next one.
        XLog.d(TAG + " MakeTideTable",
                path + "date:" + String.valueOf(yy) +
                              "/" + String.valueOf(mm) +
                              "/" + String.valueOf(dd) +
                              " load:" + (bPurge ? "YES" : "NO") );

        // 計算日データセット
        m_YY = yy;
        // The date must be stored before Coefficient, which reads m_YY, m_MM and m_DD for the day
        // count and Julian day.
        m_MM = mm;
        m_DD = dd;

        // 係数の計算
        Coefficient();

        //------------------------------------------------------------------
        // データテーブルをDBから取り出す
        //------------------------------------------------------------------
        if( bPurge )
        {
            // The old record is closed before a new one is filled. If the path yields no name, the
            // method returns false with the empty record left in m_TD2.
            PurgeTD2();
            m_TD2 = new _TD2();
            tidedb.getTideData(path, m_TD2);
            if( null == m_TD2.NP )
            {
                return false;
            }
            // Keeps the raw degree.minute position, because FNDG below overwrites lat and lon in
            // place. Without this, a reuse would convert twice: 35.30 → 35.5 → 35.833.
            m_TD2.lat_save = m_TD2.lat;
            m_TD2.lon_save = m_TD2.lon;
        }
        else
        {
            // Reuse path: a missing name is only logged and the calculation continues with
            // whatever constants the record holds.
            if( null == m_TD2.NP )
            {
                XLog.d(TAG, "NP is null!!");
            }
            // Restores the raw values so the FNDG conversion below starts from degree.minute form
            // again.
            m_TD2.lat = m_TD2.lat_save;
            m_TD2.lon = m_TD2.lon_save;
        }

        // 潮高推定式の無次元化用の振幅
        m_COEF.Range = m_TD2.HR[24];

        // 緯度経度を度分形式から度形式に変換
        m_TD2.lat = FNDG( m_TD2.lat );
        // FNDG turns degree.minute into decimal degrees; for example, lon 139.46 becomes 139 +
        // 0.46 × 10/6 = 139.767.
        m_TD2.lon = FNDG( m_TD2.lon );

        // 経度緯度をラジアンに変換
        m_COEF.latR = m_TD2.lat * m_COEF.DR;
        // Radians computed with the rounded PI through DR. These feed AltAzimuth, SunMeriPass and
        // MoonMeriPass.
        m_COEF.lonR = m_TD2.lon * m_COEF.DR;

        // 標準時(ZT: zone time)
        double tmp_SGN = TideTool.SGNdouble(m_TD2.lon);
        // Rounds longitude to the nearest multiple of 15° by adding ±7.5 with the sign of lon
        // (from TideTool.SGNdouble) and truncating toward zero. For lon 139.767: (139.767 + 7.5) /
        // 15 = 9.82 → 9 → ZT 135. For lon -74: (-74 - 7.5) / 15 = -5.43 → -5 → ZT -75.
        m_COEF.ZT = (int)( (m_TD2.lon + tmp_SGN * 7.5) / 15.0 ) * 15;
        m_COEF.ZTm= m_COEF.ZT / 15;
        // Inside the boxes tested by isNippon, the zone is forced to 135° / 9 h regardless of the
        // rounding above.
        if( isNippon(m_TD2.lat, m_TD2.lon))
        {
            // 日本標準時
            m_COEF.ZT = 135;
            m_COEF.ZTm= 9;
        }

        // 潮位グラフ用摘要潮高(グラフ計算用)
        m_COEF.Ht = m_TD2.TC0 + m_TD2.HR[24] + m_TD2.HR[28];
        if ( 0 <= m_COEF.Ht && m_COEF.Ht <= 130 )
        {
            m_COEF.graphscale = 1;
        }
        else if ( 130 < m_COEF.Ht && m_COEF.Ht <= 195 )
        {
            m_COEF.graphscale = 1.5;
        }
        else if ( 195 < m_COEF.Ht && m_COEF.Ht <= 260 )
        {
            m_COEF.graphscale = 2;
        }
        else if ( 260 < m_COEF.Ht && m_COEF.Ht <= 390 )
        {
            m_COEF.graphscale = 3;
        }
        else
        {
            m_COEF.graphscale = 4;
        }

        // 経度と標準時による角度引数の補正
        for(int i=0; i < 40; i++)
        {
            // VU = VUG + NC·lon − AGS·ZTm, because subtracting NC × (−lon) adds NC·lon. This
            // shifts the phase from Greenwich time to local standard time, so FNCO can use T as
            // local hours. Example for index 28 (NC 2, AGS 30) at lon 139.767 and ZTm 9: VUG +
            // 279.53 − 270.
            m_COEF.VU[i] = m_COEF.VUG[i] -  m_COEF.NC[i] * -m_TD2.lon +  m_COEF.AGS[i] * (-m_COEF.ZTm);
            m_COEF.VU[i] = TideTool.FNRdouble(m_COEF.VU[i]);
        }

        // Solar and Moon calculation for Meridian Transit Moment
        m_COEF.UT = 12 - m_COEF.ZTm;                      	// GMT
        // UT is local standard noon expressed in GMT. For ZTm 9 it is 3, so Td12 = TD + 0.125
        // days, and T is set from the same instant for MoonPosition.
        m_COEF.Td12 = m_COEF.TD + (m_COEF.UT / 24.0);   	// ＧＭＴのＴＤ値が正確になる
        m_COEF.T = (m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;
        // One-element arrays serve as out parameters, for the longitude in radians and the
        // parallax.
        double[] LM12 = new double[1];
        double[] moon_pi = new double[1];
        LM12[0] = 0;
        moon_pi[0]= 0;
        // 月の黄緯、黄経、距離計算
        MoonPosition(LM12, moon_pi);
        // MoonPosition returns radians in [0, 2π); LM12 is stored in degrees.
        m_COEF.LM12 = LM12[0] * m_COEF.RD;
        // The moon's latitude is copied now because later sun routines reset m_COEF.BT to 0.
        double moon_bt12 = m_COEF.BT;
        // 太陽の黄経（ω）計算
        m_COEF.LS12 = LongSun();
        // SMD12 is the longitude difference of moon and sun at noon, in degrees.
        m_COEF.SMD12= TideTool.FNRdouble( m_COEF.LM12 - m_COEF.LS12 );
        // cos(elongation) = cos(Δλ)·cos(β), and FNACN turns it into degrees. For Δλ = 90° the
        // product is 0, giving SMD = 90.
        m_COEF.SMD = Math.cos(m_COEF.SMD12 * m_COEF.DR) * Math.cos(moon_bt12);
        m_COEF.SMD = FNACN(m_COEF.SMD);
        // With SMD 90: IOTA = 180 − 90 − 0.1468 × sin 90° = 89.85, and ILUM = (1 + cos 89.85°) / 2
        // × 100 ≈ 50.1 %.
        m_COEF.IOTA = 180.0 - m_COEF.SMD - ( Math.sin(m_COEF.SMD * m_COEF.DR) * 0.1468 );
        m_COEF.ILUM = ( 1 + Math.cos( m_COEF.IOTA * m_COEF.DR  ) ) / 2.0 * 100.0;

        // 日月潮データ
        SunAndMoonCalculation();

        // 摘要、高低潮計算
        TideCalculation();

        XLog.d(TAG, " MakeTideTable Finished!");

        return true;
    }
    /**
     * 位置文字列を取得する
     */
    public String GetMoreInfoText()
    {
        // Returns null before any load. The position text uses the saved degree.minute values, not
        // the converted ones.
        if( null == m_TD2 ) return null;

        StringBuilder sb = new StringBuilder();
        sb.append( String.format("%04d年%02d月%02d日　位置 %s", m_YY, m_MM, m_DD, GetLatLonText()) );
        return sb.toString();
    }
    /**
     * Same position text, prefixed only by the zero-padded day.
     */
    public String GetMoreInfoTextDayOnly()
    {
        if( null == m_TD2 ) return null;

        StringBuilder sb = new StringBuilder();
        sb.append( String.format("%02d日 %s", m_DD, GetLatLonText()) );
        return sb.toString();
    }
    /**
     * 場所と年月日を取得する
     */
    public String GetMoreInfoPlaceAndYmd() {
        // Station name plus an unpadded month and day, for example "%s 2024年3月5日".
        if( null == m_TD2 ) return null;
        return String.format("%s %04d年%d月%d日", m_TD2.NP, m_YY, m_MM, m_DD);
    }
    /**
     * Lat Lonを表示用に作成
     */
    public String GetLatLonText()
    {
        // Prints the raw saved values with two decimals. The hemisphere letter uses a strict > 0
        // test, so 0 gets S or W, and a negative value keeps its minus sign ("-33.52S").
        if( null == m_TD2 ) return null;
        StringBuilder sb = new StringBuilder();
        sb.append( String.format("%.2f%s %.2f%s",
                m_TD2.lat_save, (m_TD2.lat_save > 0) ? "N" : "S",
                m_TD2.lon_save, (m_TD2.lon_save > 0) ? "E" : "W"
        ));
        return sb.toString();
    }

    /**
     * Both getters return the degree.minute values, and 0 when no record has been loaded.
     */
    public double GetLat()
    {
        return ( m_TD2 != null ) ? m_TD2.lat_save : 0;
    }
    public double GetLon()
    {
        return ( m_TD2 != null ) ? m_TD2.lon_save : 0;
    }


    /*************************************************************************
     *  Makecoefficient 係数の計算(2000年起点)
     ************************************************************************/
    private void  Coefficient()
    {
        // Skips everything when m_COEF is null. The order is fixed: MeanLongitudesH4 must precede
        // ArgumentV (which reads S, H and P), and BasicCoefAug must precede ArgumentU and CoefficF
        // (which read its u and f fields).
        if( null == m_COEF) return;

        // 定数
        m_COEF.PI = 3.141593;
        m_COEF.DR = m_COEF.PI / 180;
        m_COEF.RD = 180 / m_COEF.PI;

        // サイクルコンスタントと角速度設定
        this.CycleConst();
        this.AngularSpeed();

        // 2月の日数を取得
        Calendar calendar = new GregorianCalendar(m_YY, 1, 1, 0, 0, 0);
        // GregorianCalendar months are zero-based, so the 1 passed above is February;
        // getActualMaximum yields 29 in leap years and 28 otherwise.
        int days_of_month = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        m_DayOfMonth[2] = days_of_month;
        int days_of_year = 0;						// 通算日
        for (int i = 1; i <  m_MM; i++)
            days_of_year += m_DayOfMonth[i];
        // Adds the leap days between 2000 and the previous year, because MeanLongitudesH4 advances
        // by whole 365-day years. Example for 2024-03-15: 31 + 29 days for Jan and Feb, plus 14,
        // plus (2027 / 4 − 500) = 6, giving 80. For any date in 2000 the extra term is 0.
        days_of_year += (m_DD - 1) + ((m_YY + 3) / 4 - 500);
        // ユリウス日(===TD)
        double Jd = TideTool.Jurian(m_YY , m_MM, m_DD);
        // TD counts days from Julian day 2451545.0, using the Julian day from TideTool.Jurian for
        // 0:00 of the date.
        m_COEF.TD = Jd - 2451545.0;
        m_COEF.T = m_COEF.TD / 36525;                         // ⇒ユリウス世紀
        // 平均黄経の計算
        MeanLongitudesH4(m_YY - 2000, days_of_year);

        // 基本変数の計算
        BasicCoefAug();
        // ArgumentV must follow MeanLongitudesH4, whose S, H and P it reads.
        ArgumentV();
        // ArgumentU and CoefficF read the u and f values that BasicCoefAug has just set.
        ArgumentU();
        CoefficF();

        // 計算した値を格納↓
        for (int i = 0; i < 40; i++)
        {
            // VUG keeps V+U per constituent; MakeTideTable later adds the longitude and zone terms
            // into VU.
            m_COEF.VUG[i] = TideTool.FNRdouble(m_COEF.V[i] + m_COEF.U[i]);
        }
    }

    /******************************************************************************************
     *   CycleConst
     *-----------------------------------------------------------------------------------------
     *   NC サイクルコンスタントの計算
     ******************************************************************************************/
    private void CycleConst()
    {
        // Sets the cycles per day for each constituent: 0 for 0–4, 1 for 5–18, 2 for 19–31, 3 for
        // 32–35, 4 for 36–37 and 6 for 38–39. Each value is close to AGS / 15 for the same index.
        m_COEF.NC[0] =  0.0;
        m_COEF.NC[1] =  0.0;
        m_COEF.NC[2] =  0.0;
        m_COEF.NC[3] =  0.0;
        m_COEF.NC[4] =  0.0;
        m_COEF.NC[5] =  1.0;
        m_COEF.NC[6] =  1.0;
        m_COEF.NC[7] =  1.0;
        m_COEF.NC[8] =  1.0;
        m_COEF.NC[9] =  1.0;
        m_COEF.NC[10]=  1.0;
        m_COEF.NC[11]=  1.0;
        m_COEF.NC[12]=  1.0;
        m_COEF.NC[13]=  1.0;
        m_COEF.NC[14]=  1.0;
        m_COEF.NC[15]=  1.0;
        m_COEF.NC[16]=  1.0;
        m_COEF.NC[17]=  1.0;
        m_COEF.NC[18]=  1.0;
        m_COEF.NC[19]=  2.0;
        m_COEF.NC[20]=  2.0;
        m_COEF.NC[21]=  2.0;
        m_COEF.NC[22]=  2.0;
        m_COEF.NC[23]=  2.0;
        m_COEF.NC[24]=  2.0;
        m_COEF.NC[25]=  2.0;
        m_COEF.NC[26]=  2.0;
        m_COEF.NC[27]=  2.0;
        m_COEF.NC[28]=  2.0;
        m_COEF.NC[29]=  2.0;
        m_COEF.NC[30]=  2.0;
        m_COEF.NC[31]=  2.0;
        m_COEF.NC[32]=  3.0;
        m_COEF.NC[33]=  3.0;
        m_COEF.NC[34]=  3.0;
        m_COEF.NC[35]=  3.0;
        m_COEF.NC[36]=  4.0;
        m_COEF.NC[37]=  4.0;
        m_COEF.NC[38]=  6.0;
        m_COEF.NC[39]=  6.0;
    }

    /******************************************************************************************
     *   AngularSpeed   各分潮の角速度
     ******************************************************************************************/
    public void AngularSpeed()
    {
        // Speeds are in degrees per hour. Example: AGS[24] = 28.9841042 gives a period of 360 /
        // 28.984 ≈ 12.42 h. MakeTideTable multiplies these by −ZTm to move phases to the zone
        // clock.
        m_COEF.AGS[0] =  0.0410686;
        m_COEF.AGS[1] =  0.0821373;
        m_COEF.AGS[2] =  0.5443747;
        m_COEF.AGS[3] =  1.0158958;
        m_COEF.AGS[4] =  1.0980331;
        m_COEF.AGS[5] = 13.3986609;
        m_COEF.AGS[6] = 13.4715145;
        m_COEF.AGS[7] = 13.9430356;
        m_COEF.AGS[8] = 14.0251729;
        m_COEF.AGS[9] = 14.4920521;
        m_COEF.AGS[10]= 14.9178627;
        m_COEF.AGS[11]= 14.9589314;
        m_COEF.AGS[12]= 15.0000000;
        m_COEF.AGS[13]= 15.0410686;
        m_COEF.AGS[14]= 15.0821373;
        m_COEF.AGS[15]= 15.1232059;
        m_COEF.AGS[16]= 15.5854433;
        m_COEF.AGS[17]= 16.0569644;
        m_COEF.AGS[18]= 16.1391017;
        m_COEF.AGS[19]= 27.8953548;
        m_COEF.AGS[20]= 27.9682084;
        m_COEF.AGS[21]= 28.4397295;
        m_COEF.AGS[22]= 28.5125831;
        m_COEF.AGS[23]= 28.9019669;
        m_COEF.AGS[24]= 28.9841042;
        m_COEF.AGS[25]= 29.4556253;
        m_COEF.AGS[26]= 29.5284789;
        m_COEF.AGS[27]= 29.9589314;
        m_COEF.AGS[28]= 30.0000000;
        m_COEF.AGS[29]= 30.0410686;
        m_COEF.AGS[30]= 30.0821373;
        m_COEF.AGS[31]= 31.0158958;
        m_COEF.AGS[32]= 42.9271398;
        m_COEF.AGS[33]= 43.4761563;
        m_COEF.AGS[34]= 44.0251729;
        m_COEF.AGS[35]= 45.0410686;
        m_COEF.AGS[36]= 57.9682084;
        m_COEF.AGS[37]= 58.9841042;
        m_COEF.AGS[38]= 86.9523126;
        m_COEF.AGS[39]= 87.9682083;
    }

    /******************************************************************************************
     *   MeanLongitudesH4 平均黄経計算
     *-----------------------------------------------------------------------------------------
     *   2000年初の日数（或は1月0日）
     ******************************************************************************************/
    private void MeanLongitudesH4(int yyyy, int days)
    {
        // Mean longitudes in degrees, linear in whole years since 2000 and in days. Only parts of
        // S are reduced; the others may exceed 360, which is harmless because consumers take
        // sin/cos or reduce V. For year 0, day 0: S = 211.728 and H = 279.974.
        m_COEF.S = TideTool.FNRdouble(129.38471 * yyyy) + 211.728 + TideTool.FNRdouble(13.176396 * days);  // 月
        m_COEF.H = 279.974 - 0.23871 * yyyy + 0.985647 * days;      						    // 太陽
        m_COEF.P = 83.298 + 40.66229 * yyyy + 0.111404 * days;      						    // 月の近地点
        m_COEF.N = 125.071 - 19.32812 * yyyy - 0.052954 * days;     						    // 月の昇交点
    }
    /******************************************************************************************
     *   MoonPosition  月の黄緯、黄経、距離計算
     *-----------------------------------------------------------------------------------------
     * BT 月の黄緯（ラジアン単位）
     * L  月の黄経（ラジアン単位）
     * pi 視差（距離の逆数）
     ******************************************************************************************/
    private void  MoonPosition(double[] L, double[] pi)
    {
        // Reads m_COEF.T, which the caller must set first. Writes the moon's ecliptic latitude to
        // m_COEF.BT, the ecliptic longitude in radians to L[0], and 1/distance (in the 60.268
        // unit) to pi[0]. IE is the orbit inclination of 5.13° in radians.
        double IE = m_COEF.DR * 5.13;

        // 近点離心率の計算
        double EA = 1 - Math.pow(0.05488, 2);
        // EA = sqrt(1 − 0.05488²) ≈ 0.99849, so A0 ≈ 60.268 × 0.99849 ≈ 60.177, which is the
        // semi-minor axis used for Y.
        EA = Math.sqrt(EA);

        double A0 = 60.2680;
        A0 = A0 * EA;

        // 月の昇交点の経度(B2)
        double B2 = 125.045 - m_COEF.T * 1934.136;
        // The node longitude stays in degrees here and is converted only when it is added into L.
        B2 = TideTool.FNRdouble(B2);

        // 月の経度引数(T1)
        double T1 = 318.309 + m_COEF.T * 6003.15;
        T1 = TideTool.FNRdouble(T1) * m_COEF.DR;

        // 月の近点角(T2)
        double T2 = 134.963 + m_COEF.T * 477198.868;
        T2 = TideTool.FNRdouble(T2) * m_COEF.DR;

        // 月と太陽の平均離隔(T3)
        double T3 = 297.85 + m_COEF.T * 445267.112;
        T3 = TideTool.FNRdouble(T3) * m_COEF.DR;

        // 太陽の近点角(R2)
        double R2 = 357.529 + m_COEF.T * 35999.05;
        R2 = TideTool.FNRdouble(R2) * m_COEF.DR;

        // 暫定真近点角(E0 Anomary)
        double E0 = T2 + Math.sin(2 * T3) * 0.01026;

        // One refinement step of the provisional anomaly using the angle 2·T3 − E0.
        E0 = E0 + Math.sin(2 * T3 - E0) * 0.0216;

        // 補正真近点角(E1)
        double E1 = E0;
        E1 = E1 - Math.sin(R2) * 0.01124;

        // 暫定経度引数(G0)
        double G0 = T1;
        G0 = G0 + Math.sin(R2) * 0.00801;

        // ケプラー方程式による離心近点角(E2)を反復で求める
        double E = E1;
        // Solves E = E1 + 0.05488 · sin E by fixed-point iteration. It stops once two successive
        // values differ by at most 0.0001 rad.
        double E2 = E1 + Math.sin(E) * 0.05488;
        while( Math.abs(E - E2 ) > 0.0001)
        {
            E = E2;
            E2 = E1 + Math.sin(E) * 0.05488;
        }

        // X and Y are the position in the orbital plane measured from the focus. r = sqrt(X² + Y²)
        // gives the parallax pi = 1/r below.
        double X = Math.cos(E2) - 0.05488;
        X = X * 60.2680;

        double Y = A0 * Math.sin(E2);

        // 月の視差(距離の逆数)
        pi[0] = 1 / Math.sqrt( Math.pow(X, 2) + Math.pow(Y, 2) );
        // 月の真近点角から真近点経度引数へ(G)
        double G = G0 + FNATN2(Y, X) * m_COEF.DR;       // ラジアン変換

        // 月の真黄緯(B0)
        double Cos_G = Math.cos(G);
        double Sin_IE = Math.sin(IE);
        double Sin_G = Math.sin(G);
        double Cos_IE = Math.cos(IE);
        // Products of sin/cos of G and the inclination that the latitude and longitude formulas
        // below need.
        double Sin_G2xSin_IE = Sin_G;
        Sin_G2xSin_IE = Sin_G2xSin_IE * Sin_IE;                 // sin(G)×sin(IE)

        double X0 = Cos_G;
        double Y0 = Cos_IE;
        Y0 = Y0 * Sin_G;
        // The denominator equals sqrt(1 − sin²G · sin²IE), so this atan is arcsin(sin G · sin IE),
        // the latitude on an orbit inclined by IE.
        m_COEF.BT = Math.atan(Sin_G2xSin_IE / Math.sqrt( X0 * X0 + Y0 * Y0 ));
        m_COEF.BT= m_COEF.BT+ Math.sin(2 * T3 - G0 - E1 ) * 0.0025; // 摂動を加える

        // 月の真黄経(L0)
        double X0_sub = Cos_IE;
        X0_sub = X0_sub * Sin_G;                            // cos(IE)×sin(G)
        double Y0_sub = Cos_G;                              // cos(G)
        // Longitude = node longitude + atan2(cos IE · sin G, cos G). FNATN2 returns degrees in the
        // 0–360 range, so both terms are converted to radians here.
        L[0] = B2 * m_COEF.DR + FNATN2(X0_sub, Y0_sub) * m_COEF.DR;
        L[0] = L[0] - 0.00061 * Math.sin( T3 ) + 0.0008 * Math.sin( 2 * T3 - R2); // 摂動を加える
        L[0]= L[0] + 0.001 * Math.sin( 2 * T3 - E1 - R2);              // 摂動を加える

        // The perturbation terms can push L outside one turn; FNRR brings it back to [0, 2π).
        L[0] = FNRR( L[0] );
    }
    /******************************************************************************************
     *   LongSun  太陽黄経ω
     *-----------------------------------------------------------------------------------------
     ******************************************************************************************/
    private double  LongSun()
    {
        // R0 is the sun's mean anomaly, reduced to [0, 360) before adding 357.53; floor also
        // handles negative T. Longitude = R0 − 77.06 + 1.91 · sin R0. At T = 0: 357.53 − 77.06 −
        // 0.082 ≈ 280.39°.
        double R0 = 36000.77 * m_COEF.T;
        R0 = R0 - Math.floor(R0 / 360) * 360;
        R0 = R0 + 357.5300;

        return TideTool.FNRdouble( R0 - (77.0600 - 1.9100 * Math.sin(R0*m_COEF.DR)));
    }
    //	*****************************************************************************************
    //	 *   SunMeriPass 太陽正中の計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *  戻り値 = 太陽正中時刻
    //	 *****************************************************************************************
    private double  SunMeriPass()
    {
        // Starts from the moment the sun should cross the local meridian at 12:00 local mean time
        // (UT = 12 − lon/15). It applies one hour-angle correction, with no iteration. For lon
        // 139.767 the start is 2.682 GMT.
        m_COEF.UT = 12 - m_COEF.lonR * m_COEF.RD / 15;    // 標準時
        // The sun lies on the ecliptic; any moon latitude left in BT would distort
        // EquatCoordinate.
        m_COEF.BT = 0;                                    // 月の黄緯
        m_COEF.T =(m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;

        double LS0 = LongSun() * m_COEF.DR;               // 太陽黄経
        double[] alpha_rad = new double[1];
        alpha_rad[0] = 0;
        double[] theta = new double[1];
        theta[0] = 0;
        // 日の出・日の入用
        double I1 = LS0;

        // 太陽の黄道座標を赤道座標に変換
        EquatCoordinate( I1, alpha_rad, theta );          // theta=δ （ここでのI1は引数値）
        // EquatCoordinate's right ascension comes back in radians and is converted to degrees next
        // so it can be combined with GST.
        double GST = GrSidTime();
        alpha_rad[0] = alpha_rad[0] * m_COEF.RD;          // ラジアンから度へ
        // Hour angle in degrees = longitude + (GST − RA). The two tests below bring it back into
        // [−180, 180].
        double Hour_Ang = m_COEF.lonR * m_COEF.RD + TideTool.FNRdouble(GST - alpha_rad[0]);

        if( 180 < Hour_Ang ) Hour_Ang -= 360;
        if( -180 > Hour_Ang) Hour_Ang += 360;

        // A positive hour angle means the meridian was already passed, so the transit is earlier.
        // Example: 3° gives UT − 0.2 h. The result is in GMT hours.
        return m_COEF.UT - Hour_Ang / 15;
    }
    //	*****************************************************************************************
    //	 *   EquatCoordinate 黄道座標を赤道座標に変換
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 *****************************************************************************************
    private void EquatCoordinate(double lambda, double[] alpha, double[] theta)
    {
        // Converts ecliptic longitude lambda, with latitude taken from m_COEF.BT, into right
        // ascension and declination, both in radians. The obliquity is fixed at 23.44°. Since X² +
        // Y² + z² = 1, the atan below equals the arcsin of the z component.
        double eps = m_COEF.DR * 23.440;                    // 黄道傾斜角εのラジアン e=23.44°

        double X = Math.cos( m_COEF.BT ) * Math.cos( lambda );
        double Y = Math.cos(  m_COEF.BT ) * Math.cos(eps) * Math.sin(lambda);
        Y = Y - ( Math.sin( m_COEF.BT) * Math.sin(eps) );
        // 赤緯δ（ラジアン）
        theta[0] = Math.atan(
                (   Math.sin( m_COEF.BT ) * Math.cos(eps)
                        + Math.cos( m_COEF.BT ) * Math.sin(eps) * Math.sin(lambda)
                )
                        /
                        Math.sqrt( Math.pow(X, 2) + Math.pow(Y, 2) )
        );
        // atan alone covers only (−π/2, π/2). Adding π when X < 0 gives the correct quadrant, so
        // alpha lies in (−π/2, 3π/2).
        alpha[0] = Math.atan( Y / X );                // 赤経α(ラジアン)
        if (X < 0)  alpha[0] = alpha[0] + m_COEF.PI;
    }
    //	*****************************************************************************************
    //	 *   GrSidTime グリニッジ恒星時
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 *****************************************************************************************
    private double GrSidTime()
    {
        // Reads both m_COEF.T and m_COEF.UT, so callers set UT and then T before calling. The
        // result is in degrees, reduced by TideTool.FNRdouble.
        return TideTool.FNRdouble( 100.4604 + 36000.7695 * m_COEF.T  + m_COEF.UT * 15 );    //  恒星時
    }
    //   *******************************************************************************************
//    *   MoonMeriPass  月正中の計算
//    *-------------------------------------------------------------------------------------------
//    *   戻り値 = 月正中時刻
//    *******************************************************************************************
    private double MoonMeriPass()
    {
        // Returns the moon's transit in GMT hours, or 99 when no transit falls on the date in
        // local standard time. tmpt carries the last rounded UT across both MoonMeriPassCalc
        // calls.
        int [] tmpt = new int[1];
        tmpt[0] = 0;
        double[] est = new double[1];
        est[0] = 0;
        // Longitude converted to hours (15° per hour).
        double tmp = m_COEF.lonR * m_COEF.RD / 15;			 //  度数から時経への変換

        // Starts near 11:00 local mean time before iterating.
        m_COEF.UT = 11 - tmp; 						 //  11時付近から始める
        MoonMeriPassCalc(est, tmpt);

        double tmpUT = m_COEF.UT;
        int alpha = 0;
        while (true)
        {
            // At most one retry is made: a result past 24 h local moves the start back a day, a
            // result before 0 moves it forward. alpha records that the retry was used.
            if ( (alpha == 0) && (0 <= est[0]) && (est[0] <= 24) )     //  日付内ならOK
            {
                tmpUT = m_COEF.UT;
                break;
            }
            else if ( (alpha == 0) && (24 < est[0]) )     	//  翌日⇒本日
            {
                m_COEF.UT = m_COEF.UT - 24;
                MoonMeriPassCalc(est, tmpt);
                alpha = 1;
            }
            else if ( (alpha == 0) && (est[0] < 0) )    	//  前日⇒本日
            {
                m_COEF.UT = m_COEF.UT + 24;
                MoonMeriPassCalc(est, tmpt);
                alpha = 1;
            }
            else if ( (alpha == 1) && (24 < est[0]) )     	//  本日→翌日
            {
                tmpUT = m_COEF.UT;
                break;
            }
            else if ( (alpha == 1) && (0 <= est[0]) && (est[0] <= 24) )     //  日付内ならOK
            {
                tmpUT = m_COEF.UT;
                break;
            }
            else
            {
                // Reached only after a retry that still lands before 0. The 99 check below then
                // overrides this 0.
                tmpUT = 0;
                break;
            }
        }

        // Any estimate outside 0–24 local hours becomes 99, the same sentinel the sun and moonrise
        // searches use.
        if( (est[0] < 0) || (24 < est[0]) )  tmpUT = 99;
        return (tmpUT);
    }
    //   *******************************************************************************************
//    *   MoonMeriPassCalc  月正中の計算
//    *-------------------------------------------------------------------------------------------
//    *   est = 月正中時刻（標準時）
//    *******************************************************************************************
    private void MoonMeriPassCalc(double[] est, int[] tmpt)
    {
        // Iteratively moves UT until the moon's hour angle is zero. Each pass subtracts the hour
        // angle in hours and recomputes the position. It stops when the rounded UT no longer
        // changes, or after 11 passes. est[0] receives the result in local standard time.
        double[] LM0 = new double[1];
        LM0[0] = 0;
        double[] pi = new double[1];
        pi[0] = 0;
        double[] zz1 = new double[1];
        zz1[0] = 0;
        double[] GST = new double[1];
        GST[0] = 0;
        double[] Thetad = new double[1];
        Thetad[0] = 0;
        // KT starts at 24 so the loop runs at least once. It is an int, so the test |KT| > 0.1
        // means KT != 0.
        int KT = 24;

        int count = 0;
        while ( Math.abs(KT) > 0.1)
        {
            count = count + 1;
            m_COEF.T =(m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;

            // 月の黄緯、黄経、距離計算
            MoonPosition(LM0, pi);
            double M0 = pi[0] * 0.2725;
            m_COEF.BH = pi[0] - M0 - ( m_COEF.DR * 0.57 );      // 基準高の計算

            // 黄道座標を赤道座標に変換
            EquatCoordinate(LM0[0], zz1, Thetad);
            GST[0] = GrSidTime() * m_COEF.DR;                       // 恒星時（ラジアン変換）
            // Hour angle in radians stored in H for AltAzimuth. The altitude is computed, but only
            // the timing is used here.
            m_COEF.H = GST[0] - zz1[0] + m_COEF.lonR;               // 時角

            // 高度角、方位角の計算
            double[] Azi = new double[1];
            Azi[0] = 0;
            AltAzimuth(Thetad[0], Azi);

            // Same hour angle, wrapped by FNR2R into [−π, π], so a single correction never exceeds
            // 12 hours.
            GST[0] = GST[0] - zz1[0] + m_COEF.lonR;
            double tmp = FNR2R(GST[0]);
            tmp = tmp * m_COEF.RD;                                   // 度に戻す
            // Example: an hour angle of 0.1 rad = 5.73° moves UT back by 0.382 h.
            m_COEF.UT = m_COEF.UT - tmp / 15;                        // 時経に変換

            //　標準時へ
            est[0] = m_COEF.UT + m_COEF.ZTm;
            // KT is how far the rounded UT moved in this pass. Because tmpt persists, the first
            // pass compares against the previous call's value, or 0 initially.
            double fix = m_COEF.UT;
            KT = (int) Math.round(fix) - tmpt[0];
            tmpt[0] = (int) Math.round(fix);

            // Caps the loop at 11 passes even if the rounded hour keeps changing.
            if ( 10 < count ) break;
        }
    }
    //	*****************************************************************************************
    //	 *   SunAndMoonCalculation   日月潮データ
    //	 *-----------------------------------------------------------------------------------------
    //	 *   SMP = 太陽正中時
    //	 *   AGE = 潮齢
    //	 *   SEvent[0] = 天文薄明始  SEvent[1] = 市民薄明始    SEvent[2] = 日の出
    //	 *   SEvent[3] = 太陽正中    SEvent[4] = 日の入        SEvent[5] = 市民薄明終
    //	 *   SEvent[6] = 天文薄明終
    //	 *****************************************************************************************
    private void SunAndMoonCalculation()
    {
        // 太陽関連計算
        m_COEF.UT = 12 - m_COEF.ZTm;
        // Order matters here. SunMeriPass and Sunrise reset BT to 0 for the sun. MoonAge reads
        // LM12, LS12 and Td12, which MakeTideTable set before this call. The moon routines
        // overwrite BT and BH again.
        m_COEF.T = (m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;
        m_COEF.SMP = SunMeriPass();
        // The copy in SEvent[3] is shifted to local time below, while SMP itself stays in GMT.
        m_COEF.SEvent[3] = m_COEF.SMP;
        Sunrise();
        // The searches ran over UT from −ZTm up to 24 − ZTm, so adding ZTm gives 0–24 local hours.
        // The 99 sentinel is left unshifted.
        for(int q=0; q < 7; q++)
        {
            if( m_COEF.SEvent[q] != 99 )
            {
                m_COEF.SEvent[q] = m_COEF.SEvent[q] + m_COEF.ZTm; // 標準時へ
            }
        }

        // 月関連計算
        m_COEF.MMP = MoonMeriPass();
        // MoonAge must follow MoonMeriPass only because it shares m_COEF.T; it depends on the noon
        // values set in MakeTideTable.
        m_COEF.AGE = MoonAge();

        // 月齢から潮回りを求める
        Siomawari();

        // MoonRise searches the whole local day and leaves MoonR and MoonS in GMT, or 99.
        MoonRise();

        // 月関連計算結果の標準時化
        if( m_COEF.MMP != 99 ) m_COEF.MMP = m_COEF.MMP + m_COEF.ZTm;
        // Same rule as for the sun: only real times are shifted into local standard time.
        if( m_COEF.MoonR != 99 )
        {
            m_COEF.MoonR = m_COEF.MoonR + m_COEF.ZTm;
        }
        if( m_COEF.MoonS != 99 ) m_COEF.MoonS = m_COEF.MoonS + m_COEF.ZTm;
    }

    //	*****************************************************************************************
    //	 *   Sunrise   日の出
    //	 *-----------------------------------------------------------------------------------------
    //	 ****************************************************************************************
    private void Sunrise()
    {
        // Removes the moon latitude left by MoonPosition, since EquatCoordinate would otherwise
        // treat the sun as off the ecliptic.
        m_COEF.BT = 0;

        // 天文薄明・市民薄明・日の出
        m_COEF.BH = m_COEF.DR * (-18.000);                    // 天文薄明高度
        // Each search sets the threshold altitude in BH; SunriseSub then leaves the crossing time,
        // or 99, in UT, which is copied out before the next search overwrites it. Morning
        // thresholds are searched from local 0:00.
        SunriseSub(0);
        m_COEF.SEvent[0] = m_COEF.UT;
        m_COEF.BH = m_COEF.DR * (-6.000);
        SunriseSub(0);
        m_COEF.SEvent[1] = m_COEF.UT;
        m_COEF.BH = m_COEF.DR * (-0.900);
        SunriseSub(0);
        m_COEF.SEvent[2] = m_COEF.UT;

        // 日の入・市民薄明・天文薄明
        m_COEF.BH = m_COEF.DR * (-0.900);                    // 日の入高度
        // Evening events are searched from local 12:00, so a morning crossing cannot be returned
        // for them.
        SunriseSub(12);
        m_COEF.SEvent[4] = m_COEF.UT;
        m_COEF.BH = m_COEF.DR * (-6.000);
        SunriseSub(12);
        m_COEF.SEvent[5] = m_COEF.UT;
        m_COEF.BH = m_COEF.DR * (-18.000);
        SunriseSub(12);
        m_COEF.SEvent[6] = m_COEF.UT;
    }

    //	*****************************************************************************************
    //	 *   SunriseSub   日の出(サブ）
    //	 *-----------------------------------------------------------------------------------------
    //	 * 　hour-->地方標準時12時 or 0時
    //	 ****************************************************************************************
    private void SunriseSub(int hour)
    {
        // The bracket ends are held in one-element arrays so ROOT2 can narrow them in place.
        double[] xa= new double[1];
        xa[0] = 0;
        double[] fa = new double[1];
        fa[0] = 0;
        double[] xc = new double[1];
        xc[0] = 0;
        double[] fc = new double[1];
        fc[0] = 0;

        // i is the chosen local hour expressed in GMT; for ZTm 9 and hour 0 it is −9.
        int i = 0 - m_COEF.ZTm + hour;               // i=0時の標準時（地方標準時）
        // Covers two 6-hour intervals: local hour to hour+6, then hour+6 to hour+12. For ZTm 9 and
        // hour 0 these are [−9, −3] and [−3, 3] GMT.
        while(  i <= (6 - m_COEF.ZTm + hour) )
        {
            m_COEF.UT = i ;
            xa[0] = m_COEF.UT;                    // xa[i]....i=0,6...(i=12,18...（格納法）)
            SunCalc();
            // The value is Sun altitude minus the threshold in BH; a sign change between interval
            // ends means the threshold was crossed.
            fa[0] = m_COEF.Alt - m_COEF.BH;           // fa[i]....i=0,6...(i=12,18...（格納法）)

            i = i + 6 ;
            m_COEF.UT = i;
            xc[0] = m_COEF.UT;                    // xc[i]....i=0,6...(i=12,18...（格納法）)
            SunCalc();
            fc[0] = m_COEF.Alt - m_COEF.BH;           // fc[i]....i=0,6...(i=12,18...（格納法）)

            // Equal signs mean no crossing in this interval; 99 remains if the second interval
            // also fails. The crossing direction is not checked, so the first interval with a sign
            // change wins.
            if (fa[0] * fc[0] > 0)                // 両者が0を挟んでいなければ次の区間へ
            {
                m_COEF.UT = 99.000;
            }
            else
            {
                // 区間内の根を求める
                ROOT2(xa, fa, fc, xc, 0.0001, 0.000);
                break;
            }
        }
    }
    //	*****************************************************************************************
    //	 *   SunCalc   太陽の諸量（高度角、方位角）
    //	 *-----------------------------------------------------------------------------------------
    //	 *  Alt... 高度角
    //	 *****************************************************************************************
    private void SunCalc()
    {
        // Computes the sun's altitude at m_COEF.UT and stores it in m_COEF.Alt. BT must already be
        // 0, as SunriseSub's callers ensure.
        double[] GST = new double[1];
        GST[0] = 0;
        double[] Thetad = new double[1];
        Thetad[0] = 0;
        double[] Azi = new double[1];
        Azi[0] = 0;
        double[] LS0 = new double[1];
        LS0[0] = 0;

        m_COEF.T = (m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;

        LS0[0] = LongSun() * m_COEF.DR;              // 太陽黄経
        // lambda is passed by value before the call writes alpha, so reusing LS0 as the output is
        // fine. Afterwards LS0[0] holds the right ascension.
        EquatCoordinate( LS0[0], LS0, Thetad );

        GST[0] = GrSidTime() * m_COEF.DR;            //  恒星時
        // Hour angle in radians = GST − RA + longitude, as read by AltAzimuth.
        m_COEF.H = GST[0] - LS0[0] + m_COEF.lonR;     // 時角

        // 高度角、方位角の計算
        AltAzimuth(Thetad[0], Azi);
    }
    //	*****************************************************************************************
    //	 *   ROOT2  日の出の計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void ROOT2(double[] xa, double[] fa, double[] fc, double[] xc,
                       double epsln, double alt)
    {
        // Regula falsi: takes the straight-line zero between the bracket ends, evaluates the sun
        // there, and replaces the end with the same sign. Example: xa −3, fa −0.2, xc 3, fc 0.4
        // give UT = −3 + 0.2 / 0.6 × 6 = −1. It returns when the residual is below epsln, with the
        // root left in m_COEF.UT.
        while( true )
        {
            m_COEF.UT = xa[0] + (alt - fa[0]) / (fc[0] - fa[0]) * (xc[0] - xa[0]);
            SunCalc();
            double fb = m_COEF.Alt - m_COEF.BH;
            double dif = fb - alt;
            if( Math.abs(dif) < epsln)
            {
                return;
            }
            // The new point replaces the end whose value has the same sign, so the bracket keeps a
            // sign change inside it.
            if( (fc[0] - alt ) * dif > 0 )
            {
                xc[0] = m_COEF.UT;
                fc[0] = fb;
            }
            else
            {
                xa[0] = m_COEF.UT;
                fa[0] = fb;
            }
        }
    }
    //	*****************************************************************************************
    //	 *   AltAzimuth  高度角、方位角の計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void AltAzimuth(double Theta, double[] Azi)
    {
        // Uses declaration Theta, hour angle m_COEF.H and latitude latR. It writes the altitude to
        // m_COEF.Alt and the azimuth to Azi[0], both in radians.
        double x = -Math.cos(Theta) * Math.sin(m_COEF.H);
        double y = Math.sin(Theta) * Math.cos(m_COEF.latR);
        y = y - Math.cos(Theta) * Math.sin(m_COEF.latR) * Math.cos(m_COEF.H);
        double z = Math.sin(Theta) * Math.sin(m_COEF.latR);
        z = z + Math.cos(Theta) * Math.cos(m_COEF.latR) * Math.cos(m_COEF.H);

        double va1 = z / Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) );
        // x² + y² + z² = 1, so this atan equals arcsin(z), the altitude.
        m_COEF.Alt = Math.atan( va1 );            // 高度角

        double va2 = x / y;
        Azi[0] = Math.atan( va2 );                 // 方位角
        // Corrects atan's quadrant when y < 0, then lifts negative results, so the azimuth ends in
        // [0, 2π).
        if (y < 0) Azi[0] = Azi[0] + m_COEF.PI;
        if (Azi[0] < 0) Azi[0] = Azi[0] + (m_COEF.PI * 2.0);
    }

    //	*****************************************************************************************
    //	 *   MoonAge  月齢計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *****************************************************************************************
    private double MoonAge()
    {
        // Estimates the age at local noon from the noon elongation, then refines the time of the
        // preceding new moon. Returns Td12 minus that time, in days.
        double dif12 = m_COEF.LM12 - m_COEF.LS12;     // 離角（日月午）
        if( dif12 < 0 )
        {
            dif12 = 360 + dif12;         // 360Dより引き算になるとき
        }
        // The elongation is made non-negative first. Example: 90° × 29.5305 / 360 = 7.38 days.
        double age12 = dif12 *  29.53050 / 360;         // 12時時の月齢

        double[] TDM69 = new double[1];
        TDM69[0] = m_COEF.Td12 - age12;               // 直前の新月のＴＤ（推定）

        double[] pi = new double[1];
        pi[0] = 0;
        double[] L0 = new double[1];
        L0[0] = 0;
        double[] LS0 = new double[1];
        LS0[0] = 0;

        // Three refinement passes with offset 0, which targets an elongation of zero (new moon).
        MoonAgeSub(3, TDM69, 0, L0, pi, LS0);

        //　潮齢
        return ( m_COEF.Td12 - TDM69[0] );
    }

    //	*****************************************************************************************
    //	 *   MoonAgeSub  新月時刻の反復補正
    //	 *-----------------------------------------------------------------------------------------
    //	 *****************************************************************************************
    private void MoonAgeSub(int count, double[] TDM69, double offset, double[] L0, double[] pi, double[] LS0)
    {
        // TDM69 is in days from J2000, so TDM69 / 36525 is the century value MoonPosition and
        // LongSun expect. Each pass recomputes both longitudes and removes the remaining
        // elongation converted to days.
        for( int tt = 1; tt <= count; tt++)
        {
            m_COEF.T = TDM69[0] / 36525.0;
            MoonPosition(L0, pi);
            LS0[0] = LongSun();

            L0[0] = L0[0] * m_COEF.RD;                  // ラジアンを度換算
            double zz = L0[0] - LS0[0] - offset;       // （月ー太陽）離角
            // Wrapping to ±180° lets the correction move either way toward the nearest new moon.
            zz = TideTool.FNR2double(zz);              // ＋180度〜−180度
            zz = zz * 29.53050 / 360;                   // 月齢
            // Example: a remaining elongation of +2° is 0.164 days, so the estimate moves 0.164
            // days earlier.
            TDM69[0] = TDM69[0] - zz;                 // 補正
        }
    }

    //	*****************************************************************************************
    //	 *   Siomawari 潮回り計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 *****************************************************************************************
    private void Siomawari()
    {
        // The bands share their edges, and the first match wins, so age 1.5 gets the first label.
        // An age below 0 or above 30.5 leaves Sio unchanged.
        if ( ( m_COEF.AGE >= 0 ) && ( 1.5 >= m_COEF.AGE ) ) m_COEF.Sio =  "大潮";
        else if ( (m_COEF.AGE >= 1.5) && (5.5 >= m_COEF.AGE) ) m_COEF.Sio = "中潮";
        else if ( (m_COEF.AGE >= 5.5) && (8.5 >= m_COEF.AGE) ) m_COEF.Sio = "小潮";
        else if ( (m_COEF.AGE >= 8.5) && (9.5 >= m_COEF.AGE) ) m_COEF.Sio = "長潮";
        else if ( (m_COEF.AGE >= 9.5) && (10.5 >= m_COEF.AGE) ) m_COEF.Sio = "若潮";
        else if ( (m_COEF.AGE >= 10.5) && (12.5 >= m_COEF.AGE) ) m_COEF.Sio = "中潮";
        else if ( (m_COEF.AGE >= 12.5) && (16.5 >= m_COEF.AGE) ) m_COEF.Sio = "大潮";
        else if ( (m_COEF.AGE >= 16.5) && (20.5 >= m_COEF.AGE) ) m_COEF.Sio = "中潮";
        else if ( (m_COEF.AGE >= 20.5) && (23.5 >= m_COEF.AGE) ) m_COEF.Sio = "小潮";
        else if ( (m_COEF.AGE >= 23.5) && (24.5 >= m_COEF.AGE) ) m_COEF.Sio = "長潮";
        else if ( (m_COEF.AGE >= 24.5) && (25.5 >= m_COEF.AGE) ) m_COEF.Sio = "若潮";
        else if ( (m_COEF.AGE >= 25.5) && (27.5 >= m_COEF.AGE) ) m_COEF.Sio = "中潮";
        else if ( (m_COEF.AGE >= 27.5) && (30.5 >= m_COEF.AGE) ) m_COEF.Sio = "大潮";
    }
    //	*****************************************************************************************
    //	 *   MoonRise  月の出月の入
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void  MoonRise()
    {
        // Scans the local day in four 6-hour intervals and refines each sign change of moon
        // altitude minus BH with ROOT. MoonR and MoonS are not cleared first; they are set to 99
        // only when no crossing of that kind was found.
        double[] fb = new double[1];
        double[] xa = new double[1];
        double[] fa = new double[1];
        double[] xc = new double[1];
        double[] fc = new double[1];
        fb[0] = 0;
        xa[0] = 0;
        fa[0] = 0;
        xc[0] = 0;
        fc[0] = 0;
        int[] swt1 = new int[1];
        int[] swt2 = new int[1];
        swt1[0] = 0;
        swt2[0] = 0;
        int i = 0 - m_COEF.ZTm;                                       // i=0時の標準時（地方標準時）
        // For ZTm 9 the intervals are [−9, −3], [−3, 3], [3, 9] and [9, 15] GMT, which is local
        // 0:00 to 24:00.
        while(  i <= (18 - m_COEF.ZTm ) )
        {
            m_COEF.UT = i ;
            MoonCalc();
            fb[0] = m_COEF.Alt - m_COEF.BH;                         // fa[i]....i=0,6...(i=12,18...（格納法）)
            xa[0] = m_COEF.UT;                                      // xa[i]....i=0,6...(i=12,18...（格納法）)
            fa[0] = fb[0];
            i = i + 6;
            m_COEF.UT = i;
            MoonCalc();
            fb[0] = m_COEF.Alt - m_COEF.BH;                         // fc[i]....i=0,6...(i=12,18...（格納法）)
            xc[0] = m_COEF.UT;                                      // xc[i]....i=0,6...(i=12,18...（格納法）)
            fc[0] = fb[0];

            if( (fa[0] * fc[0]) > 0 ) continue;
            // A higher value at the start means the moon is sinking, which is passed as 2 for set;
            // otherwise 1 for rise. A later interval overwrites an earlier result of the same
            // kind.
            ROOT(xa, fa, fc, xc, fb, (fa[0] > fc[0]) ? 2: 1, swt1, swt2);
        }

        if( swt1[0] == 0 ) m_COEF.MoonR = 99;
        if( swt2[0] == 0 ) m_COEF.MoonS = 99;
    }

    //	*****************************************************************************************
    //	 *   MoonCalc  月の諸量（高度角、方位角）
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void  MoonCalc()
    {
        // Computes the moon's altitude at m_COEF.UT into m_COEF.Alt. MoonPosition sets BT to the
        // moon's latitude, which EquatCoordinate then uses, and the threshold BH is recomputed for
        // that instant.
        double[] pi = new double[1];
        pi[0] = 0;
        double[] L0 = new double[1];
        L0[0] = 0;
        double[] zz0 = new double[1];
        zz0[0] = 0;
        double[] Thetad = new double[1];
        Thetad[0] = 0;
        double[] GST = new double[1];
        GST[0] = 0;
        double[] Azi = new double[1];
        Azi[0] = 0;

        m_COEF.T = (m_COEF.TD + (m_COEF.UT / 24.0)) / 36525.0;

        // 月の黄緯、黄経、距離計算
        MoonPosition(L0, pi);
        double M0 = pi[0] * 0.2725;
        // BH = 0.7275 × parallax − 0.57° in radians. For a parallax of 0.0166 this is 0.01208 −
        // 0.00995 ≈ 0.0021 rad ≈ 0.12°.
        m_COEF.BH = pi[0] - M0 - ( m_COEF.DR * 0.57 ); 				// 基準高の計算

        // 黄道座標を赤道座標に変換
        EquatCoordinate(L0[0], zz0, Thetad);

        // 時角
        GST[0] = GrSidTime() * m_COEF.DR;  							//  恒星時
        // Hour angle in radians for AltAzimuth.
        m_COEF.H = GST[0] - zz0[0] + m_COEF.lonR;

        // 高度角、方位角の計算
        AltAzimuth(Thetad[0], Azi);
    }
    //	*****************************************************************************************
    //	 *   ROOT  月の出月の入の計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void ROOT(double[] xa, double[] fa, double[] fc, double[] xc,
                      double[] fb, int ST, int[] sw1, int[] sw2)
    {
        // Same regula falsi as ROOT2, but for the moon, with a target of 0 and a tolerance of
        // 0.0001. The converged UT goes to MoonR when ST is 1 or MoonS when ST is 2, and the
        // matching flag is set so MoonRise keeps it.
        double alt = 0;

        while( true )
        {
            m_COEF.UT = xa[0] + (alt - fa[0]) / (fc[0] - fa[0]) * (xc[0] - xa[0]);
            MoonCalc();
            fb[0] = m_COEF.Alt - m_COEF.BH;
            if( Math.abs(fb[0]-alt) > 0.0001 )
            {
                // Keeps the end whose residual has the opposite sign, so the bracket still holds
                // the crossing.
                if( (fc[0] - alt) * (fb[0] - alt) > 0 )
                {
                    xc[0] = m_COEF.UT;
                    fc[0] = fb[0];
                }
                else
                {
                    xa[0] = m_COEF.UT;
                    fa[0] = fb[0];
                }
            }
            else
            {
                break;
            }
        }

        if ( ST == 1 )
        {
            m_COEF.MoonR = m_COEF.UT;
            sw1[0] = 1;
        }

        if ( ST == 2 )
        {
            m_COEF.MoonS = m_COEF.UT;
            sw2[0] = 1;
        }
    }
    //	*****************************************************************************************
    //	 *   TideCalculation 摘要、高低潮計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *   yPos  = 潮位グラフ座標
    //	 *   ChoT  = 潮時配列
    //	 *   ChoTC = 潮位配列
    //	 *****************************************************************************************
    private void TideCalculation()
    {
        double[] tml = new double[1];
        // Step of 20 minutes between height samples.
        tml[0] = 20;  // Δt
        double[] lo = new double[1];
        lo[0] = 0.0;
        double[] hi = new double[1];
        // Passing −60 as the time primes Lagrange: it resets s_k, so extremes wait for fresh
        // samples.
        hi[0] = -60;
        int swt = 0;       // グラフ座標用配列番号
        int swtCho = 0;    // 潮時配列番号

        // Clears earlier results so unused slots read 0.
        for( int ttt=0; ttt < 5; ttt++)
        {
            m_COEF.ChoT[ttt] = 0;
            m_COEF.ChoTC[ttt] = 0;
        }

        for ( int kk = 0; kk < 73; kk++)
        {
            m_COEF.yPos[kk] = 0;
        }

        // 潮時計算(前日の23時から計算）
        Lagrange(hi, lo, tml);
        // Samples from −60 to 1480 minutes in 20-minute steps, which is 78 samples. The extra
        // samples before 0:00 and after 24:00 let extremes near midnight be bracketed.
        for (int i = -60; i <= 1440 + tml[0] * 2; i += (int) tml[0])	// 分単位
        {
            // T becomes hours after local midnight, which is what FNCO expects, because VU already
            // holds the zone correction.
            m_COEF.T = (double)i / 60.0;
            hi[0] = m_TD2.TC0;          // 推定潮高の計算

            // 各分潮を合成
            for ( int ka = 0; ka < 40; ka++)
            {
                // Height = TC0 + the sum over all 40 constituents of F · HR · cos(VU + AGS·T −
                // PL).
                hi[0] += FNCO(ka);
            }

            // Only samples from 0:00 to 24:00 inclusive go into the graph, 73 of them; the counter
            // guards the array bound.
            if( (0 <= i) && (1440 >= i ) )
            {
                if( swt < 73 )
                {
                    m_COEF.yPos[swt] = hi[0];           // 潮位グラフ座標
                }
                swt = swt + 1;
            }

            double[] llo = new double[1];
            llo[0] = 0;
            double[] tm2 = new double[1];
            // Lagrange overwrites tm2 and hi with the extreme's time and height when it finds one,
            // so copies are passed.
            tm2[0] = m_COEF.T;// 摘要、高低潮の保存用変数

            // 3点ラグランジュ補間で極値を求める
            int swt3 = Lagrange(tm2, hi, llo);

            // When an extreme is found, T holds its time; the next iteration recomputes T from i
            // anyway.
            m_COEF.T = tm2[0];

            // Negative only when no extreme was found, because accepted extremes lie strictly
            // between 0 and 24.
            if (m_COEF.T < 0)
            {
                m_COEF.T = m_COEF.T + 24.00;
            }

            int hh = (int) m_COEF.T;
            int mintemp = (int) Math.round((m_COEF.T - hh) * 60.00);   //　四捨五入する

            // At most five extremes are stored; swtCho keeps counting past that without writing.
            if  ((hh < 24) && (swt3 == 1))
            {
                if( swtCho < 5 )
                {
                    m_COEF.ChoT[swtCho] = m_COEF.T;      	// 潮時配列
                    m_COEF.ChoTC[swtCho] = hi[0];        	// 潮位配列
                }
                swtCho = swtCho + 1;
            }
        }
    }
    //	*****************************************************************************************
    //	 *   Lagrange 摘要、高低潮計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private int Lagrange(double[] tm, double[] fx, double[] tml)
    {
        // Pushes the new sample into the four-point window. When the sign of successive
        // differences flips, it locates the zero of the difference and interpolates the time and
        // height of the extreme there. Returns 1 and overwrites tm[0] and fx[0] only when that
        // time is strictly between 0 and 24 hours; it writes tml[0] whenever a flip is detected.
        int act = 0;

        // −60 is the priming value used by TideCalculation; it restarts the sample count.
        if( tm[0] == -60 )
        {
            s_k = 0;
        }

        s_k = s_k + 1;

        // Shifts the window left by one. df3 is the newest difference fx4 − fx3, and sg3 its sign.
        s_tm1 = s_tm2;
        s_tm2 = s_tm3;
        s_tm3 = s_tm4;
        s_tm4 = tm[0];
        s_fx1 = s_fx2;
        s_fx2 = s_fx3;
        s_fx3 = s_fx4;
        s_fx4 = fx[0];
        s_df1 = s_df2;
        s_df2 = s_df3;
        s_df3 = s_fx4 - s_fx3;
        s_sg1 = s_sg2;
        s_sg2 = s_sg3;
        s_sg3 = (TideTool.SGNdouble(s_df3));

        // Needs more than three samples since priming. A flip between df1 (fx2 − fx1) and df2 (fx3
        // − fx2) means the curve turned near tm2.
        if( ( s_k > 3 ) && (s_sg1 != s_sg2) )
        {
            // The sample spacing; the differences belong to the midpoints of their intervals,
            // which are aa, bb and cc.
            tml[0] = (s_tm4 - s_tm3);

            double aa = s_tm1 + (tml[0] / 2);
            double bb = s_tm2 + (tml[0] / 2);
            double cc = s_tm3 + (tml[0] / 2);

            // pp is the linear zero of the difference between df1 and df2. The quadratic through
            // equally spaced aa, bb, cc reduces to aa + pp·spacing. Example: tm1 1.0 h, spacing
            // 1/3 h, df1 +2, df2 −1 give pp 2/3 and a time of 1 + 1/6 + 2/9 ≈ 1.389 h.
            double pp = -s_df1 / (s_df2 - s_df1);
            double L1 = (1 - pp) * (2 - pp) * aa / 2;
            double L2 = pp * (2 - pp) * bb;
            double L3 = -pp * (1 - pp) * cc / 2;

            double tmp = L1 + L2 + L3;

            // The time must lie strictly between 0 and 24, which drops turns found in the padding
            // before midnight and after the end of the day.
            if( ( tmp > 0) && (tmp < 24) )
            {
                tm[0] = tmp;
                // The height comes from the three-point quadratic through fx2, fx3, fx4, evaluated
                // at the extreme's position p relative to tm2 and tm3.
                double p = (tm[0] - s_tm2) / (s_tm3 - s_tm2);
                double m1 = (1 - p) * (2 - p) * s_fx2 / 2;
                double m2 = p * (2 - p) * s_fx3;
                double m3 = -p * (1 - p) * s_fx4 / 2;
                fx[0] = m1 + m2 + m3;
                act = 1;
            }
        }
        return act;
    }
    //	*****************************************************************************************
    //	 *   FNCO 摘要、高低潮計算で使用
    //	 *-----------------------------------------------------------------------------------------
    //	 *		F * HR * cos((VU + AGS * T - PL) * DR)
    //	 *****************************************************************************************
    private double FNCO(int S)
    {
        // T must be in hours here, because AGS is in degrees per hour. Example: F 1, HR 50 and an
        // angle of 60° contribute 25.
        return m_COEF.F[S] * m_TD2.HR[S] * Math.cos( (m_COEF.VU[S] + m_COEF.AGS[S] * m_COEF.T - m_TD2.PL[S]) * m_COEF.DR);
    }
    //	*****************************************************************************************
    //	 *   BasicCoefAug 基本変数計算
    //	 *-----------------------------------------------------------------------------------------
    //	 *   係数uとF（昇交点振動による影響）
    //	 ****************************************************************************************
    private void BasicCoefAug()
    {
        // Node-dependent corrections from the node longitude N: u in degrees as sine series, and f
        // as cosine series. L2 and M1 need vector sums instead.
        double cs1 = Math.sin(m_COEF.N * m_COEF.DR);                  // sin(N)
        double cs2 = Math.sin(m_COEF.N * 2.0 * m_COEF.DR);            // sin(2N)
        double cs3 = Math.sin(m_COEF.N * 3.0 * m_COEF.DR);            // sin(3N)

        // 月
        m_COEF.uMm = 0.0 * cs1 + 0.0 * cs2 + 0.0 * cs3;
        // Example at N = 90°: sin N = 1, sin 2N = 0, sin 3N = −1, so uMf = −23.74 + 0.38 =
        // −23.36°.
        m_COEF.uMf = -23.74 * cs1 + 2.68 * cs2 + (-0.38) * cs3;
        m_COEF.uO1 = 10.80 * cs1 +(-1.34) * cs2 + 0.19 * cs3;
        m_COEF.uK1 = (-8.86) * cs1 + 0.68 * cs2 + (-0.07) * cs3;
        m_COEF.uJ1 = (-12.94) * cs1 + 1.34 * cs2 + (-0.19) * cs3;
        m_COEF.uOO1 = (-36.68) * cs1 + 4.02 * cs2 + (-0.57) * cs3;
        // M2
        m_COEF.uM2 = (-2.14) * cs1 + 0.0 * cs2 + 0.0 * cs3;
        // K
        m_COEF.uK2 = (-17.74) * cs1 + 0.68 * cs2 + (-0.04) * cs3;

        // Sums unit-weighted terms into X and Y; their angle becomes uL2 and their length becomes
        // fL2.
        double G = m_COEF.P * 2 * m_COEF.DR;              // 2Pのｒａｄ
        double X = 1 - 0.2505 * Math.cos(G);
        double Y = 0 + (-0.2505 * Math.sin(G));

        G =(m_COEF.P * 2 - m_COEF.N) * m_COEF.DR;
        X = X - 0.1102 * Math.cos(G);
        Y = Y + (-0.1102 * Math.sin(G));

        G = (m_COEF.P * 2 - m_COEF.N * 2) * m_COEF.DR ;
        X = X - 0.0156 * Math.cos(G);
        Y = Y + (-0.0156 * Math.sin(G));

        G = m_COEF.N * m_COEF.DR;
        X = X - 0.0370 * Math.cos(G);
        Y = Y + (-0.0370 * Math.sin(G));

        m_COEF.uL2 = FNATN2(Y, X);                  		// L2の角度引数
        // Dividing Y by sin(u) recovers the vector length. Example: X 0.6 and Y −0.3 give u ≈
        // 333.43° and f = −0.3 / −0.4472 ≈ 0.671.
        m_COEF.fL2 = Y / Math.sin( m_COEF.uL2 * m_COEF.DR);	// L2の係数Ｆ

        // M1
        G = m_COEF.P * m_COEF.DR;
        // Same vector method for M1, with length X / cos(u).
        X = 2 * Math.cos(G);
        Y = Math.sin(G);

        G = (m_COEF.P - m_COEF.N) * m_COEF.DR;
        X = X + 0.4 * Math.cos(G);
        Y = Y + 0.2 * Math.sin(G);

        m_COEF.uM1 = FNATN2(Y, X);                        // M1の角度引数
        m_COEF.fM1 = X / Math.cos(m_COEF.uM1 * m_COEF.DR);// M1の係数Ｆ

        // 重要天体の昇交点振動による影響
        // Ｆの計算
        cs1 = Math.cos(m_COEF.N * 1 * m_COEF.DR);         // cos(N)
        // Switches the series to cosines for f. Example at N = 0: fK1 = 1.006 + 0.115 − 0.0088 +
        // 0.0006 = 1.1128.
        cs2 = Math.cos(m_COEF.N * 2 * m_COEF.DR);         // cos(2N)
        cs3 = Math.cos(m_COEF.N * 3 * m_COEF.DR);         // cos(3N)

        // 月
        m_COEF.fMm = 1.000 - 0.130 * cs1 + 0.0013 * cs2 + 0.0 * cs3;
        m_COEF.fMf = 1.0429 + 0.4135 * cs1 + (-0.0040) * cs2 + 0.0 * cs3;
        m_COEF.fO1 = 1.0089 + 0.1871 * cs1 + (-0.0147) * cs2 + 0.0014 * cs3;
        m_COEF.fK1 = 1.006 + 0.115 * cs1 + (-0.0088) * cs2 + 0.0006 * cs3;
        m_COEF.fJ1 = 1.0129 + 0.1676 * cs1 + (-0.0170) * cs2 + 0.0016 * cs3;
        m_COEF.fOO1 = 1.1027 + 0.6504 * cs1 + 0.0317 * cs2 + (-0.0014) * cs3;
        //K
        m_COEF.fK2 = 1.0241 + 0.2863 * cs1 + 0.0083 * cs2 + (-0.0015) * cs3;
        //M2
        m_COEF.fM2 = 1.0004 + (-0.0373) * cs1 + 0.0002 * cs2 + 0.0 * cs3;
    }

    //	*****************************************************************************************
    //	 *   ArgumentV  角度引数V
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void ArgumentV()
    {
        // Zeta(S) My(H) Nu(P) Code
        m_COEF.V[0] = FNV(0, 1, 0, 0);
        // Each entry is a·S + b·H + c·P + constant, in degrees. For example, V[24] = −2S + 2H and
        // V[28] = 0.
        m_COEF.V[1] = FNV(0, 2, 0, 0);
        m_COEF.V[2] = FNV(1, 0, -1, 0);
        m_COEF.V[3] = FNV(2, -2, 0, 0);
        m_COEF.V[4] = FNV(2, 0, 0, 0);
        m_COEF.V[5] = FNV(-3, 1, 1, 270);
        m_COEF.V[6] = FNV(-3, 3, -1, 270);
        m_COEF.V[7] = FNV(-2, 1, 0, 270);
        m_COEF.V[8] = FNV(-2, 3, 0, -270);
        m_COEF.V[9] = FNV(-1, 1, 0, 90);
        m_COEF.V[10] = FNV(0, -2, 0, 193);
        m_COEF.V[11] = FNV(0, -1, 0, 270);
        m_COEF.V[12] = FNV(0, 0, 0, 180);
        m_COEF.V[13] = FNV(0, 1, 0, 90);
        m_COEF.V[14] = FNV(0, 2, 0, 168);
        m_COEF.V[15] = FNV(0, 3, 0, 90);
        m_COEF.V[16] = FNV(1, 1, -1, 90);
        m_COEF.V[17] = FNV(2, -1, 0, 90);
        m_COEF.V[18] = FNV(2, 1, 0, 90);
        m_COEF.V[19] = FNV(-4, 2, 2, 0);
        m_COEF.V[20] = FNV(-4, 4, 0, 0);
        m_COEF.V[21] = FNV(-3, 2, 1, 0);
        m_COEF.V[22] = FNV(-3, 4, -1, 0);
        m_COEF.V[23] = FNV(-2, 0, 0, 180);
        m_COEF.V[24] = FNV(-2, 2, 0, 0);
        m_COEF.V[25] = FNV(-1, 0, 1, 180);
        m_COEF.V[26] = FNV(-1, 2, -1, 180);
        m_COEF.V[27] = FNV(0, -1, 0, 282);
        m_COEF.V[28] = FNV(0, 0, 0, 0);
        m_COEF.V[29] = FNV(0, 1, 0, 258);
        m_COEF.V[30] = FNV(0, 2, 0, 0);
        m_COEF.V[31] = FNV(2, -2, 0, 0);
        m_COEF.V[32] = FNV(-4, 3, 0, 270);
        m_COEF.V[33] = FNV(-3, 3, 0, 180);
        m_COEF.V[34] = FNV(-2, 3, 0, 90);
        m_COEF.V[35] = FNV(0, 1, 0, 90);
        m_COEF.V[36] = FNV(-4, 4, 0, 0);
        m_COEF.V[37] = FNV(-2, 2, 0, 0);
        m_COEF.V[38] = FNV(-6, 6, 0, 0);
        m_COEF.V[39] = FNV(-4, 4, 0, 0);

        // Reduces each argument with TideTool.FNRdouble, since the mean longitudes are not fully
        // reduced.
        for (int i = 0; i < 40; i++)
        {
            m_COEF.V[i] = TideTool.FNRdouble(m_COEF.V[i]);
        }
    }
    /**
     * Arguments are the multipliers of S, H and P plus a fixed phase in degrees.
     */
    private double FNV(double a, double b, double c, double param)
    {
        return m_COEF.S * a + m_COEF.H * b +  m_COEF.P * c + param;
    }
    //	*****************************************************************************************
    //	 *   Argumentu  角度引数u(Argument of Angle)
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void ArgumentU()
    {
        // Indices match V and F. Compound entries combine parts: U[32] = uM2 + uO1, U[33] =
        // 1.5·uM2, U[38] = 3·uM2.
        m_COEF.U[0] = 0;
        m_COEF.U[1] = 0;
        m_COEF.U[2] = m_COEF.uMm;
        m_COEF.U[3] = -m_COEF.uM2;
        m_COEF.U[4] = m_COEF.uMf;
        m_COEF.U[5] = m_COEF.uO1;
        m_COEF.U[6] = m_COEF.uO1;
        m_COEF.U[7] = m_COEF.uO1;
        m_COEF.U[8] = m_COEF.uM2;
        m_COEF.U[9] = m_COEF.uM1;
        m_COEF.U[10]= 0;
        m_COEF.U[11]= 0;
        m_COEF.U[12]= 0;
        m_COEF.U[13]= m_COEF.uK1;
        m_COEF.U[14]= 0;
        m_COEF.U[15]= 0;
        m_COEF.U[16]= m_COEF.uJ1;
        m_COEF.U[17]= m_COEF.uJ1;
        m_COEF.U[18]= m_COEF.uOO1;
        m_COEF.U[19]= m_COEF.uM2;
        m_COEF.U[20]= m_COEF.uM2;
        m_COEF.U[21]= m_COEF.uM2;
        m_COEF.U[22]= m_COEF.uM2;
        m_COEF.U[23]= m_COEF.uO1;
        m_COEF.U[24]= m_COEF.uM2;
        m_COEF.U[25]= m_COEF.uM2;
        m_COEF.U[26]= m_COEF.uL2;
        m_COEF.U[27]= 0;
        m_COEF.U[28]= 0;
        m_COEF.U[29]= 0;
        m_COEF.U[30]= m_COEF.uK2;
        m_COEF.U[31]= -m_COEF.uM2;
        m_COEF.U[32]= m_COEF.uM2 + m_COEF.uO1;
        m_COEF.U[33]= 1.5 * m_COEF.uM2;
        m_COEF.U[34]= m_COEF.uM2 + m_COEF.uK1;
        m_COEF.U[35]= m_COEF.uK1;
        m_COEF.U[36]= m_COEF.uM2 * 2;
        m_COEF.U[37]= m_COEF.uM2;
        m_COEF.U[38]= m_COEF.uM2 * 3;
        m_COEF.U[39]= m_COEF.uM2 * 2;
    }
    //	*****************************************************************************************
    //	 *   CoefficF  係数Ｆ(Coefficient of F)
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private void CoefficF()
    {
        // Compound entries multiply or raise the factors that match their U sums, for example
        // F[32] = fM2·fO1 and F[33] = fM2^1.5. Entries with no node correction are 1.
        m_COEF.F[0] = 1;
        m_COEF.F[1] = 1;
        m_COEF.F[2] = m_COEF.fMm;
        m_COEF.F[3] = m_COEF.fM2;
        m_COEF.F[4] = m_COEF.fMf;
        m_COEF.F[5] = m_COEF.fO1;
        m_COEF.F[6] = m_COEF.fO1;
        m_COEF.F[7] = m_COEF.fO1;
        m_COEF.F[8] = m_COEF.fM2;
        m_COEF.F[9] = m_COEF.fM1;
        m_COEF.F[10]= 1;
        m_COEF.F[11]= 1;
        m_COEF.F[12]= 1;
        m_COEF.F[13]= m_COEF.fK1;
        m_COEF.F[14]= 1;
        m_COEF.F[15]= 1;
        m_COEF.F[16]= m_COEF.fJ1;
        m_COEF.F[17]= m_COEF.fJ1;
        m_COEF.F[18]= m_COEF.fOO1;
        m_COEF.F[19]= m_COEF.fM2;
        m_COEF.F[20]= m_COEF.fM2;
        m_COEF.F[21]= m_COEF.fM2;
        m_COEF.F[22]= m_COEF.fM2;
        m_COEF.F[23]= m_COEF.fO1;
        m_COEF.F[24]= m_COEF.fM2;
        m_COEF.F[25]= m_COEF.fM2;
        m_COEF.F[26]= m_COEF.fL2;
        m_COEF.F[27]= 1;
        m_COEF.F[28]= 1;
        m_COEF.F[29]= 1;
        m_COEF.F[30]= m_COEF.fK2;
        m_COEF.F[31]= m_COEF.fM2;
        m_COEF.F[32]= m_COEF.fM2 * m_COEF.fO1;
        m_COEF.F[33]= Math.pow(m_COEF.fM2, 1.5);
        m_COEF.F[34]= m_COEF.fM2 * m_COEF.fK1;
        m_COEF.F[35]= m_COEF.fK1;
        m_COEF.F[36]= Math.pow(m_COEF.fM2, 2.0);
        m_COEF.F[37]= m_COEF.fM2;
        m_COEF.F[38]= Math.pow(m_COEF.fM2, 3.0);
        m_COEF.F[39]= Math.pow(m_COEF.fM2, 2.0);
    }
    //	*****************************************************************************************
    //	 *   FNRR  Hが2πラジアンを超える時それを補正する
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private double FNRR(double H)
    {
        // Example: H = 7 rad gives floor(7 / 6.283186) = 1, so the result is 7 − 6.283 = 0.717.
        // Negative inputs also land in [0, 2π).
        return H - ((int) Math.floor(H / (2 * m_COEF.PI)) * (2 * m_COEF.PI));   //  0<=At<2*PI
    }

    /**
     * Adds π with the sign of H, divides by 2π and truncates toward zero, giving a range of about
     * [−π, π]. Example: H = 4 gives 7.14 / 6.28 → 1 and a result of −2.283; H = −4 gives 2.283.
     */
    private  double FNR2R( double H )
    {
        double val = H + TideTool.SGNdouble(H) * m_COEF.PI;
        val = val / (2 * m_COEF.PI);                         // ２πのラジアンで割っちゃう
        val = (int) val;
        return H - (val * (2 * m_COEF.PI));            // -πラジアンt0πラジアンの処理
    }

    /**
     * Returns the angle of (M, E) in degrees. M < 0 adds 180°; M > 0 with E ≤ 0 adds 360°.
     * Example: E −1, M 1 give −45 + 360 = 315; E 1, M −1 give −45 + 180 = 135.
     */
    private double FNATN2(double E, double M)
    {
        int ss = 0;
        int cc = 0;

        if( M < 0 )
        {
            ss = -1;
        }

        if( (M > 0) && (E <= 0) )
        {
            cc = -1;
        }

        double X = ( Math.atan( E / M ) - m_COEF.PI * ss - (2 * m_COEF.PI) * cc) * m_COEF.RD;   //0<=A<=2*PI

        return X;
    }
    /**
     * Arc cosine in degrees written as 90 − arcsin. Example: A 0.5 gives 90 − 30 = 60. At A = ±1
     * the quotient is infinite and the result is 0 or 180.
     */
    private double FNACN(double A)
    {
        return 90 - Math.atan( A / Math.sqrt( -A * A + 1 ) ) * m_COEF.RD;
    }

    //	*****************************************************************************************
    //	 *   FNASN
    //	 *-----------------------------------------------------------------------------------------
    //	 *
    //	 ****************************************************************************************
    private double FNASN(double A)
    {
        // Arc sine in degrees written through atan. Example: A 0.5 gives 30.
        return  Math.atan( A / Math.sqrt( -A * A + 1 ) ) * m_COEF.RD;    // 逆三角関数
    }
    //	*****************************************************************************************
    //	 *   FNDG
    //	 *-----------------------------------------------------------------------------------------
    //	 *  角度の度と分が小数の場合に相当する度とminの数に改める
    //	 *
    //	 ****************************************************************************************
    private double  FNDG(double X)
    {
        // The fractional part is read as minutes. Example: 35.30 gives 35 + 0.30 × 10/6 = 35.5.
        // Truncation toward zero keeps the sign, so −35.30 gives −35.5.
        return  (int)X + ( X - (int)X ) * 10 / 6;
    }

    /**
     * Approximates the area that uses the 135° zone with four longitude bands above latitude 24,
     * each with its own upper latitude limit. Example: lat 35.68, lon 139.77 falls in the 138–148
     * band, and 46 > 35.68, so it returns true.
     */
    private boolean isNippon(double lat, double lng)
    {
        double E = 122;     // 東経
        double N = 24;      // 北緯
        double Q = 128;
        double R = 32;
        double R2= 35;
        double S = 131;
        double T = 38;
        double V = 138;
        double X = 46;
        double W = 148;

        // Latitudes of 24 or less, and longitudes outside 122–148, return false.
        if( N < lat )
        {
            if( (E <= lng) && (lng < Q ) )
            {
                return (R > lat);
            }
            else if( (Q <= lng) && (lng < S) )
            {
                return (R2 > lat);
            }
            else if((S <= lng) && (lng < V) )
            {
                return (T > lat);
            }
            else if( (V <= lng) && (lng < W) )
            {
                return (X > lat);
            }
        }
        return false;
    }
}
