/*
 * Checks WidgetPictureMaker under Robolectric. A known place is drawn as a 250-pixel square with
 * the sea color near the top, and building a second maker reloads the shared TideTableMain table.
 * An unknown place gives a picture with several colors but no sea.
 */
package com.garletia.android.surftidedeltawidget

import android.graphics.Bitmap
import com.garletia.android.tide.TideTableMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetPictureMakerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Collects the distinct pixel colors across the full width of rows fromY until toY, so a test
     * can ask whether a color appears anywhere in that band.
     */
    private fun colors(bitmap: Bitmap, fromY: Int, toY: Int): Set<Int> {
        val set = HashSet<Int>()
        for (y in fromY until toY) for (x in 0 until bitmap.width) set.add(bitmap.getPixel(x, y))
        return set
    }

    @Test
    fun aConfiguredPlaceIsDrawn() {
        val tokyo = WidgetPictureMaker(context, 1, "Tokyo", 250).bitmap
        assertEquals(250, tokyo.width)
        assertEquals(250, tokyo.height)
        // the sea under the tide curve
        assertTrue(0xFF1E88E5.toInt() in colors(tokyo, 20, 110))
        // another place is loaded from the database again
        WidgetPictureMaker(context, 1, "Osaka", 250)
        assertEquals("Osaka", TideTableMain.getInstance().tideTable.TD2().NP)
    }

    @Test
    fun aPlaceTheDatabaseLacksGivesTheNoDataPicture() {
        val picture = WidgetPictureMaker(context, 1, "Atlantis", 250).bitmap
        val colors = colors(picture, 0, 250)
        // The no-data picture must lack the sea color and still not be one flat fill.
        assertTrue(0xFF1E88E5.toInt() !in colors)
        assertTrue(colors.size > 1)
    }
}
