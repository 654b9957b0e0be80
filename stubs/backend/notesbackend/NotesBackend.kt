/*
 * Stand-in for the notes backend (stubs/, see README), which can't be reached here: a small HTTP
 * server on loopback that keeps documents in memory and answers the endpoints the app calls.
 * Note making is a plain stand-in computed from what it is sent: the transcript fills the HPI and
 * the MDM stays null; er/update_document appends the transcript to the reevaluation;
 * smart_chart_section appends it to the section; calculate_mdm builds the MDM from the sections.
 * get_my_info answers an unpaid account unless the caller's own code sets the account otherwise.
 */
package notesbackend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class NotesBackend {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val documents = linkedMapOf<Int, JSONObject>()
    private var nextDocumentId = 1

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Every authorised request as (path, body), in the order received. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    @Volatile var actorStatus = "INACTIVE"
    @Volatile var division = "D2C"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }
            val path = exchange.requestURI.path
            val (code, reply) =
                if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                    401 to JSONObject().put("error", "unauthorized")
                } else {
                    val request = JSONObject(body)
                    received += path to request
                    try {
                        handle(path, request)
                    } catch (e: Exception) {
                        400 to JSONObject().put("error", e.toString())
                    }
                }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Forgets every document and request, and makes the account unpaid again. */
    fun reset() = synchronized(this) {
        documents.clear()
        received.clear()
        actorStatus = "INACTIVE"
        division = "D2C"
    }

    fun document(id: Int): JSONObject? = synchronized(this) { documents[id] }

    /** Stores a document from the given fields (the rest empty, MDM null) and returns its id. */
    fun addDocument(fields: JSONObject): Int = synchronized(this) {
        val id = nextDocumentId++
        val document = JSONObject()
            .put("patient_name", "").put("procedure_description", "")
            .put("hpi", "").put("ros", "").put("physical_exam", "").put("reevaluation", "")
            .put("mdm", JSONObject.NULL).put("transcript", "")
            .put("document_status", "ENCOUNTER_STARTED")
            .put("created_at", timestamp(Date()))
        fields.keys().forEach { document.put(it, fields.get(it)) }
        documents[id] = document.put("document_id", id)
        id
    }

    private fun handle(path: String, request: JSONObject): Pair<Int, JSONObject> = synchronized(this) {
        val ok = JSONObject().put("status", "ok")
        when (path) {
            "/api_v1/actors/get_my_info/" -> 200 to JSONObject()
                .put("actor_status", actorStatus)
                .put("division", division)
                .put("stripe_portal_url", "$baseUrl/billing_portal/")
            "/api_v1/docs_crud/get_documents_for_day/" -> {
                val start = Instant.parse(request.getString("start_date"))
                val end = Instant.parse(request.getString("end_date"))
                val day = documents.values.filter {
                    val createdAt = Instant.parse(it.getString("created_at"))
                    !createdAt.isBefore(start) && createdAt.isBefore(end)
                }
                200 to JSONObject().put("documents", JSONArray(day))
            }
            "/api_v1/docs_crud/update_document/" -> {
                val document = documents[request.getInt("document_id")] ?: return 404 to notFound()
                document.put(request.getString("field_to_update"), request.get("new_value"))
                200 to ok
            }
            "/api_v1/standalone/create_not_final_document/" ->
                200 to JSONObject().put("document_id", addDocument(request))
            "/api_v1/standalone/generate_note/" -> {
                val id = request.getInt("document_id").let { if (it == -1) addDocument(JSONObject()) else it }
                val document = documents[id] ?: return 404 to notFound()
                val transcript = appended(document.getString("transcript"), request.getString("transcript"))
                document.put("transcript", transcript).put("hpi", transcript).put("document_status", "NOTE_GENERATED")
                200 to JSONObject().put("document_id", id)
            }
            "/api_v1/er/update_document/" -> {
                val document = documents[request.getInt("document_id")] ?: return 404 to notFound()
                document.put("reevaluation", appended(document.getString("reevaluation"), request.getString("transcript")))
                200 to ok
            }
            "/api_v1/er/smart_chart_section/" -> {
                val document = documents[request.getInt("document_id")] ?: return 404 to notFound()
                val section = request.getString("section_name")
                val updated = appended(document.optString(section, ""), request.getString("transcript"))
                document.put(section, updated)
                200 to JSONObject().put("updated_section", updated)
            }
            "/api_v1/er/calculate_mdm/" -> {
                val document = documents[request.getInt("document_id")] ?: return 404 to notFound()
                val mdm = listOf("HPI" to "hpi", "ROS" to "ros", "Exam" to "physical_exam", "Reevaluation" to "reevaluation")
                    .filter { document.getString(it.second).isNotBlank() }
                    .joinToString("\n", prefix = "Medical decision-making from:\n") { "${it.first}: ${document.getString(it.second)}" }
                document.put("mdm", mdm)
                200 to JSONObject().put("mdm_content", mdm)
            }
            else -> 404 to notFound()
        }
    }

    private fun notFound() = JSONObject().put("error", "not found")

    private fun appended(text: String, addition: String) = "${text.trim()} ${addition.trim()}".trim()

    companion object {
        fun timestamp(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(date)
    }
}
