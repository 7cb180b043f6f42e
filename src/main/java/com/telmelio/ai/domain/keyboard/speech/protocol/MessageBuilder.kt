/*
 * Builds the two kinds of client frame, each laid out as a 4-byte header, a 4-byte big-endian
 * sequence, a 4-byte payload length and a gzip payload. createFullClientRequest sends the user,
 * audio format and recognition options from a Config as JSON. createAudioOnlyRequest wraps one PCM
 * chunk in its own WAV header and marks the final chunk with a negated sequence and the
 * NEG_WITH_SEQUENCE flag. validateAudioData and getExpectedAudioSegmentSize bound chunk length by
 * the protocol's 200 ms segment.
 */
package com.telmelio.ai.domain.keyboard.speech.protocol

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.text.Charsets

/**
 * ByteDance 协议消息构造器
 * 构造各种类型的二进制消息
 */
object MessageBuilder {
    
    /**
     * 创建带有gzip压缩的大模型请求消息
     * 包含配置信息的完整JSON请求 - 使用POS_SEQUENCE标志
     */
    @Throws(IOException::class)
    fun createFullClientRequest(config: ByteDanceProtocol.Config, sequence: Int): ByteArray {
        // 创建头部
        val header = ByteDanceProtocol.createHeader(
            ByteDanceProtocol.MessageType.CLIENT_FULL_REQUEST,
            ByteDanceProtocol.MessageTypeSpecificFlags.POS_SEQUENCE, // 正序列号
            ByteDanceProtocol.SerializationType.JSON,
            ByteDanceProtocol.CompressionType.GZIP  // 使用GZIP压缩
        )
        
        // 创建完整的请求载荷
        val payloadJson = JsonObject().apply {
            // 用户信息
            add("user", JsonObject().apply {
                addProperty("uid", config.userId)
            })
            
            // 音频参数
            add("audio", JsonObject().apply {
                // The audio block uses the same constants that createAudioOnlyRequest passes to
                // createWavHeader, so the declared format matches each frame's WAV header.
                addProperty("format", "wav")
                addProperty("codec", "raw")
                addProperty("rate", ByteDanceProtocol.SAMPLE_RATE)
                addProperty("bits", ByteDanceProtocol.BITS_PER_SAMPLE)
                addProperty("channel", ByteDanceProtocol.CHANNELS)
            })
            
            // 请求参数
            add("request", JsonObject().apply {
                // All six recognition options are copied unchanged from Config.
                addProperty("model_name", config.modelName)
                addProperty("enable_itn", config.enableItn)
                addProperty("enable_punc", config.enablePunc) 
                addProperty("enable_ddc", config.enableDdc)
                addProperty("show_utterances", config.showUtterances)
                addProperty("enable_nonstream", config.enableNonstream)
            })
        }
        
        // 转换为字节并进行GZIP压缩
        val payloadString = payloadJson.toString()
        val uncompressedPayloadBytes = payloadString.toByteArray(Charsets.UTF_8)
        // The length field written below is the compressed length, not the length of the JSON
        // text.
        val compressedPayloadBytes = ByteDanceProtocol.gzipCompress(uncompressedPayloadBytes)
        val payloadSize = compressedPayloadBytes.size
        
        // 组装消息：header(4) + sequence(4) + payload_size(4) + payload
        return java.io.ByteArrayOutputStream().use { outputStream ->
            outputStream.write(header)
            // The sequence is written exactly as given under POS_SEQUENCE; no sign change happens
            // for this frame type.
            outputStream.write(ByteDanceProtocol.intToBytes(sequence))
            outputStream.write(ByteDanceProtocol.intToBytes(payloadSize))
            outputStream.write(compressedPayloadBytes)
            outputStream.toByteArray()
        }
    }
    
    /**
     * 创建音频请求消息
     */
    fun createAudioOnlyRequest(sequence: Int, audioData: ByteArray, isLast: Boolean = false): ByteArray {
        // Only the last frame changes the flag; every other audio frame uses POS_SEQUENCE.
        val messageTypeSpecificFlags = if (isLast) {
            ByteDanceProtocol.MessageTypeSpecificFlags.NEG_WITH_SEQUENCE
        } else {
            ByteDanceProtocol.MessageTypeSpecificFlags.POS_SEQUENCE
        }
        
        // Example: with isLast and sequence 5, the frame carries -5, encoded as FF FF FF FB. A
        // caller that passes an already negative value would get it flipped to positive.
        val actualSequence = if (isLast) -sequence else sequence
        
        // 创建头部
        val header = ByteDanceProtocol.createHeader(
            ByteDanceProtocol.MessageType.CLIENT_AUDIO_ONLY_REQUEST,
            messageTypeSpecificFlags,
            ByteDanceProtocol.SerializationType.JSON,
            ByteDanceProtocol.CompressionType.GZIP  // 使用GZIP压缩
        )
        
        // 创建WAV头部并组合数据
        val wavHeader = ByteDanceProtocol.createWavHeader(
            ByteDanceProtocol.SAMPLE_RATE,
            ByteDanceProtocol.CHANNELS,
            ByteDanceProtocol.BITS_PER_SAMPLE,
            audioData.size
        )
        // Each frame has its own 44-byte WAV header sized to this chunk alone, so a 6400-byte
        // chunk becomes 6444 bytes before compression.
        val fullAudioData = wavHeader + audioData
        
        // 对完整数据进行GZIP压缩
        val compressedData = ByteDanceProtocol.gzipCompress(fullAudioData)
        val dataSize = compressedData.size
        
        // 组装消息：header(4) + sequence(4) + size(4) + compressed_data
        return java.io.ByteArrayOutputStream().use { outputStream ->
            outputStream.write(header)
            outputStream.write(ByteDanceProtocol.intToBytes(actualSequence))
            // The length field tells the reader how many compressed bytes follow, because the
            // frame has no terminator.
            outputStream.write(ByteDanceProtocol.intToBytes(dataSize))
            outputStream.write(compressedData)
            outputStream.toByteArray()
        }
    }
    
    /**
     * 验证音频数据长度是否合理
     */
    fun validateAudioData(audioData: ByteArray): Boolean {
        // An empty chunk is always rejected, before the size bound is checked.
        if (audioData.isEmpty()) {
            return false
        }
        
        val expectedSize = getExpectedAudioSegmentSize()
        
        // Accepts anything up to twice the segment size, 12800 bytes, so short final chunks pass
        // while oversized ones fail.
        return audioData.size <= expectedSize * 2
    }
    
    fun getExpectedAudioSegmentSize(): Int {
        // 200 ms of 16 kHz mono 16-bit PCM: 6400 bytes.
        return (ByteDanceProtocol.SAMPLE_RATE * ByteDanceProtocol.SEGMENT_DURATION_MS / 1000).toInt() *
            ByteDanceProtocol.CHANNELS * ByteDanceProtocol.BITS_PER_SAMPLE / 8
    }
}
