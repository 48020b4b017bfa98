package com.velbedor.lens.world.model.repository.datasource

import com.velbedor.lens.world.bean.QBUpdateRequest
import com.velbedor.lens.world.net.QBRetrofitClient

/**
 * Calls on the app's own server.
 */
class DataSource {

    suspend fun getConfig(request: QBUpdateRequest) = QBRetrofitClient(1).service.getConfig(request)

    suspend fun feedback(content: String) = QBRetrofitClient(1).service.feedback(content)
}
