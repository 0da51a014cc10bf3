/*
 * Builds an event query string by putting fields of a VitrinaData into a template of key=value
 * pairs joined by "&". generateUrl maps each wire parameter name to its field, then passes the
 * template and that map to fillUrlParams. fillUrlParams splits the template, swaps in the values
 * of matching keys and joins the pairs back together. Keys the map does not know keep their
 * template value, and pair order is kept.
 */
package tv.alnera.vitrinaevents.data.vitrinaData

open class VitrinaEvent(private val vitrinaData: VitrinaData) {

    fun generateUrl(urlParamsStr: String): String {

        // Keys must match the template's parameter names exactly. Each value becomes text through
        // string interpolation, so a null field is written as the literal "null".
        val vitrinaParamsMap: Map<String, Any?> = mapOf(
            "sid" to vitrinaData.sid,
            "uid" to vitrinaData.uid,
            "location" to vitrinaData.location,
            "domain" to vitrinaData.domain,
            "mode" to vitrinaData.mode,
            "drm" to vitrinaData.drm,
            "drm_system_name" to vitrinaData.drmSystemName,
            "bitrate" to vitrinaData.bitrate,
            "event_ts" to vitrinaData.eventTs,
            "client_timezone_offset_sec" to vitrinaData.clientTimeZoneOffset,
            "device" to vitrinaData.deviceType,
            "device_vendor" to vitrinaData.deviceVendor,
            "device_model" to vitrinaData.deviceModel,
            "user_browser" to vitrinaData.userBrowser,
            "user_browser_ver" to vitrinaData.userBrowserVer,
            "user_browser_ver_major" to vitrinaData.userBrowserVerMajor,
            "user_browser_ver_minor" to vitrinaData.userBrowserVerMinor,
            "user_os" to vitrinaData.userOs,
            "user_os_ver_major" to vitrinaData.userOsVerMajor,
            "user_os_ver_minor" to vitrinaData.userOsVerMinor,
            "stream_ts" to vitrinaData.streamTs,
            "application_id" to vitrinaData.applicationId,
            "user_region_iso3166_2" to vitrinaData.userRegionISO3166_2,
            "content_sec" to vitrinaData.contentSec,
            "error" to vitrinaData.errorTitle,
            "error_adv" to vitrinaData.errorAdv,
            "error_id" to vitrinaData.errorId,
            "buffering_sec" to vitrinaData.bufferingSec,
            "buffering_count" to vitrinaData.bufferingCount,
            "client_ad_sec" to vitrinaData.clientAdSec,
            "position" to vitrinaData.adPosition,
            "init_before_stream_or_ad_request_msec" to vitrinaData.initBeforeStreamOrAdRequestMsec,
            "stream_or_ad_initial_buffering_msec" to vitrinaData.streamOrAdInitialBufferingMsec,
            "is_subtitles_mode" to vitrinaData.subtitlesMode,
            "is_fullscreen_mode" to vitrinaData.fullscreenMode,
            "is_muted" to vitrinaData.muted,
            "pause_sec" to vitrinaData.pauseSec,
            "is_web_player" to vitrinaData.isWebPlayer,
            "product" to vitrinaData.product
        )

        return fillUrlParams(urlParamsStr, vitrinaParamsMap)
    }
}

/**
 * Fills each pair of the template whose key is in paramsMap; VitrinaEvent and TnsEvent share it.
 */
internal fun fillUrlParams(urlParamsStr: String, paramsMap: Map<String, Any?>): String {
    // For example, "sid=&foo=1" with sid "abc" gives "sid=abc&foo=1". Each pair is split on "="
    // into a mutable list so that its value slot can be overwritten in place.
    return urlParamsStr.split("&").map { it.split("=").toMutableList() }
        .map { urlParamData ->
            if (paramsMap.containsKey(urlParamData[0])) {
                // The check is containsKey and not a non-null get, so a key mapped to null is
                // still replaced, with the text "null".
                urlParamData[1] = "${paramsMap[urlParamData[0]]}"
            }

            // Only index 1 is replaced. Any further "=" segments are rejoined unchanged, so
            // "a=b=c" becomes "a=X=c".
            urlParamData.joinToString(
                separator = "="
            )
        }
        .joinToString(separator = "&")
}
