/*
 * Entry screen of the viewer, which picks what to show at launch. If a session token is stored, it
 * goes straight to DevicesActivity. Otherwise a leftover crash report is shown once, and failing
 * that the email login form appears. The login form first asks the server to email a code, then
 * sends the email and code back and stores the returned session_token. Without an account, the
 * user can type a relay and code or scan them from a QR code, which opens SessionActivity; network
 * calls run on a fresh thread through bg and return to the UI thread through ui.
 */
package ru.pelronex.viewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator

import java.io.File

import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Used as the relay when the dialog field is left unchanged or the scanned QR carries only a
     * code.
     */
    private val defaultRelay = "relay.viewer.example:9010"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The token check comes first, so while signed in a crash report is neither shown nor
            // deleted.
            if (Session.token(this) != null) {
                goToDevices()
                return
            }
            val crash = File(filesDir, "crash.txt")
            if (crash.exists()) {
                val text = crash.readText()
                // The file is removed before it is displayed, so each report is shown on one
                // launch only.
                crash.delete()
                showText("Прошлый запуск завершился ошибкой:\n\n$text")
                return
            }
            showLogin()
        } catch (t: Throwable) {
            // Any exception thrown during startup is shown as a selectable stack trace instead of
            // ending the app.
            showText("Ошибка запуска:\n\n" + t.stackTraceToString())
        }
    }

    // ── Страница входа ─────────────────────────────────────────

    private fun showLogin() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Brand.surface)
            setPadding(dp(24f), dp(56f), dp(24f), dp(24f))
        }

        root.addView(wordmark())
        root.addView(caption("Вход по коду из почты").apply {
            setPadding(0, dp(6f), 0, dp(22f))
        })

        val form = card()
        val email = field("Почта").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val getCode = primaryButton("Получить код")
        val code = field("Код из письма").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val signIn = primaryButton("Войти")
        form.addView(email)
        form.addView(getCode)
        form.addView(code)
        form.addView(signIn)
        root.addView(form)

        // Альтернатива без аккаунта — подключиться по коду с экрана.
        val manual = ghostButton("Подключиться по коду")
        (manual.layoutParams as LinearLayout.LayoutParams).topMargin = dp(22f)
        root.addView(manual)

        getCode.setOnClickListener {
            val e = email.text.toString().trim()
            if (e.isEmpty()) { toast("Введите почту"); return@setOnClickListener }
            // The button stays disabled until the response arrives, so repeated taps cannot send
            // overlapping requests; it is re-enabled at 97 whatever the outcome.
            getCode.isEnabled = false
            bg {
                val r = Http.post("$apiBase/api/auth/request-code", jsonOf("email" to e))
                ui {
                    getCode.isEnabled = true
                    toast(if (r.ok) "Код отправлен на $e" else "Не удалось отправить код")
                }
            }
        }

        signIn.setOnClickListener {
            val e = email.text.toString().trim()
            val c = code.text.toString().trim()
            if (e.isEmpty() || c.isEmpty()) { toast("Введите почту и код"); return@setOnClickListener }
            signIn.isEnabled = false
            bg {
                val r = Http.post("$apiBase/api/auth/verify-code", jsonOf("email" to e, "code" to c))
                // The token is null when the request failed, the body is not JSON, or it has no
                // session_token; runCatching absorbs the parse exceptions.
                val token = if (r.ok) runCatching { JSONObject(r.body).getString("session_token") }.getOrNull() else null
                ui {
                    signIn.isEnabled = true
                    if (token != null) {
                        // The token is saved before navigating, so the next launch skips the login
                        // form; goToDevices also finishes this activity.
                        Session.save(this, token)
                        goToDevices()
                    } else {
                        toast("Неверный код")
                    }
                }
            }
        }

        manual.setOnClickListener { manualConnect() }

        setContentView(root)
    }

    // ── Подключение по коду (без аккаунта) ─────────────────────

    // Подключение по коду без аккаунта: код с экрана вводят вручную или
    // сканируют QR.
    private fun manualConnect() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val relay = EditText(this).apply { setText(defaultRelay); hint = "Ретранслятор" }
        val code = EditText(this).apply { hint = "Код подключения" }
        box.addView(relay)
        box.addView(code)

        AlertDialog.Builder(this)
            .setTitle("Подключение по коду")
            .setView(box)
            .setPositiveButton("Подключиться") { _, _ ->
                val c = code.text.toString().trim()
                // Only the code is required; the relay text is passed as typed after trimming.
                if (c.isEmpty()) toast("Введите код") else openSession(relay.text.toString().trim(), c)
            }
            .setNeutralButton("Сканировать QR") { _, _ -> startQrScan() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Сканер запускается через ZXing IntentIntegrator. Результат приходит в onActivityResult.
    private fun startQrScan() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setPrompt("Наведите на QR-код с экрана компьютера")
        integrator.setOrientationLocked(false)
        integrator.setBeepEnabled(false)
        integrator.initiateScan()
    }

    @Deprecated("простой путь для plain Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null result means the request did not come from the scanner, and null contents means
        // nothing was scanned; both cases go to super.
        val res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (res != null && res.contents != null) {
            // Содержимое QR — строка `vzx:<ретранслятор>|<код>` (или просто код).
            val raw = res.contents.trim()
            var relay = defaultRelay
            var code = raw
            // For "vzx:host:9010|123456" the relay is "host:9010" and the code is "123456". For
            // "vzx:123456", or a payload with more than one "|", the whole payload becomes the
            // code and the default relay is kept.
            if (raw.startsWith("vzx:")) {
                val payload = raw.removePrefix("vzx:")
                val parts = payload.split("|")
                if (parts.size == 2) { relay = parts[0].trim(); code = parts[1].trim() }
                else code = payload.trim()
            }
            // An empty code, as in "vzx:" or "vzx:host|", is ignored silently.
            if (code.isNotEmpty()) openSession(relay, code)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun goToDevices() {
        startActivity(Intent(this, DevicesActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the devices list
        // does not return here.
        finish()
    }

    private fun openSession(relay: String, code: String) {
        val intent = Intent(this, SessionActivity::class.java).apply {
            putExtra("relay", relay)
            putExtra("code", code)
        }
        // This activity is not finished, so leaving the session returns to the login screen.
        startActivity(intent)
    }

    private fun showText(message: String) {
        val tv = TextView(this).apply {
            text = message
            textSize = 13f
            setTextColor(Brand.ink)
            setBackgroundColor(Brand.white)
            setPadding(32, 48, 32, 32)
            setTextIsSelectable(true)
        }
        // The ScrollView lets long stack traces be scrolled; the text view's padding is in raw
        // pixels, unlike the dp values on the login screen.
        setContentView(ScrollView(this).apply { addView(tv) })
    }

    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    // Сетевой вызов на фоновом потоке, результат — обратно на UI-поток.
    private fun bg(block: () -> Unit) {
        // Each call starts a new thread. The block must not touch views directly and has to post
        // UI work through ui.
        Thread { block() }.start()
    }

    fun ui(block: () -> Unit) = runOnUiThread(block)
}
