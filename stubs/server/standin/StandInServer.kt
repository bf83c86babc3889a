// Stands in for the app's backend API (which can't be had here); used by the tests and the start (STUBS.md section 2).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Collator
import java.util.Collections
import java.util.Locale

/**
 * HTTPS on 127.0.0.1:443 for every host name the app calls. State lives in memory as Gson objects
 * loaded from the seed (users, accounts, events, invitations, forms, guests), so guest fields the
 * server doesn't know pass through untouched. Success is 200 `{"data": ...}` (the two OAuth calls
 * answer their object as is), failure 4xx `{"error": {"code", "description", "context"}}`.
 */
class StandInServer private constructor(seed: JsonObject) {
    private val users = seed.objects("users")
    private val accounts = seed.objects("accounts")
    private val events = seed.objects("events")
    private val invitations = seed.objects("invitations")
    private val forms = seed.objects("forms")
    private val guests = seed.objects("guests").toMutableList()
    private val codes = HashMap<String, Int>()         // one-time sign-in code -> user id
    private val accessTokens = HashMap<String, Int>()  // -> user id
    private val refreshTokens = HashMap<String, Int>() // -> user id
    private val log = Collections.synchronizedList(ArrayList<String>())
    private var nextAnswer: MockResponse? = null
    private val server = MockWebServer()

    /** "METHOD path?query" of each request received, in order. */
    val requests: List<String> get() = synchronized(log) { ArrayList(log) }

    private class ApiFailure(val status: Int, val code: String, description: String, val context: JsonObject = JsonObject()) :
        RuntimeException(description)

    companion object {
        private val HOSTS = listOf("invitation.alsalio.com", "api.alsalio.com", "guestlist.example", "api.example", "tickets.example", "invitation.example")
        private const val ROOT_PEM_PROPERTY = "standin.rootPem"
        private const val TRUST_STORE_PASSWORD = "stand-in"
        /** Form fields the app draws itself (it drops them from forms by name); guests don't carry them. */
        private val STATIC_FIELDS = setOf("Prénom", "Nom", "Email")
        private val random = SecureRandom()
        /** Case-insensitive, accents after letters (Léa before Louis), as a French-collated database sorts. */
        private val collator = Collator.getInstance(Locale.FRENCH).apply { strength = Collator.SECONDARY }

        fun start(seedJson: String): StandInServer =
            StandInServer(JsonParser.parseString(seedJson).asJsonObject).apply { listen(root()) }

        /**
         * One root per JVM: Robolectric reloads this class per sandbox, but System is shared, so the
         * PEM is kept there and the trust store is written only when the root is first made.
         */
        private fun root(): HeldCertificate = synchronized(System.getProperties()) {
            val kept = System.getProperty(ROOT_PEM_PROPERTY)
            if (kept != null) return@synchronized HeldCertificate.decode(kept)
            val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in root").build()
            (System.getProperty("standin.trustStore") ?: System.getProperty("javax.net.ssl.trustStore"))?.let { path ->
                val store = KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("stand-in-root", root.certificate)
                }
                File(path).absoluteFile.parentFile.mkdirs()
                File(path).outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            }
            System.setProperty(ROOT_PEM_PROPERTY, root.certificatePem() + root.privateKeyPkcs8Pem())
            root
        }

        private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        private fun sha1Hex(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
        private fun now() = System.currentTimeMillis()
    }

    private fun listen(root: HeldCertificate) {
        val certificate = HeldCertificate.Builder().commonName("stand-in")
            .apply { (HOSTS + "localhost" + "127.0.0.1").forEach { addSubjectAlternativeName(it) } }
            .signedBy(root).build()
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build()
        server.useHttps(tls.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun shutdown() = server.shutdown()

    /** Same as `GET /oauth/authorize?email=E`: a one-time code for a known user. */
    fun authorizationCode(email: String): String = synchronized(this) {
        randomHex(16).also { codes[it] = userId(userByEmail(email)) }
    }

    /** (access, refresh) valid now, for tests that store a credential directly. */
    fun issueTokens(email: String): Pair<String, String> = synchronized(this) {
        newTokens(userId(userByEmail(email))).let { it.str("access_token")!! to it.str("refresh_token")!! }
    }

    /** The next request gets this plain-text answer instead of the API's, as a failing proxy gives. */
    fun answerNextWith(status: Int, text: String) = synchronized(this) { nextAnswer = MockResponse().setResponseCode(status).setBody(text) }

    /** Every current access token now answers 401; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(this) { accessTokens.clear() }

    fun guest(id: Int): JsonObject = synchronized(this) { guestById(id.toString()).deepCopy() }

    /** The guest's ticket QR text: `<checksum><barcode>^102^<event id>`, checksum = SHA-1(barcode)[0..2] in upper-case hex. */
    fun ticketText(guestId: Int): String = synchronized(this) {
        val guest = guestById(guestId.toString())
        val barcode = guest.str("barcode")!!
        sha1Hex(barcode).substring(0, 2) + barcode + "^102^" + eventIdOf(guest)
    }

    // ---- HTTP ----

    private fun answer(request: RecordedRequest): MockResponse {
        val target = request.path ?: "/"
        log.add("${request.method} $target")
        val body = request.body.readUtf8()
        return synchronized(this) {
            nextAnswer?.let { nextAnswer = null; return it }
            try {
                route(request, target, body)
            } catch (failure: ApiFailure) {
                respond(failure.status, JsonObject().apply {
                    add("error", obj("code" to failure.code, "description" to failure.message, "context" to failure.context))
                })
            } catch (e: RuntimeException) { // unreadable body or query
                respond(400, JsonObject().apply {
                    add("error", obj("code" to "bad_request", "description" to e.toString(), "context" to JsonObject()))
                })
            }
        }
    }

    private fun route(request: RecordedRequest, target: String, body: String): MockResponse {
        val query = parseQuery(target.substringAfter('?', ""))
        val segments = target.substringBefore('?').split('/').filter { it.isNotEmpty() }
        // "/api/1/guests/7/scan" -> "PUT api/1/guests/{}/scan", the id being segments[3]
        val route = request.method + " " + segments.mapIndexed { i, s -> if (i == 3 && segments[0] == "api") "{}" else s }.joinToString("/")
        val id = segments.getOrNull(3) ?: ""
        val with = query["with[]"] ?: emptyList()

        when (route) {
            "GET oauth/authorize" -> return respond(200, obj("code" to authorizationCode(query.first("email") ?: "")))
            "POST oauth/token" -> return respond(200, token(body))
        }
        val userId = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { accessTokens[it] }
            ?: throw ApiFailure(401, "unauthenticated", "Missing, unknown or expired access token")

        val data: JsonElement = when (route) {
            "GET 1/profile" -> users.first { userId(it) == userId }.let { user ->
                JsonObject().apply { listOf("id", "firstname", "lastname", "email", "avatar").forEach { k -> user.get(k)?.let { add(k, it) } } }
            }
            "GET 1/account" -> {
                val ids = users.first { userId(it) == userId }.getAsJsonArray("account_ids")?.map { it.asString } ?: emptyList()
                array(accounts.filter { it.str("id") in ids })
            }
            "GET api/1/events" -> {
                val sorted = events.filter { it.str("account_id") == request.getHeader("account-id") }.sortedBy { it.long("start_at") ?: 0L }
                array((if (query.first("order") == "desc") sorted.reversed() else sorted)
                    .map { e -> e.deepCopy().apply { if ("address" !in with) remove("address") } })
            }
            "GET api/1/events/{}/invitations" -> array(invitations.filter { it.str("event_id") == eventById(id).str("id") })
            "GET api/1/events/{}/invited" -> array(invited(eventById(id), query).map { view(it, listOf("invitation", "fields")) })
            "GET api/1/guests/{}" -> view(guestById(id), with)
            "PUT api/1/guests/{}/accept", "PUT api/1/guests/{}/refuse", "PUT api/1/guests/{}/scan", "PUT api/1/guests/{}/unscan" ->
                guestById(id).also { change(it, segments[4]) }.let { view(it, listOf("invitation", "fields")) }
            "POST api/1/guests/{}/send_ticket" -> guestById(id).let { guest ->
                guest.addProperty("invitation_sent_count", (guest.int("invitation_sent_count") ?: 0) + 1)
                JsonObject()
            }
            "PUT api/1/guests/{}" -> guestById(id).also { save(it, JsonParser.parseString(body).asJsonObject) }
                .let { view(it, with + "fields") }
            "GET api/1/forms/{}" -> (forms.find { it.str("id") == id } ?: throw ApiFailure(404, "form_not_found", "No form $id"))
                .deepCopy().apply { if ("fields" !in with) remove("fields") }
            "POST api/1/invitations/{}/guests" -> view(create(id, JsonParser.parseString(body).asJsonObject), listOf("invitation", "fields"))
            "POST api/1/guests/{}/scan_barcode" -> scanBarcode(id, JsonParser.parseString(body).asJsonObject.str("event_id"))
            else -> throw ApiFailure(404, "not_found", "No route for ${request.method} ${target.substringBefore('?')}")
        }
        return respond(200, JsonObject().apply { add("data", data) })
    }

    private fun respond(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    // ---- sign-in ----

    private fun token(body: String): JsonObject {
        val params = if (body.trimStart().startsWith("{")) JsonParser.parseString(body).asJsonObject.let { json -> json.keySet().associateWith { json.str(it) } }
        else parseQuery(body).mapValues { it.value.first() }
        val userId = when (params["grant_type"]) {
            "authorization_code" -> codes.remove(params["code"] ?: "")
            "refresh_token" -> refreshTokens.remove(params["refresh_token"] ?: "")
            else -> throw ApiFailure(400, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token")
        } ?: throw ApiFailure(400, "invalid_grant", "Unknown or already used ${params["grant_type"]}")
        return newTokens(userId)
    }

    private fun newTokens(userId: Int): JsonObject {
        val access = randomHex(24).also { accessTokens[it] = userId }
        val refresh = randomHex(24).also { refreshTokens[it] = userId }
        return obj("access_token" to access, "refresh_token" to refresh)
    }

    private fun userByEmail(email: String) = users.find { it.str("email").equals(email, ignoreCase = true) }
        ?: throw ApiFailure(400, "unknown_user", "No user with e-mail $email")

    private fun userId(user: JsonObject) = user.int("id")!!

    // ---- guests ----

    private fun eventById(id: String) = events.find { it.str("id") == id } ?: throw ApiFailure(404, "event_not_found", "No event $id")
    private fun guestById(id: String) = guests.find { it.str("id") == id } ?: throw ApiFailure(404, "guest_not_found", "No guest $id")
    private fun invitationOf(guest: JsonObject) = invitations.find { it.str("id") == guest.str("invitation_id") }
    private fun eventIdOf(guest: JsonObject) = invitationOf(guest)?.str("event_id")
    private fun isScanned(guest: JsonObject) = guest.str("ticket_status") == "scanned"

    private fun invited(event: JsonObject, query: Map<String, List<String>>): List<JsonObject> {
        var list = guests.filter { eventIdOf(it) == event.str("id") }
        query["status_or[]"]?.let { statuses ->
            list = list.filter { (it.str("status") ?: "") in statuses || ("scanned" in statuses && isScanned(it)) }
        }
        query["ticket_status[]"]?.let { ticket -> list = list.filter { (if (isScanned(it)) "scanned" else "unscan") in ticket } }
        query["invitation[]"]?.let { ids -> list = list.filter { (it.str("invitation_id") ?: "") in ids } }
        query.first("order_by")?.let { field ->
            val key: (JsonObject) -> String =
                if (field == "invitation") { guest -> invitationOf(guest)?.str("name") ?: "" } else { guest -> guest.str(field) ?: "" }
            val ascending = Comparator<JsonObject> { a, b -> collator.compare(key(a), key(b)) }
            list = list.sortedWith(if (query.first("order_for[$field]") == "desc") ascending.reversed() else ascending)
        }
        return list
    }

    /** The stored guest with the asked relations: invitation, fields, companion_from, accompanying. */
    private fun view(guest: JsonObject, with: Collection<String>) = guest.deepCopy().apply {
        if ("fields" !in with) remove("fields")
        if ("invitation" in with) invitationOf(guest)?.let { add("invitation", it.deepCopy()) }
        if ("companion_from" in with) guest.str("accompanying_id")?.let { from ->
            guests.find { it.str("id") == from }?.let { add("companion_from", it.deepCopy()) }
        }
        if ("accompanying" in with) guests.filter { it.str("accompanying_id") == guest.str("id") }.let { companions ->
            add("accompanying", obj("count" to companions.size, "data" to array(companions.map { it.deepCopy() })))
        }
    }

    private fun change(guest: JsonObject, action: String) {
        when (action) {
            "accept" -> guest.addProperty("status", "accepted")
            "refuse" -> guest.addProperty("status", "refused")
            "scan" -> { guest.addProperty("ticket_status", "scanned"); guest.addProperty("scanned_at", now()) }
            "unscan" -> { guest.addProperty("ticket_status", "unscan"); guest.remove("scanned_at") }
        }
    }

    private fun scanBarcode(barcode: String, eventId: String?): JsonObject {
        val guest = guests.find { it.str("barcode") == barcode } ?: throw ApiFailure(404, "invalid_barcode", "No ticket $barcode")
        val context = { obj("guest" to view(guest, listOf("invitation", "fields"))) }
        if (eventIdOf(guest) != eventId) throw ApiFailure(403, "guest_does_not_belong_to_the_allowed_group", "Guest is not invited to event $eventId", context())
        if (isScanned(guest)) throw ApiFailure(409, "already_scanned_guest", "Ticket already scanned", context())
        change(guest, "scan")
        return view(guest, listOf("invitation", "fields"))
    }

    private fun create(invitationId: String, sent: JsonObject): JsonObject {
        val invitation = invitations.find { it.str("id") == invitationId } ?: throw ApiFailure(404, "invitation_not_found", "No invitation $invitationId")
        val email = sent.str("email")
        if (!email.isNullOrBlank() && guests.any { eventIdOf(it) == invitation.str("event_id") && it.str("email").equals(email, ignoreCase = true) })
            throw ApiFailure(409, "guest_already_exists", "A guest with e-mail $email is already invited to this event")
        val formFields = forms.find { it.str("id") == invitation.str("form_id") }?.objects("fields") ?: emptyList()
        val guest = obj(
            "id" to (guests.maxOfOrNull { it.int("id") ?: 0 } ?: 0) + 1, "barcode" to newBarcode(),
            "status" to "waiting", "ticket_status" to "unscan", "invitation_id" to invitation.int("id"),
            "invitation_sent_count" to 0, "created_at" to now(),
            "fields" to array(formFields.filter { it.str("name") !in STATIC_FIELDS }.map { field ->
                field.deepCopy().apply {
                    if (str("type") == "checkbox") objects("option").forEach { it.addProperty("value", false) }
                    add("mobile_value", if (str("type") == "checkbox") JsonArray() else array(listOf(obj("id" to 0, "value" to ""))))
                }
            })
        )
        save(guest, sent)
        guests.add(guest)
        return guest
    }

    /** Saves the JSON of FieldsHelper.generateGuestJson onto a stored guest. */
    private fun save(guest: JsonObject, sent: JsonObject) {
        listOf("firstname", "lastname", "email").forEach { k -> sent.get(k)?.let { guest.add(k, it) } }
        guest.addProperty("display_name", "${guest.str("firstname") ?: ""} ${guest.str("lastname") ?: ""}")
        if (sent.bool("accepted")) guest.addProperty("status", "accepted")
        val fields = guest.getAsJsonArray("fields") ?: JsonArray().also { guest.add("fields", it) }
        sent.objects("fields").forEach { value ->
            val field = fields.map { it.asJsonObject }.find { it.str("id") == value.str("id") } ?: return@forEach
            when (field.str("type") ?: value.str("type")) {
                "checkbox" -> {
                    val sentOptions = value.objects("option")
                    val options = field.objects("option")
                    options.forEach { option ->
                        sentOptions.find { it.str("id") == option.str("id") }?.let { option.addProperty("value", it.bool("value")) }
                    }
                    field.add("mobile_value", array(options.filter { it.bool("value") }.map { obj("id" to it.int("id"), "value" to it.str("name")) }))
                }
                "select" -> {
                    val choice = value.get("value")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                    field.add("mobile_value", array(listOf(obj("id" to (choice.int("id") ?: 0), "value" to (choice.str("name") ?: "")))))
                }
                else -> {
                    val valueId = field.objects("mobile_value").firstOrNull()?.int("id") ?: 0
                    field.add("mobile_value", array(listOf(obj("id" to valueId, "value" to (value.str("value") ?: "")))))
                }
            }
        }
    }

    private fun newBarcode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
            if (guests.none { it.str("barcode") == code }) return code
        }
    }

    // ---- JSON and query helpers ----

    private fun parseQuery(query: String): Map<String, List<String>> = query.split('&').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })

    private fun Map<String, List<String>>.first(key: String) = get(key)?.firstOrNull()
}

private fun JsonObject.primitive(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
private fun JsonObject.str(key: String): String? = primitive(key)?.asString
private fun JsonObject.int(key: String): Int? = primitive(key)?.asInt
private fun JsonObject.long(key: String): Long? = primitive(key)?.asLong
private fun JsonObject.bool(key: String): Boolean = primitive(key)?.asBoolean ?: false
private fun JsonObject.objects(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            null -> Unit
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }
}
