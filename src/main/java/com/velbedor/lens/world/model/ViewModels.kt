package com.velbedor.lens.world.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velbedor.lens.world.bean.QBBaseResponse
import com.velbedor.lens.world.bean.QBConfigBean
import com.velbedor.lens.world.bean.QBUpdateRequest
import com.velbedor.lens.world.model.repository.FeedbackRepository
import com.velbedor.lens.world.model.repository.HsRepository
import com.velbedor.lens.world.model.repository.MaRepository
import com.velbedor.lens.world.model.repository.SplRepository
import kotlinx.coroutines.launch

class MainViewModel(private val repository: MaRepository) : ViewModel() {

    val data = MutableLiveData<QBConfigBean>()

    /**
     * A failed request posts nothing.
     */
    fun getMainUpdate(request: QBUpdateRequest) {
        viewModelScope.launch {
            try {
                data.value = repository.getConfig(request)
            } catch (e: Exception) {
            }
        }
    }
}

class FeedbackViewModel(private val repository: FeedbackRepository) : ViewModel() {

    /**
     * The server's answer, or null when the request failed.
     */
    val result = MutableLiveData<QBBaseResponse?>()

    fun submit(content: String) {
        viewModelScope.launch {
            result.value = try {
                repository.feedback(content)
            } catch (e: Exception) {
                null
            }
        }
    }
}

class HsAiViewModel(private val repository: HsRepository) : ViewModel()

class SplashViewModel(private val repository: SplRepository) : ViewModel()
