package com.velbedor.lens.world.app

import android.app.Application
import com.velbedor.lens.world.util.MmkvUtil
import com.velbedor.lens.world.util.SharedPreUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class QBApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MmkvUtil.init(this)
        SharedPreUtils.init(this)
        startKoin {
            androidContext(this@QBApp)
            modules(appModule)
        }
    }
}
