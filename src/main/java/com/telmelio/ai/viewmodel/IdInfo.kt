/*
 * Holds a PIN id with its subtitle; only canCreatePINID is mutable.
 */
package com.telmelio.ai.viewmodel

data class IdInfo(
    val pinId: String = "",
    var canCreatePINID: Boolean = false,
    val subTitle: String = "",
)
