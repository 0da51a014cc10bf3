/*
 * Lists a single TNS event kind, the TNS heartbeat.
 */
package tv.alnera.vitrinaevents.data.tnsData

enum class TnsEnum {
    HEARTBEAT_TNS
}
