/*
 * Builds counter URLs from one MediaScopeData. generateEventUrl sends the full field set.
 * generateAudienceEventUrl sends a subset that leaves out urlc, ver, view, fts and media. Both
 * read the data when called, so changes to its var fields show in the next URL built. Values are
 * joined as key=value without any encoding, so string fields must already be URL-safe.
 */
package tv.alnera.vitrinaevents.data.mediascopeData

open class MediaScopeEvent(private val mediaScopeData: MediaScopeData) {

    fun generateEventUrl(): String {
        val url = "https://tns-counter.ru/e/ec01"
        // linkedMapOf keeps insertion order, so parameters appear in the URL in exactly this
        // order, and the optional keys below come after all fixed ones.
        val params = linkedMapOf(
            "cid" to mediaScopeData.cid,
            "typ" to mediaScopeData.typ,
            "tms" to mediaScopeData.tms,
            "uidc" to mediaScopeData.uidc,
            "uidt" to mediaScopeData.uidt,
            "uid" to mediaScopeData.uid,
            "appn" to mediaScopeData.appn,
            "appv" to mediaScopeData.appv,
            "os" to mediaScopeData.os,
            "idc" to mediaScopeData.idc,
            "idlc" to mediaScopeData.idlc,
            "urlc" to mediaScopeData.urlc,
            "ver" to mediaScopeData.ver,
            "type" to mediaScopeData.type,
            "view" to mediaScopeData.view,
            "fts" to mediaScopeData.fts,
            "dvid" to mediaScopeData.dvid,
            "dvt" to mediaScopeData.dvt,
            "dvi" to mediaScopeData.dvi,
            "dvn" to mediaScopeData.dvn,
            "dvm" to mediaScopeData.dvm
        )
        // hid and media are included only when non-empty; an empty value leaves the key out
        // entirely.
        if (mediaScopeData.hid.isNotEmpty()) params["hid"] = mediaScopeData.hid
        if (mediaScopeData.media.isNotEmpty()) params["media"] = mediaScopeData.media
        var paramsUrl = ""
        // Each pair is prefixed with '&', including the first, so with default data the result
        // starts ec01&cid=alnera_tv&typ=2&tms=&uidc=1. Empty fixed fields still appear as "key=".
        params.forEach { paramsUrl += "&${it.key}=${it.value}" }
        return url + paramsUrl
    }

    fun generateAudienceEventUrl(): String {
        val url = "https://tns-counter.ru/e/ec01"
        val params = linkedMapOf(
            "cid" to mediaScopeData.cid,
            "typ" to mediaScopeData.typ,
            "tms" to mediaScopeData.tms,
            "uidc" to mediaScopeData.uidc,
            "uidt" to mediaScopeData.uidt,
            "uid" to mediaScopeData.uid,
            "appn" to mediaScopeData.appn,
            "appv" to mediaScopeData.appv,
            "os" to mediaScopeData.os,
            "idc" to mediaScopeData.idc,
            "idlc" to mediaScopeData.idlc,
            "type" to mediaScopeData.type,
            "dvid" to mediaScopeData.dvid,
            "dvt" to mediaScopeData.dvt,
            "dvi" to mediaScopeData.dvi,
            "dvn" to mediaScopeData.dvn,
            "dvm" to mediaScopeData.dvm
        )
        if (mediaScopeData.hid.isNotEmpty()) params["hid"] = mediaScopeData.hid

        var paramsUrl = ""
        params.forEach { paramsUrl += "&${it.key}=${it.value}" }
        return url + paramsUrl
    }

}
