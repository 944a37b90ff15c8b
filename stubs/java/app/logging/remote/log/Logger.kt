// Stand-in for the remote log sink that app.timber.TimberTree writes to (a hosted log service's
// Logger; not served): keeps its tags and entries in memory, in this process, for tests to read.
package app.logging.remote.log

class Logger {

    class Entry(val priority: Int, val message: String, val throwable: Throwable?, val attributes: Map<String, Any?>)

    val tags = mutableListOf<String>()
    val entries = mutableListOf<Entry>()

    fun addTag(tag: String) {
        tags.add(tag)
    }

    fun log(priority: Int, message: String, throwable: Throwable?, attributes: Map<String, Any?>) {
        entries.add(Entry(priority, message, throwable, attributes))
    }
}
