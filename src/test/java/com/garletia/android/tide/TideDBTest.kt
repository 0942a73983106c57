/*
 * Exercises TideDB and TideDBHelper against the bundled database: browsing areas, regions and
 * places by key, loading one place into a _TD2, names chosen by the global isJP flag, empty
 * results for an unknown place, and recopying an outdated database from the assets.
 */
package com.garletia.android.tide

import android.database.sqlite.SQLiteDatabase
import com.garletia.android.surftidedeltawidget.SurfTideDeltaWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TideDBTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listsAreasRegionsAndPlacesAndLoadsAPlace() {
        val db = TideDB.getInstance(context)
        val list = ArrayList<TideDB.PlaceData>()
        db.getArea(list)
        assertEquals(listOf("Kanto", "Kinki"), list.map { it.value })
        // Each call refills the same list rather than appending to it. The next level is looked up
        // by an entry's key, here Kanto and then Kanagawa.
        db.getRegion(list[0].key, list)
        assertEquals(listOf("Tokyo", "Kanagawa"), list.map { it.value })
        db.getPlace(list[1].key, list)
        assertEquals(listOf("Yokohama", "Yokosuka", "Aburatsubo"), list.map { it.value })

        // getTideData fills this fresh _TD2 in place. Index 24 of its 40 entries is M2, with
        // matching values in HR and PL.
        val td2 = TideTable().`_TD2`()
        db.getTideData("Tokyo", td2)
        assertEquals("Tokyo", td2.NP)
        assertEquals(35.39, td2.lat, 1e-9)
        assertEquals(40, td2.wN.size)
        assertEquals("M2", td2.wN[24])
        assertEquals(50.0, td2.HR[24], 1e-9)
        assertEquals(181.0, td2.PL[28], 1e-9)
        assertEquals("lat=35.39&lon=139.46", db.getLatLong("Tokyo"))
        assertTrue(db.checkTideData("Tokyo"))
    }

    @Test
    fun japaneseNamesUnderAJapaneseLocale() {
        val list = ArrayList<TideDB.PlaceData>()
        SurfTideDeltaWidget.isJP = true
        // isJP is shared static state, so finally resets it even if the lookup throws, and later
        // tests still see English names.
        try {
            TideDB.getInstance(context).getArea(list)
        } finally {
            SurfTideDeltaWidget.isJP = false
        }
        assertEquals(listOf("関東", "近畿"), list.map { it.value })
    }

    @Test
    fun aPlaceThatIsNotThere() {
        val db = TideDB.getInstance(context)
        val td2 = TideTable().`_TD2`()
        db.getTideData("Atlantis", td2)
        assertNull(td2.NP)
        assertNull(db.getLatLong("Atlantis"))
        assertFalse(db.checkTideData("Atlantis"))
        // A null name is rejected like an unknown one.
        assertFalse(db.checkTideData(null))
        assertFalse(TideTable().MakeTideTable(db, "Atlantis", 2026, 12, 15, true))
    }

    @Test
    fun anOldDatabaseIsCopiedAgainFromTheAssets() {
        val helper = TideDBHelper(context)
        // Opening once creates tide.db, so the next step can edit it directly.
        helper.readableDatabase.close()
        val file = context.getDatabasePath("tide.db")
        // Marks the copy as old and empties td2. Reopening through the helper must restore all six
        // td2 rows.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE version SET ver='2016/1/1' WHERE idx=0")
            it.execSQL("DELETE FROM td2")
        }
        val db = helper.readableDatabase
        db.rawQuery("SELECT COUNT(*) FROM td2", null).use {
            it.moveToFirst()
            assertEquals(6, it.getInt(0))
        }
        db.close()
    }
}
