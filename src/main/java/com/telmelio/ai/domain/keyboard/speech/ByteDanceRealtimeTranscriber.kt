/*
 * Runs one streaming recognition session at a time over an OkHttp websocket, from a single shared
 * instance. startRealtime opens the socket. On open, it sends the full client request and starts
 * the microphone, whose segments go out as audio frames numbered by a shared sequence counter.
 * Server frames give partial or final text through onResult. Errors, failures and the server's
 * last package end the session. stopRealtime ends the audio gracefully, while forceStop and
 * release tear everything down. State changes hold the instance's monitor, and finish clears state
 * only for the socket that is still current.
 */
package com.telmelio.ai.domain.keyboard.speech

import android.content.Context
import android.util.Log
import com.telmelio.ai.domain.keyboard.speech.protocol.ByteDanceProtocol
import com.telmelio.ai.domain.keyboard.speech.protocol.MessageBuilder
import com.telmelio.ai.domain.keyboard.speech.protocol.ResponseParser
import com.telmelio.ai.utils.TestEnvironmentManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Streaming speech recognition over the recogniser's websocket: microphone audio from
 * RealtimeAudioProcessor goes out in 200 ms frames built by MessageBuilder, and each server frame
 * read by ResponseParser gives the text so far (isFinal once an utterance is definite).
 */
class ByteDanceRealtimeTranscriber private constructor() : TranscriberInterface {

    companion object {
        private const val TAG = "ByteDanceTranscriber"
        private const val ASR_URL = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel"

        @Volatile
        private var INSTANCE: ByteDanceRealtimeTranscriber? = null

        fun getInstance(): ByteDanceRealtimeTranscriber =
            INSTANCE ?: synchronized(this) { INSTANCE ?: ByteDanceRealtimeTranscriber().also { INSTANCE = it } }
    }

    private val client = OkHttpClient()
    private var appContext: Context? = null
    private var config: ByteDanceProtocol.Config? = null
    private var audioProcessor: RealtimeAudioProcessor? = null
    private var webSocket: WebSocket? = null
    private var sequence = 0
    private var lastSent = false
    @Volatile
    private var active = false

    /**
     * Only the application context is kept, and the audio processor is created once; calling again
     * replaces the keys but reuses the processor.
     */
    fun initialize(context: Context, appId: String, accessToken: String) {
        appContext = context.applicationContext
        config = ByteDanceProtocol.Config(appKey = appId, accessKey = accessToken)
        if (audioProcessor == null) audioProcessor = RealtimeAudioProcessor()
    }

    /**
     * Ends any session, then rebuilds the config from the stored keys; before any initialize those
     * keys are empty, so the config becomes non-null with blank keys and getServiceInfo reports it
     * as unconfigured.
     */
    fun reinitialize(context: Context) {
        forceStop()
        val c = config
        initialize(context, c?.appKey ?: "", c?.accessKey ?: "")
    }

    override fun isAvailable(): Boolean = appContext != null && config != null

    override fun getMode(): TranscriberInterface.Mode = TranscriberInterface.Mode.REAL_TIME

    override fun isActive(): Boolean = active

    fun isHealthy(): Boolean = isAvailable() && (!active || webSocket != null)

    override fun getServiceInfo(): Map<String, Any> = mapOf(
        "service" to "ByteDance Realtime ASR",
        "isConfigured" to (config?.let { it.appKey.isNotEmpty() && it.accessKey.isNotEmpty() } ?: false),
        "mode" to getMode().name,
        "isActive" to active
    )

    /**
     * Opens the websocket, sends the full request, then streams the microphone until stopRealtime.
     * connectionStatus gets true while connecting and false once audio flows.
     */
    @Synchronized
    fun startRealtime(
        onResult: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
        connectionStatus: ((Boolean) -> Unit)?
    ) {
        val cfg = config ?: return onError("Transcriber not initialized")
        if (active) forceStop()
        active = true
        // sequence restarts at 0 because stopRealtime reads 0 as a session whose socket never
        // opened; the full client request then takes 1, and audio frames take 2, 3 and onward.
        sequence = 0
        lastSent = false
        connectionStatus?.invoke(true)
        val request = Request.Builder().url(TestEnvironmentManager.local(ASR_URL)).apply {
            ByteDanceProtocol.createAuthHeaders(cfg).forEach { (k, v) -> header(k, v) }
        }.build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@ByteDanceRealtimeTranscriber) {
                // A session stopped before it opened was cancelled: it starts no microphone.
                if (this@ByteDanceRealtimeTranscriber.webSocket !== webSocket) return@synchronized
                // The full client request has to precede every audio frame, so it is sent before
                // recording starts.
                webSocket.send(MessageBuilder.createFullClientRequest(cfg, nextSequence()).toByteString())
                val processor = audioProcessor ?: RealtimeAudioProcessor().also { audioProcessor = it }
                processor.startRecording { segment -> sendAudio(webSocket, segment.data, segment.isLast) }
                // startRecording reports no error here; a processor that is not recording
                // afterwards ends the session through onError.
                if (!processor.isRecording()) {
                    fail(webSocket, "Microphone is not available", onError)
                    return@synchronized
                }
                connectionStatus?.invoke(false)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val response = ResponseParser.parseResponse(bytes.toByteArray())
                // A non-zero code or a server error frame ends the whole session, not just this
                // frame.
                if (response.code != 0 || response.messageType == ByteDanceProtocol.MessageType.SERVER_ERROR_RESPONSE) {
                    fail(webSocket, response.errorMessage ?: "Recognition error ${response.code}", onError)
                    return
                }
                ResponseParser.extractTranscriptionText(response)?.let {
                    onResult(it, ResponseParser.isFinalResult(response))
                }
                // After the server's last package, the socket is closed normally (1000) and the
                // state is cleared at once, without waiting for onClosed.
                if (response.isLastPackage) {
                    webSocket.close(1000, null)
                    finish(webSocket)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Failures of a socket that has already been replaced or cleared, for example
                // after forceStop, report nothing.
                if (this@ByteDanceRealtimeTranscriber.webSocket === webSocket) {
                    fail(webSocket, "Connection failed: ${t.message}", onError)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish(webSocket)
        })
    }

    /** Stops the microphone; its last frame (or an empty one) tells the server the audio ended. */
    fun stopRealtime() {
        // With no session this does nothing; otherwise the socket stays open and the session ends
        // when the server sends its last package or closes.
        val ws = webSocket ?: return
        synchronized(this) {
            // A session that never opened has sent no full client request: it is cancelled quietly.
            if (sequence == 0) return forceStop()
            audioProcessor?.stopRecording()
            if (!lastSent) sendAudio(ws, ByteArray(0), true)
        }
    }

    override fun stopRealtimeTranscription() = stopRealtime()

    /**
     * cancel drops the socket at once without a closing handshake; clearing webSocket makes that
     * socket's later callbacks stale, so they change nothing.
     */
    fun forceStop() {
        audioProcessor?.forceStop()
        webSocket?.cancel()
        webSocket = null
        active = false
    }

    override fun release() {
        forceStop()
        audioProcessor?.release()
        audioProcessor = null
    }

    @Synchronized
    private fun nextSequence(): Int = ++sequence

    @Synchronized
    private fun sendAudio(ws: WebSocket, data: ByteArray, isLast: Boolean) {
        // Once the last frame is out, every later frame is dropped, and ordinary frames that fail
        // validation are skipped; a last frame is always sent, even when empty, so the server
        // learns that the audio ended.
        if (lastSent || (!isLast && !MessageBuilder.validateAudioData(data))) return
        lastSent = isLast
        ws.send(MessageBuilder.createAudioOnlyRequest(nextSequence(), data, isLast).toByteString())
    }

    /**
     * onError runs last, after the socket is cancelled and the state cleared, so isActive is
     * already false inside it.
     */
    private fun fail(ws: WebSocket, message: String, onError: (String) -> Unit) {
        Log.e(TAG, message)
        audioProcessor?.forceStop()
        ws.cancel()
        finish(ws)
        onError(message)
    }

    @Synchronized
    private fun finish(ws: WebSocket) {
        // Only the current socket may clear state, so a late onClosed from a replaced socket
        // leaves the newer session running.
        if (webSocket !== ws) return
        audioProcessor?.forceStop()
        webSocket = null
        active = false
    }
}
