/*
 * Values TnsEvent.generateUrl writes into the app, advid, dvid, fts and vts keys.
 */
package tv.alnera.vitrinaevents.data.tnsData

data class TnsData(
    var tnsAPP: String = "",
    var tnsADVID: String = "",
    var tnsDVID: String = "",
    var tnsFTS: Long = 0L,
    var tnsVTS: Long = 0L
)
