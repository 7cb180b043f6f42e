/*
 * Bridges an older keyboard mode and operation-state API onto the shared KeyboardStateManager
 * singleton, so callers of that API keep working. Queries and change requests are converted
 * one-to-one into the manager's enums and delegated, and the answers are converted back. In the
 * other direction, one listener registered at construction receives the manager's mode and
 * operation-state events, converts them, and fans them out to the registered legacy listeners. The
 * adapter keeps no mode or state of its own; the manager holds all of it.
 */
package com.telmelio.ai.domain.keyboard.state

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import com.telmelio.ai.domain.keyboard.service.keyboard.KeyboardMode
import com.telmelio.ai.domain.keyboard.service.keyboard.KeyboardState

/**
 * KeyboardStateAdapter 是旧狀態系統與統一狀態管理器之間的適配器
 * 提供向後兼容性，讓現有代碼可以繼續工作
 */
class KeyboardStateAdapter private constructor() {
    
    companion object {
        private const val TAG = "KeyboardStateAdapter"
        
        @Volatile
        private var INSTANCE: KeyboardStateAdapter? = null
        
        /**
         * Double-checked locking: the outer check avoids locking once the instance exists, and the
         * inner check inside synchronized stops two racing threads from each building an instance
         * and registering its own forwarding listener.
         */
        fun getInstance(): KeyboardStateAdapter {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: KeyboardStateAdapter().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Fetched once at construction, so this adapter and all other users of the manager read and
     * write the same state.
     */
    private val stateManager = KeyboardStateManager.getInstance()
    /**
     * A set, so adding the same listener twice has no effect. Iteration walks a snapshot, so a
     * listener may add or remove listeners while it is being notified without an exception.
     */
    private val legacyStateListeners = CopyOnWriteArraySet<LegacyStateChangeListener>()
    
    /**
     * 舊狀態系統的監聽器接口，保持與原有API兼容
     */
    interface LegacyStateChangeListener {
        fun onModeChanged(newMode: KeyboardMode)
        fun onOperationStateChanged(newState: KeyboardState)
    }
    
    /**
     * The forwarding listener is added exactly once per adapter and is never removed, so it lives
     * as long as the manager holds it.
     */
    init {
        // 監聽狀態管理器的變更事件，並轉發給舊系統的監聽器
        stateManager.addStateChangeListener(object : KeyboardStateManager.StateChangeListener {
            // The old mode is dropped because the legacy callback only takes the new one.
            override fun onModeChanged(oldMode: KeyboardStateManager.KeyboardMode, newMode: KeyboardStateManager.KeyboardMode) {
                val legacyNewMode = convertToLegacyMode(newMode)
                legacyStateListeners.forEach { listener ->
                    try {
                        listener.onModeChanged(legacyNewMode)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error notifying legacy mode change listener", e)
                    }
                }
            }
            
            override fun onOperationStateChanged(oldState: KeyboardStateManager.OperationState, newState: KeyboardStateManager.OperationState) {
                val legacyNewState = convertToLegacyState(newState)
                legacyStateListeners.forEach { listener ->
                    try {
                        listener.onOperationStateChanged(legacyNewState)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error notifying legacy operation state change listener", e)
                    }
                }
            }
            
            // Whole-state events have no legacy counterpart and are deliberately ignored.
            override fun onStateChanged(oldState: KeyboardStateManager.KeyboardState, newState: KeyboardStateManager.KeyboardState) {
                // 新系統特有的狀態變更，舊系統不需要處理
            }
        })
    }
    
    // Legacy API - 保持與原有代碼兼容
    
    /**
     * 獲取當前鍵盤模式（舊API兼容）
     */
    fun getCurrentMode(): KeyboardMode {
        return convertToLegacyMode(stateManager.getCurrentMode())
    }
    
    /**
     * 獲取當前操作狀態（舊API兼容）
     */
    fun getCurrentOperationState(): KeyboardState {
        return convertToLegacyState(stateManager.getCurrentOperationState())
    }
    
    /**
     * 改變鍵盤模式（舊API兼容）
     */
    fun changeMode(newMode: KeyboardMode): Boolean {
        // Example: NUMBERS maps to the manager's NUMBERS, and the manager's Boolean answer is
        // returned unchanged; the adapter adds no checks of its own.
        val stateManagerMode = convertFromLegacyMode(newMode)
        return stateManager.changeMode(stateManagerMode)
    }
    
    /**
     * 改變操作狀態（舊API兼容）
     */
    fun changeOperationState(newState: KeyboardState): Boolean {
        val stateManagerState = convertFromLegacyState(newState)
        return stateManager.changeOperationState(stateManagerState)
    }
    
    /**
     * 檢查是否處於特定模式（舊API兼容）
     */
    fun isInMode(mode: KeyboardMode): Boolean {
        val stateManagerMode = convertFromLegacyMode(mode)
        return stateManager.isInMode(stateManagerMode)
    }
    
    /**
     * 檢查是否處於特定操作狀態（舊API兼容）
     */
    fun isInOperationState(state: KeyboardState): Boolean {
        val stateManagerState = convertFromLegacyState(state)
        return stateManager.isInOperationState(stateManagerState)
    }
    
    /**
     * 檢查是否準備好接受輸入（舊API兼容）
     */
    fun isReadyForInput(): Boolean {
        // Needs no conversion because the manager already answers with a plain Boolean.
        return stateManager.isReadyForInput()
    }
    
    /**
     * 檢查是否正在處理中（舊API兼容）
     */
    fun isProcessing(): Boolean {
        return stateManager.isProcessing()
    }
    
    /**
     * 重置到初始狀態（舊API兼容）
     */
    fun reset() {
        stateManager.reset()
    }
    
    /**
     * 添加舊系統的狀態變更監聽器
     */
    fun addLegacyStateListener(listener: LegacyStateChangeListener) {
        legacyStateListeners.add(listener)
    }
    
    /**
     * 移除舊系統的狀態變更監聽器
     */
    fun removeLegacyStateListener(listener: LegacyStateChangeListener) {
        // Removing a listener that was never added does nothing.
        legacyStateListeners.remove(listener)
    }
    
    // 私有轉換方法
    
    private fun convertToLegacyMode(newMode: KeyboardStateManager.KeyboardMode): KeyboardMode {
        // A when expression over an enum must be exhaustive, so adding a constant to either enum
        // breaks the build until the constant is mapped here and in convertFromLegacyMode.
        return when (newMode) {
            KeyboardStateManager.KeyboardMode.VOICE -> KeyboardMode.VOICE
            KeyboardStateManager.KeyboardMode.COMMAND -> KeyboardMode.COMMAND
            KeyboardStateManager.KeyboardMode.QWERTY -> KeyboardMode.QWERTY
            KeyboardStateManager.KeyboardMode.NUMBERS -> KeyboardMode.NUMBERS
            KeyboardStateManager.KeyboardMode.SYMBOLS -> KeyboardMode.SYMBOLS
        }
    }
    
    private fun convertFromLegacyMode(legacyMode: KeyboardMode): KeyboardStateManager.KeyboardMode {
        return when (legacyMode) {
            KeyboardMode.VOICE -> KeyboardStateManager.KeyboardMode.VOICE
            KeyboardMode.COMMAND -> KeyboardStateManager.KeyboardMode.COMMAND
            KeyboardMode.QWERTY -> KeyboardStateManager.KeyboardMode.QWERTY
            KeyboardMode.NUMBERS -> KeyboardStateManager.KeyboardMode.NUMBERS
            KeyboardMode.SYMBOLS -> KeyboardStateManager.KeyboardMode.SYMBOLS
        }
    }
    
    /**
     * Pairs with convertFromLegacyState by identical names, so a round trip returns the same
     * constant.
     */
    private fun convertToLegacyState(newState: KeyboardStateManager.OperationState): KeyboardState {
        return when (newState) {
            KeyboardStateManager.OperationState.IDLE -> KeyboardState.IDLE
            KeyboardStateManager.OperationState.RECORDING -> KeyboardState.RECORDING
            KeyboardStateManager.OperationState.REFINING -> KeyboardState.REFINING
            KeyboardStateManager.OperationState.REWRITING -> KeyboardState.REWRITING
            KeyboardStateManager.OperationState.ERROR -> KeyboardState.ERROR
        }
    }
    
    private fun convertFromLegacyState(legacyState: KeyboardState): KeyboardStateManager.OperationState {
        return when (legacyState) {
            KeyboardState.IDLE -> KeyboardStateManager.OperationState.IDLE
            KeyboardState.RECORDING -> KeyboardStateManager.OperationState.RECORDING
            KeyboardState.REFINING -> KeyboardStateManager.OperationState.REFINING
            KeyboardState.REWRITING -> KeyboardStateManager.OperationState.REWRITING
            KeyboardState.ERROR -> KeyboardStateManager.OperationState.ERROR
        }
    }
    
    /**
     * 獲取調試信息
     */
    fun getDebugInfo(): String {
        // Mode and state are fetched by separate calls to the manager, so a change made between
        // those calls shows up in only one of them.
        return "Legacy Mode: ${getCurrentMode()}, " +
               "Legacy State: ${getCurrentOperationState()}, " +
               "StateManager Info: ${stateManager.getStateInfo()}"
    }
}
