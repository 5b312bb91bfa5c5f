/*
 * Kotlin bindings to the native vz_mobile library, loaded when Native is first used.
 * sessionConnect returns a Long handle that every other session call takes, from querying size,
 * title and frames to sending pointer, scroll, text and key input, until sessionClose.
 */
package ru.pelronex.viewer

/**
 * Мост к нативной библиотеке `vz_mobile`.
 */
object Native {
    init {
        // Runs once on first access to Native; if the library cannot be loaded, that first access
        // throws instead.
        System.loadLibrary("vz_mobile")
    }

    external fun coreVersion(): String
    external fun newIdentityFingerprint(): String

    /** Открыть сессию; возвращает дескриптор. */
    external fun sessionConnect(relay: String, code: String, identityPath: String): Long
    external fun sessionWidth(handle: Long): Int
    external fun sessionHeight(handle: Long): Int
    external fun sessionTitle(handle: Long): String
    external fun sessionDirect(handle: Long): Boolean
    /** Кадр, либо null, если кадра ещё нет. */
    external fun sessionPollFrame(handle: Long): ByteArray?
    external fun sessionPointerMove(handle: Long, x: Float, y: Float, pressed: Boolean)
    external fun sessionPointerDown(handle: Long, x: Float, y: Float)
    external fun sessionPointerUp(handle: Long, x: Float, y: Float)
    external fun sessionRightClick(handle: Long, x: Float, y: Float)
    external fun sessionScroll(handle: Long, x: Float, y: Float, dy: Float)
    external fun sessionText(handle: Long, text: String)
    external fun sessionKeyTap(handle: Long, code: Int)
    external fun sessionClose(handle: Long)
}
