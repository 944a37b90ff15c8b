package com.syrerex.application

import app.billing.SubscriptionManager
import app.template.sync.FontManager
import app.template.sync.TemplateSyncManager
import com.google.firebase.auth.FirebaseAuth
import com.syrerex.models.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * What runs once the sign-in is settled: the user's id (TemplateListFragment waits for it) and
 * purchases, for each user signed in; fonts and a template sync, on the first run only.
 */
class ApplicationSetupTask(private val app: PhotoRoomApplication) : Runnable, KoinComponent {

    private var started = false

    override fun run() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        User.setup(uid)
        SubscriptionManager.initialize(app, uid)
        if (started) return
        started = true
        get<FontManager>().init()
        get<TemplateSyncManager>().sync()
    }
}
