/*
 * Declares a scanned barcode in two shapes: the parcel types as the scan delivers them, and the
 * result types callers read. In the parcels, contact arrays and their entries may be null, and
 * event dates are raw text. BarcodeTest shows ComponentHolder mapping one shape to the other. Null
 * array entries are dropped, absent arrays become empty lists and date texts become DateHolder
 * values. Sms, phone, email, geo point and license come through as equal values.
 */
package unnamed

// A scanned barcode as it arrives. Its parts that match a result type use that type.
class BarcodeParcel(
    @JvmField val valueType: Int,
    @JvmField val format: Int,
    @JvmField val rawValue: String?,
    @JvmField val rawBytes: ByteArray?,
    @JvmField val displayValue: String?,
    @JvmField val wifi: WifiInfo? = null,
    @JvmField val sms: SmsInfo? = null,
    @JvmField val contactInfo: ContactParcel? = null,
    @JvmField val phone: PhoneInfo? = null,
    @JvmField val url: UrlInfo? = null,
    @JvmField val email: EmailInfo? = null,
    @JvmField val geoPoint: GeoPointInfo? = null,
    @JvmField val driverLicense: LicenseInfo? = null,
    @JvmField val calendarEvent: CalendarEventParcel? = null,
)

// A contact as it arrives: any array, and any entry in one, may be null.
class ContactParcel(
    @JvmField val name: PersonName?,
    @JvmField val organization: String?,
    @JvmField val title: String?,
    @JvmField val phones: Array<PhoneInfo?>?,
    @JvmField val emails: Array<EmailInfo?>?,
    @JvmField val urls: Array<String?>?,
    @JvmField val addresses: Array<AddressInfo?>?,
)

// Start and end are the raw date texts.
class CalendarEventParcel(
    @JvmField val summary: String?,
    @JvmField val description: String?,
    @JvmField val location: String?,
    @JvmField val start: String?,
    @JvmField val end: String?,
)

/**
 * A data class, so equality compares all four fields, kind included.
 */
data class WifiInfo(val ssid: String?, val password: String?, val encryptionType: Int, val kind: Int)

data class SmsInfo(val message: String?, val phoneNumber: String?)

/**
 * Unlike ContactParcel, none of its lists can be null or hold null entries. The exception is urls,
 * whose element type still allows null strings.
 */
data class ContactInfo(
    val name: PersonName?,
    val organization: String?,
    val title: String?,
    val phones: List<PhoneInfo>,
    val emails: List<EmailInfo>,
    val urls: List<String?>,
    val addresses: List<AddressInfo>,
)

data class PersonName(val formattedName: String?, val firstName: String?, val lastName: String?)

data class PhoneInfo(val number: String?, val type: Int)

data class EmailInfo(val address: String?, val subject: String?, val body: String?)

/**
 * A plain class, not a data class: two instances with equal lines are not equal, so tests compare
 * the lines arrays with assertArrayEquals.
 */
class AddressInfo(val lines: Array<String?>?)

data class UrlInfo(val link: String?, val kind: Int)

data class GeoPointInfo(val lat: Double, val lng: Double)

data class LicenseInfo(
    val documentType: String?,
    val firstName: String?,
    val middleName: String?,
    val lastName: String?,
    val gender: String?,
    val addressStreet: String?,
    val addressCity: String?,
    val addressState: String?,
    val addressZip: String?,
)

/**
 * start and end hold DateHolder values in place of CalendarEventParcel's raw texts; a missing date
 * stays null.
 */
data class CalendarEventInfo(
    val summary: String?,
    val description: String?,
    val location: String?,
    val start: DateHolder?,
    val end: DateHolder?,
    val kind: Int,
)

data class DateHolder(val kind: Int)
