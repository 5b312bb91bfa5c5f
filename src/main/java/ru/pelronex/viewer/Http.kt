package ru.pelronex.viewer

import java.net.HttpURLConnection
import java.net.URL

/** Адрес API: системное свойство `pelronex.api`, иначе боевой сервер. Его читают оба экрана. */
val apiBase: String get() = System.getProperty("pelronex.api") ?: "https://app.viewer.example"

/** Простой HTTP-клиент: ошибки сети и сервера дают ответ с ok = false, исключений нет. */
object Http {
    class Response(val ok: Boolean, val body: String)

    fun post(url: String, json: String): Response = request(url, "POST", json, null)

    fun get(url: String, token: String?): Response = request(url, "GET", null, token)

    private fun request(url: String, method: String, json: String?, token: String?): Response = try {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (json != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            val ok = c.responseCode in 200..299
            val body = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            Response(ok, body)
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) {
        Response(false, "")
    }
}
