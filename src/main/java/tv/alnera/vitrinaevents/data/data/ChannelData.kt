package tv.alnera.vitrinaevents.data.data

/**
 * A channel as the app hands it in. vitrinaEventsUrl is the channel's config server, which lists
 * the tracking URLs.
 */
data class ChannelData(
    val channelId: String = "",
    val channelName: String = "",
    val vitrinaEventsUrl: String = "",
    val isNeedSendVitrina: Boolean = false,
    val isNeedSendMediascope: Boolean = false
)
