package com.velbedor.lens.world.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store. It is kept in SharedPreferences; QBApp calls init at start.
 */
object MmkvUtil {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE)
    }

    /** "" when the key is absent. */
    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun set(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun set(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
