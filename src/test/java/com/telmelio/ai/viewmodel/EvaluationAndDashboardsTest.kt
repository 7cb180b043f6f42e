package com.telmelio.ai.viewmodel

import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.AppRule
import com.telmelio.ai.service.GodNodeService
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The evaluation run's service and progress, campaigns (J21) and the Me dashboard (J22). */
@RunWith(RobolectricTestRunner::class)
class EvaluationAndDashboardsTest {
    @get:Rule
    val app = AppRule()
    private val koin get() = GlobalContext.get()
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signedIn() = signIn()

    @Test
    fun evaluationStartsTheServiceAndCompletesWithItsProgress() {
        val evaluation = koin.get<AIEvaluationViewModel>()
        evaluation.startGodNodeService()
        assertEquals(GodNodeService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        assertEquals(GodNodeRunStatus.RUNNING, evaluation.uiState.value.runStatus)

        val progress = Intent("com.telmelio.ai.PROCESSING_STATUS").putExtra("progress", 3).putExtra("total", 3)
        LocalBroadcastManager.getInstance(context).sendBroadcast(progress)
        waitUntil { evaluation.uiState.value.runStatus == GodNodeRunStatus.COMPLETED }
    }

    @Test
    fun cachedResultsWithoutStatusStillLoad() {
        MMKVManager.saveKV("cache_key_ai_info", """{"score":88,"rank":12.5,"last_updated":"2026-01-02","category_result":[{"name":"Web3","score":7}]}""")
        val state = koin.get<AIEvaluationViewModel>().uiState.value
        assertEquals(88, state.score)
        assertEquals("2026-01-02", state.lastUpdated)
        assertEquals(listOf(CategoryResult("Web3", 7)), state.categoryResults)
    }

    @Test
    fun campaignsLoadAndTabsSplitThemByStatus() {
        val campaigns = koin.get<CampaignViewModel>()
        waitUntil { campaigns.uiState.value.campaigns.isNotEmpty() && !campaigns.uiState.value.isLoading }
        val latest = campaigns.getFilteredCampaigns()
        campaigns.selectTab(CampaignTab.PAST)
        val past = campaigns.getFilteredCampaigns()
        assertTrue(latest.all { it.status == "active" || it.status == "coming" })
        assertTrue(past.all { it.status == "expired" })
        assertEquals(campaigns.uiState.value.campaigns.size, latest.size + past.size)
    }

    @Test
    fun dashboardIsFetchedCachedAndItsCacheKeepsTheServerValues() {
        val dashboard = koin.get<MeDashboardViewModel>()
        waitUntil { dashboard.uiState.value.dashboardData != null && !dashboard.uiState.value.isLoading }
        val fetched = dashboard.uiState.value.dashboardData!!
        assertTrue(MMKVManager.getV("me_dashboard_cache")!!.isNotEmpty())

        val cached = koin.get<MeDashboardViewModel>().uiState.value.dashboardData!!
        assertEquals(fetched.hipinPoints, cached.hipinPoints)
    }
}
