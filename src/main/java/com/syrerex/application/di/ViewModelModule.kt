/*
 * Registers view models with Koin, each through a definition function value rather than an inline
 * lambda. Koin's viewModel creates instances through the AndroidX ViewModel machinery, one per
 * ViewModelStoreOwner. An owner gets the same instance back across configuration changes, while
 * different owners get separate ones.
 */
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

val viewModelModule = module {
    // Each definition receives the Koin scope and any parameters passed where it is injected, so
    // what it can resolve depends on bindings in other modules such as dataModule.
    viewModel(definition = TemplateEditViewModelFactory)
    viewModel(definition = TemplateEditorViewModelFactory)

    viewModel(definition = ImageScanViewModelFactory)

    viewModel(definition = LoginViewModelFactory)

    viewModel(definition = PreferencesViewModelFactory)

    viewModel(definition = PickerRemoteViewModelFactory)

    viewModel(definition = TemplateEditSessionViewModelFactory)

    viewModel(definition = HomeScreenViewModelFactory)

    viewModel(definition = HomeDetailViewModelFactory)

    viewModel(definition = HomeFeedViewModelFactory)

    viewModel(definition = UpsellViewModelFactory)

    viewModel(definition = HelpCenterViewModelFactory)
}
