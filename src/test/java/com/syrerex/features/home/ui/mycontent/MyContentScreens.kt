package com.syrerex.features.home.ui.mycontent

import app.storage.PreferencesStore
import app.template.sync.DataManager
import com.syrerex.application.AppSession
import com.syrerex.features.preferences.ui.PreferencesViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import template.datasource.DataLayer
import template.datasource.LocalFileDataSource

/**
 * My Content and the preferences as a user reaches them: a new user signed in on the local
 * replacements (LocalServices started by each test class first), the data layer and the two view
 * models joined in Koin as application/di joins them.
 */
object MyContentScreens {
    fun setUp(): DataLayer {
        val data = DataLayer()
        AppSession.init(data.context)
        stopKoin()
        stopKoin()
        startKoin {
            androidContext(data.context)
            modules(module {
                single { data.local }
                single { data.sync }
                single { PreferencesStore(get()) }
                single { DataManager(get(), LocalFileDataSource(get()), get(), get()) }
                viewModel { PreferencesViewModel(get(), get(), get(), get()) }
                viewModel { MyContentViewModel(get(), get(), get()) }
            })
        }
        return data
    }
}
