package tv.alnera.vitrinaevents.data.tnsData

import tv.alnera.vitrinaevents.data.vitrinaData.fillUrlParams

open class TnsEvent(private val tnsData: TnsData) {

    /**
     * Fills a heartbeat_tns template as VitrinaEvent.generateUrl fills a Vitrina one: each pair
     * whose key is known gets its value, other pairs and their order stay.
     */
    fun generateUrl(urlParamsStr: String): String {
        val tnsParamsMap: Map<String, Any?> = mapOf(
            "app" to tnsData.tnsAPP,
            "advid" to tnsData.tnsADVID,
            "dvid" to tnsData.tnsDVID,
            "fts" to tnsData.tnsFTS,
            "vts" to tnsData.tnsVTS
        )

        return fillUrlParams(urlParamsStr, tnsParamsMap)
    }
}
