// Stand-in for the model hub the model download uses (mnn/ms/MsApiService):
// GET /api/v1/models/{group}/{name}/repo/files lists a model's files (MsRepoInfo), and
// GET /api/v1/models/{group}/{name}/repo?Revision=master&FilePath=<path> downloads one, honouring
// Range for a resumed download. Every model id gets small files generated from it: config.json,
// llm_config.json, tokenizer.txt, llm.mnn and llm.mnn.weight.
package com.telmelio.ai.standins

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

object ModelHub {
    private val cache = ConcurrentHashMap<String, Map<String, ByteArray>>()

    fun files(model: String): Map<String, ByteArray> = cache.getOrPut(model) {
        val rnd = Random(seedOf(model))
        linkedMapOf(
            "config.json" to gson.toJson(mapOf("llm_model" to "llm.mnn", "llm_weight" to "llm.mnn.weight", "backend_type" to "cpu",
                "thread_num" to 4, "precision" to "low", "memory" to "low", "sampler_type" to "greedy")).toByteArray(),
            "llm_config.json" to gson.toJson(mapOf("model_id" to model, "hidden_size" to 896, "layer_nums" to 24,
                "prompt_template" to "<|im_start|>user\n%s<|im_end|>\n<|im_start|>assistant\n")).toByteArray(),
            "tokenizer.txt" to (0 until 512).joinToString("\n") { "tok$it ${rnd.nextInt(1000)}" }.toByteArray(),
            "llm.mnn" to ByteArray(16 * 1024).also(rnd::nextBytes),
            "llm.mnn.weight" to ByteArray(256 * 1024).also(rnd::nextBytes),
        )
    }

    fun handle(r: Req): MockResponse {
        val rest = r.url.pathSegments.joinToString("/").removePrefix("api/v1/models/")
        val listing = rest.endsWith("/repo/files")
        val model = rest.removeSuffix("/files").removeSuffix("/repo").takeIf { rest.endsWith("/repo") || listing } ?: fail(404, "Not found: ${r.path}")
        val files = files(model)
        if (listing) return json(mapOf("Code" to 200, "Message" to "success", "Success" to true, "Data" to mapOf("Files" to files.map { (name, data) ->
            mapOf("Name" to name, "Path" to name, "Revision" to "master", "Size" to data.size.toLong(), "Sha256" to hex(sha256(data)), "Type" to "blob") })))
        val path = r.q("FilePath") ?: fail(400, "FilePath is required")
        val data = files[path] ?: fail(404, "$path is not in $model")
        // Only the first range of the form bytes=start-end or bytes=start- is read. A suffix range
        // such as bytes=-500 does not match, so the whole file comes back with 200, whereas an
        // HTTP server that honours ranges returns the last 500 bytes.
        val range = Regex("bytes=(\\d+)-(\\d*)").find(r.header("Range") ?: "")
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(data.size - 1L) ?: (data.size - 1L)
        if (from >= data.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${data.size}")
        val part = data.copyOfRange(from.toInt(), to.toInt() + 1)
        val response = MockResponse().setResponseCode(if (range != null) 206 else 200).setHeader("Accept-Ranges", "bytes")
            .setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(if (r.method == "HEAD") ByteArray(0) else part))
            .setHeader("Content-Length", part.size)
        return if (range != null) response.setHeader("Content-Range", "bytes $from-$to/${data.size}") else response
    }
}
