package tv.alnera.vitrinaevents.data.data

/**
 * The app's and device's data, read once by VitrinaTv.Builder.setTechData.
 */
data class TechDataVitrinaTv(
    val userTimeErrorSec: Long,
    val userAgent: String,
    val packageName: String,
    val versionName: String,
    val userRegionISO3166_2: String?,
    val deviceType: String,
    val uid: String,
    val isSubtitlesMode: Boolean,
    val advertisingID: String,
    val userId: String?,
    val hardId: String?,
    val isTvMode: Boolean
)
