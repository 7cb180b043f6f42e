/*
 * Tests MeViewModel and MeTaskListViewModel with a user freshly signed in before each test, whose
 * signIn result is kept for signing in again. Each action goes through a view model with a success
 * callback or state the test polls. The result is then checked in UserInfoManager or MMKV, or read
 * back by a new view model instance from Koin.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.AppRule
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.UserInfoManager
import com.telmelio.ai.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me page (profile, account, avatar, referral, wallet balance) and the tasks of the week. */
@RunWith(RobolectricTestRunner::class)
class MeViewModelTest {
    @get:Rule
    val app = AppRule()
    private val koin get() = GlobalContext.get()

    /**
     * Holds what signIn returned, which the account-deletion test passes back to signIn after the
     * account is gone.
     */
    private lateinit var user: String

    @Before
    fun signedIn() {
        user = signIn()
    }

    @Test
    fun updatedNicknameIsReadBackFromTheServer() {
        var saved = false
        koin.get<MeViewModel>().updateProfile(nickname = "Ada Q", onSuccess = { saved = true })
        waitUntil { saved }
        assertEquals("Ada Q", UserInfoManager.getNickname())

        val me = koin.get<MeViewModel>()
        me.refreshProfile()
        waitUntil { me.uiState.value.nickname == "Ada Q" }
        // A non-zero userId shows the refresh loaded a profile.
        assertTrue(me.uiState.value.userId != 0L)
    }

    @Test
    fun deleteAccountDeletesItAndSignsOut() {
        val me = koin.get<MeViewModel>()
        me.refreshProfile()
        waitUntil { me.uiState.value.userId != 0L }
        me.deleteAccount()
        waitUntil { MMKVManager.getVallanixAccessToken().isNullOrEmpty() }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK has to be set, so the login screen replaces the whole task
        // rather than sitting on top of it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        signIn(user)
        val again = koin.get<MeViewModel>()
        again.refreshProfile()
        waitUntil { again.uiState.value.userId != 0L }
        // Signing in with the same value after deletion must give an account with a different id
        // from the deleted one.
        assertNotEquals(me.uiState.value.userId, again.uiState.value.userId)
    }

    @Test
    fun uploadedAvatarIsShownAndKept() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = File(app.cacheDir, "images/avatar.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val me = koin.get<MeViewModel>()
        var url: String? = null
        // The authority must match a FileProvider declared in the app's manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(app, "com.telmelio.ai.fileprovider", file)
        // What the photo picker's provider would give to read (Robolectric opens no provider files)
        shadowOf(app.contentResolver).registerInputStream(uri, file.inputStream())
        // uploadAvatar reads the image through the content resolver, which answers with the stream
        // registered above.
        me.uploadAvatar(uri, onSuccess = { url = it })
        waitUntil { url != null }
        assertEquals(url, me.uiState.value.avatar)
        assertEquals(url, UserInfoManager.getAvatarUrl())
    }

    @Test
    fun referrerCodeIsSetAndTheReferralInfoShowsIt() {
        signIn()
        val inviterCode = UserInfoManager.getInviteCode()
        // The first signIn creates the inviter whose code is read; the second switches to a new
        // user who enters it.
        signIn()
        val me = koin.get<MeViewModel>()
        // Spaces are put around the code, so the submit succeeds only if they are tolerated.
        me.updateReferrerCodeInput(" $inviterCode ")
        me.toggleReferrerCodeModal(true)
        me.submitReferrerCode()
        // Success shows as the modal closing and isInvited turning true.
        waitUntil { !me.showReferrerCodeModal.value && me.uiState.value.isInvited }
    }

    @Test
    fun walletBalanceShowsUsdcAndAtMostThreeTokens() {
        // A wallet address is stored under privy_wallet_address before loadWalletAssets is called.
        MMKVManager.saveKV("privy_wallet_address", "0x00000000000000000000000000000000000000a1")
        val me = koin.get<MeViewModel>()
        me.loadWalletAssets()
        waitUntil { me.uiState.value.walletTokens.isNotEmpty() }
        val tokens = me.uiState.value.walletTokens
        // At most three tokens are kept, and USDC must be among them.
        assertTrue(tokens.size <= 3 && tokens.any { it.symbol == "USDC" })
        assertTrue(me.uiState.value.walletTotalBalance.startsWith("$"))
    }

    @Test
    fun claimedTaskIsCountedAsCompleted() {
        var saved = false
        // The nickname is saved first, so that the Set your nickname task can be claimed.
        koin.get<MeViewModel>().updateProfile(nickname = "Ada Q", onSuccess = { saved = true })
        waitUntil { saved }
        val tasks = koin.get<MeTaskListViewModel>()
        tasks.loadTaskList()
        waitUntil { tasks.uiState.value.taskListResponse != null }
        val before = tasks.uiState.value.taskListResponse!!
        val nicknameTask = before.tasks.first { it.title == "Set your nickname" }
        var claimed: Boolean? = null
        tasks.checkAndClaimTask(nicknameTask.id) { claimed = it }
        waitUntil { claimed != null }
        assertTrue(claimed!!)
        // A successful claim raises completedTask by exactly one in the list held in state.
        assertEquals(before.completedTask + 1, tasks.uiState.value.taskListResponse!!.completedTask)
    }

    @Test
    fun claimAnswersEvenBeforeTheListIsLoaded() {
        var claimed: Boolean? = null
        // A claim made before any list was loaded must still call back, with either result.
        koin.get<MeTaskListViewModel>().checkAndClaimTask(1) { claimed = it }
        waitUntil { claimed != null }
    }
}
