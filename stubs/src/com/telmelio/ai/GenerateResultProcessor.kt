// Stand-in for MNN chat's GenerateResultProcessor: gathers streamed pieces into the raw text and
// the text to display (null ends the stream).
package com.telmelio.ai

open class GenerateResultProcessor {
    protected val raw = StringBuilder()
    val rawResult: String get() = raw.toString()
    val displayResult: String get() = raw.toString().trim()

    fun generateBegin() {
        raw.setLength(0)
    }

    open fun process(progress: String?) {
        if (progress != null) raw.append(progress)
    }

    class NormalGenerateResultProcessor : GenerateResultProcessor()
}
