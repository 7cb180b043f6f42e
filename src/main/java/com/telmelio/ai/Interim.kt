package com.telmelio.ai

// INTERIM placeholder so that the start path (LoginActivity, BaseActivity, OkHttpUtil, TokenManager)
// compiles while HIPINApplication.kt (whose appModule needs every view model) is still in the pom's
// excluded.sources. The lead deletes this file when it comes into the build.

class HIPINApplication : android.app.Application() {
    companion object {
        lateinit var context: android.content.Context
        fun isValtatixInitialized(): kotlinx.coroutines.flow.StateFlow<Boolean> =
            kotlinx.coroutines.flow.MutableStateFlow(false)
    }
}
