/*
 * Runs MyAIViewModel against the app's own Koin graph after a fresh sign-in, covering PIN ID
 * creation, a question round from fetch to submitted score, the unlocked-item arithmetic and the
 * model download. Each test drives the view model through its public calls, then polls uiState
 * until the asynchronous work has settled before it asserts.
 */
package com.telmelio.ai.viewmodel

import com.telmelio.ai.AppRule
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** My AI (and the model download) through the view models HIPINApplication's Koin builds. */
@RunWith(RobolectricTestRunner::class)
class MyAIViewModelTest {
    @get:Rule
    val app = AppRule()
    /**
     * This is a getter, so GlobalContext is read on each use after the rule has run, not while the
     * test instance is being built.
     */
    private val koin get() = GlobalContext.get()

    @Before
    fun signedIn() {
        signIn()
    }

    @Test
    fun createdPinIdIsShownCachedAndKeptByTheServer() {
        val vm = koin.get<MyAIViewModel>()
        vm.loadAIInfo()
        waitUntil { vm.uiState.value.idInfo != null }
        assertTrue(vm.uiState.value.idInfo!!.canCreatePINID)

        vm.handleCreatePINID()
        // Creation waits with delay(), so the looper clock must move on. The wait ends once pinId
        // is non-empty and the creating flag is cleared.
        waitWithClock { vm.uiState.value.idInfo?.pinId?.isNotEmpty() == true && !vm.uiState.value.isCreatingPinId }
        val pinId = vm.uiState.value.idInfo!!.pinId
        assertFalse(vm.uiState.value.idInfo!!.canCreatePINID)
        assertTrue(MMKVManager.getV("cache_key_ai_info")!!.contains(pinId))

        val again = koin.get<MyAIViewModel>()
        again.loadAIInfo()
        // Waiting for loading to end makes the pinId compared next come from the finished load,
        // not from an earlier state.
        waitUntil { again.uiState.value.idInfo?.canCreatePINID == false && !again.uiState.value.isLoading }
        assertEquals(pinId, again.uiState.value.idInfo!!.pinId)
    }

    @Test
    fun fetchedQuestionsAreStoredAndTheSubmittedScoreReachesTheResults() {
        val vm = koin.get<MyAIViewModel>()
        vm.fetchQuestions()
        waitUntil { vm.uiState.value.godNodeRunStatus == GodNodeRunStatus.RUNNING }
        assertTrue(koin.get<QAItemDB>().getAllQAItems().isNotEmpty())
        // Fetching leaves a session id in MMKV; the check after submitting expects it to be gone.
        assertTrue(!MMKVManager.getV("mmkv_key_session_id").isNullOrEmpty())

        vm.submitGodNodeAnswers()
        waitUntil { vm.uiState.value.godNodeRunStatus == GodNodeRunStatus.COMPLETED }
        assertTrue(MMKVManager.getV("mmkv_key_session_id").isNullOrEmpty())
        // The evaluation view model is read straight from its uiState, with no call of its own. It
        // must show the same score, category results and time as this one.
        val results = koin.get<AIEvaluationViewModel>().uiState.value
        assertEquals(vm.uiState.value.score, results.score)
        assertEquals(vm.uiState.value.categoryResults, results.categoryResults)
        assertEquals(vm.uiState.value.lastUpdated, results.lastUpdated)
    }

    @Test
    fun unlockedCountAndProgressCountUnlockedItems() {
        val vm = koin.get<MyAIViewModel>()
        fun item(unlock: Int) = CategoryData("t", "n", 1, "", 1, unlock, "", "", "", "")
        val items = listOf(item(1), item(0), item(1), item(1))
        // The sixth argument is the unlock flag. Flags 1, 0, 1, 1 give 3 unlocked of 4, and 3/4 is
        // 0.75, which a float holds exactly.
        assertEquals(3, vm.getUnlockedCount(items))
        assertEquals(0.75f, vm.getProgressPercentage(items))
    }

    @Test
    fun modelDownloadInstallsTheModel() {
        val vm = koin.get<MyAIViewModel>()
        assertFalse(vm.checkIfModelInstalled())
        vm.startModelDownload()
        waitUntil { vm.checkIfModelInstalled() }
        assertEquals(1.0, vm.getModelDownloadInfo().progress, 0.0)
    }
}
