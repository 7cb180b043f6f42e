/*
 * Carries a single logo string, with no other category fields.
 */
package com.telmelio.ai.viewmodel

data class CategoryInfo(
    val logo: String
)
