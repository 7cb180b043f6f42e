/*
 * Groups an auth code, a connector type, a code verifier and an optional access token.
 */
package com.telmelio.ai.viewmodel

data class PendingBindData(
    val authCode: String,
    val connectorType: String,
    val codeVerifier: String,
    val accessToken: String = "" // 访问令牌，默认为空
)
