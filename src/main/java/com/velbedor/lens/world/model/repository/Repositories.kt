package com.velbedor.lens.world.model.repository

import com.velbedor.lens.world.bean.QBUpdateRequest
import com.velbedor.lens.world.model.repository.datasource.DataSource

class MaRepository(private val dataSource: DataSource) {

    suspend fun getConfig(request: QBUpdateRequest) = dataSource.getConfig(request)
}

class FeedbackRepository(private val dataSource: DataSource) {

    suspend fun feedback(content: String) = dataSource.feedback(content)
}

class HsRepository(private val dataSource: DataSource)

class SplRepository(private val dataSource: DataSource)
