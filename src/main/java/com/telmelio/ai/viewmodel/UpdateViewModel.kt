/*
 * Runs an app-update check and exposes its result to the UI as two state flows: the fetched update
 * details and whether the update dialog is shown. checkForUpdate has to run first, since
 * startUpdate and dismissUpdateDialog act only on the details it stores, and a forced update keeps
 * the dialog shown through both of them.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telmelio.ai.data.UpdateInfo
import com.telmelio.ai.utils.UpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val updateManager = UpdateManager.getInstance(application)
    
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo
    
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog
    
    fun checkForUpdate() {
        viewModelScope.launch {
            val state = updateManager.checkForUpdate()
            // Any other result leaves both flows untouched, so no dialog is raised.
            if (state is UpdateManager.UpdateState.UpdateAvailable) {
                _updateInfo.value = state.updateInfo
                _showUpdateDialog.value = true
            }
        }
    }
    
    fun startUpdate() {
        _updateInfo.value?.let { updateInfo ->
            updateInfo.update_info?.app_store_url?.let { downloadUrl ->
                if (downloadUrl.isNotEmpty()) {
                    updateManager.openDownloadUrl(downloadUrl)
                    // With a forced update the dialog stays shown after the store link opens.
                    if (!updateInfo.force_update) {
                        _showUpdateDialog.value = false
                    }
                }
            }
        }
    }
    
    fun dismissUpdateDialog() {
        _updateInfo.value?.let { updateInfo ->
            if (!updateInfo.force_update) {
                _showUpdateDialog.value = false
            }
        }
    }
}
