/*
 * Builds a JSON object string from string pairs; a repeated key keeps its last value.
 */
package ru.pelronex.viewer

import org.json.JSONObject

/** Минимальный построитель JSON-строки. */
fun jsonOf(vararg pairs: Pair<String, String>): String {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, v)
    return o.toString()
}
