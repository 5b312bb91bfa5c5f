package ru.pelronex.viewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        val api by lazy { StubProcess("ApiServer.java", "0", "Office PC|127.0.0.1:9010|1234") }

        fun useApi() = System.setProperty("pelronex.api", "http://127.0.0.1:${api.port}")
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun toastSaid(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun launchWithoutTokenShowsLoginForm() {
        val activity = launch()
        for (label in listOf("Pelronex", "Вход по коду из почты", "Получить код", "Войти", "Подключиться по коду")) {
            assertTrue(activity.labelled(label).isShown)
        }
        assertTrue(activity.labelled("Почта") is EditText)
        assertTrue(activity.labelled("Код из письма") is EditText)
        assertTrue(activity.labelled("Войти") is Button)
    }

    @Test
    fun signInWithTheMailedCodeOpensDevices() {
        useApi()
        val activity = launch()
        activity.labelled("Почта").text = "user@pelronex.test"
        activity.labelled("Получить код").performClick()
        toastSaid("Код отправлен на user@pelronex.test")
        val code = api.await(Regex("code for user@pelronex.test: (\\d{6})")).groupValues[1]
        activity.labelled("Код из письма").text = code
        activity.labelled("Войти").performClick()
        waitUntil("sign-in") { activity.isFinishing }
        assertTrue(Session.token(activity)!!.isNotEmpty())
        assertEquals(DevicesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInRefusesMissingFieldsWrongCodeAndUnreachableServer() {
        useApi()
        val activity = launch()
        val getCode = activity.labelled("Получить код")
        getCode.performClick()
        assertEquals("Введите почту", ShadowToast.getTextOfLatestToast())
        assertTrue(getCode.isEnabled)

        activity.labelled("Почта").text = "user@pelronex.test"
        activity.labelled("Войти").performClick()
        assertEquals("Введите почту и код", ShadowToast.getTextOfLatestToast())

        activity.labelled("Код из письма").text = "1"
        activity.labelled("Войти").performClick()
        toastSaid("Неверный код")
        assertNull(Session.token(activity))
        assertFalse(activity.isFinishing)

        System.setProperty("pelronex.api", "http://127.0.0.1:1")
        getCode.performClick()
        toastSaid("Не удалось отправить код")
        assertTrue(getCode.isEnabled)
    }

    @Test
    fun lastCrashIsShownOnceThenTheLoginForm() {
        val files = RuntimeEnvironment.getApplication().filesDir
        val crasher = Thread { throw IllegalStateException("boom in the background") }
        crasher.start()
        crasher.join()
        assertTrue(File(files, "crash.txt").readText().contains("boom in the background"))

        val report = launch().window.decorView.tree().filterIsInstance<android.widget.TextView>().map { it.text.toString() }
            .single { it.startsWith("Прошлый запуск завершился ошибкой") }
        assertTrue(report.contains("IllegalStateException: boom in the background"))
        assertFalse(File(files, "crash.txt").exists())
        assertTrue(launch().labelled("Войти").isShown)
    }

    private fun openCodeDialog(activity: Activity): AlertDialog {
        activity.labelled("Подключиться по коду").performClick()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun sessionStartedWith(activity: Activity, relay: String, code: String) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, started.component!!.className)
        assertEquals(relay, started.getStringExtra("relay"))
        assertEquals(code, started.getStringExtra("code"))
    }

    @Test
    fun connectByCodeDialog() {
        val activity = launch()
        var dialog = openCodeDialog(activity)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Введите код", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        dialog = openCodeDialog(activity)
        val (relay, code) = dialog.window!!.decorView.tree().filterIsInstance<EditText>()
        assertEquals("relay.viewer.example:9010", relay.text.toString())
        relay.setText(" desk.test:9010 ")
        code.setText("482913")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        sessionStartedWith(activity, "desk.test:9010", "482913")
    }

    @Test
    fun connectByQrCode() {
        val activity = launch()
        for ((contents, relay, code) in listOf(
            Triple("vzx:desk.test:9010|77", "desk.test:9010", "77"),
            Triple("vzx:55", "relay.viewer.example:9010", "55"),
            Triple(" 4242 ", "relay.viewer.example:9010", "4242"),
        )) {
            openCodeDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals(49374, scan.requestCode)
            assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
            assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"))
            assertEquals("Наведите на QR-код с экрана компьютера", scan.intent.getStringExtra("PROMPT_MESSAGE"))
            if (code == "77") assertFalse(Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).setup().get().isFinishing)
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
            sessionStartedWith(activity, relay, code)
        }
    }
}
