package ru.pelronex.viewer

/** Цвета бренда (ARGB). */
object Brand {
    const val surface = 0xFFF3F7F5.toInt()
    const val ink = 0xFF0B1F17.toInt()
    const val muted = 0xFF5E6E67.toInt()
    const val white = 0xFFFFFFFF.toInt()
    const val teal = 0xFF0F7A62.toInt()
    const val tealDark = 0xFF09563F.toInt()
    const val tealSoft = 0xFFCFEDE4.toInt()
    const val card = 0xFFFFFFFF.toInt()
    const val rule = 0xFFD5E0DB.toInt()
}
