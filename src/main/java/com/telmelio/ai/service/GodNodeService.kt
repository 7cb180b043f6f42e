/*
 * Runs a foreground worker that keeps polling the QA store for items without a model answer, loads
 * a local chat session only while such items exist, and writes the generated answers back.
 * onCreate builds the QA use case, resolves the model config path from the download manager, posts
 * the ongoing notification and starts one coroutine loop on serviceScope. Each pass either loads
 * the session with ensureModelLoaded and runs processQAItems, or, when nothing is pending, submits
 * answers through the view model once and unloads the session. The loop, onDestroy and the
 * completion handler share modelLoaded, isRunning and chatSession across threads, and
 * cleanupChatSession is synchronized for that reason. Progress is shown both in the notification
 * and through a local broadcast.
 */
package com.telmelio.ai.service

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.telmelio.ai.ChatService
import com.telmelio.ai.ChatSession
import com.telmelio.ai.GenerateResultProcessor
import com.telmelio.ai.R
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.domain.embeddings.SentenceEmbeddingProvider
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.domain.usecase.QAUseCaseLocalMLC
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.viewmodel.MyAIViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

/**
 * GodNodeService是一个前台服务，用于处理与模型相关的操作。
 * 它负责加载模型、处理问答项，并在处理完成后卸载模型。
 */
class GodNodeService : Service() {

    private val TAG = "GodNodeService"
    private val CHANNEL_ID = "GodNodeServiceChannel"
    /**
     * The same ID is used by startForeground, updateNotification and the final message, so every
     * update replaces the one foreground notification instead of adding another.
     */
    private val NOTIFICATION_ID = 1

    /**
     * Koin resolves this lazily on first use; submitGodNodeAnswers is called on it from the worker
     * coroutine on the Default dispatcher, not from the main thread.
     */
    private val myaiViewModel: MyAIViewModel by inject()
    private val qaItemDB: QAItemDB by inject()
    // 用于生成QA回答的MLC使用案例
    private lateinit var qaUseCaseLocalMLC: QAUseCaseLocalMLC
    // 文档块存储
    private val chunkDB: ChunksDB by inject()

    // 服务协调
    private lateinit var notificationManager: NotificationManager
    /**
     * Created once in onCreate and changed in place by updateNotification and processQAItems; each
     * build keeps every setting from earlier calls until a later call overwrites it.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    // 模型相关
    private val chatService = ChatService.provide()
    /**
     * Holds a value only between createSession in ensureModelLoaded and the next cleanup or failed
     * load, which both set it back to null.
     */
    private var chatSession: ChatSession? = null
    /**
     * Written by the worker, by onDestroy and by the completion handler on different threads,
     * hence volatile. processQAItems checks only this flag to decide whether a session is ready.
     */
    @Volatile
    private var modelLoaded = false

    // 配置模型，使用MNN模型
    private val modelId = "taobao-mnn/Qwen2.5-0.5B-Instruct-MNN"
    private val useTmpPath = true
    /**
     * Set in onCreate before the loop starts and never changed afterwards.
     */
    private lateinit var configFilePath: String
    private var modelPath: String? = null

    /**
     * Work runs on the Default dispatcher. onDestroy cancels this scope, which stops the loop at
     * its next suspension point, such as delay.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())
    // 添加服务运行标志
    @Volatile
    private var isRunning = true
    // 已经启动处理流程的标志，防止多次启动
    @Volatile
    private var isProcessRunning = false
    // Answers are submitted once each time the pending items run out, not on every idle pass.
    private var answersSubmitted = false

    /**
     * Returning null means clients cannot bind, so the service lives only through start and stop
     * requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The order matters: the channel must exist before the builder is used in startForeground, and
     * the service is in the foreground before the loop starts. areNotificationsEnabled runs before
     * the channel is created, so on a first start only the app-level setting is checked.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "===== GodNodeService onCreate =====")
        
        // 初始化依赖
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 检查通知是否已启用
        if (!areNotificationsEnabled()) {
            Log.w(TAG, "Notifications are not enabled")
            // 显示一个提示，让用户开启通知
            serviceScope.launch(Dispatchers.Main) {
                Toast.makeText(applicationContext, 
                    "Please enable notifications in Settings to see processing progress",
                    Toast.LENGTH_LONG).show()
            }
        }
        
        // 准备QA用例
        val embeddingProvider = SentenceEmbeddingProvider(applicationContext)
        val chunksUseCase = ChunksUseCase(chunkDB, embeddingProvider)
        val myGlobalApplication = applicationContext
        // The cast holds because a Service's applicationContext is its Application instance.
        qaUseCaseLocalMLC = QAUseCaseLocalMLC(chunksUseCase, myGlobalApplication as Application)
        
        // 初始化模型路径
        val modelDir = ModelDownloadManager.getInstance(this).getDownloadedFile(
            modelId,
        ).absolutePath
        // The leading slash in the child name is resolved against modelDir, giving config.json
        // directly inside the model folder.
        configFilePath = File(modelDir, "/config.json").toString()
        Log.i(TAG, "配置文件路径: $configFilePath")
        
        // 创建通知通道
        createNotificationChannel()
        
        // 初始化通知
        notificationBuilder = createNotificationBuilder()
        
        // 立即启动前台服务
        startForeground(NOTIFICATION_ID, notificationBuilder.build())
        
        Log.i(TAG, "启动前台服务完成")
        
        // 启动GodNode处理流程
        startGodNodeProcess()
    }
    
    // 启动GodNode处理流程
    private fun startGodNodeProcess() {
        // Called only from onCreate. The guard works only once the launched coroutine has set
        // isProcessRunning to true.
        Log.i(TAG, "===== 启动GodNode处理流程 =====")
        
        // 只启动一次，防止重复启动
        if (isProcessRunning) {
            Log.w(TAG, "GodNode处理流程已在运行中，忽略此次启动请求")
            return
        }
        
        // Each pass queries the DB again, so items added at any time are picked up on the pass
        // after the current one finishes.
        serviceScope.launch {
            isProcessRunning = true
            Log.i(TAG, "GodNode处理流程开始运行")
            
            // isRunning is cleared in onDestroy; the loop then ends after the current pass and its
            // delay, or earlier if cancellation interrupts a suspension.
            while (isRunning) {
                try {
                    // 每轮循环开始时记录
                    Log.d(TAG, "开始处理循环，当前模型加载状态: $modelLoaded")
                    
                    // 检查是否有未回答的QA项
                    val emptyItems = qaItemDB.getEmptyLLMAnswerItems()
                    Log.i(TAG, "找到 ${emptyItems.size} 个未回答的QA项目")
                    
                    // Example: 3 pending items cause a load if needed and are answered; the next
                    // pass finds 0, submits once and unloads. New items later reset
                    // answersSubmitted, so another submission follows once they are done.
                    if (emptyItems.isNotEmpty()) {
                        answersSubmitted = false
                        // 确保模型已加载
                        ensureModelLoaded()
                        
                        // 处理QA项目
                        processQAItems()
                    } else {
                        Log.d(TAG, "没有未回答的QA项目，跳过模型加载")
                        
                        // 即使没有未回答的QA项目，也要提交GodNode答案
                        Log.i(TAG, "提交GodNode答案")
                        if (!answersSubmitted) {
                            myaiViewModel.submitGodNodeAnswers()
                            answersSubmitted = true
                        }
                        
                        // 如果模型已加载但没有新任务，卸载模型
                        if (modelLoaded) {
                            // Unloading on the first idle pass holds model memory only while there
                            // is work; the next pending item pays for a full reload.
                            Log.i(TAG, "开始卸载模型")
                            modelLoaded = false
                            cleanupChatSession()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理过程中发生错误", e)
                    // Any failure in a pass releases the session and forces a reload attempt on
                    // the next pass that finds pending items.
                    modelLoaded = false
                    cleanupChatSession()
                }
                
                Log.d(TAG, "处理完成，等待1秒后继续")
                // The one-second pause also follows a failed pass, so a failing query or load is
                // retried at most about once per second.
                delay(1000)
            }
            // Reached only when isRunning turned false without cancellation; if delay throws on
            // cancellation, this line is skipped and only the completion handler runs.
            isProcessRunning = false
            Log.i(TAG, "GodNode处理流程已停止")
        }.invokeOnCompletion {
            // Runs after the loop has ended or been cancelled, so no generation is in progress.
            modelLoaded = false
            try {
                cleanupChatSession()
            } catch (e: Exception) {
                Log.e(TAG, "Error while unloading the model after the process stopped", e)
            }
        }
    }
    
    /**
     * Creates a session from the resolved config and calls load. Success sets modelLoaded; any
     * exception releases the partial session and leaves the flag false, so processQAItems skips
     * the pass and the next pass tries again.
     */
    private suspend fun ensureModelLoaded() {
        // 如果模型已加载，不需要重复加载
        if (modelLoaded) {
            return
        }
        Log.i(TAG, "===== 开始加载模型 =====")

        val startTime = System.currentTimeMillis()
        // 记录开始加载前的内存使用情况
        val beforeMemory = getUsedMemory()
        Log.i(TAG, "加载前内存使用: ${beforeMemory}MB")
        
        try {
            Log.d(TAG, "创建ChatSession: modelId=$modelId, configPath=$configFilePath")
            // 创建新会话
            chatSession = chatService.createSession(modelId, configFilePath, useTmpPath, null)
            
            Log.d(TAG, "开始加载模型...")
            chatSession?.load()
            // 添加内存监控
            val loadTime = (System.currentTimeMillis() - startTime) / 1000.0
            val afterMemory = getUsedMemory()
            // Heap figures from Runtime, so this can be negative if garbage was collected during
            // the load.
            val memoryIncrease = afterMemory - beforeMemory 
            
            // 在主线程显示加载结果
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    applicationContext,
                    "[Model Loaded] in $loadTime s",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            
            Log.i(TAG, "模型加载完成，耗时: ${loadTime}秒")
            Log.i(TAG, "加载后内存使用: ${afterMemory}MB，增加: ${memoryIncrease}MB")
            
            // 标记模型已加载
            modelLoaded = true
            
            Log.i(TAG, "模型测试完成，状态正常")
            
            if (!modelLoaded) {
                Log.e(TAG, "模型加载失败")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "模型加载过程中发生错误", e)
            modelLoaded = false
            // Releases directly without reset or the cleanup lock, then clears the field so a
            // later cleanupChatSession finds nothing to release.
            chatSession?.release()
            chatSession = null
        }
    }
    
    /**
     * Runs one generation on the Default dispatcher and only logs the result; nothing is returned
     * or stored.
     */
    private suspend fun generateChat(input: String) {
        Log.d(TAG, "===== 开始生成对话 =====")
        Log.d(TAG, "输入提示: $input")
        // 生成聊天响应的简单方法
        withContext(Dispatchers.Default) {
            val resultProcessor = GenerateResultProcessor.NormalGenerateResultProcessor()
            resultProcessor.generateBegin()
            
            Log.d(TAG, "调用模型生成...")
            chatSession?.generate(input) { progress ->
                resultProcessor.process(progress)
                
                if (progress != null) {
                    Log.v(TAG, "生成进度: $progress")
                } else {
                    Log.d(TAG, "生成完成")
                }
                
                Log.v(TAG, "当前结果: ${resultProcessor.displayResult}")
                
                // 当progress为null时返回true表示结束，否则返回false表示继续
                progress == null
            }
            
            // 记录最终生成结果
            Log.i(TAG, "生成结果: ${resultProcessor.rawResult}")
        }
    }
    
    /**
     * Resets, then releases the current session before returning, and forgets it, so a later
     * load creates a fresh one.
     */
    @Synchronized
    private fun cleanupChatSession() {
        // The field is cleared before reset and release while the lock is held, so a concurrent
        // caller sees null and does nothing.
        Log.i(TAG, "===== 开始清理ChatSession =====")
        // 清理聊天会话
        chatSession?.let { session ->
            chatSession = null
            Log.d(TAG, "重置ChatSession")
            session.reset()
            Log.d(TAG, "释放ChatSession资源")
            session.release()
        }
        Log.i(TAG, "ChatSession清理完成")
    }
    
    /**
     * Queries the pending items again instead of reusing the loop's list, answers them in order
     * and writes each result by questionKey. A failure on one item is logged and no answer is
     * written for it, then the next item is tried.
     */
    private suspend fun processQAItems() {
        Log.i(TAG, "===== 开始处理QA项目 =====")
        // 只有在模型加载成功后才处理QA项目
        if (!modelLoaded) {
            // Reached when ensureModelLoaded failed; the loop calls ensureModelLoaded again on its
            // next pass.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    applicationContext,
                    "Cant'answer => Model Not Load",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            Log.d(TAG, "模型未加载，跳过处理")
            return
        }

        try {
            Log.d(TAG, "获取未回答的QA项目")
            // 获取未回答的QA项目
            val emptyItems = qaItemDB.getEmptyLLMAnswerItems()
            Log.i(TAG, " ${emptyItems.size} Q is waiting for llm")
            
            // Can happen if the items were answered between the loop's query and this one.
            if (emptyItems.isEmpty()) {
                // 在主线程显示消息
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        applicationContext,
                        "all question are answered!",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                return
            }
            
            Log.i(TAG, "开始处理每个QA项目")
            // 更新通知
            for (item in emptyItems) {
                // 检查服务是否仍在运行
                if (!isRunning) {
                    // Once the service is stopping, each remaining item is passed over without
                    // generating anything.
                    Log.d(TAG, "服务已停止，中断处理")
                    continue
                }
                
                try {
                    // A 1-based position for the progress display; indexOf searches from the
                    // start, so the third of five items shows 3/5.
                    val position = emptyItems.indexOf(item) + 1
                    Log.i(TAG, "处理问题: ${item.question} (key: ${item.questionKey})")
                    // 更新通知进度
                    updateNotification(position, emptyItems.size)
                    
                    // client_answer类型且没有标准答案时，根据问题键计算标准答案
                    if(item.type == "client_answer" && item.standardAnswer.isEmpty()) {
                        // Only client_answer items with an empty standard answer get one from the
                        // chunk store. The value is set on the in-memory item and saved later,
                        // together with the answer.
                        Log.d(TAG, "计算client_answer的标准答案")
                        val calculatedAnswer = chunkDB.calculateAnswerByQuestionKey(item.questionKey)
                        item.standardAnswer = calculatedAnswer
                        Log.d(TAG, "计算得到的标准答案: ${item.standardAnswer}")
                        
                    }
                   
                    // 生成回答
                    val substitutedAnswer = if (item.standardAnswer == "1970-01-01T00:00:00Z") {
                        // A standard answer equal to this one literal skips the model and is
                        // stored unchanged as the answer.
                        Log.d(TAG, "特殊标准答案，直接使用")
                        item.standardAnswer
                    } else {
                        // 使用LLM生成回答
                        Log.d(TAG, "准备生成LLM回答，标准答案: ${item.standardAnswer}")
                        // Asks the model to restate the known answer; question "Q?" with standard
                        // answer "A" gives "Q?\n Answer: A, Repeat The Answer:".
                        val prompt = "${item.question}\n Answer: " + item.standardAnswer + ", Repeat The Answer:"
                        Log.d(TAG, "生成提示: $prompt")
                        
                        val resultProcessor = GenerateResultProcessor.NormalGenerateResultProcessor()
                        resultProcessor.generateBegin()
                        
                        Log.d(TAG, "调用模型生成回答")
                        // Streamed progress is collected into resultProcessor; returning true when
                        // progress is null ends the callback, as in generateChat.
                        chatSession?.generate(prompt) { progress ->
                            resultProcessor.process(progress)
                            progress == null
                        }
                        
                        val generatedAnswer = resultProcessor.rawResult
                        // Blank output, empty or whitespace only, is replaced by a fixed
                        // placeholder, so the stored answer is never blank.
                        if (generatedAnswer.isBlank()) {
                            Log.d(TAG, "生成结果为空")
                            "No Answer."
                        } else {
                            Log.d(TAG, "生成结果: ${resultProcessor.rawResult}")
                            resultProcessor.rawResult
                        }
                    }
                    // 更新数据库
                    Log.i(TAG, "更新QA项目答案: ${item.questionKey}")
                    // One call saves both the answer and the standard answer, which may have just
                    // been computed.
                    qaItemDB.updateQAItemByQuestionKey(
                        item.questionKey,
                        substitutedAnswer,
                        item.standardAnswer
                    )
                    
                    Log.i(TAG, "问题 ${item.questionKey} 的回答: $substitutedAnswer")
                    
                } catch (e: Exception) {
                    Log.e(TAG, "处理QA项目时发生错误: ${item.question}", e)
                }
            }
            
            Log.i(TAG, "所有QA项目处理完成")
            // 更新通知
            updateNotification(emptyItems.size, emptyItems.size)
            
            // Keeps the full bar visible for a second before the completion text replaces it.
            delay(1000) // 等待1秒
            
            notificationBuilder
                .setContentText("All questions processed!")
                .setProgress(0, 0, false)
            // setProgress(0, 0, false) removes the bar; the builder keeps this text until the next
            // updateNotification.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        } catch (e: Exception) {
            Log.e(TAG, "processQAItems方法中发生错误", e)
            // Failures outside the per-item catch, such as in the query or the notification,
            // unload the session so that a later pass reloads it.
            modelLoaded = false
            cleanupChatSession()
        }
    }

    /**
     * Clears isRunning first so the worker stops after its pass. runBlocking holds the main thread
     * until the unload block finishes.
     */
    override fun onDestroy() {
        Log.i(TAG, "===== GodNodeService onDestroy =====")
        super.onDestroy()
        isRunning = false
        
        // 在同步上下文中卸载模型
        runBlocking {
            try {
                // 卸载模型
                if (modelLoaded && !isProcessRunning) {
                    Log.i(TAG, "销毁服务时卸载模型")
                    // 记录卸载前的内存
                    val beforeMemory = getUsedMemory()
                    Log.i(TAG, "卸载前内存使用: ${beforeMemory}MB")
                    
                    modelLoaded = false
                    cleanupChatSession()
                    
                    // 记录卸载后的内存
                    val afterMemory = getUsedMemory()
                    // Based on Runtime heap figures, so it can be zero or negative when no garbage
                    // has been collected yet.
                    val memoryReleased = beforeMemory - afterMemory
                    Log.i(TAG, "卸载后内存使用: ${afterMemory}MB，释放: ${memoryReleased}MB")
                } else {
                    Log.d(TAG, "模型未加载，跳过卸载")
                }
            } catch (e: Exception) {
                Log.e(TAG, "销毁服务时卸载模型发生错误", e)
            }
        }
        
        // 最后取消所有协程
        Log.i(TAG, "取消所有协程")
        // The scope is cancelled last; a running worker releases the session when its loop ends.
        serviceScope.cancel()
        Log.i(TAG, "GodNodeService已完全销毁")
    }
    
    /**
     * Creating a channel that already exists keeps the user's settings, so the read-back below
     * shows whether the user has blocked it.
     */
    private fun createNotificationChannel() {
        Log.d(TAG, "创建通知渠道")
        // 为Android O及以上版本创建通知渠道
        val channel = NotificationChannel(
            CHANNEL_ID,
            "God Model Service",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Show AI processing progress"
            enableLights(true)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(channel)
        
        // 检查通知通道状态
        val channelStatus = notificationManager.getNotificationChannel(CHANNEL_ID)
        // IMPORTANCE_NONE means the user turned this channel off; the toast is posted through
        // serviceScope on the main dispatcher.
        if (channelStatus != null && channelStatus.importance == NotificationManager.IMPORTANCE_NONE) {
            // 如果通知被阻止，显示提示
            serviceScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    applicationContext,
                    "Please enable notifications in Settings > Notifications > PIN AI to see processing progress",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Starts with an indeterminate bar and "Initializing..." until the first updateNotification;
     * ongoing and not auto-cancelled.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PIN AI Processing")
            .setContentText("Initializing...")
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 设置为公开可见
    }

    /**
     * Example: (2, 5) shows "Processing Question: 2/5" with a bar at 2 of 5; setOnlyAlertOnce
     * keeps repeat updates silent. The broadcast sends the same pair to in-app listeners, and a
     * failed send is only logged.
     */
    private fun updateNotification(progress: Int, total: Int) {
        val contentText = "Processing Question: $progress/$total"
        
        // 更新通知
        notificationBuilder
            .setContentTitle("PIN AI Processing")
            .setContentText(contentText)
            .setProgress(total, progress, false)
            .setOnlyAlertOnce(true) // 只在第一次显示时提醒，避免频繁打扰
        
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        
        // 同时发送进度广播
        try {
            val intent = Intent("com.telmelio.ai.PROCESSING_STATUS").apply {
                putExtra("progress", progress)
                putExtra("total", total)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            Log.d(TAG, "Progress broadcast sent: $progress/$total")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending progress broadcast", e)
        }
    }
    
    // 获取当前应用使用的内存量(MB)
    private fun getUsedMemory(): Long {
        // Heap in use, rounded down to whole MB by integer division; 157,286,400 bytes gives 150.
        val runtime = Runtime.getRuntime()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        val usedMemory = totalMemory - freeMemory
        return usedMemory / (1024 * 1024) // 转换为MB
    }
    
    // 检查通知是否已启用
    private fun areNotificationsEnabled(): Boolean {
        // A channel set to IMPORTANCE_NONE counts as disabled even when app-level notifications
        // are on; if the channel does not exist yet, only the app-level setting decides.
        val channelStatus = notificationManager.getNotificationChannel(CHANNEL_ID)
        if (channelStatus != null && channelStatus.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        return notificationManagerCompat.areNotificationsEnabled()
    }
}
