/*
 * Marks activity classes whose BaseActivity subclasses redirect to login when no access token is
 * stored.
 */
package com.telmelio.ai.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Runtime retention lets the isAnnotationPresent reflection check find this marker.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LoginRequired
