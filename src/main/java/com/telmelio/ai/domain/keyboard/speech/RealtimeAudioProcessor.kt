/*
 * Captures 16 kHz mono 16-bit PCM from the microphone, hands it to a caller's callback in
 * 6400-byte segments of 200 ms each, and publishes a peak level for display. initialize builds the
 * AudioRecord. startRecording stores the callback and launches an IO coroutine that reads small
 * chunks, updates the amplitude, fills audioBuffer and emits a segment whenever a full one has
 * built up. stopRecording sends whatever is left as a segment marked isLast, then cancels the job
 * and stops the recorder; forceStop does the same without that final send. The flag, buffer
 * position, buffer and callback are shared between caller threads and the reader coroutine, and
 * every change to them goes through the instance lock.
 */
package com.telmelio.ai.domain.keyboard.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RealtimeAudioProcessor {
    
    companion object {
        private const val TAG = "RealtimeAudioProcessor"
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val SAMPLE_RATE = 16000
        private const val SEGMENT_DURATION_MS = 200L
        /**
         * 16000 samples/s × 200 ms / 1000 = 3200 samples, × 2 bytes = 6400 bytes per segment.
         */
        private const val SEGMENT_SIZE = (SAMPLE_RATE * SEGMENT_DURATION_MS / 1000 * 2).toInt() // 16-bit = 2 bytes per sample
        /**
         * Evaluated once when the class loads; it can hold a negative error code, which initialize
         * checks before building a recorder.
         */
        private val BUFFER_SIZE_BYTES = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
    }
    
    /**
     * One block of raw little-endian PCM bytes, stamped with the wall-clock time it was cut;
     * isLast is true only for the flush from stopRecording.
     */
    data class AudioSegment(
        val data: ByteArray,
        val timestamp: Long,
        val isLast: Boolean = false
    ) {
        /**
         * A data class compares arrays by reference, so equals and hashCode are overridden to
         * compare the byte contents.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            
            other as AudioSegment
            
            if (!data.contentEquals(other.data)) return false
            if (timestamp != other.timestamp) return false
            if (isLast != other.isLast) return false
            
            return true
        }
        
        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + timestamp.hashCode()
            result = 31 * result + isLast.hashCode()
            return result
        }
    }
    
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private val isRecording = AtomicBoolean(false)
    /**
     * Twice a segment (12800 bytes): a read of at most 1600 bytes is appended before a segment is
     * cut, so bufferPosition stays below SEGMENT_SIZE between reads.
     */
    private val audioBuffer = ByteArray(SEGMENT_SIZE * 2) // Double buffer for overlap
    private var bufferPosition = 0
    private val audioChannel = Channel<AudioSegment>(Channel.UNLIMITED)
    /**
     * Set by startRecording, cleared by stopRecording and forceStop; the reader coroutine reads it
     * without the lock when delivering.
     */
    private var onAudioSegment: ((AudioSegment) -> Unit)? = null
    
    // StateFlow for audio amplitude for visualization
    private val _amplitude = MutableStateFlow(0)
    /**
     * Peak absolute sample value of the most recent read, 0..32768, reset to 0 on stop.
     */
    val amplitude: StateFlow<Int> = _amplitude.asStateFlow()
    
    /**
     * Returns false without throwing on a bad minimum buffer size, a recorder left uninitialized,
     * or any exception; on false, audioRecord is left null or unchanged.
     */
    fun initialize(): Boolean {
        try {
            if (BUFFER_SIZE_BYTES == AudioRecord.ERROR || BUFFER_SIZE_BYTES == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Invalid buffer size: $BUFFER_SIZE_BYTES")
                return false
            }
            
            // The requested buffer is at least 6400 × 4 = 25600 bytes (800 ms), larger than the
            // platform minimum when that is smaller.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                maxOf(BUFFER_SIZE_BYTES, SEGMENT_SIZE * 4)
            )
            
            // Construction can succeed yet leave the recorder unusable, so the state is checked
            // and a failed object is released rather than kept.
            val state = audioRecord?.state
            if (state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord initialization failed, state: $state")
                audioRecord?.release()
                audioRecord = null
                return false
            }
            
            Log.d(TAG, "AudioProcessor initialized successfully")
            Log.d(TAG, "Sample rate: $SAMPLE_RATE, Buffer size: $BUFFER_SIZE_BYTES, Segment size: $SEGMENT_SIZE")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioRecord", e)
            return false
        }
    }
    
    /**
     * Holds the lock only while preparing state; the coroutine is launched after the lock is
     * released. An existing recording is stopped first, and the 100 ms sleep happens with the lock
     * held. If re-initialization fails, it returns without launching anything, so isRecording()
     * stays false.
     */
    @Throws(InterruptedException::class)
    fun startRecording(onSegment: (AudioSegment) -> Unit) {
        synchronized(this) {
            if (isRecording.get()) {
                Log.w(TAG, "Recording already in progress, stopping first")
                stopRecording()
                // Wait a bit for cleanup
                Thread.sleep(100)
            }
            
            if (audioRecord == null) {
                Log.e(TAG, "AudioRecord not initialized, attempting re-initialization")
                if (!initialize()) {
                    Log.e(TAG, "Failed to re-initialize AudioRecord")
                    return
                }
            }
            
            // Check if AudioRecord is in valid state
            val recordState = audioRecord?.state
            if (recordState != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "AudioRecord not in initialized state, re-initializing")
                // release also calls stopRecording and closes audioChannel; the lock is reentrant,
                // so these nested synchronized calls do not deadlock.
                release()
                if (!initialize()) {
                    Log.e(TAG, "Failed to re-initialize AudioRecord after release")
                    return
                }
            }
            
            onAudioSegment = onSegment
            bufferPosition = 0
            isRecording.set(true)
        }
        
        // A fresh scope is created on each call and is not tied to any lifecycle, so recordingJob
        // is the only handle for stopping it.
        recordingJob = CoroutineScope(Dispatchers.IO).launch {
            // 1600 bytes is 800 samples, or 50 ms of audio per read.
            val readBuffer = ByteArray(SEGMENT_SIZE / 4) // Read in smaller chunks
            
            try {
                audioRecord?.startRecording()
                Log.d(TAG, "Audio recording started")
                
                while (isRecording.get() && isActive) {
                    // A null recorder yields -1 and is handled like a read error. A zero-byte read
                    // falls through to the delay.
                    val bytesRead = audioRecord?.read(readBuffer, 0, readBuffer.size) ?: -1
                    
                    if (bytesRead > 0) {
                        // Calculate amplitude for visualization
                        updateAmplitude(readBuffer, bytesRead)
                        
                        // Copy to main buffer, under the lock that stopRecording() takes; a full
                        // segment is handed on after the lock is released.
                        val readySegment = synchronized(this@RealtimeAudioProcessor) {
                            // Checked again under the lock, because stopRecording may already have
                            // sent the remainder and reset bufferPosition; appending after that
                            // would put stale audio into the next recording.
                            if (!isRecording.get() || !isActive) return@synchronized null
                            var ready: AudioSegment? = null
                            val copyLength = minOf(bytesRead, audioBuffer.size - bufferPosition)
                            System.arraycopy(readBuffer, 0, audioBuffer, bufferPosition, copyLength)
                            bufferPosition += copyLength
                        
                            // When we have enough data for a segment, send it
                            if (bufferPosition >= SEGMENT_SIZE) {
                                val segmentData = audioBuffer.copyOfRange(0, SEGMENT_SIZE)
                                ready = AudioSegment(
                                    data = segmentData,
                                    timestamp = System.currentTimeMillis(),
                                    isLast = false
                                )
                            
                                // Keep remaining data for next segment
                                val remainingBytes = bufferPosition - SEGMENT_SIZE
                                // Bytes beyond the segment are moved to the front so the next
                                // segment continues without a gap.
                                if (remainingBytes > 0) {
                                    System.arraycopy(audioBuffer, SEGMENT_SIZE, audioBuffer, 0, remainingBytes)
                                }
                                bufferPosition = remainingBytes
                            
                                Log.d(TAG, "Audio segment ready: ${segmentData.size} bytes")
                            }
                        
                            // Handle any leftover data that didn't fit in the segment
                            if (copyLength < bytesRead) {
                                val leftoverBytes = bytesRead - copyLength
                                System.arraycopy(readBuffer, copyLength, audioBuffer, 0, leftoverBytes)
                                bufferPosition = leftoverBytes
                            }
                            ready
                        }
                        // The callback runs outside the lock, so a slow consumer does not block
                        // stopRecording.
                        readySegment?.let { onAudioSegment?.invoke(it) }
                    } else if (bytesRead < 0) {
                        Log.w(TAG, "AudioRecord read error: $bytesRead")
                        synchronized(this@RealtimeAudioProcessor) {
                            // A cancelled job leaves the flag alone, since a newer startRecording
                            // may already have set it to true.
                            if (isActive) isRecording.set(false)
                        }
                        break
                    }
                    
                    // Small delay between reads
                    delay(10)
                }
            } catch (e: Exception) {
                // Cancelling the job throws CancellationException from delay(), which lands here,
                // so a normal stop is logged at info level. Any other exception ends the recording.
                if (e is CancellationException) {
                    // Reaching this branch means stopRecording or forceStop cancelled the job.
                    Log.i(TAG,"STOPPED Successfully By:", e)
                } else {
                    Log.e(TAG, "Audio recording failed", e)
                    synchronized(this@RealtimeAudioProcessor) {
                        if (isActive) isRecording.set(false)
                    }
                }
            } finally {
                try {
                    // When the job was cancelled, stopRecording() or forceStop() already stopped
                    // the recorder, which a new recording may be using, so it is left alone.
                    // Errors here are only logged.
                    if (isActive) {
                        audioRecord?.stop()
                        Log.d(TAG, "Audio recording stopped")
                    }
                } catch (stopException: Exception) {
                    Log.w(TAG, "Error stopping AudioRecord", stopException)
                }
            }
        }
    }
    
    /**
     * Does nothing if the flag is already clear. The flag is cleared first, under the same lock
     * the reader takes, so no chunk can be appended while the remainder is copied. If
     * bufferPosition is 0, for example right after a segment was cut, no isLast segment is sent at
     * all. The final callback runs on the caller's thread while the lock is held.
     */
    fun stopRecording() {
        synchronized(this) {
            if (!isRecording.get()) {
                Log.d(TAG, "Recording already stopped")
                return
            }
            
            isRecording.set(false)
            
            // Send remaining audio data as last segment before stopping
            if (bufferPosition > 0 && onAudioSegment != null) {
                try {
                    val segmentData = audioBuffer.copyOfRange(0, bufferPosition)
                    val lastSegment = AudioSegment(
                        data = segmentData,
                        timestamp = System.currentTimeMillis(),
                        isLast = true
                    )
                    onAudioSegment?.invoke(lastSegment)
                    Log.d(TAG, "Final audio segment sent: ${segmentData.size} bytes")
                } catch (e: Exception) {
                    Log.e(TAG, "Error sending final audio segment", e)
                }
            }
            
            // cancel does not wait for the coroutine to finish; this method stops the recorder
            // itself below.
            recordingJob?.cancel()
            recordingJob = null
            
            // Safely stop AudioRecord
            try {
                // stop is called only while the recorder is actually recording.
                if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord?.stop()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error stopping AudioRecord", e)
            }
            
            onAudioSegment = null
            bufferPosition = 0
            _amplitude.value = 0
            
            Log.d(TAG, "Audio recording stopped")
        }
    }
    
    /**
     * Unlike stopRecording, it runs even when the flag is already clear, and it throws away any
     * buffered audio instead of sending it.
     */
    fun forceStop() {
        Log.w(TAG, "Force stopping audio processor")
        synchronized(this) {
            try {
                // Force stop recording flag
                isRecording.set(false)
                
                // Cancel job immediately
                recordingJob?.cancel()
                recordingJob = null
                
                // Force stop AudioRecord
                try {
                    audioRecord?.let { record ->
                        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            record.stop()
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error force stopping AudioRecord", e)
                }
                
                // Clear callbacks
                onAudioSegment = null
                bufferPosition = 0
                _amplitude.value = 0
                
                Log.d(TAG, "Audio processor force stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error during force stop", e)
            }
        }
    }
    
    /**
     * Reports only that a recorder exists and is initialized; it does not say whether recording is
     * running. Each return false inside the inline lambdas returns from isHealthy.
     */
    fun isHealthy(): Boolean {
        return try {
            synchronized(this) {
                audioRecord?.let { record ->
                    if (record.state != AudioRecord.STATE_INITIALIZED) {
                        Log.d(TAG, "Audio processor health check failed: AudioRecord not initialized")
                        return false
                    }
                } ?: run {
                    Log.d(TAG, "Audio processor health check failed: no AudioRecord")
                    return false
                }
                
                // Check if we can access the buffer
                if (audioBuffer.isEmpty()) {
                    Log.d(TAG, "Audio processor health check failed: empty audio buffer")
                    return false
                }
            }
            
            Log.d(TAG, "Audio processor health check passed")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Audio processor health check failed with exception", e)
            false
        }
    }
    
    /**
     * Stops recording, which may send the final segment, then frees the recorder. A later
     * startRecording finds audioRecord null and calls initialize again.
     */
    fun release() {
        synchronized(this) {
            stopRecording()
            
            audioRecord?.let { record ->
                try {
                    if (record.state == AudioRecord.STATE_INITIALIZED) {
                        // A recorder that is not in the initialized state is not released here,
                        // but the reference is dropped anyway.
                        record.release()
                    }
                    Log.d(TAG, "AudioRecord released")
                } catch (e: Exception) {
                    Log.w(TAG, "Error releasing AudioRecord", e)
                }
            }
            audioRecord = null
            
            try {
                audioChannel.close()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing audio channel", e)
            }
        }
    }
    
    fun isRecording(): Boolean = isRecording.get()
    
    /**
     * bufferSize reports the platform minimum, not the possibly larger size actually passed to
     * AudioRecord in initialize.
     */
    fun getAudioConfig(): Map<String, Any> {
        return mapOf(
            "sampleRate" to SAMPLE_RATE,
            "channels" to 1,
            "bitsPerSample" to 16,
            "segmentDurationMs" to SEGMENT_DURATION_MS,
            "segmentSize" to SEGMENT_SIZE,
            "bufferSize" to BUFFER_SIZE_BYTES
        )
    }
    
    /**
     * Reads little-endian 16-bit samples: the low byte is masked to 0..255, and the high byte
     * keeps its sign through shl 8. For example, bytes 0x00,0x80 give -32768, so the peak is
     * 32768, while 0xFF,0x7F give 32767. A trailing odd byte is skipped because the loop ends at
     * length - 1.
     */
    private fun updateAmplitude(buffer: ByteArray, length: Int) {
        try {
            // Calculate peak amplitude for visualization
            var maxAmplitude = 0
            
            // Process 16-bit samples (2 bytes per sample)
            for (i in 0 until length - 1 step 2) {
                if (i + 1 < length) {
                    val sample = (buffer[i].toInt() and 0xFF) or ((buffer[i + 1].toInt() shl 8))
                    val absAmplitude = kotlin.math.abs(sample)
                    if (absAmplitude > maxAmplitude) {
                        maxAmplitude = absAmplitude
                    }
                }
            }
            
            _amplitude.value = maxAmplitude
        } catch (e: Exception) {
            Log.w(TAG, "Error calculating amplitude", e)
        }
    }
}
