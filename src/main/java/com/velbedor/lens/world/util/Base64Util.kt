package com.velbedor.lens.world.util

import android.util.Base64

object Base64Util {

    fun encode(bytes: ByteArray?): String? = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    fun decode(str: String?): ByteArray? = str?.let { Base64.decode(it, Base64.DEFAULT) }
}
