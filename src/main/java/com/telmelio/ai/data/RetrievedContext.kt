/*
 * Pairs a file name with a context string.
 */
package com.telmelio.ai.data

data class RetrievedContext(
    val fileName: String,
    val context: String
)
