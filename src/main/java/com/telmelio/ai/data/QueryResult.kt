/*
 * Holds a response string with a list of retrieved context entries.
 */
package com.telmelio.ai.data

data class QueryResult(
    val response: String,
    val context: List<RetrievedContext>
)
