/*
 * Declares Koin dependency modules for the app's view models and repositories, then combines them
 * into appModule. Each get() resolves one constructor argument by type from the registered
 * definitions. View models come from Koin's viewModel factory, which scopes them to their Android
 * owner.
 */
package com.velbedor.lens.world.app

import com.velbedor.lens.world.model.FeedbackViewModel
import com.velbedor.lens.world.model.HsAiViewModel
import com.velbedor.lens.world.model.MainViewModel
import com.velbedor.lens.world.model.SplashViewModel
import com.velbedor.lens.world.model.repository.FeedbackRepository
import com.velbedor.lens.world.model.repository.HsRepository
import com.velbedor.lens.world.model.repository.MaRepository
import com.velbedor.lens.world.model.repository.SplRepository
import com.velbedor.lens.world.model.repository.datasource.DataSource
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val viewModelModule = module {
    viewModel { FeedbackViewModel(get()) }
    viewModel { SplashViewModel(get()) }
    viewModel { MainViewModel(get()) }
    viewModel { HsAiViewModel(get()) }
}

val repositoryModule = module {
    // With single, each container creates one instance, and every class that injects it shares
    // that instance.
    single { DataSource() }
    single { FeedbackRepository(get()) }
    single { SplRepository(get()) }
    single { MaRepository(get()) }
    single { HsRepository(get()) }
}

val appModule: List<Module> = listOf(viewModelModule, repositoryModule)
