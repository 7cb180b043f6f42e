/*
 * Boots the app process: onCreate sets up storage, test-environment settings, the ObjectBox store,
 * Koin dependency injection and the wallet SDK in a fixed order, then raises a shared readiness
 * flag. appModule, declared alongside, tells Koin how to build the databases, sync managers,
 * network and token helpers, navigation, analytics and the ViewModels. Each single is built once,
 * on first request. Each viewModel is built per owner. Components get their Context or Application
 * from the androidContext registration made at startup.
 */
package com.telmelio.ai

import android.app.Application
import android.content.Context
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.data.DataSyncManager
import com.telmelio.ai.data.GmailSyncManager
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.data.SyncItemsDB
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.ui.screens.StakeViewModel
import com.telmelio.ai.utils.AnalyticsManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.TokenManager
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import com.telmelio.ai.viewmodel.AccountDetailViewModel
import com.telmelio.ai.viewmodel.CampaignViewModel
import com.telmelio.ai.viewmodel.DashboardViewModel
import com.telmelio.ai.viewmodel.DataConnectorViewModel
import com.telmelio.ai.viewmodel.MeDashboardViewModel
import com.telmelio.ai.viewmodel.MeTaskListViewModel
import com.telmelio.ai.viewmodel.MeViewModel
import com.telmelio.ai.viewmodel.MyAIViewModel
import com.telmelio.ai.viewmodel.PolymarketViewModel
import com.telmelio.ai.viewmodel.UpdateViewModel
import com.telmelio.ai.viewmodel.WalletViewModel
import com.telmelio.ai.data.ObjectBoxStore
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TestEnvironmentManager
import com.telmelio.ai.wallet.ValtatixWalletManager
import com.valtatix.appkit.client.AppKit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.koin.ksp.generated.defaultModule
import com.telmelio.ai.di.appModule as diAppModule

class HIPINApplication : Application() {

    companion object {
        /**
         * Set first thing in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        /**
         * Mutable only inside the companion; callers see the read-only StateFlow, which stays
         * false until the wallet setup at the end of onCreate has run.
         */
        private val valtatixInitialized = MutableStateFlow(false)

        fun isValtatixInitialized(): StateFlow<Boolean> = valtatixInitialized
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        MMKVManager.initialize(this)
        // Before OkHttpUtil or AppConfig first read their URLs
        TestEnvironmentManager.initialize(this)
        // Opened before Koin starts, so the store is ready before any injected component can be
        // created.
        ObjectBoxStore.init(this)
        startKoin {
            // Registers this Application so the definitions below can resolve get<Context>() and
            // get<Application>().
            androidContext(this@HIPINApplication)
            // Combines the module in this file with the DI package's module (imported under an
            // alias because the names clash) and the KSP-generated default module.
            modules(appModule, diAppModule, defaultModule)
        }
        AppKit.initialize("pinaidemo://wc")
        ValtatixWalletManager.initialize()
        // Set only after both wallet calls have returned, so observers waiting for true know
        // AppKit and the wallet manager are set up.
        valtatixInitialized.value = true
    }
}

// Koin DI for Application
val appModule = module {
    
    // Database singletons
    single { ChunksDB() }
    single { SyncItemsDB() }
    single { QAItemDB() }
    
    // Data sync manager singleton
    single { DataSyncManager(get<Context>()) }
    
    // Gmail sync manager singleton
    single { GmailSyncManager(get<Context>()) }
    
    // OkHttp singleton
    single { OkHttpUtil.getInstance(get<Context>()) }
    
    // TokenManager singleton
    single { TokenManager.getInstance() }
    
    // NavigationManager singleton
    single { NavigationManager() }
    
    // Analytics manager singleton
    single { AnalyticsManager.getInstance() }
    
    // Valtatix wallet manager singleton
    single { ValtatixWalletManager }
    
    // ViewModels
    viewModel { DataConnectorViewModel(get<Application>()) }
    viewModel { DashboardViewModel() }
    viewModel { MeDashboardViewModel() }
    viewModel { CampaignViewModel() }
    viewModel { StakeViewModel() }
    viewModel { MyAIViewModel(get<Application>()) }
    viewModel { UpdateViewModel(get<Application>()) }
    viewModel { AIEvaluationViewModel(get<Application>()) }
    // Declared as single rather than viewModel, so every injector shares one instance that lives
    // for the whole process instead of being tied to one screen's ViewModelStore.
    single { WalletViewModel(get<Application>()) }
    viewModel { MeViewModel(get<Application>()) }
    viewModel { MeTaskListViewModel(get<Application>()) }
    viewModel { AccountDetailViewModel(get<Application>()) }
    viewModel { PolymarketViewModel() }
}
