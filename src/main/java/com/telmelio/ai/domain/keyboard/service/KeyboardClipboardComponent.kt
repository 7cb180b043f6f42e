/*
 * Drives a clipboard preview strip inside the keyboard. initialize looks up the views under a root
 * view and registers a listener with ClipboardUtil. Each reported change is shown only when
 * GlobalClipboardStateManager.shouldShowClipboard returns true. Tapping the preview text marks it
 * used with the state manager, passes it to onClipboardTextClick and fades the strip out; the
 * close button records a dismissal and fires onClipboardClosed; the copy button hands the shown
 * text back to ClipboardUtil. cleanup must follow initialize to unregister the listener and drop
 * the view references, and every step catches and only logs exceptions.
 */
package com.telmelio.ai.domain.keyboard.service

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.telmelio.ai.R
import com.telmelio.ai.utils.ClipboardUtil

/**
 * 键盘剪贴板组件
 * 负责管理键盘顶部的剪贴板预览功能
 */
class KeyboardClipboardComponent {
    private val TAG = "KeyboardClipboardComponent"
    
    // 核心组件
    private var context: Context? = null
    /**
     * These view fields stay null until initialize and again after cleanup, and any of them is
     * null if the layout lacks its id, so every use goes through a safe call.
     */
    private var clipboardHeaderContainer: View? = null
    private var clipboardPreviewContainer: LinearLayout? = null
    private var clipboardPreviewText: TextView? = null
    private var btnClipboardCopy: ImageButton? = null
    private var btnClipboardClose: ImageButton? = null
    
    
    // 监听器
    private var clipboardListener: ClipboardUtil.ClipboardChangeListener? = null
    
    // 回调接口
    var onClipboardTextClick: ((String) -> Unit)? = null
    /**
     * Both callbacks are invoked from click listeners, so they run on the main thread; cleanup
     * sets them back to null.
     */
    var onClipboardClosed: (() -> Unit)? = null
    
    /**
     * 初始化组件
     */
    fun initialize(rootView: View, context: Context) {
        // An exception partway through is only logged, which can leave some views found but no
        // listeners set.
        try {
            // Kept only for the copy button, which needs a Context; once cleanup clears it, copy
            // clicks do nothing.
            this.context = context
            
            // 初始化视图组件
            clipboardHeaderContainer = rootView.findViewById(R.id.clipboard_header_container)
            // Only this container is checked below; the other views may be missing and are
            // tolerated by their null-safe uses.
            clipboardPreviewContainer = rootView.findViewById(R.id.toolbar_clipboard_preview_container)
            clipboardPreviewText = rootView.findViewById(R.id.toolbar_clipboard_preview_text)
            btnClipboardCopy = rootView.findViewById(R.id.toolbar_btn_clipboard_copy)
            btnClipboardClose = rootView.findViewById(R.id.toolbar_btn_clipboard_close)
            
            // 检查关键组件是否存在
            if (clipboardPreviewContainer == null) {
                Log.w(TAG, "Clipboard components not found in layout")
                // Returning here leaves no clipboard listener and no click listeners, so the
                // component stays inert.
                return
            }
            
            // 设置剪贴板监听
            setupClipboardMonitoring(context)
            
            // 设置点击监听器
            setupClickListeners()
            
            Log.d(TAG, "Clipboard component initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing clipboard component", e)
        }
    }
    
    /**
     * 设置剪贴板监听
     */
    private fun setupClipboardMonitoring(context: Context) {
        try {
            // 初始化剪贴板管理器
            ClipboardUtil.initialize(context)
            
            // 创建剪贴板变化监听器
            clipboardListener = object : ClipboardUtil.ClipboardChangeListener {
                override fun onClipboardChanged(content: String) {
                    Log.d(TAG, "Clipboard changed: ${content.take(50)}...")
                    // The change is applied to the views directly inside this callback, with no
                    // hand-off to another thread.
                    handleClipboardChange(content)
                }
            }
            
            // 添加监听器
            clipboardListener?.let { listener ->
                ClipboardUtil.addClipboardListener(listener)
            }
            
            Log.d(TAG, "Clipboard monitoring set up successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up clipboard monitoring", e)
        }
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        try {
            // 复制按钮
            btnClipboardCopy?.setOnClickListener {
                // This reads the text shown in the preview, not the system clipboard; empty text
                // or a cleared context makes the click a no-op.
                val content = clipboardPreviewText?.text?.toString() ?: ""
                if (content.isNotEmpty() && context != null) {
                    Log.d(TAG, "Copy button clicked, copying: ${content.take(30)}...")
                    // The null check just above guards the !!.
                    ClipboardUtil.copyToClipboard(context!!, content, false)
                }
            }
            
            // 点击预览部分插入文本
            clipboardPreviewText?.setOnClickListener {
                // Unlike the copy button, there is no emptiness check here, so an empty preview
                // still reaches the state manager and the callback.
                val content = clipboardPreviewText?.text?.toString() ?: ""
                Log.d(TAG, "Clipboard text clicked, content: ${content.take(30)}...")
                
                // 使用全局状态管理器标记已使用
                GlobalClipboardStateManager.useClipboard(content)
                
                // 触发回调
                onClipboardTextClick?.invoke(content)
                
                // 隐藏预览栏
                hideClipboardPreview()
            }
            
            // 点击关闭按钮
            btnClipboardClose?.setOnClickListener {
                Log.d(TAG, "Clipboard close button clicked")
                
                // 标记剪贴板已关闭
                val content = clipboardPreviewText?.text?.toString() ?: ""
                // A dismissal is recorded only for non-empty text, but hiding and the callback
                // happen either way.
                if (content.isNotEmpty()) {
                    GlobalClipboardStateManager.dismissClipboard(content)
                }
                
                // 隐藏预览（保留系统剪贴板）
                clearClipboardAndHide()
                
                // 触发关闭回调
                onClipboardClosed?.invoke()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up click listeners", e)
        }
    }
    
    /**
     * 处理剪贴板变化
     */
    private fun handleClipboardChange(content: String) {
        try {
            // 检查是否应该显示
            if (GlobalClipboardStateManager.shouldShowClipboard(content)) {
                // When the state manager says no, the change is ignored and the current preview is
                // left exactly as it was.
                showClipboardPreview(content)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling clipboard change", e)
        }
    }
    
    /**
     * 显示剪贴板预览
     */
    private fun showClipboardPreview(content: String) {
        try {
            // The text is replaced even when the strip is already visible, so a newer clip
            // overwrites the old one without replaying the fade.
            clipboardPreviewText?.text = content
            
            clipboardPreviewContainer?.let { container ->
                if (container.visibility != View.VISIBLE) {
                    // The fade-in runs only on a hidden-to-visible transition: alpha is reset to
                    // 0, then animated to 1 over 300 ms.
                    container.visibility = View.VISIBLE
                    
                    // 显示动画
                    container.alpha = 0f
                    container.animate().alpha(1f).setDuration(300).start()
                }
            }
            
            Log.d(TAG, "Clipboard preview shown: ${content.take(30)}...")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error showing clipboard preview", e)
        }
    }
    
    /**
     * 隐藏剪贴板预览
     */
    private fun hideClipboardPreview() {
        try {
            clipboardPreviewContainer?.let { container ->
                if (container.visibility == View.VISIBLE) {
                    // 隐藏动画
                    container.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            // Visibility becomes GONE only when the 200 ms fade ends, so
                            // isClipboardVisible still reports true while the strip is fading out.
                            container.visibility = View.GONE
                        }
                        .start()
                }
            }
            
            Log.d(TAG, "Clipboard preview hidden")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error hiding clipboard preview", e)
        }
    }
    
    /**
     * 隐藏剪贴板预览（保留系统剪贴板）
     */
    private fun clearClipboardAndHide() {
        try {
            // 只隐藏剪贴板预览，不清空系统剪贴板
            hideClipboardPreview()
            
            Log.d(TAG, "Clipboard preview hidden (system clipboard preserved)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error hiding clipboard preview", e)
        }
    }
    
    /**
     * 手动显示剪贴板内容
     */
    fun showClipboard(content: String) {
        // Public entry points that skip shouldShowClipboard and show or hide the strip directly.
        showClipboardPreview(content)
    }
    
    /**
     * 手动隐藏剪贴板
     */
    fun hideClipboard() {
        hideClipboardPreview()
    }
    
    /**
     * 检查剪贴板是否可见
     */
    fun isClipboardVisible(): Boolean {
        // False before initialize, after cleanup, or when the layout had no container.
        return clipboardPreviewContainer?.visibility == View.VISIBLE
    }
    
    /**
     * 获取当前剪贴板内容（来自全局状态管理器）
     */
    fun getCurrentClipboardContent(): String {
        return GlobalClipboardStateManager.getCurrentClipboardContent()
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // The listener is removed first, so no later clipboard change can reach the view fields
        // being nulled below.
        try {
            // 移除监听器
            clipboardListener?.let { listener ->
                ClipboardUtil.removeClipboardListener(listener)
            }
            clipboardListener = null
            
            // 清空引用
            context = null
            clipboardHeaderContainer = null
            clipboardPreviewContainer = null
            clipboardPreviewText = null
            btnClipboardCopy = null
            btnClipboardClose = null
            
            // 清空回调
            onClipboardTextClick = null
            onClipboardClosed = null
            
            Log.d(TAG, "Clipboard component cleaned up")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up clipboard component", e)
        }
    }
}
