/*
 * Checks the helpers the screens rest on, each with its edge cases. They cover the post string,
 * exact server and email checks, the data point fallback, time and date conversion, number parsing
 * with a default, and the one-row session table.
 */
package com.garvidex.matrackgpsspanish

import android.util.Pair
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.ConvertUtil
import com.garvidex.matrackgpsspanish.util.DateUtil
import com.garvidex.matrackgpsspanish.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: the post string, server and email checks, dates, numbers, the session row. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun postStringJoinsPairsInOrder() {
        // An empty list gives an empty string, with no separators.
        assertEquals("", CreatePostString.createPostString(ArrayList()))
        assertEquals("operation::currentlocation###authcode::a1",
                CreatePostString.createPostString(listOf(Pair("operation", "currentlocation"), Pair("authcode", "a1"))))
        // A null value is written as the text null.
        assertEquals("driver::null", CreatePostString.createPostString(listOf(Pair<String?, String?>("driver", null))))
    }

    @Test
    fun serverMustBeOneOfTheListedUrlsExactly() {
        val urls = arrayOf("http://localhost", "http://127.0.0.1")
        assertTrue(Util.isValidUrl("http://127.0.0.1", urls))
        // The match is exact and case-sensitive, and an empty list accepts nothing.
        assertFalse(Util.isValidUrl("http://LOCALHOST", urls))
        assertFalse(Util.isValidUrl("", urls))
        assertFalse(Util.isValidUrl("http://localhost", arrayOf()))
        assertTrue(Util.isValidEmail("fleet@example.com"))
        assertFalse(Util.isValidEmail("fleet@"))
    }

    @Test
    fun unknownDataPointFallsBackToAll() {
        assertEquals("ALL", Util.getDatapoint("something else"))
        assertEquals("ALL", Util.getDatapoint(null))
    }

    @Test
    fun datesAndTimesConvert() {
        assertEquals("05:05 PM", DateUtil.covertToCivilianTime("17:05"))
        // Hour 0 reads as 12 AM and hour 12 as 12 PM; text that is not a time comes back
        // unchanged.
        assertEquals("12:30 AM", DateUtil.covertToCivilianTime("0:30"))
        assertEquals("12:30 PM", DateUtil.covertToCivilianTime("12:30"))
        assertEquals("soon", DateUtil.covertToCivilianTime("soon"))
        assertEquals("14/03/2024", DateUtil.toSpanishDate("03/14/2024"))
        // The first two fields are swapped, so converting twice gives back the input.
        assertEquals("03/14/2024", DateUtil.toSpanishDate(DateUtil.toSpanishDate("03/14/2024")))
    }

    @Test
    fun numbersFallBackToDefaultThenZero() {
        assertEquals(12.5, ConvertUtil.getDouble("12.5", "1")!!, 0.0)
        assertEquals(1.0, ConvertUtil.getDouble(null, "1")!!, 0.0)
        // Unparseable text gives 0.0, not the default; only null uses the default.
        assertEquals(0.0, ConvertUtil.getDouble("n/a", "1")!!, 0.0)
    }

    @Test
    fun sessionTableIsCreatedOnceWithOneRow() {
        val db = App.dbConnection.writableDatabaseInstance
        DatabaseHelper.create(db)
        // A second create must not add another row.
        DatabaseHelper.create(db)
        val cursor = db.rawQuery("SELECT COUNT(*) FROM " + DatabaseHelper.TABLE_NAME, null)
        cursor.moveToFirst()
        assertEquals(1, cursor.getInt(0))
        cursor.close()
        assertTrue(DatabaseHelper().setFlag(1, "a@b.co", "pw", "code", "true", "false"))
        // checkFlag is true once setFlag has stored the session.
        assertTrue(DatabaseHelper().checkFlag())
        assertEquals("false", DatabaseHelper().getreportpermission())
    }
}
