package com.telmelio.ai.mnn.download

/**
 * State of one model's download: 0 not downloaded, 1 downloading, 2 downloaded, 3 failed,
 * 4 paused; progress is the fraction of bytes present, 0..1.
 */
class DownloadInfo {
    var downlodaState: Int = 0
    var progress: Double = 0.0
}
