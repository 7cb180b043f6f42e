package com.telmelio.ai

// INTERIM placeholders so that the start path (LoginActivity, BaseActivity, OkHttpUtil, TokenManager)
// compiles while MainActivity.kt and HIPINApplication.kt (whose appModule needs every view model) are
// still in the pom's excluded.sources. The lead deletes this file when those two come into the build.
class MainActivity : com.telmelio.ai.base.BaseActivity()
