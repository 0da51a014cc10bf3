/*
 * Ad slot kinds; events carry them as lowercase positions, e.g. midroll.
 */
package tv.alnera.vitrinaevents.data.data

enum class AdTypeEnum {
    PREROLL,
    MIDROLL,
    POSTROLL,
    PAUSEROLL
}
