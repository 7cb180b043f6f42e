/*
 * Holds one connector's display fields, with no defaults and no serialization annotation.
 */
package com.telmelio.ai.viewmodel

data class ConnectorInfo(
    val id: String,
    val logo: String,
    val name: String,
    val status: Int,
    val account: String,
    val lastSynced: String
)
