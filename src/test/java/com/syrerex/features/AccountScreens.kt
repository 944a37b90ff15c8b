package com.syrerex.features

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.upsell.ui.UpSellActivity
import org.robolectric.Robolectric
import picker.waitUntil
import app.billing.SubscriptionManager
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.Purchases
import com.syrerex.application.AppSession
import com.syrerex.application.RemoteConfigManager
import com.syrerex.application.di.HelpCenterViewModelFactory
import com.syrerex.application.di.HomeRepositoryFactory
import com.syrerex.application.di.LoginViewModelFactory
import com.syrerex.application.di.UpsellViewModelFactory
import com.syrerex.application.di.networkModule
import com.syrerex.features.help_center.data.HelpVideoDataSource
import com.syrerex.features.help_center.data.RefundApi
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.login.data.UserAuthApi
import java.time.Duration
import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.storage.PreferencesStore
import com.syrerex.features.home.data.TemplateApi
import template.datasource.ConceptDataSource
import template.datasource.FirebaseStorageDataSource
import template.datasource.LocalFileDataSource
import template.datasource.RemoteFileDataSource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.LocalServices
import template.datasource.LocalTemplateDataSource

/**
 * The account screens' setup: the local services, a signed-out user, a new unpaid store account,
 * the app's remote config defaults, and Koin with the definitions these screens need, built as
 * application/di builds them. Koin stops after each test.
 */
class AccountScreens : ExternalResource() {

    val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        LocalServices.start()
        AppSession.init(context)
        RemoteConfigManager.initRemoteConfig(context)
        FirebaseAuth.getInstance().signOut()
        Purchases.configure(context, "test", null)
        SubscriptionManager.initialize(context, "guest")
        stopKoin()
        startKoin {
            androidContext(context)
            modules(networkModule, module {
                single(named("RetrofitPhotoRoom")) { retrofit("https://api.app-backend.example/") }
                single { get<Retrofit>(named("RetrofitPhotoRoom")).create(UserAuthApi::class.java) }
                single(named("RetrofitCloudFunctions")) { retrofit("https://cloud-functions.example/") }
                single { get<Retrofit>(named("RetrofitCloudFunctions")).create(RefundApi::class.java) }
                single { HelpVideoDataSource(androidContext(), get()) }
                single(definition = HomeRepositoryFactory)
                // TemplateSyncManager's two sources, bound as dataModule does.
                single { LocalFileDataSource(androidContext()) }
                single { FirebaseStorageDataSource(androidContext()) }
                single { LocalTemplateDataSource(androidContext(), PreferencesStore(androidContext()), get(), RemoteFileDataSource(), get(), ConceptDataSource(androidContext(), get())) }
                single { RemoteTemplateDataSource(androidContext(), get(), get<Retrofit>(named("RetrofitPhotoRoom")).create(TemplateApi::class.java), get(), get()) }
                viewModel(definition = LoginViewModelFactory)
                viewModel(definition = UpsellViewModelFactory)
                viewModel(definition = HelpCenterViewModelFactory)
            })
        }
    }

    override fun after() {
        FirebaseAuth.getInstance().signOut()
        stopKoin()
        Purchases.payment = null
    }

    private fun org.koin.core.scope.Scope.retrofit(url: String): Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(get()))
        .client(get(named("OkHttpClient")))
        .build()

    /** Runs the main looper until [done] holds, while the local services answer on their threads. */
    fun await(done: () -> Boolean) {
        // Counted, not timed: the test's clock is the looper's, which idleFor moves on.
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        error("timed out")
    }
}

/**
 * The subscription screen [from] started with [upsell], paid for the yearly plan by a store that
 * takes the payment (test code only), its result handed back to [from].
 */
fun paidOnTheSubscriptionScreen(from: Activity, upsell: Intent) {
    val store = Robolectric.buildActivity(UpSellActivity::class.java, upsell).setup().get()
    Purchases.payment = { true }
    waitUntil { store.findViewById<View>(R.id.upsell_yearly_subscription).isSelected }
    store.findViewById<View>(R.id.upsell_subscribe).performClick()
    // The check animation plays on the looper's clock before the screen closes.
    waitUntil { store.isFinishing }
    shadowOf(from).receiveResult(upsell, shadowOf(store).resultCode, shadowOf(store).resultIntent)
}
