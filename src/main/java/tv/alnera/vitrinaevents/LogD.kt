package tv.alnera.vitrinaevents

import android.util.Log

/**
 * The library's log: each call writes one line to android.util.Log under the given tag.
 */
object LogD {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
