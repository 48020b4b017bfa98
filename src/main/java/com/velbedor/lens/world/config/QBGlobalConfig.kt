package com.velbedor.lens.world.config

import com.velbedor.lens.world.util.MmkvUtil

object QBGlobalConfig {

    /**
     * Whether the user has agreed to the privacy policy and user agreement.
     */
    fun saveAgreement(agree: Boolean) {
        MmkvUtil.set("agreement", agree)
    }
}
