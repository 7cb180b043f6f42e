/*
 * Defines the binary framing for a streaming speech-recognition connection, plus the helpers that
 * framing needs. createHeader packs four 4-bit protocol fields into the first three bytes of a
 * 4-byte header. The frame's integer fields are written big-endian by intToBytes and read back by
 * bytesToInt. The gzip helpers compress and decompress payloads. createAuthHeaders builds the
 * per-connection HTTP headers from a Config, and createWavHeader wraps raw PCM for the audio
 * frames that MessageBuilder assembles.
 */
package com.telmelio.ai.domain.keyboard.speech.protocol

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * ByteDance Bigmodel 协议常量和配置
 * 使用二进制协议
 */
object ByteDanceProtocol {
    
    // 协议版本
    object ProtocolVersion {
        /**
         * Each protocol field sits in a 4-bit nibble, so every constant in these nested objects
         * must stay within 0..15. createHeader shifts one field left by 4 and ORs in its partner.
         */
        const val V1: Byte = 0b0001
    }
    
    // 头部大小（4字节）
    const val DEFAULT_HEADER_SIZE: Byte = 0b0001
    
    // 消息类型
    object MessageType {
        /**
         * The trailing hex comments give header byte 1 once the type is shifted into the high
         * nibble with zero flags.
         */
        const val CLIENT_FULL_REQUEST: Byte = 0b0001      // 0x10
        const val CLIENT_AUDIO_ONLY_REQUEST: Byte = 0b0010 // 0x20
        const val SERVER_FULL_RESPONSE: Byte = 0b1001      // 0x90
        const val SERVER_ACK: Byte = 0b1011                // 0xb0
        const val SERVER_ERROR_RESPONSE: Byte = 0b1111     // 0xf0
    }
    
    // 消息类型特定标志
    object MessageTypeSpecificFlags {
        /**
         * These fill the low nibble of header byte 1. MessageBuilder uses POS_SEQUENCE for
         * ordinary frames and NEG_WITH_SEQUENCE for the final audio frame.
         */
        const val NO_SEQUENCE: Byte = 0b0000          // 无序列号
        const val POS_SEQUENCE: Byte = 0b0001         // 正序列号
        const val NEG_SEQUENCE: Byte = 0b0010         // 负序列号  
        const val NEG_WITH_SEQUENCE: Byte = 0b0011    // 最后一包，带负序列号
    }
    
    // 序列化类型
    object SerializationType {
        const val NO_SERIALIZATION: Byte = 0b0000
        const val JSON: Byte = 0b0001
    }
    
    // 压缩类型
    object CompressionType {
        const val NO_COMPRESSION: Byte = 0b0000
        const val GZIP: Byte = 0b0001
    }
    
    // 音频参数
    const val SAMPLE_RATE = 16000  // 16 kHz
    const val CHANNELS = 1         // 单声道
    const val BITS_PER_SAMPLE = 16 // 16位
    /**
     * These audio constants feed both the JSON audio description and every per-frame WAV header,
     * and they fix the expected segment size computed in MessageBuilder.
     */
    const val SEGMENT_DURATION_MS = 200L // 200毫秒
    
    /**
     * 配置类
     */
    data class Config(
        val appKey: String,
        val accessKey: String,
        val userId: String = "realtime_demo_uid",
        val modelName: String = "bigmodel",
        val enablePunc: Boolean = true,
        val enableItn: Boolean = true, 
        val enableDdc: Boolean = true,
        val showUtterances: Boolean = true,
        val enableNonstream: Boolean = false
    )
    
    /**
     * 创建协议头
     */
    fun createHeader(
        messageType: Byte,
        messageTypeSpecificFlags: Byte,
        serializationType: Byte = SerializationType.JSON,
        compressionType: Byte = CompressionType.GZIP,
        reservedData: Byte = 0x00
    ): ByteArray {
        /**
         * Example: a full request with POS_SEQUENCE, JSON and GZIP yields 11 11 11 00.
         */
        val header = ByteArray(4)
        /**
         * Byte 0 holds the version in the high nibble and the header size, in 4-byte units, in the
         * low nibble: (1 shl 4) or 1 = 0x11.
         */
        header[0] = ((ProtocolVersion.V1.toInt() shl 4) or DEFAULT_HEADER_SIZE.toInt()).toByte()
        /**
         * For the last audio frame, type 0b0010 and flag 0b0011 give 0x23. A field value above 15
         * would spill into its neighbour's nibble or be cut off by toByte.
         */
        header[1] = ((messageType.toInt() shl 4) or messageTypeSpecificFlags.toInt()).toByte()
        header[2] = ((serializationType.toInt() shl 4) or compressionType.toInt()).toByte()
        header[3] = reservedData
        return header
    }
    
    /**
     * GZIP压缩数据
     */
    fun gzipCompress(data: ByteArray): ByteArray {
        return try {
            val outputStream = ByteArrayOutputStream()
            // use closes the gzip stream, which writes the trailer, before toByteArray reads the
            // buffer. Reading it earlier would give an incomplete stream.
            GZIPOutputStream(outputStream).use { gzipStream ->
                gzipStream.write(data)
            }
            outputStream.toByteArray()
        } catch (e: IOException) {
            // Callers see an unchecked RuntimeException that wraps the IOException.
            throw RuntimeException("Failed to compress data", e)
        }
    }
    
    /**
     * GZIP解压缩数据
     */
    fun gzipDecompress(data: ByteArray): ByteArray {
        return try {
            ByteArrayOutputStream().use { outputStream ->
                GZIPInputStream(data.inputStream()).use { inputStream ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    // read returns -1 at end of stream, which ends the loop. Corrupt or non-gzip
                    // input throws IOException, which is rethrown as RuntimeException.
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
                outputStream.toByteArray()
            }
        } catch (e: IOException) {
            throw RuntimeException("Failed to decompress data", e)
        }
    }
    
    /**
     * 将整数转换为4字节大端序
     */
    fun intToBytes(value: Int): ByteArray {
        // ByteBuffer defaults to big-endian order, so 6400 becomes 00 00 19 00 and -3 becomes FF
        // FF FF FD.
        return ByteBuffer.allocate(4).putInt(value).array()
    }
    
    /**
     * 将4字节大端序转换为整数
     */
    fun bytesToInt(bytes: ByteArray): Int {
        // Any length other than exactly four, including an empty array, is rejected rather than
        // padded.
        if (bytes.size != 4) {
            throw IllegalArgumentException("Invalid byte array size for int conversion: ${bytes.size}")
        }
        return ByteBuffer.wrap(bytes).int
    }
    
    /**
     * 生成HTTP请求头
     */
    fun createAuthHeaders(config: Config): Map<String, String> {
        // A fresh random request id is drawn on every call, so two calls with the same Config
        // differ only in that entry.
        val requestId = UUID.randomUUID().toString()
        // The resource id is fixed; only the access and app keys come from Config.
        return mapOf(
            "X-Api-Resource-Id" to "volc.bigasr.sauc.duration",
            "X-Api-Request-Id" to requestId,
            "X-Api-Access-Key" to config.accessKey,
            "X-Api-App-Key" to config.appKey
        )
    }
    
    /**
     * 创建WAV文件头部（44字节）
     */
    @Throws(IOException::class)
    fun createWavHeader(sampleRate: Int, channels: Int, bitsPerSample: Int, dataSize: Int): ByteArray {
        val bytesPerSample = bitsPerSample / 8
        // For 16000 Hz mono 16-bit audio, bytesPerSample is 2, byteRate is 32000 and blockAlign is
        // 2.
        val byteRate = sampleRate * channels * bytesPerSample
        val blockAlign = bytesPerSample * channels
        
        return java.io.ByteArrayOutputStream().use { outputStream ->
            // RIFF chunk descriptor
            outputStream.write("RIFF".toByteArray()) // ChunkID
            // The RIFF size counts everything after this field, that is the 36 header bytes that
            // follow plus the data, so a dataSize of 6400 gives 6436.
            outputStream.write(intToLittleEndianBytes(dataSize + 36)) // ChunkSize
            outputStream.write("WAVE".toByteArray()) // Format
            
            // fmt sub-chunk
            outputStream.write("fmt ".toByteArray()) // Subchunk1ID
            outputStream.write(intToLittleEndianBytes(16)) // Subchunk1Size (PCM)
            outputStream.write(shortToLittleEndianBytes(1)) // AudioFormat (PCM = 1)
            outputStream.write(shortToLittleEndianBytes(channels.toShort())) // NumChannels
            outputStream.write(intToLittleEndianBytes(sampleRate)) // SampleRate
            outputStream.write(intToLittleEndianBytes(byteRate)) // ByteRate
            outputStream.write(shortToLittleEndianBytes(blockAlign.toShort())) // BlockAlign
            outputStream.write(shortToLittleEndianBytes(bitsPerSample.toShort())) // BitsPerSample
            
            // data sub-chunk
            outputStream.write("data".toByteArray()) // Subchunk2ID
            // Only the 44-byte header is returned. Callers must append exactly dataSize bytes of
            // samples for the declared sizes to hold.
            outputStream.write(intToLittleEndianBytes(dataSize)) // Subchunk2Size
            
            outputStream.toByteArray()
        }
    }
    
    /**
     * 将整数转换为小端序字节数组
     */
    private fun intToLittleEndianBytes(value: Int): ByteArray {
        // WAV fields are little-endian, unlike the big-endian frame fields that intToBytes
        // produces.
        return ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(value).array()
    }
    
    /**
     * 将短整数转换为小端序字节数组
     */
    private fun shortToLittleEndianBytes(value: Short): ByteArray {
        return ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(value).array()
    }
}
