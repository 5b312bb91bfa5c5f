package ru.pelronex.viewer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A stand-in from stubs/ run as its README start says; its printed lines are read as they come. */
class StubProcess(file: String, vararg args: String) {
    private val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/$file") + args)
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val port: Int

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        port = await(Regex("listening on port (\\d+)")).groupValues[1].toInt()
    }

    /** Skips printed lines up to the first that matches. */
    fun await(pattern: Regex): MatchResult {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            pattern.find(line)?.let { return it }
        }
        fail("the stand-in printed no line matching $pattern")
        throw AssertionError()
    }

    fun stop() = process.destroy()
}

/** Runs the main looper until the condition holds, as background work posts to it. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
}

fun View.tree(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

/** The text view (button, field) showing this text or hint. */
fun View.labelled(label: String): TextView =
    tree().filterIsInstance<TextView>().first { it.text.toString() == label || it.hint?.toString() == label }

fun Activity.labelled(label: String) = window.decorView.labelled(label)
