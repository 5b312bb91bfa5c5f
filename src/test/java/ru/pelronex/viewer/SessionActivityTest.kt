package ru.pelronex.viewer

import android.content.Intent
import android.content.Context
import android.graphics.Canvas
import android.view.SurfaceHolder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionActivityTest {
    companion object {
        val host by lazy { StubProcess("DesktopHost.java", "0", "4711", "Office PC") }
    }

    /** Robolectric's holder gives no canvas; this one counts the frames that try to draw. */
    private val drawn = AtomicInteger()
    private lateinit var callbacks: Set<SurfaceHolder.Callback>
    private lateinit var holder: SurfaceHolder

    /** Opens the session screen and does the window system's part: its surface is created. */
    private fun connect(host: StubProcess, code: String): ActivityController<SessionActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SessionActivity::class.java)
            .putExtra("relay", "127.0.0.1:${host.port}").putExtra("code", code)
        val controller = Robolectric.buildActivity(SessionActivity::class.java, intent).setup()
        val surface = controller.get().window.decorView.tree().single { it is AspectSurfaceView }
        val fake = shadowOf(surface as AspectSurfaceView).fakeSurfaceHolder
        holder = object : SurfaceHolder by fake { override fun lockCanvas(): Canvas? { drawn.incrementAndGet(); return null } }
        callbacks = fake.callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        return controller
    }

    private fun connected(host: StubProcess = SessionActivityTest.host): ActivityController<SessionActivity> {
        val controller = connect(host, "4711")
        waitUntil("the session") { ShadowToast.getTextOfLatestToast() == "Соединение через ретранслятор" }
        host.await(Regex("viewer connected"))
        return controller
    }

    private fun touch(v: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun connectsToTheHostAndClosesWithTheScreen() {
        val controller = connected()
        assertEquals("Office PC", controller.get().title)
        waitUntil("a frame") { drawn.get() > 0 }
        // In the background the surface is gone; frames are drawn again once it is back.
        callbacks.forEach { it.surfaceDestroyed(holder) }
        drawn.set(0); Thread.sleep(1500)
        assertEquals(0, drawn.get())
        callbacks.forEach { it.surfaceCreated(holder) }
        waitUntil("a frame on the new surface") { drawn.get() > 0 }
        controller.pause().stop().destroy()
        host.await(Regex("viewer disconnected"))
    }

    @Test
    fun wrongCodeToastsAndFinishes() {
        val activity = connect(host, "0000").get()
        waitUntil("the failure") { activity.isFinishing }
        assertEquals("Не удалось подключиться. Проверьте код и интернет.", ShadowToast.getTextOfLatestToast())
        host.await(Regex("refused: wrong code"))
    }

    @Test
    fun hostClosingEndsTheScreen() {
        val ownHost = StubProcess("DesktopHost.java", "0", "4711", "Closing")
        val activity = connected(ownHost).get()
        ownHost.stop()
        waitUntil("the screen to end") { activity.isFinishing }
    }

    @Test
    fun touchesDriveTheRemotePointer() {
        val controller = connected()
        val surface = controller.get().window.decorView.tree().single { it is AspectSurfaceView }
        val up = MotionEvent.ACTION_UP
        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f); touch(surface, up, 100f, 100f)
        host.await(Regex("input: down 0.500 0.500")); host.await(Regex("input: up 0.500 0.500"))

        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f); touch(surface, MotionEvent.ACTION_MOVE, 160f, 100f)
        touch(surface, up, 160f, 100f)
        val x = host.await(Regex("input: move (\\S+) 0.500$")).groupValues[1].toFloat()
        assertTrue(x > 0.5f)

        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f); touch(surface, second, 100f, 100f, 200f, 100f)
        touch(surface, up, 100f, 100f)
        host.await(Regex("input: right "))

        touch(surface, MotionEvent.ACTION_DOWN, 100f, 300f); touch(surface, second, 100f, 300f, 200f, 300f)
        touch(surface, MotionEvent.ACTION_MOVE, 100f, 200f, 200f, 200f); touch(surface, up, 100f, 200f)
        host.await(Regex("input: scroll .* by 2.00"))

        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f)
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        host.await(Regex("input: down "))
        touch(surface, MotionEvent.ACTION_MOVE, 100f, 160f); touch(surface, up, 100f, 160f)
        host.await(Regex("input: move .* pressed")); host.await(Regex("input: up "))

        // A tap still queued behind earlier input when the screen closes reaches the host first.
        val input = SessionActivity::class.java.getDeclaredField("input").apply { isAccessible = true }.get(controller.get()) as Executor
        val busy = CountDownLatch(1)
        input.execute { busy.await() }
        touch(surface, MotionEvent.ACTION_DOWN, 100f, 100f); touch(surface, up, 100f, 100f)
        controller.pause().stop().destroy()
        busy.countDown()
        host.await(Regex("input: down ")); host.await(Regex("input: up ")); host.await(Regex("viewer disconnected"))
    }

    @Test
    fun keyboardButtonTypesOnTheHost() {
        val controller = connected()
        val activity = controller.get()
        activity.labelled("⌨").performClick()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
        val input = activity.window.decorView.tree().single { it is EditText } as EditText
        assertTrue(input.hasFocus())
        input.text.append("hi")
        host.await(Regex("input: text hi$"))
        input.text.append("\n")
        host.await(Regex("input: key 40 Enter"))
        input.text.delete(input.text.length - 1, input.text.length)
        host.await(Regex("input: key 42 Backspace"))
        controller.pause().stop().destroy()
    }

    @Test
    fun h264SinkDecodesThroughMediaCodec() {
        val decoded = mutableListOf<Int>()
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input: ByteBuffer, output: ByteBuffer ->
            decoded += input.remaining(); output.put(input)
        })
        val sink = H264Sink(null, 1280, 720)
        sink.submit(ByteArray(20_000) { it.toByte() })
        sink.submit(ByteArray(3_000))
        sink.release()
        assertEquals(listOf(20_000, 3_000), decoded)
    }
}
