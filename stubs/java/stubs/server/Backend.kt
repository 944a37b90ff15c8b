/*
 * Stands in for the app backend (api.app-backend.example) and its refund cloud function
 * (cloud-functions.example/refund): recommended template categories from the catalogue in
 * stubs/data/services/catalogue.json, each user's templates (kept in memory), shared templates,
 * and magic-code sign-in. Part of LocalServices, which documents the token forms.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class Backend(private val baseUrl: String, dataDirectory: File) {

    private val categories: List<JsonObject> = JsonParser.parseString(File(dataDirectory, "catalogue.json").readText())
        .asJsonObject.getAsJsonArray("categories").map { it.asJsonObject }

    /** Every user's templates by id, with the uid of their owner. */
    private val templates = LinkedHashMap<String, Pair<String, JsonObject>>()
    /** The template's userId number of each uid. */
    private val userNumbers = HashMap<String, Int>()
    private val codes = HashMap<String, MagicCode>()
    private val codeRequests = HashMap<String, MutableList<Long>>()
    private val refunded = HashSet<String>()
    private val random = SecureRandom()
    private var lastTime = Instant.EPOCH

    private class MagicCode(val value: String, val issuedAt: Long, var attempts: Int = 0)

    fun route(call: Call): Reply? {
        val path = call.path
        return when {
            path == "/v1/recommend/" -> recommend(call)
            path == "/v1/user/request-magic-code" -> requestMagicCode(call)
            path == "/v1/user/authenticate-with-code" -> authenticateWithCode(call)
            path == "/refund" && call.method == "POST" -> refund(call)
            path.startsWith("/web/template/") -> sharedTemplate(path.removePrefix("/web/template/").trimEnd('/'))
            path.startsWith("/v1/template/") -> {
                val uid = call.uid ?: return Reply.error(401, "Authentication credentials were not provided.")
                val id = path.removePrefix("/v1/template/").trimEnd('/')
                when {
                    id.isEmpty() && call.method == "GET" -> listTemplates(call, uid)
                    id.isEmpty() && call.method == "POST" -> createTemplate(call, uid)
                    id.isNotEmpty() && call.method == "PATCH" -> updateTemplate(call, uid, id)
                    id.isNotEmpty() && call.method == "DELETE" -> deleteTemplate(uid, id)
                    else -> Reply.error(405, "Method \"${call.method}\" not allowed.")
                }
            }
            else -> null
        }
    }

    /** Categories a page at a time; with for_label, templates with a concept of that label first. */
    private fun recommend(call: Call): Reply {
        val pageSize = (call.int("page_size") ?: 10).coerceAtLeast(1)
        val page = call.int("page") ?: 1
        val from = (page - 1) * pageSize
        if (page < 1 || page > 1 && from >= categories.size) return Reply.error(404, "Invalid page.")
        val label = call.query["for_label"]
        val results = LinkedHashMap<String, JsonObject>()
        for (category in categories.subList(from, minOf(from + pageSize, categories.size))) {
            val copy = category.deepCopy()
            if (!label.isNullOrEmpty()) {
                val sorted = copy.getAsJsonArray("templates").sortedByDescending { hasLabel(it.asJsonObject, label) }
                copy.add("templates", JsonArray().apply { sorted.forEach { add(it) } })
            }
            results[copy["id"].asString] = copy
        }
        val next = if (from + pageSize < categories.size) nextPage(call, page) else null
        return Reply.json(mapOf("count" to categories.size, "next" to next, "results" to results))
    }

    private fun hasLabel(template: JsonObject, label: String) = template.getAsJsonArray("codedConcepts").any { concept ->
        concept.asJsonObject.getAsJsonArray("codedSegmentations")
            .any { it.asJsonObject["label"]?.asString.equals(label, ignoreCase = true) }
    }

    private fun nextPage(call: Call, page: Int): String =
        baseUrl + call.path + "?" + (call.query + ("page" to "${page + 1}")).entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

    /** The user's templates changed since updatedAt__gte, oldest change first, a page at a time. */
    @Synchronized
    private fun listTemplates(call: Call, uid: String): Reply {
        val now = now()
        val pageSize = (call.int("page_size") ?: 50).coerceAtLeast(1)
        val page = call.int("page") ?: 1
        val showDeleted = call.query["show_deleted"] == "1" || call.query["show_deleted"] == "true"
        val since = call.query["updatedAt__gte"].orEmpty()
        val matching = templates.values.filter { (owner, template) ->
            owner == uid && (showDeleted || template["deletedAt"].isJsonNull) && template["updatedAt"].asString >= since
        }.map { it.second }.sortedBy { it["updatedAt"].asString }
        val from = (page - 1) * pageSize
        if (page < 1 || page > 1 && from >= matching.size) return Reply.error(404, "Invalid page.")
        val next = if (from + pageSize < matching.size) nextPage(call, page) else null
        val results = matching.subList(from, minOf(from + pageSize, matching.size))
        return Reply.json(mapOf("count" to matching.size, "next" to next, "now" to now, "results" to results))
    }

    /** Stores a new template under a new id. */
    @Synchronized
    private fun createTemplate(call: Call, uid: String): Reply {
        val template = parseObject(call.body) ?: return Reply.error(400, "A template is required.")
        template.addProperty("id", UUID.randomUUID().toString())
        template.addProperty("userId", userNumbers.getOrPut(uid) { 100 + userNumbers.size })
        template.addProperty("updatedAt", now())
        template.add("deletedAt", JsonNull.INSTANCE)
        templates[template["id"].asString] = uid to template
        return Reply.json(template, 201)
    }

    /** Applies the sent fields, unless the sender's copy is older than the stored one (409). */
    @Synchronized
    private fun updateTemplate(call: Call, uid: String, id: String): Reply {
        val stored = ownTemplate(uid, id) ?: return Reply.error(404, "Not found.")
        val changes = parseObject(call.body) ?: return Reply.error(400, "A template is required.")
        val sentUpdatedAt = changes["updatedAt"]?.takeIf { !it.isJsonNull }?.asString
        if (sentUpdatedAt != null && sentUpdatedAt < stored["updatedAt"].asString) {
            return Reply.error(409, "The template was changed since this copy.")
        }
        for ((key, value) in changes.entrySet()) {
            if (key !in SERVER_FIELDS) stored.add(key, value)
        }
        stored.addProperty("updatedAt", now())
        return Reply.json(stored)
    }

    /** Marks the template deleted, so that the other devices' pulls see it go. */
    @Synchronized
    private fun deleteTemplate(uid: String, id: String): Reply {
        val stored = ownTemplate(uid, id) ?: return Reply.error(404, "Not found.")
        val now = now()
        stored.addProperty("deletedAt", now)
        stored.addProperty("updatedAt", now)
        return Reply.empty(204)
    }

    /** A template that its owner made public. */
    @Synchronized
    private fun sharedTemplate(id: String): Reply {
        val template = templates[id]?.second
            ?.takeIf { it["deletedAt"].isJsonNull && it["private"]?.asBoolean == false }
            ?: return Reply.error(404, "Not found.")
        return Reply.json(template)
    }

    private fun ownTemplate(uid: String, id: String): JsonObject? =
        templates[id]?.takeIf { it.first == uid && it.second["deletedAt"].isJsonNull }?.second

    /** Issues a 6-digit code for the email; at most MAX_CODE_REQUESTS an hour (429). */
    @Synchronized
    private fun requestMagicCode(call: Call): Reply {
        val email = call.query["email"]?.trim()?.lowercase()
        if (email == null || !EMAIL.matches(email)) return Reply.error(400, "Enter a valid email address.")
        val now = System.currentTimeMillis()
        val requests = codeRequests.getOrPut(email) { mutableListOf() }
        requests.removeAll { it < now - TimeUnit.HOURS.toMillis(1) }
        if (requests.size >= MAX_CODE_REQUESTS) return Reply.error(429, "Too many codes requested.")
        requests += now
        codes[email] = MagicCode((1..6).map { random.nextInt(10) }.joinToString(""), now)
        return Reply.json(mapOf("status" to "sent"))
    }

    /** Checks the code (403 when wrong or stale, 429 past MAX_CODE_ATTEMPTS) and returns a custom token. */
    @Synchronized
    private fun authenticateWithCode(call: Call): Reply {
        val email = call.query["email"]?.trim()?.lowercase().orEmpty()
        val code = codes[email] ?: return Reply.error(403, "Invalid code.")
        code.attempts++
        if (code.attempts > MAX_CODE_ATTEMPTS) return Reply.error(429, "Too many attempts.")
        val stale = System.currentTimeMillis() - code.issuedAt > TimeUnit.MINUTES.toMillis(CODE_MINUTES)
        if (stale || code.value != call.query["token"]) return Reply.error(403, "Invalid code.")
        codes.remove(email)
        val uid = UUID.nameUUIDFromBytes(email.toByteArray()).toString().replace("-", "").take(28)
        return Reply.json(mapOf("token" to "local-token:$uid:$email"))
    }

    /** A callable function: {"data": {"userId"}} gives {"result"}, true once per user. */
    @Synchronized
    private fun refund(call: Call): Reply {
        val data = parseObject(call.body)?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return Reply.json(mapOf("error" to mapOf("status" to "INVALID_ARGUMENT", "message" to "Bad Request")), 400)
        val userId = data["userId"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        return Reply.json(mapOf("result" to (userId.isNotEmpty() && refunded.add(userId))))
    }

    @Synchronized
    fun magicCode(email: String): String? = codes[email.trim().lowercase()]?.value

    private fun parseObject(body: String): JsonObject? =
        runCatching { JsonParser.parseString(body) }.getOrNull()?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /** The server time, strictly increasing, in the app's form (microseconds, UTC). */
    private fun now(): String {
        var time = Instant.now().truncatedTo(ChronoUnit.MICROS)
        if (time <= lastTime) time = lastTime.plus(1, ChronoUnit.MICROS)
        lastTime = time
        return TIME.format(time)
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val SERVER_FIELDS = setOf("id", "userId", "updatedAt", "deletedAt")
        const val MAX_CODE_REQUESTS = 5
        const val MAX_CODE_ATTEMPTS = 5
        const val CODE_MINUTES = 15L
    }
}
