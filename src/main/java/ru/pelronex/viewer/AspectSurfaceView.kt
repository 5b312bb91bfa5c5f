package ru.pelronex.viewer

import android.content.Context
import android.view.SurfaceView

/** SurfaceView, что меряется под соотношение сторон дисплея хоста: самый большой такой размер в пределах родителя. */
class AspectSurfaceView(context: Context) : SurfaceView(context) {
    private var aspectW = 0
    private var aspectH = 0

    fun setAspect(w: Int, h: Int) {
        aspectW = w; aspectH = h
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxW = MeasureSpec.getSize(widthMeasureSpec)
        val maxH = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectW <= 0 || aspectH <= 0 || maxW == 0 || maxH == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); return
        }
        // Wider than the host's aspect: the height limits; else the width does.
        if (maxW.toLong() * aspectH > maxH.toLong() * aspectW) setMeasuredDimension((maxH.toLong() * aspectW / aspectH).toInt(), maxH)
        else setMeasuredDimension(maxW, (maxW.toLong() * aspectH / aspectW).toInt())
    }
}
