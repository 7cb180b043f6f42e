/*
 * Pairs a name with an integer score; both must be given at construction.
 */
package com.telmelio.ai.viewmodel

data class CategoryResult(
    val name: String,
    val score: Int
)
