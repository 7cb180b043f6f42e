/*
 * Keeps one DownloadInfo per model id, seeded from a completion marker on disk, and runs downloads
 * one after another on a single background thread. startDownload claims the info and queues
 * download. download lists the model's files from the hub and fetches each missing or short file
 * with a Range request. It reports progress through the listener and writes the marker last.
 * pauseDownload only raises a flag that the copy loop checks between reads.
 */
package com.telmelio.ai.mnn.download

import android.content.Context
import com.telmelio.ai.mnn.ms.MsApiService
import com.telmelio.ai.utils.TestEnvironmentManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Downloads a model hub model ("group/name") file by file into files/models/<id>, resuming
 * partial files; a marker file tells a finished download apart after a restart.
 */
class ModelDownloadManager private constructor(context: Context) {
    private val modelsDir = File(context.applicationContext.filesDir, "models")
    private val infos = ConcurrentHashMap<String, DownloadInfo>()
    private val pauseRequested = ConcurrentHashMap.newKeySet<String>()
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()
    // Built per use, so the hub address follows the current setting.
    private val api get() = Retrofit.Builder()
        .baseUrl(TestEnvironmentManager.local(HUB_URL))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MsApiService::class.java)

    @Volatile
    private var listener: DownloadListener? = null

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    fun getDownloadedFile(modelId: String): File = File(modelsDir, modelId)

    /**
     * The first lookup for an id creates its info; a marker left by an earlier finished download
     * marks it as downloaded (2, progress 1.0) without any network access.
     */
    fun getDownloadInfo(modelId: String): DownloadInfo = infos.getOrPut(modelId) {
        DownloadInfo().apply {
            if (File(getDownloadedFile(modelId), COMPLETE_MARKER).exists()) {
                downlodaState = 2
                progress = 1.0
            }
        }
    }

    fun startDownload(modelId: String) {
        val info = getDownloadInfo(modelId)
        // Locking the info lets only one caller move it to downloading; a running or finished
        // model is left alone, while a paused or failed one restarts and resumes.
        synchronized(info) {
            if (info.downlodaState == 1 || info.downlodaState == 2) return
            info.downlodaState = 1
        }
        // A leftover pause flag is cleared, so the new run is not stopped at its first read.
        pauseRequested.remove(modelId)
        listener?.onDownloadStart(modelId)
        executor.execute { download(modelId, info) }
    }

    fun pauseDownload(modelId: String) {
        pauseRequested.add(modelId)
    }

    private fun download(modelId: String, info: DownloadInfo) {
        try {
            // An id without a slash has no second part and throws, which ends as a failed
            // download.
            val (group, name) = modelId.split("/", limit = 2)
            val repo = api.getModelFiles(group, name).execute().body()
            val files = repo?.Data?.Files
            if (repo == null || !repo.Success || files == null) {
                throw IOException("Model file list unavailable: ${repo?.Message}")
            }
            val dir = getDownloadedFile(modelId)
            // Progress counts bytes already on disk: with sizes 100 and 300 and 100 and 50 bytes
            // present, done is 150 of 400, so progress starts at 0.375; coerceAtLeast(1) prevents
            // division by zero.
            val total = files.sumOf { it.Size }.coerceAtLeast(1L)
            var done = files.sumOf { minOf(File(dir, it.Path).length(), it.Size) }
            for (file in files) {
                val target = File(dir, file.Path)
                if (target.exists() && target.length() >= file.Size) continue
                target.parentFile?.mkdirs()
                val url = TestEnvironmentManager.local(HUB_URL) + "api/v1/models/$modelId/repo?Revision=" +
                    URLEncoder.encode(file.Revision ?: "master", "UTF-8") + "&FilePath=" + URLEncoder.encode(file.Path, "UTF-8")
                // Requests the rest of the file from its current length; for an absent file the
                // range starts at 0.
                val request = Request.Builder().url(url).header("Range", "bytes=${target.length()}-").build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${file.Path}")
                    // A 206 response means the server honoured the range, so bytes are appended;
                    // any other success rewrites the file from the start, and its old bytes leave
                    // done, so 150 drops to 100.
                    val append = response.code == 206
                    if (!append) done -= target.length()
                    FileOutputStream(target, append).use { out ->
                        val input = response.body!!.byteStream()
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // A pause leaves the partial files and no marker, so the next
                            // startDownload resumes them.
                            if (modelId in pauseRequested) {
                                info.downlodaState = 4
                                listener?.onDownloadPaused(modelId)
                                return
                            }
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            info.progress = done.toDouble() / total
                            listener?.onDownloadProgress(modelId, info)
                        }
                    }
                }
            }
            // The marker is written only after every file is complete, which is why
            // getDownloadInfo can trust it after a restart.
            File(dir, COMPLETE_MARKER).createNewFile()
            info.progress = 1.0
            info.downlodaState = 2
            listener?.onDownloadFinished(modelId, dir.absolutePath)
        } catch (e: Exception) {
            info.downlodaState = 3
            listener?.onDownloadFailed(modelId, e)
        }
    }

    companion object {
        private const val HUB_URL = "https://modelscope.cn/"
        private const val COMPLETE_MARKER = ".download_complete"

        @Volatile
        private var instance: ModelDownloadManager? = null

        @JvmStatic
        fun getInstance(context: Context): ModelDownloadManager =
            instance ?: synchronized(this) {
                instance ?: ModelDownloadManager(context).also { instance = it }
            }
    }
}
