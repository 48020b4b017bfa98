package com.velbedor.lens.world.util

object AppSizeUtils {

    /**
     * True when the offered dotted version is newer than the current one; missing or non-numeric
     * parts count as 0, so "1.2" equals "1.2.0".
     */
    fun isUpdata(current: String, offered: String): Boolean {
        val now = current.split(".")
        val new = offered.split(".")
        for (i in 0 until maxOf(now.size, new.size)) {
            val a = now.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val b = new.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (a != b) return b > a
        }
        return false
    }
}
