package tv.alnera.vitrinaevents.data.model

/**
 * A channel's tracking config: the heartbeat period in seconds and the URL list of each event.
 */
data class VitrinaModel(
    val heartbeatPeriod: Long,
    val adCreativeClick: List<String>,
    val adCreativeEnd: List<String>,
    val adCreativeSkip: List<String>,
    val adCreativeStart: List<String>,
    val adError: List<String>,
    val adRequestNoWrapper: List<String>,
    val adSlotEnd: List<String>,
    val contentEnd: List<String>,
    val error: List<String>,
    val firstPlayOrAd: List<String>,
    val heartbeat: List<String>,
    val heartbeatTns: List<String>,
    val pauseEnd: List<String>,
    val tvisCreativeEnd: List<String>,
    val tvisCreativeStart: List<String>,
    val tvisCreativeExpanded: List<String>,
    val tvisError: List<String>,
    val tvisRequestNoWrapper: List<String>
)
