package tv.alnera.vitrinaevents.data.vitrinaData

import android.net.Uri
import android.os.Build
import tv.alnera.vitrinaevents.data.data.ChannelData

/**
 * The values of a Vitrina event. Device and OS values default to Uri-encoded build values, because
 * VitrinaEvent.generateUrl inserts every field unescaped.
 */
data class VitrinaData(
    var channelData: ChannelData,
    var sid: String = "",
    var uid: String = "",
    var location: String = "",
    var domain: String = "",
    var mode: String = "",
    var drm: Int = 0,
    var drmSystemName: String = "",
    var bitrate: Int = 0,
    var eventTs: Long = 0L,
    var clientTimeZoneOffset: Long = 0L,
    var deviceType: String = "",
    var deviceVendor: String = Uri.encode(Build.MANUFACTURER),
    var deviceModel: String = Uri.encode(Build.MODEL),
    var userBrowser: String = "",
    var userBrowserVer: String = "",
    var userBrowserVerMajor: String = "",
    var userBrowserVerMinor: String = "",
    var userOs: String = "Android",
    var userOsVerMajor: String = Uri.encode(Build.VERSION.RELEASE.substringBefore(".")),
    var userOsVerMinor: String = Uri.encode(Build.VERSION.RELEASE.substringAfter(".", "0")),
    var streamTs: Long = 0L,
    var applicationId: String = "",
    var userRegionISO3166_2: String = "",
    var contentSec: Long = 0L,
    var errorTitle: String = "",
    var errorAdv: String = "",
    var errorId: String = "",
    var bufferingSec: Long = 0L,
    var bufferingCount: Int = 0,
    var clientAdSec: Long = 0L,
    var adPosition: String = "",
    var initBeforeStreamOrAdRequestMsec: Long = 0L,
    var streamOrAdInitialBufferingMsec: Long = 0L,
    var subtitlesMode: Int = 0,
    var fullscreenMode: Int = 0,
    var muted: Int = 0,
    var pauseSec: Long = 0L,
    var isWebPlayer: Int = 0,
    var product: String = ""
)
