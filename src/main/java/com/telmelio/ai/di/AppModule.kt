package com.telmelio.ai.di

import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Every injection builds a new view model; androidApplication() requires androidContext at Koin
 * startup.
 */
val appModule = module {
    // 提供 QAItemDB 的單例實例
    single { QAItemDB() }
    
    // 提供 AIEvaluationViewModel 的工廠實例
    // 當需要注入 AIEvaluationViewModel 時，Koin 會使用這裡定義的方式創建實例
    factory { AIEvaluationViewModel(androidApplication()) }
}
