package ru.pelronex.viewer

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicesActivityTest {
    private val api = MainActivityTest.api

    /** Signs in with the API stand-in as the login form does, and stores the token. */
    private fun signIn() {
        MainActivityTest.useApi()
        Http.post("$apiBase/api/auth/request-code", jsonOf("email" to "owner@pelronex.test"))
        val code = api.await(Regex("code for owner@pelronex.test: (\\d{6})")).groupValues[1]
        val reply = Http.post("$apiBase/api/auth/verify-code", jsonOf("email" to "owner@pelronex.test", "code" to code))
        Session.save(RuntimeEnvironment.getApplication(), JSONObject(reply.body).getString("session_token"))
    }

    private fun open(): DevicesActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(DevicesActivity::class.java, next).setup().get()
    }

    @Test
    fun storedTokenOpensTheDeviceListThatStartsSessionsAndSignsOut() {
        signIn()
        val devices = open()
        waitUntil("the device list") { devices.window.decorView.tree().any { it is android.widget.Button && it.text == "Office PC" } }
        assertTrue(devices.labelled("Ваши устройства").isShown)

        devices.labelled("Office PC").performClick()
        val session = shadowOf(devices).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, session.component!!.className)
        assertEquals("127.0.0.1:9010", session.getStringExtra("relay"))
        assertEquals("1234", session.getStringExtra("code"))

        devices.labelled("Выйти").performClick()
        assertNull(Session.token(devices))
        assertTrue(devices.isFinishing)
        val login = shadowOf(devices).nextStartedActivity
        assertEquals(MainActivity::class.java.name, login.component!!.className)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, Intent(login)).setup().get().labelled("Войти").isShown)
    }

    @Test
    fun unknownTokenFailsToLoad() {
        MainActivityTest.useApi()
        Session.save(RuntimeEnvironment.getApplication(), "not-a-token")
        open()
        waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Не удалось загрузить устройства" }
    }
}
