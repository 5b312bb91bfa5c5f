package ru.pelronex.viewer

import android.content.Context
import android.content.SharedPreferences

/** Хранение session-токена. */
object Session {
    /**
     * Token, save and clear all use this private "pelronex" file under the "token" key.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pelronex", Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)

    fun save(ctx: Context, token: String) {
        // apply() writes to disk later, but token() sees the new value immediately.
        prefs(ctx).edit().putString("token", token).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("token").apply()
    }
}
