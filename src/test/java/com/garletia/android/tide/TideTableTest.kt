package com.garletia.android.tide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class TideTableTest {

    @Test
    fun tokyoInMidDecember() {
        val main = TideTableMain.getInstance()
        val day = GregorianCalendar(2026, Calendar.DECEMBER, 16)
        assertTrue(main.MakeTideTable(TideDB.getInstance(RuntimeEnvironment.getApplication()), "Tokyo", day, true))
        val table = main.tideTable
        assertEquals(16, table.DD())
        val coef = table.COEF()

        // Tokyo: mean level 113 cm, the constituents add up to 146 cm
        assertTrue(coef.yPos.all { it in -33.0..259.0 })
        val turns = coef.ChoT.indices.filter { coef.ChoT[it] != 0.0 }
        assertEquals(4, turns.size)
        assertTrue(turns.all { coef.ChoT[it] > 0 && coef.ChoT[it] < 24 && coef.ChoTC[it] in -33.0..259.0 })
        // a turning point lies above or below both of its neighbours on the curve
        val highs = turns.count {
            val i = (coef.ChoT[it] * 3).toInt()
            coef.ChoTC[it] > coef.yPos[maxOf(i - 2, 0)] && coef.ChoTC[it] > coef.yPos[minOf(i + 3, 72)]
        }
        assertEquals(2, highs)

        // sunrise about 6:45, sunset about 16:30 Japan time
        assertEquals(6.75, coef.SEvent[2], 0.1)
        assertEquals(16.5, coef.SEvent[4], 0.1)
        // the first-quarter moon rises before noon, crosses the meridian and sets before midnight
        assertTrue(coef.MoonR in 10.0..12.5 && coef.MMP in coef.MoonR..coef.MoonS && coef.MoonS in 22.0..24.0)
        // a week after the new moon of 9 December
        assertEquals(7.0, coef.AGE, 0.5)
        assertEquals("小潮", coef.Sio)
    }

    @Test
    fun textHelpers() {
        assertEquals(3, TideTool.FNHH(2.999))
        assertEquals(0, TideTool.FNMM(2.999))
        assertEquals(6, TideTool.FNHH(6.75))
        assertEquals(45, TideTool.FNMM(6.75))
        assertEquals(22.5, TideTool.FNRH(-1.5), 1e-9)
        assertEquals(330.0, TideTool.FNRdouble(-30.0), 1e-9)
        assertEquals(-160.0, TideTool.FNR2double(200.0), 1e-9)
        assertEquals(2451544.5, TideTool.Jurian(2000, 1, 1), 1e-6)
        assertEquals(2451604.5, TideTool.Jurian(2000, 3, 1), 1e-6)
    }
}
