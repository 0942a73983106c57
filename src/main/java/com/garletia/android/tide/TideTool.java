/*
 * Static helpers for the tide calculation that split decimal hours into hour and minute, wrap
 * hours and angles into range, and compute a day number from a calendar date.
 */
package com.garletia.android.tide;

public class TideTool {

    // 時を取得
    public static int FNHH(double decimalHours) {
        // A minute value that rounds to 60 carries into the hour: 25.999 gives 1 + 60 / 60 = 2.
        return (int) FNRH(decimalHours) + (int) Math.round(FNRM(decimalHours)) / 60;
    }

    //分を取得
	public static int FNMM(double decimalHours) {
		double m = FNRM(decimalHours);
		m = Math.round(m);
		// Matches the carry in FNHH: 60 % 60 = 0, so 25.999 reads as 2:00.
		return (int) m % 60;
	}

	//時を0～24の範囲に
	public static double FNRH(double h) {
		// Uses floor so negatives wrap too, e.g. -1.5 gives 22.5.
		h = h - 24.0 * Math.floor(h / 24.0);
		return h;
	}

	//小数以下を分に
	  public static double FNRM(double h) {
		// 整数部を除く
		h = h - Math.floor(h);
		// 分に変換
		h *= 60.0;
		return h;
	}

	public static double FNRdouble(double degrees) {
		// Wraps into [0, 360), e.g. -30 gives 330.
		return degrees - 360.0 * Math.floor(degrees / 360.0);
	}

	public static double FNR2double(double degrees) {
		double wrapped = degrees + 180.0 * SGNdouble(degrees);
		wrapped = degrees - (int) (wrapped / 360.0) * 360;
		return wrapped;
	}

	public static int SGNdouble(double degrees) {
		if (degrees == 0) {
			return 0;
		} else if (degrees > 0) {
			return 1;
		} else {
			return -1;
		}
	}

    // 旧儒略日を計算
    public static double Jurian(int y, int m, int d) {
        float C, A, B;
        long yd;
        int n, yy;

        // January and February count as months 13 and 14 of the previous year; for example,
        // 2000-01-01 gives 730134 - 13 + 428 + 1 + 1720994.5 = 2451544.5.
        if (m <= 2) {
            n = 1;
        } else {
            n = 0;
        }
        yy = y - n;
        C = (float) Math.floor(yy / 100);
        A = 2 - C + (float) Math.floor(C / 4);
        yd = (long) Math.floor(365.25 * yy);
        B = (float) Math.floor(30.6001 * (m + 1 + n * 12));
        return yd + A + B + d + 1720994.50;
    }

}
