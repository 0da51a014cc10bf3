/*
 * Ad creative events an app reports through VitrinaTv.sendMediascopeAdEvent.
 */
package tv.alnera.vitrinaevents.data.mediascopeData

enum class MediascopeEnum {
    AD_CREATIVE_START,
    AD_CREATIVE_PAUSE,
    AD_CREATIVE_STOP,
    AD_CREATIVE_HEARTBEAT
}
