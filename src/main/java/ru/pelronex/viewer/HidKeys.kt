/*
 * USB HID keyboard usage codes for keys sent as single taps.
 */
package ru.pelronex.viewer

internal const val HID_BACKSPACE = 42

internal const val HID_ENTER = 40
