/*
 * Acts as an input method that builds its view from PinVoiceKeyboard and routes each keyboard
 * callback to TextOperationService edits, EnterKeyManager, a TranscriberManager speech session or
 * a TextRewriter rewrite. onCreate must run before the view is created, because the lateinit
 * textOperations and enterKeyManager are read inside those callbacks. Transcriber results are
 * posted through mainHandler and then either shown as command text or committed as the new tail of
 * the session's running transcript. After undo, redo and a successful rewrite, and whenever the
 * input view starts, the undo and redo button states are refreshed from the shared
 * TextHistoryManager instance.
 */
package com.telmelio.ai.domain.keyboard.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.telmelio.ai.domain.keyboard.service.enter.EnterKeyManager
import com.telmelio.ai.domain.keyboard.service.keyboard.KeyboardMode
import com.telmelio.ai.domain.keyboard.service.keyboard.PinVoiceKeyboard
import com.telmelio.ai.domain.keyboard.service.text.TextOperationService
import com.telmelio.ai.domain.keyboard.speech.TextRewriter
import com.telmelio.ai.domain.keyboard.speech.TranscriberInterface
import com.telmelio.ai.domain.keyboard.speech.TranscriberManager
import com.telmelio.ai.domain.keyboard.state.TextHistoryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "PinVoiceInputService"

/**
 * shouldOfferSwitchingToNextInputMethod and switchToNextInputMethod exist only from API level 28,
 * so both call sites are gated on this value.
 */
private const val IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL = 28

/**
 * The input method: hosts PinVoiceKeyboard and turns its callbacks into edits of the field being
 * typed in, speech sessions and rewrites.
 */
class PinVoiceInputService : InputMethodService() {

    /**
     * One keyboard object serves every view; setup is called again each time createKeyboardView
     * builds a new one.
     */
    private val keyboard = PinVoiceKeyboard()
    private lateinit var textOperations: TextOperationService
    private lateinit var enterKeyManager: EnterKeyManager
    private val textRewriter by lazy { TextRewriter() }
    /**
     * The same instance is passed to TextOperationService, so updateUndoRedo reads the history
     * those edits write to.
     */
    private val history = TextHistoryManager.getInstance()
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Text of the current speech session already committed to the field. */
    private var committedSpeech = ""

    override fun onCreate() {
        super.onCreate()
        TranscriberManager.getInstance().initialize(this)
        textOperations = TextOperationService(this, history)
        enterKeyManager = EnterKeyManager(this)
    }

    override fun onCreateInputView(): View = createKeyboardView()

    /**
     * The switch-IME key is offered only on API 28 and above, and only when the system says to
     * offer it; below 28 the flag is always false.
     */
    private fun createKeyboardView(): View = keyboard.setup(
        layoutInflater,
        Build.VERSION.SDK_INT >= IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL && shouldOfferSwitchingToNextInputMethod(),
        this,
        onStartRecording = ::startSpeech,
        onCancelRecording = ::stopSpeech,
        onStartTranscription = ::stopSpeech,
        onCancelTranscription = ::stopSpeech,
        onDeleteText = { textOperations.deleteText() },
        onClearAllText = { textOperations.clearAllText() },
        onEnter = { enterKeyManager.handleEnterKey() },
        onSpaceBar = { textOperations.insertSpace() },
        onSwitchIme = ::switchIme,
        onOpenSettings = ::openSettings,
        onStartRewrite = ::startRewrite,
        onCharacterInput = { textOperations.inputCharacter(it) },
        onSwitchKeyboardMode = ::switchKeyboardMode,
        onInsertText = { textOperations.insertText(it) },
        onGetInputContext = {
            textOperations.getInputContextInfo().copy(
                appName = currentInputEditorInfo?.packageName?.let { textRewriter.getCurrentAppInfo(this, it).first } ?: "",
                packageName = currentInputEditorInfo?.packageName ?: "",
                clipboardText = GlobalClipboardStateManager.getCurrentClipboardContent()
            )
        },
        onRealtimeTranscriptionToggle = { on -> if (on) startSpeech() else stopSpeech() },
        onUndo = { textOperations.performUndo(); updateUndoRedo() },
        onRedo = { textOperations.performRedo(); updateUndoRedo() },
        onCheckInputFieldEmpty = { currentInputConnection?.let { textOperations.getAllTextFromInputField(it).isEmpty() } ?: true }
    )

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        enterKeyManager.onStartInput(attribute, restarting)
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        keyboard.updateEnterKey(info)
        // Re-entering voice mode on a new field gets the keyboard's voice-mode setup again.
        if (keyboard.currentMode == KeyboardMode.VOICE) keyboard.onVoiceModeShown()
        updateUndoRedo()
    }

    override fun onFinishInput() {
        super.onFinishInput()
        enterKeyManager.onFinishInput()
        // The keyboard's realtime toggle is reset quietly and the transcriber is stopped, so
        // leaving a field ends any speech session.
        keyboard.resetRealtimeTranscriptionQuiet()
        TranscriberManager.getInstance().stopTranscription()
    }

    override fun onDestroy() {
        textRewriter.cancel()
        keyboard.cleanup()
        TranscriberManager.getInstance().release()
        enterKeyManager.destroy()
        super.onDestroy()
    }

    /** Mode changes take effect on a new view: the keyboard re-inflates for its new mode. */
    private fun switchKeyboardMode(mode: KeyboardMode) {
        keyboard.switchMode(mode)
        // A mode change replaces the whole input view, so the enter key has to be reapplied to the
        // fresh view for the current field.
        setInputView(createKeyboardView())
        currentInputEditorInfo?.let(keyboard::updateEnterKey)
    }

    private fun startSpeech() {
        // Without microphone permission, a permission activity is launched and the method returns
        // without starting a session; NEW_TASK is needed because this starts from a service.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            startActivity(
                Intent(this, VoiceInputPermissionActivity::class.java)
                    .setAction(VoiceInputPermissionActivity.ACTION_REQUEST_PERMISSIONS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            keyboard.showError("Microphone permission required")
            return
        }
        // This is reset per session so that onSpeech diffs against nothing from an earlier
        // session.
        committedSpeech = ""
        // The mode is captured at start, so switching modes mid-session does not change how this
        // session's results are routed.
        val mode = keyboard.currentMode
        TranscriberManager.getInstance().startTranscription(
            { text, isFinal -> mainHandler.post { onSpeech(text, isFinal, mode) } },
            { error -> mainHandler.post { keyboard.resetRealtimeTranscriptionQuiet(); keyboard.showError(error) } },
            { connecting -> keyboard.updateTranscriptionConnectionStatus(connecting) }
        )
    }

    private fun stopSpeech() = TranscriberManager.getInstance().stopTranscription()

    /**
     * In a session started in command mode the words are the instruction, even after Cancel;
     * otherwise a final result is typed, less what this session already typed (results carry the
     * whole session's text).
     */
    private fun onSpeech(text: String, isFinal: Boolean, mode: KeyboardMode) {
        if (mode == KeyboardMode.COMMAND) return keyboard.updateCommandTranscription(text)
        keyboard.updateTranscriptionPreview(text)
        if (!isFinal) return
        // If committedSpeech is "hello" and the final text is "hello world", only " world" is
        // committed; if the final text no longer starts with what was committed, the whole text is
        // committed again.
        val fresh = if (text.startsWith(committedSpeech)) text.substring(committedSpeech.length) else text
        if (fresh.isNotBlank()) textOperations.commitVoiceInput(fresh)
        // This advances even when the new part was blank, so the next final result is diffed
        // against this one.
        committedSpeech = text
    }

    private fun startRewrite(commandId: String?, prompt: String) {
        val editor = currentInputEditorInfo
        // With no connection, the error is shown before the processing screen would appear.
        val connection = currentInputConnection ?: return keyboard.showRewriteError("No input field")
        val selected = connection.getSelectedText(0)?.toString().orEmpty()
        // A selection is rewritten when present; otherwise the whole field's text becomes the
        // original.
        val original = selected.ifEmpty { textOperations.getAllTextFromInputField(connection) }
        val (appName, appPackage) = textRewriter.getCurrentAppInfo(this, editor?.packageName)
        keyboard.showProcessingScreen()
        val request = TextRewriter.RewriteRequest(
            originalText = original,
            contextBefore = if (selected.isEmpty()) "" else connection.getTextBeforeCursor(1000, 0)?.toString().orEmpty(),
            contextAfter = if (selected.isEmpty()) "" else connection.getTextAfterCursor(1000, 0)?.toString().orEmpty(),
            appName = appName,
            appPackage = appPackage,
            clipboardText = GlobalClipboardStateManager.getCurrentClipboardContent(),
            currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
            inputType = editor?.inputType?.toString() ?: "",
            imeOptions = editor?.imeOptions?.toString() ?: "",
            fieldName = editor?.fieldName ?: "",
            hintText = editor?.hintText?.toString() ?: "",
            commandId = commandId,
            instruction = prompt
        )
        textRewriter.rewriteAsync(this, request, { refined ->
            textOperations.replaceWithRefinedText(refined, original, selected.isNotEmpty())
            keyboard.completeRewrite()
            updateUndoRedo()
        }, { error ->
            Log.e(TAG, "Rewrite failed: $error")
            keyboard.showRewriteError(error)
        })
    }

    private fun updateUndoRedo() = keyboard.updateUndoRedoButtonStates(history.canUndo(), history.canRedo())

    private fun switchIme() {
        if (Build.VERSION.SDK_INT >= IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL) {
            // Passing false lets the switch move to any enabled input method, not only subtypes of
            // this one.
            switchToNextInputMethod(false)
        } else {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }
    }

    /** MainActivity reads navigate_to and opens the voice input settings. */
    private fun openSettings() {
        // NEW_TASK is required when starting from a service, and CLEAR_TOP brings an existing
        // MainActivity forward to handle the navigate_to extra.
        startActivity(
            Intent().setClassName(this, "com.telmelio.ai.MainActivity")
                .putExtra("navigate_to", "voice_input_settings")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }
}
