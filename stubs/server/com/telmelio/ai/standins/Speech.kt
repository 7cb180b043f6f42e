// Stand-in for the streaming speech recogniser: a websocket at /api/v3/sauc/bigmodel (also
// bigmodel_async, bigmodel_nostream) speaking the binary protocol of domain/keyboard/speech/protocol:
// a gzip JSON full request, gzip WAV audio frames, a last frame flagged 0b0011 with a negative
// sequence. Every frame is answered with the transcript of all audio received so far (type 9, gzip
// JSON result.text); the last answer is flagged last and definite, then the socket closes. The
// transcript is computed from the audio: one word per 200 ms of PCM, picked by that slice's
// loudness and zero-crossing rate; errors come back as type-15 frames.
package com.telmelio.ai.standins

import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.sqrt

object Speech {
    private const val SLICE = 6400 // 200 ms of 16 kHz 16-bit mono PCM
    private val VOCAB = ("hello world please send the message to my team today at noon thanks for your help " +
        "see you soon call me back later we meet in park and then go home").split(' ')

    fun upgrade(r: Req): MockResponse {
        if (r.header("X-Api-App-Key").isNullOrBlank() || r.header("X-Api-Access-Key").isNullOrBlank())
            fail(401, "X-Api-App-Key and X-Api-Access-Key are required")
        return MockResponse().withWebSocketUpgrade(Session())
    }

    /** The words for [pcm]: each full 200 ms slice (and a last half slice or more) gives one word. */
    fun transcribe(pcm: ByteArray, final: Boolean): String {
        val words = (0 until pcm.size step SLICE).filter { pcm.size - it >= if (final) SLICE / 2 else SLICE }.map { at ->
            val s = ByteBuffer.wrap(pcm, at, minOf(SLICE, pcm.size - at)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val samples = ShortArray(s.remaining()).also { s.get(it) }
            val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
            val zcr = (1 until samples.size).count { (samples[it] >= 0) != (samples[it - 1] >= 0) }.toDouble() / samples.size
            val loud = when { rms < 500 -> 0; rms < 2000 -> 1; rms < 8000 -> 2; else -> 3 }
            VOCAB[loud * 8 + minOf(7, (zcr * 16).toInt())]
        }
        val text = words.joinToString(" ").replaceFirstChar(Char::uppercase)
        return if (final && text.isNotEmpty()) "$text." else text
    }

    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    private class Session : WebSocketListener() {
        private var uid: String? = null
        private val pcm = ByteArrayOutputStream()

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                val f = bytes.toByteArray()
                val type = (f[1].toInt() shr 4) and 0x0f
                val flags = f[1].toInt() and 0x0f
                val buf = ByteBuffer.wrap(f).position((f[0].toInt() and 0x0f) * 4) as ByteBuffer
                val seq = if (flags and 1 != 0) buf.int else 0
                var payload = ByteArray(buf.int).also { buf.get(it) }
                if (f[2].toInt() and 0x0f == 1) payload = GZIPInputStream(payload.inputStream()).readBytes()
                when (type) {
                    1 -> {
                        val req = JsonParser.parseString(String(payload)).asJsonObject
                        val audio = req.getAsJsonObject("audio")
                        if (audio == null || audio.str("rate") != "16000" || audio.str("bits") != "16" || audio.str("channel") != "1")
                            return error(webSocket, 45000002, "Only 16 kHz, 16-bit, mono audio is supported")
                        uid = req.getAsJsonObject("user")?.str("uid") ?: ""
                        answer(webSocket, seq, false)
                    }
                    2 -> {
                        val user = uid ?: return error(webSocket, 45000001, "The full client request must come first")
                        pcm.write(pcmOf(payload))
                        val last = flags and 2 != 0
                        answer(webSocket, seq, last)
                        if (last) {
                            StandIns.backend.addAsrSeconds(user, pcm.size() / 32000.0)
                            webSocket.close(1000, "finished")
                        }
                    }
                    else -> error(webSocket, 45000001, "Unexpected message type $type")
                }
            } catch (e: Exception) {
                error(webSocket, 45000001, "Invalid frame: ${e.message}")
            }
        }

        /** The PCM of a WAV payload (its data chunk), or the payload itself when it has no RIFF header. */
        private fun pcmOf(wav: ByteArray): ByteArray {
            if (wav.size < 12 || String(wav, 0, 4) != "RIFF") return wav
            var at = 12
            while (at + 8 <= wav.size) {
                val len = ByteBuffer.wrap(wav, at + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (String(wav, at, 4) == "data") return wav.copyOfRange(at + 8, minOf(wav.size, at + 8 + len))
                at += 8 + len
            }
            return ByteArray(0)
        }

        private fun answer(ws: WebSocket, seq: Int, last: Boolean) {
            val text = transcribe(pcm.toByteArray(), last)
            val ms = pcm.size() / 32
            val body = gzip(gson.toJson(mapOf("audio_info" to mapOf("duration" to ms), "result" to mapOf("text" to text,
                "utterances" to listOf(mapOf("text" to text, "definite" to last, "start_time" to 0, "end_time" to ms))))).toByteArray())
            ws.send(ByteBuffer.allocate(12 + body.size).put(byteArrayOf(0x11, (0x90 or if (last) 3 else 1).toByte(), 0x11, 0))
                .putInt(seq).putInt(body.size).put(body).array().toByteString())
        }

        private fun error(ws: WebSocket, code: Int, message: String) {
            val body = gson.toJson(mapOf("error" to message, "code" to code)).toByteArray()
            ws.send(ByteBuffer.allocate(12 + body.size).put(byteArrayOf(0x11, 0xF0.toByte(), 0x10, 0))
                .putInt(code).putInt(body.size).put(body).array().toByteString())
            ws.close(1000, message.take(100))
        }
    }
}
