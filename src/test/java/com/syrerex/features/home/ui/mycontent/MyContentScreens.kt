package com.syrerex.features.home.ui.mycontent

import app.template.sync.TemplateSyncManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import template.datasource.DataLayer
import template.datasource.deliverCutOffSyncEvent
import template.datasource.LocalTemplateDataSource

/**
 * My Content and the preferences as a user reaches them: the program's Application has started
 * its container on the local replacements (LocalServices started by each test class first), and a
 * new user is signed in. The screens' data source and sync manager are the container's.
 */
class MyContentScreens : KoinComponent {
    private val layer = DataLayer()
    val uid = layer.uid
    val token = layer.token
    val api = layer.api
    val context = layer.context
    val local: LocalTemplateDataSource = get()
    val sync: TemplateSyncManager = get()

    fun idleUntil(done: () -> Boolean) = layer.idleUntil(done)
    fun <T> run(block: suspend () -> T): T = layer.run(block)
    fun savedTemplate(name: String) = layer.savedTemplate(name)
    fun sync(start: () -> Unit = { sync.sync() }) = layer.sync(start)

    /** Waits until no sync has run for half a second: the program's start runs one, and so do the screens' actions. */
    fun settled() {
        var quietSince = System.currentTimeMillis()
        idleUntil {
            if (sync.isSyncing || TemplateSyncManager.isStarted()) quietSince = System.currentTimeMillis()
            System.currentTimeMillis() - quietSince > 500
        }
    }

    init {
        deliverCutOffSyncEvent()
        settled()
        // A fixture of another class may leave the sync event null, which no sync posts and
        // My Content's observer can't take: a sync puts a real one back.
        if (TemplateSyncManager.SyncEvents.syncEvents.value == null) sync()
    }
}
