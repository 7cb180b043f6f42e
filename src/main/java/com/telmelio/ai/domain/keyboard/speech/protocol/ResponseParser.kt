package com.telmelio.ai.domain.keyboard.speech.protocol

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Response parser for ByteDance ASR protocol
 * Parses binary response data from the ASR service
 */
object ResponseParser {

    private const val TAG = "ResponseParser"

    /**
     * Parsed ASR response data class
     */
    data class AsrResponse(
        val code: Int = 0,
        val event: Int = 0,
        val isLastPackage: Boolean = false,
        val payloadSequence: Int = 0,
        val payloadSize: Int = 0,
        val payloadMsg: Map<String, Any>? = null,
        val messageType: Byte = 0,
        val errorMessage: String? = null
    )

    /**
     * Parse response message based on ByteDance ASR protocol
     *
     * @param messageData Raw binary response data
     * @return Parsed AsrResponse object
     */
    fun parseResponse(messageData: ByteArray): AsrResponse {
        if (messageData.isEmpty()) {
            Log.w(TAG, "Received empty message data")
            return AsrResponse(code = -1, errorMessage = "Empty message data")
        }

        try {
            var offset = 0
            var message = AsrResponse()

            // Parse header
            val headerByte0 = messageData[offset].toInt() and 0xFF
            val headerSize = headerByte0 and 0x0F

            val headerByte1 = messageData[offset + 1].toInt() and 0xFF
            val messageType = ((headerByte1 shr 4) and 0x0F).toByte()
            val messageTypeFlags = headerByte1 and 0x0F

            val headerByte2 = messageData[offset + 2].toInt() and 0xFF
            val serializationMethod = (headerByte2 shr 4) and 0x0F
            val compressionType = headerByte2 and 0x0F

            message = message.copy(messageType = messageType)

            // The low nibble of byte 0 gives the header length in 4-byte words. For example,
            // headerSize 1 moves offset to 4. Frames shorter than 3 bytes throw here and end up in
            // the outer catch with code -1.
            offset += headerSize * 4

            // Parse optional fields based on messageTypeFlags (bit pattern)
            if ((messageTypeFlags and 0x01) != 0) { // Bit 0: contains sequence
                // If fewer than 4 bytes remain, the sequence stays 0 and offset does not move, so
                // the next field is read from the same position.
                if (offset + 4 <= messageData.size) {
                    val sequenceBytes = messageData.sliceArray(offset until offset + 4)
                    val sequence = ByteDanceProtocol.bytesToInt(sequenceBytes)
                    message = message.copy(payloadSequence = sequence)
                    offset += 4
                }
            }

            if ((messageTypeFlags and 0x02) != 0) { // Bit 1: is last package
                message = message.copy(isLastPackage = true)
            }

            if ((messageTypeFlags and 0x04) != 0) { // Bit 2: contains event
                if (offset + 4 <= messageData.size) {
                    val eventBytes = messageData.sliceArray(offset until offset + 4)
                    val event = ByteDanceProtocol.bytesToInt(eventBytes)
                    message = message.copy(event = event)
                    offset += 4
                }
            }

            // Parse payload
            if (messageType.toInt() == 9 || messageType.toInt() == 11) {
                // Server response: 4 bytes payload size + payload
                if (offset + 4 <= messageData.size) {
                    val payloadSizeBytes = messageData.sliceArray(offset until offset + 4)
                    val payloadSize = ByteDanceProtocol.bytesToInt(payloadSizeBytes)
                    message = message.copy(payloadSize = payloadSize)
                    offset += 4
                }
            } else if (messageType.toInt() == 15) {
                // Error response: 4 bytes error code + 4 bytes message size + payload
                if (offset + 8 <= messageData.size) {
                    // An error frame carries the error code first, then the message size, each 4
                    // bytes.
                    val errorCodeBytes = messageData.sliceArray(offset until offset + 4)
                    val errorCode = ByteDanceProtocol.bytesToInt(errorCodeBytes)
                    val messageSizeBytes = messageData.sliceArray(offset + 4 until offset + 8)
                    val messageSize = ByteDanceProtocol.bytesToInt(messageSizeBytes)
                    message = message.copy(code = errorCode, payloadSize = messageSize)
                    offset += 8
                }
            }

            // Extract and parse payload with nested error handling
            var payload: ByteArray? = null
            var payloadParsingError: String? = null

            // Only the positive-size check uses payloadSize. The payload is taken as every byte
            // from offset to the end of the frame, not payloadSize bytes.
            if (offset < messageData.size && message.payloadSize > 0) {
                payload = messageData.sliceArray(offset until messageData.size)

                try {
                    // Decompress if needed (1 = gzip)
                    if (compressionType == 1) {
                        // Decompression comes before UTF-8 decoding. A gzip or JSON failure is
                        // caught here, so header fields survive and only errorMessage records it.
                        payload = ByteDanceProtocol.gzipDecompress(payload)
                    }

                    // Parse JSON (1 = JSON serialization)
                    if (serializationMethod == 1) {
                        val payloadJson = String(payload, Charsets.UTF_8)
                        Log.d(TAG, "Parsing payload JSON: $payloadJson")

                        val jsonElement = JsonParser.parseString(payloadJson)
                        // A JSON array or primitive at the top level leaves payloadMsg null.
                        if (jsonElement.isJsonObject) {
                            message = message.copy(
                                payloadMsg = jsonObjectToMap(jsonElement.asJsonObject)
                            )
                        }
                    } else {
                        // Non-JSON payload is kept as a plain text message
                        payloadParsingError = String(payload, Charsets.UTF_8)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse payload", e)
                    payloadParsingError = "Failed to parse payload: ${e.message}"
                }
            }

            // Extract error information from payloadMsg (either existing or from payload parsing error)
            var extractedError: String? = payloadParsingError
            var extractedCode = 0
            
            if (message.payloadMsg != null) {
                val payloadMsg = message.payloadMsg
                
                // Check for error object
                val errorObj = payloadMsg["error"] as? String
                if (errorObj != null && errorObj.isNotEmpty()) {
                    extractedError = errorObj
                    
                    // Check if it's a "mismatch sequence" error
                    if (errorObj.contains("autoAssignedSequence") && errorObj.contains("mismatch sequence")) {
                        // This code is used only when no non-zero "code" field is present, because
                        // that field is checked afterwards.
                        extractedCode = 45000000
                    }
                }
                
                // Check for code field
                val codeObj = payloadMsg["code"] as? Int
                // The cast works because jsonObjectToMap stores whole numbers as Int. A non-zero
                // code set here also replaces the 45000000 assigned above.
                if (codeObj != null && codeObj != 0) {
                    extractedCode = codeObj
                }
                
                // A non-empty message field takes precedence over the error field
                val messageObj = payloadMsg["message"] as? String
                // When payloadMsg is set, JSON parsing succeeded, so payloadParsingError is null
                // and this can only replace the "error" text.
                if (messageObj != null && messageObj.isNotEmpty()) {
                    extractedError = messageObj
                }
            }

            // Return response with extracted error information
            return message.copy(
                code = if (extractedCode != 0) extractedCode else message.code,
                errorMessage = extractedError
            )
        } catch (e: Exception) {
            // Any failure outside payload parsing yields code -1 and no partial header data.
            Log.e(TAG, "Failed to parse response message", e)
            return AsrResponse(
                code = -1,
                errorMessage = "Failed to parse response: ${e.message}"
            )
        }
    }

    /**
     * Extract transcription text from parsed response
     *
     * @param response Parsed AsrResponse object
     * @return Transcription text or null if not available
     */
    fun extractTranscriptionText(response: AsrResponse): String? {
        val payloadMsg = response.payloadMsg ?: return null

        try {
            // Try to extract transcription from result field
            val result = payloadMsg["result"] as? Map<String, Any>
            val text = result?.get("text") as? String
            if (!text.isNullOrEmpty()) {
                return text.trim()
            }

            // Try to extract from utterances
            val utterances = payloadMsg["utterances"] as? List<*>
            if (utterances != null) {
                val texts = utterances.mapNotNull { utterance ->
                    val utteranceText = (utterance as? Map<*, *>)?.get("text") as? String
                    // Text is checked for emptiness before trimming. For example, ["hi ", "",
                    // "there"] joins to "hi there".
                    utteranceText?.takeIf { it.isNotEmpty() }?.trim()
                }

                if (texts.isNotEmpty()) {
                    return texts.joinToString(" ")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract transcription text", e)
        }

        return null
    }

    /**
     * Check if the response contains final transcription result
     *
     * @param response Parsed AsrResponse object
     * @return True if this is the final result, false otherwise
     */
    fun isFinalResult(response: AsrResponse): Boolean {
        val payloadMsg = response.payloadMsg ?: return false

        try {
            // Check if utterances contain definite: true
            val utterances = payloadMsg["utterances"] as? List<*>
            if (utterances != null) {
                // This compares with Boolean true, which is how jsonObjectToMap stores JSON
                // booleans. A string "true" does not match.
                if (utterances.any { utterance ->
                        (utterance as? Map<*, *>)?.get("definite") == true
                    }) {
                    return true
                }
            }

            // Check if this is the last package
            return response.isLastPackage
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if result is final", e)
            return false
        }
    }

    /**
     * Convert JsonObject to Map manually
     *
     * @param jsonObject JsonObject to convert
     * @return Map with string keys and appropriate values
     */
    private fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        
        for ((key, value) in jsonObject.entrySet()) {
            when {
                value.isJsonNull -> {
                    // A JSON null becomes "" because the map holds non-null values.
                    map[key] = ""
                }
                value.isJsonPrimitive -> {
                    val primitive = value.asJsonPrimitive
                    map[key] = when {
                        primitive.isBoolean -> primitive.asBoolean
                        primitive.isNumber -> {
                            val num = primitive.asNumber
                            // Numbers are typed by whether their text contains '.'. For example, 3
                            // becomes Int 3 and 3.5 becomes Double 3.5.
                            if (num.toString().contains('.')) {
                                num.toDouble()
                            } else {
                                num.toInt()
                            }
                        }
                        primitive.isString -> primitive.asString
                        else -> primitive.asString
                    }
                }
                value.isJsonArray -> {
                    val array = value.asJsonArray
                    val list = mutableListOf<Any>()
                    for (element in array) {
                        when {
                            element.isJsonObject -> {
                                list.add(jsonObjectToMap(element.asJsonObject))
                            }
                            element.isJsonPrimitive -> {
                                // Array primitives are stored as strings, so [1, true] becomes
                                // ["1", "true"]. Nested arrays and nulls inside arrays are not
                                // added.
                                list.add(element.asString)
                            }
                        }
                    }
                    map[key] = list
                }
                value.isJsonObject -> {
                    map[key] = jsonObjectToMap(value.asJsonObject)
                }
            }
        }
        
        return map
    }
}
