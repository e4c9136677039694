/*
 * Checks, under Robolectric so the Android classes load, that a ComponentHolder built from a
 * BarcodeParcel answers every getter with the parcel's data in result types. One test fills every
 * part and traces null array entries, kinds and dates through the conversion. The other leaves
 * parts out and expects null for each, and empty lists for a contact whose arrays are all null.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    /**
     * Kept in a field so the driver license assertion compares against the very values passed in.
     */
    private val license = LicenseInfo("DL", "Ann", "M", "Lee", "F", "1 Main St", "Town", "ST", "12345")

    /**
     * Fills only the contact and the calendar event; every other part is left null.
     */
    private fun parcel(contact: ContactParcel?, event: CalendarEventParcel?) =
        BarcodeParcel(8, 256, "raw", byteArrayOf(1, 2), "shown", contactInfo = contact, calendarEvent = event)

    @Test
    fun answersEveryFieldFromTheParcel() {
        // The null phone and the null address test that null entries are dropped; there are no
        // null emails or urls.
        val contact = ContactParcel(PersonName("Ann Lee", "Ann", "Lee"), "Org", "Dr",
            arrayOf(PhoneInfo("1", 1), null, PhoneInfo("2", 2)), arrayOf(EmailInfo("a@b.c", "s", "b")),
            arrayOf("https://a.example", "https://b.example"), arrayOf(AddressInfo(arrayOf("1 Main St", "Town")), null))
        val holder = ComponentHolder(BarcodeParcel(8, 256, "raw", byteArrayOf(1, 2), "shown", WifiInfo("net", "pw", 2, 0),
            SmsInfo("hi", "555"), contact, PhoneInfo("555", 4), UrlInfo("https://a.example", 0), EmailInfo("a@b.c", "s", "b"),
            GeoPointInfo(1.5, -2.5), license, CalendarEventParcel("Sum", "Desc", "Here", "20260101T1200", null)))

        assertEquals(8, holder.getValueType())
        assertEquals(256, holder.getFormat())
        assertEquals("raw", holder.getRawValue())
        assertEquals("shown", holder.getDisplayValue())
        assertArrayEquals(byteArrayOf(1, 2), holder.getRawBytes())
        // The wifi kind comes back as 3, not the parcel's 0; the other three fields pass through.
        assertEquals(WifiInfo("net", "pw", 2, 3), holder.getWifi())
        assertEquals(SmsInfo("hi", "555"), holder.getSms())
        assertEquals(PhoneInfo("555", 4), holder.getPhone())
        assertEquals(EmailInfo("a@b.c", "s", "b"), holder.getEmail())
        assertEquals(license, holder.getDriverLicense())
        // Likewise, the url kind comes back as 3 while the link is unchanged.
        assertEquals(UrlInfo("https://a.example", 3), holder.getUrl())
        assertEquals(GeoPointInfo(1.5, -2.5), holder.getGeoPoint())
        val info = holder.getContactInfo()!!
        assertEquals(PersonName("Ann Lee", "Ann", "Lee"), info.name)
        // Three phone entries, one of them null, give a list of two in their original order.
        assertEquals(listOf(PhoneInfo("1", 1), PhoneInfo("2", 2)), info.phones)
        assertEquals(listOf(EmailInfo("a@b.c", "s", "b")), info.emails)
        assertEquals(listOf("https://a.example", "https://b.example"), info.urls)
        assertEquals(1, info.addresses.size)
        // assertArrayEquals is needed because AddressInfo has no value equality.
        assertArrayEquals(arrayOf("1 Main St", "Town"), info.addresses[0].lines)
        // The start text becomes DateHolder(11), the null end stays null, and the event's kind is
        // 3.
        assertEquals(CalendarEventInfo("Sum", "Desc", "Here", DateHolder(11), null, 3), holder.getCalendarEvent())
    }

    @Test
    fun missingPartsGiveNullOrEmpty() {
        val holder = ComponentHolder(parcel(ContactParcel(null, null, null, null, null, null, null), null))

        assertNull(holder.getWifi())
        assertNull(holder.getSms())
        assertNull(holder.getPhone())
        assertNull(holder.getEmail())
        assertNull(holder.getDriverLicense())
        assertNull(holder.getCalendarEvent())
        // A contact whose arrays are all null gives empty lists, never null ones.
        assertEquals(ContactInfo(null, null, null, listOf(), listOf(), listOf(), listOf()), holder.getContactInfo())
        // No contact in the parcel gives null, not an empty ContactInfo.
        assertNull(ComponentHolder(parcel(null, null)).getContactInfo())
    }
}
