// Stand-in for every server the app reaches, on one okhttp MockWebServer at 127.0.0.1: the backend
// API and the sign-in/OAuth pages (Backend.kt), the streaming speech recogniser (Speech.kt), the
// remote LLM and the taxi intent matcher (Llm.kt) and the model hub (ModelHub.kt). start() sets the
// setting that TestEnvironmentManager.local reads, the system property telmelio.server, and the
// remote LLM's API key, telmelio.llm.key, that OpenaiRemoteAPI sends.
// This file holds the entry point, the path dispatcher and the helpers the stand-ins share.
package com.telmelio.ai.standins

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object StandIns {
    private var server: MockWebServer? = null

    /** The backend's in-memory state; a new one after stop(). Tests may set its app-config fields. */
    @JvmStatic var backend = Backend()
        private set

    private var lastPort = 0

    /** The API key the remote LLM stand-in takes, new in each JVM. */
    val llmKey = "sk-local-" + java.util.UUID.randomUUID()

    /**
     * Starts the servers once (port 0 = the port of the previous start in this JVM, else any free
     * one, since the app keeps the server URL it read first), points the app at them and returns
     * the handle.
     */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(port: Int = 0): MockWebServer = server ?: run {
        fun open(p: Int) = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = route(Req(request))
            }
            start(InetAddress.getByName("127.0.0.1"), p)
        }
        val s = if (port == 0 && lastPort != 0) runCatching { open(lastPort) }.getOrElse { open(0) } else open(port)
        lastPort = s.port
        System.setProperty("telmelio.server", "http://localhost:${s.port}")
        System.setProperty("telmelio.llm.key", llmKey)
        server = s
        s
    }

    @JvmStatic @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
        System.clearProperty("telmelio.server")
        System.clearProperty("telmelio.llm.key")
        backend = Backend()
    }

    /** The pinaidemo://login_callback Uri the sign-in page answers for [user], with a token the backend accepts. */
    @JvmStatic @JvmOverloads
    fun signIn(user: String = "demo"): String = backend.callback(user, reauth = false)

    /** The pinaidemo://oauth2callback Uri the OAuth page answers for an auth_url the app opened. */
    @JvmStatic
    fun authorize(authUrl: String): String = backend.authorize(authUrl.toHttpUrl())

    /** Runs the servers for the app: `StandIns [port]` (default 8765); the app's JVM takes the two printed settings as -D options. */
    @JvmStatic
    fun main(args: Array<String>) {
        val s = start(args.firstOrNull()?.toInt() ?: 8765)
        println("telmelio.server=http://localhost:${s.port}")
        println("telmelio.llm.key=$llmKey")
        Thread.currentThread().join()
    }

    private fun route(r: Req): MockResponse = try {
        when {
            r.path.startsWith("/api/v3/sauc/") -> Speech.upgrade(r)
            r.path.endsWith("/chat/completions") -> Llm.chat(r)
            r.path == "/match_intent" -> Llm.matchIntent(r)
            r.path.startsWith("/api/v1/models/") -> ModelHub.handle(r)
            r.path.startsWith("/static/") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(r.path)))
            else -> backend.handle(r)
        }
    } catch (e: HttpError) {
        json(mapOf("detail" to e.message), e.code)
    } catch (e: Exception) {
        json(mapOf("detail" to e.toString()), if (e is IllegalStateException || e is com.google.gson.JsonParseException) 400 else 500)
    }
}

/** One request as the stand-ins read it. The body is read from a copy, so takeRequest() still sees it. */
class Req(val raw: RecordedRequest) {
    val url = raw.requestUrl!!
    val method: String = raw.method!!
    val path: String = url.encodedPath.trimEnd('/').ifEmpty { "/" }
    val base = "http://" + (raw.getHeader("Host") ?: "${url.host}:${url.port}")
    val bytes: ByteArray by lazy { raw.body.clone().readByteArray() }
    val json: JsonObject by lazy {
        val text = bytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }
    fun q(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = raw.getHeader(name)
}

class HttpError(val code: Int, detail: String) : Exception(detail)

fun fail(code: Int, detail: String): Nothing = throw HttpError(code, detail)

val gson = GsonBuilder().serializeNulls().create()!!

fun json(body: Any?, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

fun JsonObject.str(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

fun sha256(text: String): ByteArray = sha256(text.toByteArray())

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun seedOf(text: String): Long = sha256(text).take(8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** An 8x8 PNG of one colour computed from [seed], for logos, posters and icons. */
fun png(seed: String): ByteArray {
    val rgb = sha256(seed).take(3).map { (it.toInt() and 0x7f) + 0x40 }
    fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray()); out.write(data)
        out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
    val raw = ByteArrayOutputStream().apply { repeat(8) { write(0); repeat(8) { rgb.forEach { c -> write(c) } } } }
    val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }
    return ByteArrayOutputStream().apply {
        write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk(this, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(8).putInt(8).put(8).put(2).put(0).put(0).put(0).array())
        chunk(this, "IDAT", idat.toByteArray())
        chunk(this, "IEND", ByteArray(0))
    }.toByteArray()
}
