package com.syrerex.application

import android.app.Application
import android.util.Log
import app.analytics.AnalyticsTracker
import app.deeplink.DeepLinkResolver
import app.logging.remote.log.Logger
import app.startup.StartupRunner
import app.timber.TimberTree
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.applinks.AppLinkData
import com.google.firebase.auth.FirebaseAuth
import com.syrerex.application.di.appCoreModule
import com.syrerex.application.di.appModule
import com.syrerex.application.di.dataModule
import com.syrerex.application.di.networkModule
import com.syrerex.application.di.requestModule
import com.syrerex.application.di.viewModelModule
import com.syrerex.models.User
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import timber.log.Timber

/**
 * Starts logging, the container, the user, analytics, support chat, remote config, attribution and
 * the deferred app link, then signs in (anonymously when no one is) and runs the setup task.
 */
class PhotoRoomApplication : Application(), FirebaseAuth.AuthStateListener {

    private val setupTask = ApplicationSetupTask(this)

    override fun onCreate() {
        super.onCreate()

        Timber.plant(Timber.DebugTree())

        // A process hosts one container: one left by an earlier Application (tests) is stopped.
        stopKoin()
        startKoin {
            androidContext(this@PhotoRoomApplication)
            modules(networkModule, requestModule, appModule, appCoreModule, dataModule, viewModelModule)
        }

        User.init(this)
        AnalyticsTracker.init(this)
        io.intercom.android.sdk.Intercom.initialize(this, "INTERCOM_API_KEY", "INTERCOM_APP_ID")
        RemoteConfigManager.initRemoteConfig(this)
        if (RemoteConfigManager.getBoolean(RemoteConfigManager.RemoteConfigKey.SEND_TO_DATADOG)) {
            Timber.plant(TimberTree(Logger(), Log.INFO))
        }

        val adjustConfig = AdjustConfig(this, "ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION)
        adjustConfig.setOnAttributionChangedListener(AdjustAttributionListener.instance)
        Adjust.onCreate(adjustConfig)

        AppLinkData.fetchDeferredAppLinkData(this, AppLinkListener(DeepLinkResolver()))

        AppSession.init(this)

        FirebaseAuth.getInstance().addAuthStateListener(this)
    }

    /**
     * Called at once and whenever the signed-in user changes: with no one signed in (at start, after
     * a log out) it signs in anonymously; a user signed in gets the setup task.
     */
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        if (auth.currentUser == null) {
            auth.signInAnonymously().addOnFailureListener(FailureListener(this))
        } else {
            StartupRunner(this, setupTask).start()
        }
    }

    /** The auth instance outlives an Application ended by its host (the tests' emulated process). */
    override fun onTerminate() {
        FirebaseAuth.getInstance().removeAuthStateListener(this)
        super.onTerminate()
    }
}
