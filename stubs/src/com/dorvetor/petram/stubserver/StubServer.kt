// Stands in for the app's API server (the `petram_host` backend): the endpoints the networking code
// calls, answered from the seed data (stubs/data/seed.json) and the state it builds up.
package com.dorvetor.petram.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Answers the app's HTTP calls from a single in-memory copy of the seed JSON. For each request,
 * handle tries the routes in order against the method and the raw path: the first full match wins,
 * and no match gives a 404. A blank body is read as an empty object, and a Bearer token handed out
 * by loginReply is resolved to its user record. Handlers change the seed objects and the public
 * maps in place and never write them back, so nothing outlives the process. Because handle is
 * synchronized, requests are answered one at a time, and any exception becomes a 500 whose detail
 * is the exception's text. start must run before any call, and baseURL then carries the port
 * actually bound.
 */
class StubServer(val host: String = "http://127.0.0.1:8470/", seedPath: String = "stubs/data/seed.json") {

    class Call(val exchange: HttpExchange, val groups: List<String>, val body: JsonObject, val user: JsonObject?) {
        val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    /** A response; text bodies have the seed's {host} placeholder replaced by this server's base URL. */
    inner class Reply(val status: Int, body: String, val type: String = "application/json",
                      val bytes: ByteArray = body.replace("{host}", baseURL.removeSuffix("/")).toByteArray())

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val seed: JsonObject = JsonParser.parseString(
        File(seedPath).takeIf { it.exists() }?.readText()
            ?: StubServer::class.java.getResource("/seed.json")!!.readText()
    ).asJsonObject
    private var server: HttpServer? = null
    var baseURL = host
        private set

    // State, public so tests can read what the server received.
    /** Seed user records: the client user plus "password" and "mfa" ({type, email, phone, secret, enabled}). */
    val users: MutableList<JsonObject> = seed.getAsJsonArray("users").map { it.asJsonObject }.toMutableList()
    val employees: List<JsonObject> = seed.getAsJsonArray("employees").map { it.asJsonObject }
    /** Access token -> user id. */
    val tokens = HashMap<String, String>()
    /** Username -> last MFA code sent. */
    val codes = HashMap<String, String>()
    val resetRequests = mutableListOf<String>()
    /** Each performed action: {user_id, action_id, payload}. */
    val performedActions = mutableListOf<JsonObject>()
    /** Push token -> the registered token body plus "user_id" and "enabled". */
    val pushTokens = LinkedHashMap<String, JsonObject>()
    val events = mutableListOf<JsonElement>()
    /** User id ("" when signed out) -> tag id -> subscribed. */
    val tags = HashMap<String, HashMap<String, Boolean>>()
    /** User id -> that user's assignments, as last updated. */
    val assignments = HashMap<String, JsonArray>()
    /** Every assignment update body received. */
    val assignmentUpdates = mutableListOf<JsonObject>()
    /** SSO token -> sso id, handed out by the token endpoint and checked by perform. */
    val ssoTokens = HashMap<String, String>()
    /** The locale each application request asked for. */
    val applicationLocales = mutableListOf<String?>()
    /** Who asked for each application: its X-Client-Id and the Host it addressed, as "client@host". */
    val applicationCallers = mutableListOf<String>()
    /** The tags the server offers (the seed's), public so a test can change them. */
    val tagList: JsonArray get() = seed.getAsJsonArray("tags")
    /** The client config served with the application (the seed's), public so a test can change it. */
    val clientConfig: JsonObject get() = seed.getAsJsonObject("config")

    fun lastCode(username: String): String? = codes[username]

    private val routes: List<Triple<String, Regex, (Call) -> Reply>> = listOf(
        route("GET", "/v1/user/applications") { application(it) },
        route("GET", "/v1/user/pages/([^/]+)") { page(it) },
        route("GET", "/v1/user/assets/([^/]+)") { c ->
            val asset = seed.getAsJsonArray("assets").map { it.asJsonObject }.firstOrNull { it["id"].asString == c.groups[0] }
                ?: return@route error(404, "Asset not found")
            ok("presigned_assets" to arr(asset))
        },
        route("POST", "/v1/auth/login") { login(it) },
        route("POST", "/v1/auth/mfa/trigger") { c ->
            val user = basicUser(c.header("Authorization")) ?: return@route error(401, "Invalid credentials")
            ok("mfa_response" to arr(sendCode(user)))
        },
        route("POST", "/v1/auth/forgot") { c ->
            val name = c.body["username_or_email"]?.asString ?: ""
            val user = findUser(name) ?: return@route error(404, "Failed to locate user")
            resetRequests.add(name)
            // No mail goes out here: the request is only recorded in resetRequests and printed,
            // and the reply is an empty 200.
            println("Password reset requested for $name: reset link sent to ${user["preferred_email_address"].asString}")
            ok()
        },
        route("GET", "/v1/user/users/([^/]+)") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            if (c.groups[0] != user["id"].asString) return@route error(404, "User not found")
            ok("client_users" to arr(clientUser(user)))
        },
        route("PUT", "/v1/user/users/([^/]+)") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            if (c.groups[0] != user["id"].asString) return@route error(404, "User not found")
            val mfa = setPreference(user, c.body.getAsJsonObject("preference"))
            ok("client_users" to arr(clientUser(user)), "mfa_response" to arr(mfa))
        },
        route("POST", "/v1/auth/user/password/change") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            if (user["password"].asString != c.body["old_password"]?.asString) return@route error(401, "Current password invalid")
            user.addProperty("password", c.body["new_password"].asString)
            ok()
        },
        route("POST", "/v1/user/mfa/trigger") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            ok("mfa_response" to arr(sendCode(user)))
        },
        route("POST", "/v1/user/mfa/verify") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            val mfa = user.getAsJsonObject("mfa") ?: return@route error(400, "No two-factor preference set")
            if (!checkCode(user, passcode(c))) return@route error(401, "Passcode is not valid")
            mfa.addProperty("enabled", true)
            ok("client_users" to arr(clientUser(user)))
        },
        route("GET", "/v1/onboarding/lookup") { c ->
            val employee = employee(c.query["last_name"], c.query["date_of_birth"], c.query["secret"])
                ?: return@route error(400, "Failed to locate user")
            if (employee["completed"]?.asBoolean == true) return@route error(400, "Onboarding already completed")
            ok("onboarding_users" to arr(employee.getAsJsonObject("onboarding_user")))
        },
        route("POST", "/v1/onboarding/([^/]+)/complete") { c ->
            val employee = employees.firstOrNull { it.getAsJsonObject("onboarding_user")["onboarding_code"].asString == c.groups[0] }
                ?: return@route error(400, "Failed to locate user")
            if (employee["completed"]?.asBoolean == true) return@route error(400, "Onboarding already completed")
            val new = c.body.getAsJsonObject("new_user")
            createUser(new["username"].asString, new["password"].asString, new["email"]?.asString, new["phone"]?.asString,
                employee["first_name"].asString, employee["last_name"].asString)?.let { return@route it }
            employee.addProperty("completed", true)
            ok()
        },
        route("POST", "/v1/onboarding/app") { c ->
            val new = c.body.getAsJsonObject("app_user")
            createUser(new["username"].asString, new["password"].asString, new["email"]?.asString, null,
                new["first_name"]?.asString, new["last_name"]?.asString)
                ?: ok().also { users.last().add("provisional", new["provisional"]) } // the employee details a new hire typed, if any
        },
        route("POST", "/v1/analytics/events") { c ->
            c.body.getAsJsonArray("events").forEach { events.add(it) }
            ok()
        },
        route("POST", "/v1/messaging/(register|disable)") { c ->
            val token = c.body.getAsJsonObject("messaging_token")
            val record = if (c.groups[0] == "register") token.deepCopy() else pushTokens[token["token"].asString]
                ?: return@route error(404, "Token not found")
            c.user?.let { record.add("user_id", it["id"]) }
            record.addProperty("enabled", c.groups[0] == "register")
            pushTokens[token["token"].asString] = record
            ok()
        },
        route("GET", "/v1/user/sso/([^/]+)/token") { c ->
            // Credentials asked again (Reauthenticate) must match; otherwise the signed-in user's token is enough.
            c.header("Reauthenticate")?.let { basicUser(it) ?: return@route error(401, "Invalid credentials") }
                ?: c.user ?: return@route error(401, "Unauthorized")
            val token = UUID.randomUUID().toString()
            ssoTokens[token] = c.groups[0]
            ok("token" to gson.toJsonTree(token))
        },
        route("GET", "/v1/user/sso/([^/]+)/perform") { c ->
            if (ssoTokens[c.query["token"]] != c.groups[0]) return@route error(401, "Invalid SSO token")
            ok("url" to gson.toJsonTree(c.query["url"]))
        },
        route("POST", "/v2/auth/(azure|okta)") { c ->
            // An identity service's token names the account: a user with that username or e-mail,
            // else a new app user of that name.
            val name = c.body.getAsJsonObject("user_data")?.get("email")?.asString ?: c.body["token"].asString
            // No identity service is asked whether the token is genuine. Whatever name arrives
            // signs in, and an unknown one becomes a new user with a random password.
            val user = findUser(name) ?: run {
                createUser(name, UUID.randomUUID().toString(), name, null, null, null)
                findUser(name)!!
            }
            loginReply(user)
        },
        route("POST", "/v1/user/actions/([^/]+)/perform") { c ->
            val action = action(c.groups[0]) ?: return@route error(404, "Action not found")
            performedActions.add(JsonObject().apply {
                add("user_id", c.user?.get("id") ?: JsonNull.INSTANCE)
                addProperty("action_id", c.groups[0])
                add("payload", c.body)
            })
            c.user?.let { user ->
                val done = user.getAsJsonArray("completed_action_ids") ?: JsonArray().also { user.add("completed_action_ids", it) }
                done.add(c.groups[0])
            }
            val confirm = action.getAsJsonObject("confirm")
            ok("completion" to JsonObject().apply {
                addProperty("action_id", c.groups[0])
                add("confirm", confirm?.let { JsonObject().apply {
                    add("show_confirm_screen", it["show_confirm_screen"])
                    add("confirm_message", it["confirm_message"])
                    add("confirm_image_url", it["confirm_image_url"])
                } } ?: JsonNull.INSTANCE)
            })
        },
        route("GET", "/v1/user/actions/([^/]+)/tags") { c ->
            val ids = seed.getAsJsonObject("action_tags").getAsJsonArray(c.groups[0])?.map { it.asString }
                ?: return@route error(404, "Action not found")
            ok("user_tags" to userTags(c.user, ids))
        },
        route("GET", "/v1/user/tags") { c -> ok("user_tags" to userTags(c.user, null)) },
        route("PUT", "/v1/user/tags") { c ->
            val subscribed = tags.getOrPut(c.user?.get("id")?.asString ?: "") { HashMap() }
            c.body.getAsJsonObject("tags").entrySet().forEach { subscribed[it.key] = it.value.asBoolean }
            ok("user_tags" to userTags(c.user, null))
        },
        route("GET", "/v2/user/assignments") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            ok("assignments" to assignmentsOf(user))
        },
        route("PUT", "/v2/user/assignments/([^/]+)") { c ->
            val user = c.user ?: return@route error(401, "Unauthorized")
            assignmentUpdates.add(c.body)
            val stored = assignmentsOf(user).map { it.asJsonObject }.firstOrNull { it["id"].asString == c.groups[0] }
                ?: return@route error(404, "Assignment not found")
            val sent = c.body.getAsJsonArray("tasks").associate {
                it.asJsonObject["task_id"].asString to it.asJsonObject["status"].asString
            }
            val tasks = stored.getAsJsonArray("tasks").map { it.asJsonObject }
            tasks.forEach { task -> if (sent[task["task_id"].asString] == "Finished") task.addProperty("status", "Finished") }
            val finished = tasks.count { it["status"].asString == "Finished" }
            val min = stored["min_completed_tasks"].asInt
            stored.addProperty("status", if (finished == tasks.size || (min > 0 && finished >= min)) "Finished" else "InProgress")
            ok("assignment" to stored)
        },
        // Images the seed points at on this server: a plain PNG in the theme's secondary colour.
        route("GET", "/assets/[^/]+\\.png") {
            val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color.decode(seed.getAsJsonObject("config").getAsJsonObject("theme")["secondary_color"].asString); fillRect(0, 0, 320, 180) }
            val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
            Reply(200, "", "image/png", out.toByteArray())
        },
        route("GET", "/rss/([^/]+)/?") { c ->
            val feed = seed.getAsJsonObject("feeds").getAsJsonObject(c.groups[0]) ?: return@route error(404, "Feed not found")
            Reply(200, rss(feed), "application/rss+xml")
        },
    )

    private fun route(method: String, path: String, handler: (Call) -> Reply) = Triple(method, Regex(path), handler)

    fun start(): String {
        val uri = URI(host)
        val http = HttpServer.create(InetSocketAddress(uri.host, if (uri.port == -1) 80 else uri.port), 0)
        http.createContext("/") { inFlight.incrementAndGet(); try { handle(it) } finally { inFlight.decrementAndGet() } }
        http.start()
        server = http
        baseURL = "${uri.scheme}://${uri.host}:${http.address.port}/"
        return baseURL
    }

    private val inFlight = java.util.concurrent.atomic.AtomicInteger()

    /** True while a request is being answered. */
    val busy get() = inFlight.get() > 0

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = try {
            val match = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(path)?.takeIf { method == exchange.requestMethod }?.let { handler to it.groupValues.drop(1) }
            }
            if (match == null) error(404, "Not found: ${exchange.requestMethod} $path") else {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                match.first(Call(exchange, match.second, body, tokens[bearer]?.let { id -> users.firstOrNull { it["id"].asString == id } }))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun ok(vararg fields: Pair<String, JsonElement>) = Reply(200, gson.toJson(JsonObject().apply { fields.forEach { add(it.first, it.second) } }))

    /** An error in the shape ErrorResponse reads. */
    private fun error(status: Int, detail: String, code: String? = null) = Reply(status, gson.toJson(mapOf("error" to
        mapOf("status" to status, "code" to code, "detail" to detail, "error" to detail))))

    private fun arr(vararg items: JsonElement) = JsonArray().apply { items.forEach { add(it) } }

    private fun application(c: Call): Reply {
        val config = seed.getAsJsonObject("config").deepCopy()
        applicationLocales.add(c.query["locale"])
        applicationCallers.add("${c.header("X-Client-Id")}@${c.header("Host")}")
        val locales = config.getAsJsonArray("locales").map { it.asJsonObject }
        val locale = locales.firstOrNull { it["code"].asString == c.query["locale"] } ?: locales.first { it["default"].asBoolean }
        val app = seed.getAsJsonObject("application").deepCopy()
        val reply = JsonObject()
        reply.add("public_client_configs", arr(config))
        reply.add("current_locale", locale)
        reply.add("public_ssos", seed["ssos"])
        reply.add("application_version", seed["application_version"])
        c.user?.let { user ->
            app.add("assignments", assignmentsOf(user))
            reply.add("completed_action_ids", user.getAsJsonArray("completed_action_ids") ?: JsonArray())
        }
        reply.add("user_applications", arr(app))
        return Reply(200, gson.toJson(reply))
    }

    private fun page(c: Call): Reply {
        val held = seed.getAsJsonObject("server_pages")
        val page = held.getAsJsonArray("public").plus(held.getAsJsonArray("signed_in")).map { it.asJsonObject }
            .firstOrNull { it["id"].asString == c.groups[0] } ?: return error(404, "Page not found")
        // ErrorResponse.pageError reads 400 as "not authorized".
        if (c.user == null && held.getAsJsonArray("signed_in").contains(page)) return error(400, "Not authorized to view page")
        return ok("user_pages" to arr(page))
    }

    private fun login(c: Call): Reply {
        val user = basicUser(c.header("Authorization")) ?: return error(401, "Invalid username or password")
        val mfa = user.getAsJsonObject("mfa")
        if (mfa != null && mfa["enabled"].asBoolean) {
            val code = passcode(c) ?: return error(401, "MFA is enabled", "MFA_ENABLED")
            if (!checkCode(user, code)) return error(401, "Passcode is not valid", "MFA_ENABLED")
        }
        return loginReply(user)
    }

    private fun loginReply(user: JsonObject): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asString
        return ok("access_token" to gson.toJsonTree(token), "client_id" to seed["client_id"], "user_id" to user["id"],
            "setup_mfa" to gson.toJsonTree(user.getAsJsonObject("mfa")?.get("enabled")?.asBoolean != true))
    }

    /** The user named by Basic credentials (loginService's, ssoService's), if the password matches. */
    private fun basicUser(header: String?): JsonObject? {
        val pair = String(Base64.getDecoder().decode(header?.removePrefix("Basic ") ?: return null))
        return findUser(pair.substringBefore(":"))?.takeIf { it["password"].asString == pair.substringAfter(":") }
    }

    private fun findUser(name: String) = users.firstOrNull {
        it["username"].asString.equals(name, true) || it["preferred_email_address"]?.asString.equals(name, true)
    }

    private fun passcode(c: Call) = c.body.getAsJsonObject("otp")?.get("passcode")?.asString

    /** The user as the client reads it: the record without the server's own fields. */
    private fun clientUser(user: JsonObject) = user.deepCopy().apply {
        remove("password"); remove("mfa"); remove("completed_action_ids")
        // The preference is "" with none, "<type>_pending" until a code is verified, then "<type>".
        val mfa = user.getAsJsonObject("mfa")
        addProperty("mfa_configured", mfa?.get("enabled")?.asBoolean == true)
        addProperty("mfa_preference", if (mfa == null) "" else mfa["type"].asString + if (mfa["enabled"].asBoolean) "" else "_pending")
    }

    private fun createUser(username: String, password: String, email: String?, phone: String?, first: String?, last: String?): Reply? {
        if (findUser(username) != null) return error(400, "Username is already in use")
        if (email != null && findUser(email) != null) return error(400, "Email address is already in use")
        users.add(JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("username", username)
            addProperty("password", password)
            addProperty("first_name", first)
            addProperty("last_name", last)
            addProperty("preferred_email_address", email)
            addProperty("preferred_mobile_phone_number", phone)
        })
        println("Created user $username")
        return null
    }

    private fun employee(last: String?, dob: String?, secret: String?) = employees.firstOrNull {
        it["last_name"].asString.equals(last, true) && it["date_of_birth"].asString == dob && it["secret"].asString == secret
    }

    /** Saves a new preference (not yet enabled) and sends its first code, or for "totp" makes a secret. */
    private fun setPreference(user: JsonObject, preference: JsonObject): JsonObject {
        val mfa = preference.deepCopy()
        mfa.addProperty("enabled", false)
        if (mfa["type"].asString == "totp") {
            val bytes = ByteArray(20).also { random.nextBytes(it) }
            mfa.addProperty("secret", base32(bytes))
        } else if (mfa["type"].asString == "email" && mfa["email"] == null) {
            mfa.add("email", user["preferred_email_address"])
        } else if (mfa["type"].asString == "sms" && mfa["phone"] == null) {
            mfa.add("phone", user["preferred_mobile_phone_number"])
        }
        user.add("mfa", mfa)
        return sendCode(user)
    }

    /** Sends a code to the user's MFA address (printed: there is no mail or SMS here); authenticator codes are not sent. */
    private fun sendCode(user: JsonObject): JsonObject {
        val mfa = user.getAsJsonObject("mfa")
        val reply = JsonObject()
        when (mfa["type"].asString) {
            "totp" -> {
                val name = user["username"].asString
                reply.addProperty("message", "Enter the code from your authenticator app")
                reply.addProperty("totp_secret", "otpauth://totp/Petram:$name?secret=${mfa["secret"].asString}&issuer=Petram")
            }
            else -> {
                val code = String.format("%06d", random.nextInt(1000000))
                val to = if (mfa["type"].asString == "sms") mfa["phone"].asString else mfa["email"].asString
                codes[user["username"].asString] = code
                println("MFA code for ${user["username"].asString} by ${mfa["type"].asString} to $to: $code")
                reply.addProperty("message", "A verification code was sent to $to")
            }
        }
        return reply
    }

    private fun checkCode(user: JsonObject, code: String?): Boolean {
        val mfa = user.getAsJsonObject("mfa")
        if (mfa["type"].asString != "totp") return code != null && code == codes[user["username"].asString]
        val now = System.currentTimeMillis()
        return (-1..1).any { totp(mfa["secret"].asString, now + it * 30000L) == code }
    }

    private fun action(id: String) = seed.getAsJsonObject("application").getAsJsonArray("actions").map { it.asJsonObject }
        .firstOrNull { it["id"].asString == id }

    /** Seed tags (all, or those with the given ids) with the subscriptions stored for this user. */
    private fun userTags(user: JsonObject?, ids: List<String>?): JsonArray {
        val subscribed = tags[user?.get("id")?.asString ?: ""] ?: emptyMap<String, Boolean>()
        return JsonArray().apply {
            seed.getAsJsonArray("tags").map { it.asJsonObject.deepCopy() }.filter { ids == null || it["id"].asString in ids }.forEach {
                subscribed[it["id"].asString]?.let { s -> it.addProperty("subscribed", s) }
                add(it)
            }
        }
    }

    private fun assignmentsOf(user: JsonObject) = assignments.getOrPut(user["id"].asString) { seed.getAsJsonArray("assignments").deepCopy() }

    private fun rss(feed: JsonObject): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val items = feed.getAsJsonArray("items").joinToString("") { e ->
            val item = e.asJsonObject
            "<item>" + item.entrySet().joinToString("") { "<${it.key}>${esc(it.value.asString)}</${it.key}>" } + "</item>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>${esc(feed["title"].asString)}</title>" +
            "<link>${esc(feed["link"].asString)}</link><description>${esc(feed["description"].asString)}</description>$items</channel></rss>"
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        fun base32(bytes: ByteArray): String {
            val bits = bytes.joinToString("") { String.format("%8s", Integer.toBinaryString(it.toInt() and 0xff)).replace(' ', '0') }
            return bits.chunked(5).joinToString("") { ALPHABET[it.padEnd(5, '0').toInt(2)].toString() }
        }

        /** The RFC 6238 code (HmacSHA1, 30 s steps, 6 digits) of a base32 secret at a time in milliseconds. */
        fun totp(secret: String, time: Long = System.currentTimeMillis()): String {
            val bits = secret.uppercase().filter { it in ALPHABET }.map { String.format("%5s", Integer.toBinaryString(ALPHABET.indexOf(it))).replace(' ', '0') }.joinToString("")
            val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 30000).array())
            val offset = hash[hash.size - 1].toInt() and 0xf
            val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return String.format("%06d", value % 1000000)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.getOrNull(0) ?: System.getProperty("petram.host") ?: "http://127.0.0.1:8470/",
                args.getOrNull(1) ?: "stubs/data/seed.json")
            println("Petram stub server listening on ${server.start()}")
            Thread.currentThread().join()
        }
    }
}
