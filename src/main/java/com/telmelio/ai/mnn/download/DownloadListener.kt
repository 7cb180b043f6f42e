/*
 * Receives the download lifecycle of ModelDownloadManager, keyed by model id; progress passes the
 * live shared DownloadInfo, not a copy.
 */
package com.telmelio.ai.mnn.download

/**
 * Events of ModelDownloadManager, called on its download thread.
 */
interface DownloadListener {
    fun onDownloadStart(modelId: String)
    fun onDownloadFailed(modelId: String, exception: Exception)
    fun onDownloadProgress(modelId: String, progress: DownloadInfo)
    fun onDownloadFinished(modelId: String, path: String)
    fun onDownloadPaused(modelId: String)
    fun onDownloadFileRemoved(modelId: String)
}
