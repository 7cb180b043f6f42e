/*
 * Builds a fixed list of five wallet accounts when the ViewModel is created and publishes it as a
 * state flow for the UI. Each account gets an icon looked up by the drawable name wc_ plus its id,
 * falling back to a default drawable, and is ACTIVE or PENDING depending on whether MMKVManager
 * holds an access token for that id. Status changes replace the whole list, so collectors receive
 * a new list value.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telmelio.ai.R
import com.telmelio.ai.ui.me.AccountStatus
import com.telmelio.ai.ui.me.ConnectAccount
import com.telmelio.ai.utils.MMKVManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    
    private val _accounts = MutableStateFlow<List<ConnectAccount>>(emptyList())
    val accounts: StateFlow<List<ConnectAccount>> = _accounts.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    init {
        loadInitialAccounts()
    }
    
    /**
     * 初始化计算单个账户的状态和图标资源。
     *
     * @param id 账户的唯一标识符。
     * @param name 账户的显示名称。
     * @return ConnectAccount 实例。
     */
    private fun initializeAccount(id: String, name: String): ConnectAccount {
        val iconResName = "wc_$id"
        // For example, id metamask looks up drawable wc_metamask; if no such drawable exists, the
        // default one is used.
        val iconResId = getDrawableResourceByName(iconResName) ?: R.drawable.dc_google_calendar
        
        val status = if (MMKVManager.hasAccessToken(id)) {
            AccountStatus.ACTIVE
        } else {
            AccountStatus.PENDING
        }
        
        return ConnectAccount(
            id = id,
            name = name,
            icon = iconResId,
            status = status
        )
    }
    
    /**
     * 动态获取资源ID的辅助函数，找不到时返回 null。
     */
    private fun getDrawableResourceByName(drawableName: String): Int? {
        return try {
            // 使用 getApplication() 来获取 Application Context
            getApplication<Application>().resources.getIdentifier(
                drawableName,
                "drawable",
                getApplication<Application>().packageName
            ).takeIf { it != 0 }
        } catch (e: Exception) {
            null
        }
    }
    
    private fun loadInitialAccounts() {
        // 使用 ViewModel 的私有方法来加载初始数据
        _accounts.value = listOf(
            initializeAccount("metamask", "MetaMask"),
            initializeAccount("coinbase", "Coinbase Wallet"),
            initializeAccount("okxwallet", "OKX Wallet"),
            initializeAccount("trustwallet", "Trust Wallet"),
            initializeAccount("walletconnect", "Wallet Connect")
        )
    }
    
    fun updateAccountStatus(accountId: String, newStatus: AccountStatus) {
        viewModelScope.launch {
            // An unknown id leaves every account as it was, though a new list is still assigned.
            _accounts.value = _accounts.value.map { account ->
                if (account.id == accountId) {
                    account.copy(status = newStatus)
                } else {
                    account
                }
            }
        }
    }
    
    fun isAccountConnected(accountId: String): Boolean {
        // Reads the stored value for the id directly, independent of the status held in the
        // accounts list.
        return MMKVManager.hasK(accountId)
    }
}
