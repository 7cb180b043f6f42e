/*
 * Registers data stores, a sync manager, an embedding provider, LLM clients and three
 * question-answering use cases as Koin singletons, each built on first request and then reused.
 * Constructor arguments are resolved by type through get(), so one ChunksUseCase instance is
 * shared by all three QA use cases. Context and Application have no definition in this module, so
 * they must already be registered with Koin before anything needing them is resolved.
 */
package org.koin.ksp.generated

import android.app.Application
import android.content.Context
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.data.DataSyncManager
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.data.SyncItemsDB
import com.telmelio.ai.domain.embeddings.SentenceEmbeddingProvider
import com.telmelio.ai.domain.llm.GenAIWrapper
import com.telmelio.ai.domain.llm.LocalLLMAPI
import com.telmelio.ai.domain.llm.OpenaiRemoteAPI
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.domain.usecase.QAUseCase
import com.telmelio.ai.domain.usecase.QAUseCaseLocalLLM
import com.telmelio.ai.domain.usecase.QAUseCaseLocalMLC
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Adds defaultModule to this Koin application and returns it so calls can be chained.
 */
public fun KoinApplication.defaultModule(): KoinApplication = modules(defaultModule)

/**
 * generated module for (default)
 */
public val defaultModule: Module = module {
    single {
      ChunksDB(
      )
    }
    single {
      DataSyncManager(
        get<Context>(),
      )
    } bind(KoinComponent::class)
    single {
      QAItemDB(
      )
    }
    single {
      SyncItemsDB(
      )
    }
    single {
      SentenceEmbeddingProvider(
        get<Context>(),
      )
    }
    // Also bound as GenAIWrapper.TokenUpdateListener, so lookups of that type return this same
    // LocalLLMAPI instance.
    single {
      LocalLLMAPI(
         get<Context>(),
      )
    } bind(GenAIWrapper.TokenUpdateListener::class)
    single {
      OpenaiRemoteAPI(
        get<Context>(),
      )
    }
    single {
      ChunksUseCase(
        get<ChunksDB>(),
        get<SentenceEmbeddingProvider>(),
      )
    }
    single {
      QAUseCase(
        get<ChunksUseCase>(),
        get<OpenaiRemoteAPI>(),
        get<Context>(),
      )
    }
    single {
      QAUseCaseLocalLLM(
        get<ChunksUseCase>(),
        get<LocalLLMAPI>(),
        get<Context>(),
      )
    }
    // Unlike the other QA use cases, this one takes the Application rather than a plain Context.
    single {
      QAUseCaseLocalMLC(
        get<ChunksUseCase>(),
        get<Application>(),
      )
    }
  }
