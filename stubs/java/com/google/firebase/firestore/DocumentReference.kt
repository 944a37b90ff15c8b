// Stands in for Cloud Firestore (com.google.firebase.firestore.DocumentReference): reads and merges
// one JSON document file of the local FirebaseFirestore stand-in. Numbers come back as Long when
// whole and Double otherwise, as Firestore gives them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    private val file: File
        get() = File(firestore.directory, "$path.json")

    fun get(): Task<DocumentSnapshot> = firestore.call {
        DocumentSnapshot(read()?.let { toValue(it) as Map<String, Any?> })
    }

    /** Merges [data] (a map or an object, as Gson writes it) into the stored document. */
    fun set(data: Any, options: SetOptions): Task<Void?> = firestore.call<Void?> {
        val document = read() ?: JsonObject()
        merge(document, gson.toJsonTree(data).asJsonObject)
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(document))
        null
    }

    private fun read(): JsonObject? = file.takeIf { it.isFile }?.let { JsonParser.parseString(it.readText()).asJsonObject }

    private fun merge(into: JsonObject, from: JsonObject) {
        for ((key, value) in from.entrySet()) {
            val old = into.get(key)
            if (old != null && old.isJsonObject && value.isJsonObject) merge(old.asJsonObject, value.asJsonObject) else into.add(key, value)
        }
    }

    private fun toValue(element: JsonElement): Any? = when {
        element.isJsonObject -> element.asJsonObject.entrySet().associate { (key, value) -> key to toValue(value) }
        element.isJsonArray -> element.asJsonArray.map { toValue(it) }
        element.isJsonNull -> null
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isString -> element.asString
        else -> if (element.asString.any { it in ".eE" }) element.asDouble else element.asLong
    }

    private companion object {
        val gson = GsonBuilder().serializeNulls().create()
    }
}
