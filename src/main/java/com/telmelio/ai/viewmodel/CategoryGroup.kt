/*
 * Holds a named list of CategoryData items, with isExpanded false unless set.
 */
package com.telmelio.ai.viewmodel

data class CategoryGroup(
    val name: String,
    val items: List<CategoryData>,
    val isExpanded: Boolean = false
)
