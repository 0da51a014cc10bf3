/*
 * Holds the values that MediaScopeEvent turns into query parameters. Defaults give fixed counter
 * settings, and read the device brand, model and Android release from Build, percent-encoding them
 * with Uri.encode.
 */
package tv.alnera.vitrinaevents.data.mediascopeData

import android.net.Uri
import android.os.Build
import tv.alnera.vitrinaevents.data.data.ChannelData

data class MediaScopeData(
    var channelData: ChannelData,
    var ver: Int = 0,
    var dvid: Int = 3,
    var dvi: Int = 3,
    var dvn: String = Uri.encode(Build.BRAND),
    var dvm: String = Uri.encode(Build.MODEL),
    var os: String = Uri.encode("Android ${Build.VERSION.RELEASE}"),
    var cid: String = "alnera_tv",
    var idc: Int = 127,
    var uidc: Int = 1,
    var uidt: Int = 2,
    var appn: String = "",
    var appv: String = "",
    var dvt: String = "",
    var typ: Int = 2,
    var tms: String = "",
    var type: Int = 1,
    var media: String = "",
    var fts: Long = 0L,
    var view: Int = -1,
    var uid: String = "",
    var idlc: String = "",
    var urlc: String = "",
    var hid: String = ""
)
