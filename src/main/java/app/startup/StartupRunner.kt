package app.startup

import android.app.Application

/** Runs a start-up task for [app]. */
class StartupRunner(private val app: Application, private val task: Runnable) {

    fun start() {
        task.run()
    }
}
