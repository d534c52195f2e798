/*
 * Checks, with no screen, rules that SrtDataSource, CustomTsPayloadReaderFactory and
 * AddressBookRepository keep. A refused SRT URI must fail on open with an "Invalid SRT URI"
 * message. The factory's stream-type choice is read back from its TsReaderFactory log line. The
 * address book is checked after adds, a remove and an unreadable stored value.
 */
package com.lannonia

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.ts.TsPayloadReader
import androidx.test.core.app.ApplicationProvider
import com.lannonia.data.AddressBookRepository
import com.lannonia.player.CustomTsPayloadReaderFactory
import com.lannonia.srt.SrtDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The rules that the stream and address-book jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun srtUriWithoutHostOrPortIsRefused() {
        // Each URL lacks one part: the first has no port, the second no host, and the third a port
        // of 0.
        for (url in listOf("srt://127.0.0.1", "srt://:9000", "srt://127.0.0.1:0")) {
            val error = assertThrows(SrtDataSource.DataSourceException::class.java) { SrtDataSource().open(DataSpec(Uri.parse(url))) }
            assertTrue(error.message!!.startsWith("Invalid SRT URI"))
        }
    }

    /** The stream type that the factory hands to the stock readers for a private (0x06) stream with a registration descriptor. */
    private fun remapped(formatId: String, preferHevc: Boolean, forceAvc: Boolean): String {
        ShadowLog.clear()
        val descriptor = byteArrayOf(0x05, formatId.length.toByte()) + formatId.toByteArray()
        CustomTsPayloadReaderFactory(0, preferHevc, forceAvc)
            .createPayloadReader(0x06, TsPayloadReader.EsInfo(0x06, null, 0, null, descriptor))
        // Takes the text between "type=" and the next comma in the last TsReaderFactory line, and
        // the clear above keeps lines from earlier calls out.
        return ShadowLog.getLogsForTag("TsReaderFactory").last().msg.substringAfter("type=").substringBefore(",")
    }

    @Test
    fun privateStreamIsReadAsHevcOnlyWhenHintedOrPreferredAndAvcNotForced() {
        assertEquals("0x24", remapped("HEV1", preferHevc = false, forceAvc = false))
        assertEquals("0x24", remapped("", preferHevc = true, forceAvc = false))
        assertEquals("0x1b", remapped("", preferHevc = false, forceAvc = false))
        // forceAvc overrides both an HEVC hint and preferHevc.
        assertEquals("0x1b", remapped("hvc1", preferHevc = true, forceAvc = true))
    }

    @Test
    fun addressBookKeepsOrderAndSkipsBlanksAndDuplicates() {
        val book = AddressBookRepository(ApplicationProvider.getApplicationContext())
        for (url in listOf("srt://b:1", "rtmp://a/x", " ", "srt://b:1", "SRT://b:1")) book.addAddress(url)
        assertEquals(listOf("srt://b:1", "rtmp://a/x", "SRT://b:1"), book.getAddresses())
        book.removeAddress("rtmp://a/x")
        assertEquals(listOf("srt://b:1", "SRT://b:1"), book.getAddresses())
    }

    @Test
    fun unreadableAddressBookReadsAsEmpty() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A malformed value under the repository's key must read as an empty list rather than
        // throw.
        context.getSharedPreferences("address_book", 0).edit().putString("addresses_json", "[not json").commit()
        assertEquals(emptyList<String>(), AddressBookRepository(context).getAddresses())
    }
}
