package com.example.localdelivery.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
private fun JSONObject.asMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> value.asMap()
        is JSONArray -> List(value.length()) { index -> value.opt(index) }
        else -> value
    }
}

/**
 * Throws if any element is not an object.
 */
@Throws(JSONException::class)
private fun JSONArray.asMaps(): List<Map<String, Any?>> =
    List(length()) { index -> getJSONObject(index).asMap() }
