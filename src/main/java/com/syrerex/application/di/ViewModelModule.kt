package com.syrerex.application.di

import com.syrerex.features.home.ui.HomeViewModel
import com.syrerex.features.home.ui.mycontent.MyContentViewModel
import com.syrerex.features.home.ui.templatelist.TemplateListViewModel
import com.syrerex.features.help_center.ui.HelpCenterViewModel
import com.syrerex.features.image_scan.ImageScanViewModel
import com.syrerex.features.login.ui.LoginViewModel
import com.syrerex.features.preferences.ui.PreferencesViewModel
import com.syrerex.features.template_edit.ui.BatchModeViewModel
import com.syrerex.features.template_edit.ui.EditTemplateViewModel
import com.syrerex.features.template_edit.ui.ShareBottomSheetViewModel
import com.syrerex.features.upsell.ui.UpSellViewModel
import app.picker.remote.RemoteImageViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each viewModel block yields one instance per ViewModel owner. androidApplication() throws unless
 * Koin was started with the application context.
 */
val viewModelModule = module {
    // Parameters arrive positionally from parametersOf, so callers must pass three values in this
    // order, with nulls passed explicitly.
    viewModel { (conceptId: Long?, sourceId: Long?, menuSelection: String?) ->
        BatchModeViewModel(androidApplication(), conceptId, sourceId, menuSelection)
    }
    // Only two parameters here: conceptId, then menuSelection.
    viewModel { (conceptId: Long?, menuSelection: String?) -> EditTemplateViewModel(androidApplication(), conceptId, menuSelection) }

    viewModel {
        ImageScanViewModel()
    }

    viewModel {
        LoginViewModel(androidApplication())
    }

    viewModel {
        PreferencesViewModel(get())
    }

    viewModel {
        RemoteImageViewModel(androidApplication(), get())
    }

    viewModel {
        ShareBottomSheetViewModel(androidApplication(), get())
    }

    viewModel {
        HomeViewModel(androidApplication(), get(), get(), get())
    }

    viewModel {
        // Each get() resolves by constructor parameter type, so every type needs a definition in a
        // loaded module.
        TemplateListViewModel(androidApplication(), get(), get(), get(), get(), get())
    }

    viewModel {
        MyContentViewModel(androidApplication(), get(), get())
    }

    viewModel {
        UpSellViewModel(androidApplication(), get())
    }

    viewModel {
        HelpCenterViewModel(androidApplication(), get())
    }
}
