package com.telmelio.ai.ui.components

// INTERIM placeholder so that LoginActivity compiles while CommonComponents.kt is still in the
// pom's excluded.sources. Delete this file in the same commit that brings CommonComponents.kt in.
fun android.app.Activity.setFullScreenWindowFlags() = Unit
