/*
 * Runs the view models behind the evaluation and the Me dashboards, with a user signed in before
 * each test and each view model resolved from Koin. The short evaluation test starts
 * GodNodeService and sends its progress broadcast by hand. The full run connects two sources
 * through the OAuth callback and syncs their data into ChunksDB. It also puts a model directory in
 * place and creates the recorded service so it can score the answers. The campaign and dashboard
 * tests check tab filtering, the refresh callback and the MMKV cache that a second instance reads.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.AppRule
import com.telmelio.ai.data.Chunk
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.service.GodNodeService
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.waitUntil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The evaluation run's service and progress, campaigns and the Me dashboard. */
@RunWith(RobolectricTestRunner::class)
class EvaluationAndDashboardsTest {
    @get:Rule
    val app = AppRule()
    private val koin get() = GlobalContext.get()
    /**
     * Getters, so each use reads the application and Koin context that are current for the running
     * test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signedIn() {
        signIn()
    }

    @Test
    fun evaluationStartsTheServiceAndCompletesWithItsProgress() {
        val evaluation = koin.get<AIEvaluationViewModel>()
        evaluation.startGodNodeService()
        // Robolectric only records the start; the service is not created here, so its progress is
        // sent by hand below.
        assertEquals(GodNodeService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        assertEquals(GodNodeRunStatus.RUNNING, evaluation.uiState.value.runStatus)

        // progress equal to total (3 of 3) is what the run waits on to move from RUNNING to
        // COMPLETED.
        val progress = Intent("com.telmelio.ai.PROCESSING_STATUS").putExtra("progress", 3).putExtra("total", 3)
        LocalBroadcastManager.getInstance(context).sendBroadcast(progress)
        waitUntil { evaluation.uiState.value.runStatus == GodNodeRunStatus.COMPLETED }
    }

    /** Connects [ids] as the connector list does, with the OAuth page's callback; each then syncs its data. */
    private fun connect(vararg ids: String) {
        val connectors = koin.get<DataConnectorViewModel>()
        connectors.fetchDataConnectors()
        waitUntil { connectors.uiState.value.accounts.isNotEmpty() && !connectors.uiState.value.isLoading }
        // With security_modal_dont_remind stored, authUri is read straight after the click, with
        // no modal to dismiss.
        MMKVManager.saveKV("security_modal_dont_remind", "true")
        for (id in ids) {
            // The second argument is inferred as NavigationManager from handleAccountClick's
            // signature.
            connectors.handleAccountClick(connectors.uiState.value.accounts.first { it.id == id }, koin.get())
            connectors.handleAuthCallback(Uri.parse(StandIns.authorize(connectors.uiState.value.authUri.toString())))
            waitUntil { connectors.uiState.value.accounts.first { it.id == id }.status == AccountStatus.ACTIVE }
        }
    }

    @Test
    fun theDevicesAnswersAreSubmittedAndScoredOutOf100() {
        connect("Gmail", "GoogleCalendar")
        val chunks = koin.get<ChunksDB>()
        // The stand-in's 24 mails and 10 events are synced
        waitUntil { chunks.getAllChunks().groupingBy { it.source }.eachCount() == mapOf("Gmail" to 24, "GoogleCalendar" to 10) }
        // A ride 10 days ago that the server does not know: the device's ride count (Daily Life) is wrong
        chunks.addChunk(Chunk(source = "Gmail", label = listOf("ride_receipt"), timestamp = (System.currentTimeMillis() - 864_000_000L).toString()))
        // A directory holding a config.json is put where getDownloadedFile points for this model
        // name, so the run finds it in place.
        val modelDir = ModelDownloadManager.getInstance(context).getDownloadedFile("taobao-mnn/Qwen2.5-0.5B-Instruct-MNN")
        modelDir.mkdirs()
        File(modelDir, "config.json").writeText("{}")

        koin.get<MyAIViewModel>().fetchQuestions()
        // Waits for fetchQuestions to store mmkv_key_session_id before the service is started.
        waitUntil { !MMKVManager.getV("mmkv_key_session_id").isNullOrEmpty() }
        val evaluation = koin.get<AIEvaluationViewModel>()
        evaluation.startGodNodeService()
        // The service is built from the recorded start intent and created, so it does the work the
        // recorded start alone does not.
        val service = Robolectric.buildService(GodNodeService::class.java, shadowOf(context).nextStartedService).create()
        // Results are reloaded on every poll until lastUpdated is no longer empty.
        waitUntil { evaluation.loadEvaluationResults(); evaluation.uiState.value.lastUpdated.isNotEmpty() }
        // The service is destroyed once results are in, so it does not outlive the test.
        service.destroy()

        // Right answers count (Productivity holds the next 30 days' events), the wrong ride count does not,
        // and the score is the mean of the categories, all asked here
        val scores = evaluation.uiState.value.categoryResults.associate { it.name to it.score }
        assertEquals(100, scores["Social"])
        assertEquals(100, scores["Productivity"])
        assertEquals(66, scores["Daily Life"])
        // With only these three categories, (100 + 100 + 66) / 3 = 88.67, which toInt truncates to
        // 88.
        assertEquals(scores.values.average().toInt(), evaluation.uiState.value.score)
    }

    @Test
    fun cachedResultsWithoutStatusStillLoad() {
        // The cached JSON has no status field, and score, last_updated and category_result must
        // still load from it.
        MMKVManager.saveKV("cache_key_ai_info", """{"score":88,"rank":12.5,"last_updated":"2026-01-02","category_result":[{"name":"Web3","score":7}]}""")
        // The state is read with no wait, so the cache must already be applied when the view model
        // is created.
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
        // Latest must hold only active or coming campaigns and Past only expired ones, and their
        // sizes must add up to the whole list, so the two tabs together cover every campaign.
        assertEquals(campaigns.uiState.value.campaigns.size, latest.size + past.size)
    }

    @Test
    fun refreshCompletesOnceTheListIsLoadedAgain() {
        val campaigns = koin.get<CampaignViewModel>()
        waitUntil { campaigns.uiState.value.campaigns.isNotEmpty() && !campaigns.uiState.value.isLoading }
        val loaded = campaigns.uiState.value.campaigns.size
        // Starts at -1, so a completion that sees an empty list (0) can be told apart from no
        // completion at all.
        val shownAtCompletion = AtomicInteger(-1)
        campaigns.refreshCampaigns { shownAtCompletion.set(campaigns.uiState.value.campaigns.size) }
        waitUntil { shownAtCompletion.get() >= 0 }
        // The callback must run after the reloaded list is back in state, not while it is still
        // empty.
        assertEquals(loaded, shownAtCompletion.get())
    }

    @Test
    fun dashboardIsFetchedCachedAndItsCacheKeepsTheServerValues() {
        val dashboard = koin.get<MeDashboardViewModel>()
        waitUntil { dashboard.uiState.value.dashboardData != null && !dashboard.uiState.value.isLoading }
        val fetched = dashboard.uiState.value.dashboardData!!
        assertTrue(MMKVManager.getV("me_dashboard_cache")!!.isNotEmpty())

        // A second instance takes its data from me_dashboard_cache, and its hipinPoints must equal
        // the fetched value.
        val cached = koin.get<MeDashboardViewModel>().uiState.value.dashboardData!!
        assertEquals(fetched.hipinPoints, cached.hipinPoints)
    }
}
