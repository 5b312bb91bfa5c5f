package ru.pelronex.viewer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceHolder

/** Вывод кадров одного формата на Surface. */
interface FrameSink {
    fun submit(frame: ByteArray)
    fun release()
}

/** JPEG-кадры: декодируем и рисуем в канву, растянув на всю поверхность (её пропорции — как у хоста). */
class JpegSink(private val holder: SurfaceHolder) : FrameSink {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun submit(frame: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            try {
                canvas.drawColor(Color.BLACK)
                canvas.drawBitmap(bitmap, null, Rect(0, 0, canvas.width, canvas.height), paint)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
        bitmap.recycle()
    }

    override fun release() {}
}

/** H.264-кадры (access unit на кадр): аппаратный декодер MediaCodec выводит прямо на Surface. */
class H264Sink(surface: Surface?, width: Int, height: Int) : FrameSink {
    private val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    private val info = MediaCodec.BufferInfo()
    private var frames = 0L

    init {
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0)
        codec.start()
    }

    override fun submit(frame: ByteArray) {
        val index = codec.dequeueInputBuffer(10_000)
        if (index >= 0) {
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            buffer.put(frame)
            codec.queueInputBuffer(index, 0, frame.size, frames++ * 33_333, 0)
        }
        while (true) {
            val out = codec.dequeueOutputBuffer(info, 0)
            if (out >= 0) codec.releaseOutputBuffer(out, true)
            else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break
        }
    }

    override fun release() {
        runCatching { codec.stop() }
        codec.release()
    }
}
