/*
 * Exposes three bridge methods that share text and base64 images through a named app or the system
 * chooser, and save an image to the device gallery. registerHandlers binds each method name to an
 * anonymous handler. Each handler reads its JsonObject params, validates them and answers through
 * the callback with either a result map or an error code: -400 for bad input, -1 for failures.
 * Sharing to a named app first tries an explicit ACTION_SEND to that package and falls back to a
 * browser share URL. Shared images are decoded to a Bitmap, written as JPEG into the cache
 * subfolder share_images and exposed through FileProvider. Files handed to another app are removed
 * by deleteWhenResumed once the activity is back in the foreground or destroyed.
 */
package com.telmelio.ai.bridge

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.JsonObject
import com.telmelio.ai.utils.VALLANIXBridgeHandler
import java.io.File
import java.io.FileOutputStream

/**
 * Share功能Bridge处理器
 * 处理社交分享、图片分享和图片保存
 */
class ShareBridgeHandler(
    private val context: Context,
    private val activity: FragmentActivity
) {
    /**
     * Method names are public so callers can refer to the bridge names. Package names gate the
     * app-specific intents, and the web URLs are the targets when those packages are absent or
     * cannot take the intent.
     */
    companion object {
        private const val TAG = "ShareBridge"

        // Method names
        const val METHOD_SHARE_TO_APP = "shareToApp"
        const val METHOD_SAVE_IMAGE = "saveImage"
        const val METHOD_SHARE = "share"

        // Package names
        private const val PACKAGE_TWITTER = "com.twitter.android"
        /**
         * Both package names are checked with isAppInstalled and set with setPackage, so an intent
         * built with them can only resolve to that package.
         */
        private const val PACKAGE_TELEGRAM = "org.telegram.messenger"

        // Web share URLs
        private const val TWITTER_WEB_URL = "https://twitter.com/intent/tweet"
        /**
         * The Telegram URL is built with an empty url parameter and the text in text; for example,
         * text "a b" appends ?url=&text=a%20b to this base.
         */
        private const val TELEGRAM_WEB_URL = "https://t.me/share/url"
    }

    /**
     * 注册所有Share相关的handlers
     *
     * @param bridge VALLANIX Bridge handler
     */
    fun registerHandlers(bridge: VALLANIXBridgeHandler) {
        // Each call builds new handler objects that capture this instance's context and activity.
        bridge.registerHandler(METHOD_SHARE_TO_APP, createShareToAppHandler())
        bridge.registerHandler(METHOD_SAVE_IMAGE, createSaveImageHandler())
        bridge.registerHandler(METHOD_SHARE, createShareHandler())
        Log.d(TAG, "Share handlers registered (shareToApp, saveImage, share)")
    }

    /**
     * 创建分享到特定App的Handler (shareToApp)
     */
    private fun createShareToAppHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        // Only app is required. text defaults to an empty string and imageBase64 stays null when
        // absent, so a share can open with no text. A field sent as JSON null makes asString throw
        // in Gson, and the outer catch turns that into -1 rather than the -400 used for a missing
        // app.
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                val app = params.get("app")?.asString
                val text = params.get("text")?.asString ?: ""
                val imageBase64 = params.get("imageBase64")?.asString

                if (app.isNullOrEmpty()) {
                    callback.onError(-400, "Parameter 'app' is required")
                    return
                }

                Log.d(TAG, "Sharing to $app, text length: ${text.length}, has image: ${!imageBase64.isNullOrEmpty()}")

                // Matching ignores case, so "Telegram" or "TWITTER" are accepted. The image is
                // passed on only for Telegram; the Twitter path shares text alone.
                when (app.lowercase()) {
                    "twitter" -> shareToTwitter(text, callback)
                    "telegram" -> shareToTelegram(text, imageBase64, callback)
                    else -> {
                        callback.onError(-400, "Unsupported app: $app. Supported: twitter, telegram")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "shareToApp error", e)
                callback.onError(-1, e.message ?: "Failed to share")
            }
        }
    }

    /**
     * 分享到Twitter
     *
     * @param text 分享文本
     * @param callback 回调
     */
    private fun shareToTwitter(text: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        // Falls to the web intent in three cases: the package is not installed, no activity
        // resolves the explicit intent, or startActivity throws.
        try {
            // 优先尝试直接分享到Twitter App
            if (isAppInstalled(PACKAGE_TWITTER)) {
                try {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        setPackage(PACKAGE_TWITTER)
                        putExtra(Intent.EXTRA_TEXT, text)
                    }

                    // A null here means the package exists but has no activity taking a text/plain
                    // ACTION_SEND; control leaves the if and reaches the web fallback.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        activity.startActivity(intent)
                        Log.d(TAG, "Opened Twitter app for sharing")
                        callback.onSuccess(mapOf(
                            "success" to true,
                            "method" to "app",
                            "app" to "twitter"
                        ))
                        return
                    }
                } catch (e: Exception) {
                    // Swallowing the error here lets control reach openTwitterWeb below instead of
                    // the outer -1 error.
                    Log.w(TAG, "Failed to open Twitter app, falling back to web", e)
                }
            }

            // 降级：使用Twitter web intent在浏览器中打开
            openTwitterWeb(text, callback)
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing to Twitter", e)
            callback.onError(-1, "Failed to share to Twitter: ${e.message}")
        }
    }

    /**
     * 打开Twitter web intent
     *
     * @param text 分享文本
     * @param callback 回调
     */
    private fun openTwitterWeb(text: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            // Uri.encode percent-escapes the text, so "hi there" becomes hi%20there and the URL is
            // the base followed by ?text=hi%20there. That full URL is echoed in the success map.
            val encodedText = Uri.encode(text)
            val url = "$TWITTER_WEB_URL?text=$encodedText"

            // No package is set, so any app that handles the web URL opens it. If none does,
            // startActivity throws ActivityNotFoundException and the catch reports -1.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)

            Log.d(TAG, "Opened Twitter web for sharing")
            callback.onSuccess(mapOf(
                "success" to true,
                "method" to "web",
                "app" to "twitter",
                "url" to url
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Twitter web", e)
            callback.onError(-1, "Failed to open Twitter: ${e.message}")
        }
    }

    /**
     * 分享到Telegram
     *
     * @param text 分享文本
     * @param imageBase64 可选的图片（base64）
     * @param callback 回调
     */
    private fun shareToTelegram(
        text: String,
        imageBase64: String?,
        callback: VALLANIXBridgeHandler.BridgeCallback
    ) {
        // With Telegram installed, the presence of an image decides the route. Without it, only
        // the text goes to the web URL and any image is not sent.
        try {
            // 检查Telegram App是否安装
            if (isAppInstalled(PACKAGE_TELEGRAM)) {
                try {
                    // 如果有图片，先保存再分享
                    if (!imageBase64.isNullOrEmpty()) {
                        shareToTelegramWithImage(text, imageBase64, callback)
                    } else {
                        shareToTelegramTextOnly(text, callback)
                    }
                    // This return skips the web fallback even when a helper fell back internally,
                    // because those helpers call the callback themselves.
                    return
                } catch (e: Exception) {
                    // Reached when a helper throws, for example startActivity failing in
                    // shareToTelegramTextOnly; the web page then gets the text.
                    Log.w(TAG, "Failed to open Telegram app, falling back to web", e)
                }
            }

            // 降级：使用Telegram web在浏览器中打开
            openTelegramWeb(text, callback)
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing to Telegram", e)
            callback.onError(-1, "Failed to share to Telegram: ${e.message}")
        }
    }

    /**
     * 分享文本到Telegram App
     *
     * @param text 分享文本
     * @param callback 回调
     */
    private fun shareToTelegramTextOnly(text: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        // This method has no catch of its own, so a failing startActivity propagates to whichever
        // caller invoked it. From shareToTelegram, that lands in the web fallback.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(PACKAGE_TELEGRAM)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (intent.resolveActivity(context.packageManager) != null) {
            activity.startActivity(intent)
            Log.d(TAG, "Opened Telegram app for sharing (text only)")
            callback.onSuccess(mapOf(
                "success" to true,
                "method" to "app",
                "app" to "telegram",
                "hasImage" to false
            ))
        } else {
            // An installed package with no matching activity falls back to the web page rather
            // than an error.
            openTelegramWeb(text, callback)
        }
    }

    /**
     * 分享文本和图片到Telegram App
     *
     * @param text 分享文本
     * @param imageBase64 图片base64
     * @param callback 回调
     */
    private fun shareToTelegramWithImage(
        text: String,
        imageBase64: String,
        callback: VALLANIXBridgeHandler.BridgeCallback
    ) {
        try {
            // 解码并保存图片
            val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
            // Malformed base64 makes Base64.decode throw IllegalArgumentException into the catch
            // below. Bytes that are valid base64 but not an image give a null bitmap instead.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // A decode failure reports no error: the share degrades to text only, which still
            // reports success with hasImage false.
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode image from base64")
                // 降级为仅文本分享
                shareToTelegramTextOnly(text, callback)
                return
            }

            // 保存到缓存目录
            val cacheDir = File(context.cacheDir, "share_images")
            // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream throws
            // and the catch falls back to text only.
            cacheDir.mkdirs()
            // The millisecond timestamp in the name keeps successive shares from overwriting a
            // file that an earlier receiver may still be reading.
            val imageFile = File(cacheDir, "telegram_share_${System.currentTimeMillis()}.jpg")

            // Re-encodes the decoded bitmap as JPEG at quality 90, so a PNG input arrives as JPEG
            // without transparency. use closes the stream even if compress throws.
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }

            // 使用FileProvider获取Uri
            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )

            // 创建分享Intent
            val intent = Intent(Intent.ACTION_SEND).apply {
                // The MIME type matches the attached JPEG, and EXTRA_TEXT travels alongside it in
                // the same intent.
                type = "image/jpeg"
                setPackage(PACKAGE_TELEGRAM)
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // Grants the target app temporary read access to the FileProvider content URI.
                // Without it, the receiver could not open a file in this app's cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            if (intent.resolveActivity(context.packageManager) != null) {
                activity.startActivity(intent)
                Log.d(TAG, "Opened Telegram app for sharing (text + image)")

                // 延迟删除临时文件
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs on the main thread 5000 ms after launch. deleteWhenResumed may delete
                    // at once or wait until the activity resumes, and any error there is only
                    // logged.
                    try {
                        deleteWhenResumed(imageFile)
                        Log.d(TAG, "Cleaned up temporary image file")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to clean up image file", e)
                    }
                }, 5000)

                callback.onSuccess(mapOf(
                    "success" to true,
                    "method" to "app",
                    "app" to "telegram",
                    "hasImage" to true
                ))
            } else {
                // 降级为仅文本分享
                imageFile.delete()
                // The cached file was removed just before this because no app received its URI;
                // only the text goes to the web page.
                openTelegramWeb(text, callback)
            }
        } catch (e: Exception) {
            // Any failure after decoding, such as writing the file or FileProvider throwing
            // IllegalArgumentException for an unconfigured path, also degrades to text only.
            Log.e(TAG, "Failed to share image to Telegram", e)
            // 降级为仅文本分享
            shareToTelegramTextOnly(text, callback)
        }
    }

    /**
     * 打开Telegram web intent
     *
     * @param text 分享文本
     * @param callback 回调
     */
    private fun openTelegramWeb(text: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            val encodedText = Uri.encode(text)
            val url = "$TELEGRAM_WEB_URL?url=&text=$encodedText"

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)

            Log.d(TAG, "Opened Telegram web for sharing")
            callback.onSuccess(mapOf(
                "success" to true,
                "method" to "web",
                "app" to "telegram",
                "url" to url
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Telegram web", e)
            callback.onError(-1, "Failed to open Telegram: ${e.message}")
        }
    }

    /**
     * 检查App是否安装
     *
     * @param packageName App包名
     * @return 是否已安装
     */
    private fun isAppInstalled(packageName: String): Boolean {
        // getPackageInfo acts as a probe that returns true only when the package manager reports
        // the package, and NameNotFoundException maps to false. Other exceptions are not caught
        // here and reach the caller's catch.
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 创建保存图片到相册的Handler (saveImage)
     */
    private fun createSaveImageHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        // A present but undecodable imageBase64 gives -1 rather than -400, since the parameter
        // itself was supplied. A decodable image goes on to saveImageToGallery.
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                val imageBase64 = params.get("imageBase64")?.asString

                if (imageBase64.isNullOrEmpty()) {
                    callback.onError(-400, "Parameter 'imageBase64' is required")
                    return
                }

                Log.d(TAG, "Saving image to gallery, size: ${imageBase64.length} bytes")

                // 解码图片
                val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                if (bitmap == null) {
                    callback.onError(-1, "Failed to decode image from base64")
                    return
                }

                // 保存到相册
                saveImageToGallery(bitmap, callback)
            } catch (e: Exception) {
                Log.e(TAG, "saveImage error", e)
                callback.onError(-1, e.message ?: "Failed to save image")
            }
        }
    }

    /**
     * 保存图片到相册
     *
     * @param bitmap 图片Bitmap
     * @param callback 回调
     */
    private fun saveImageToGallery(bitmap: Bitmap, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            // The timestamped name and the fixed JPEG MIME type match the compress call below.
            val displayName = "VALLANIX_${System.currentTimeMillis()}.jpg"
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android Q on, so the Pictures/VALLANIX subfolder
                // applies there. Older versions insert without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/VALLANIX")
                }
            }

            val contentResolver = context.contentResolver
            // insert returns null when the provider cannot create the entry. That is reported as
            // -1 before any bytes are written.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (uri == null) {
                callback.onError(-1, "Failed to create image file")
                return
            }

            // Writes at quality 95, higher than the 90 used for temporary share copies, and use
            // closes the stream afterwards.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            }

            Log.d(TAG, "Image saved to gallery: $uri")
            callback.onSuccess(mapOf(
                "success" to true,
                "uri" to uri.toString(),
                "filename" to displayName
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save image to gallery", e)
            callback.onError(-1, "Failed to save image: ${e.message}")
        }
    }

    /**
     * 创建ShareHandler (share)
     */
    private fun createShareHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        // Branches are checked in order, so the richest payload wins. Text "hi" with an image goes
        // to shareTextAndImage, an image alone to shareImageOnly, and text alone to shareTextOnly;
        // neither gives -400. Empty strings count as absent.
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                val text = params.get("text")?.asString
                val imageBase64 = params.get("imageBase64")?.asString

                Log.d(TAG, "System share - text: ${!text.isNullOrEmpty()}, image: ${!imageBase64.isNullOrEmpty()}")

                when {
                    !text.isNullOrEmpty() && !imageBase64.isNullOrEmpty() -> {
                        shareTextAndImage(text, imageBase64, callback)
                    }
                    !imageBase64.isNullOrEmpty() -> {
                        shareImageOnly(imageBase64, callback)
                    }
                    !text.isNullOrEmpty() -> {
                        shareTextOnly(text, callback)
                    }
                    else -> {
                        callback.onError(-400, "At least one of 'text' or 'imageBase64' is required")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "share error", e)
                callback.onError(-1, e.message ?: "Failed to share")
            }
        }
    }

    /**
     * 分享文本
     */
    private fun shareTextOnly(text: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // createChooser shows the system picker instead of a default app. The success callback
            // therefore reports that the picker opened, not that the user finished a share.
            activity.startActivity(Intent.createChooser(intent, "Share via"))
            Log.d(TAG, "Opened system share for text")
            callback.onSuccess(mapOf("success" to true, "type" to "text"))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share text", e)
            callback.onError(-1, "Failed to share: ${e.message}")
        }
    }

    /**
     * 分享图片
     */
    private fun shareImageOnly(imageBase64: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // Unlike shareTextAndImage, there is no text to fall back to here, so an undecodable
            // image reports -1.
            if (bitmap == null) {
                callback.onError(-1, "Failed to decode image from base64")
                return
            }

            // Uses the same share_images folder as the Telegram path; only the name prefix
            // differs, and cleanup works the same way.
            val cacheDir = File(context.cacheDir, "share_images")
            cacheDir.mkdirs()
            val imageFile = File(cacheDir, "share_${System.currentTimeMillis()}.jpg")

            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }

            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // The read grant on the chooser's target intent lets whichever app the user picks
                // open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            activity.startActivity(Intent.createChooser(intent, "Share image via"))

            // Same delayed cleanup as the Telegram path. The file stays at least until the 5000 ms
            // mark and, if the activity is not resumed by then, until it is.
            Handler(Looper.getMainLooper()).postDelayed({
                try { deleteWhenResumed(imageFile) } catch (e: Exception) {
                    Log.w(TAG, "Failed to clean up temp file", e)
                }
            }, 5000)

            Log.d(TAG, "Opened system share for image")
            callback.onSuccess(mapOf("success" to true, "type" to "image"))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share image", e)
            callback.onError(-1, "Failed to share image: ${e.message}")
        }
    }

    /**
     * Deletes the file once the activity is back in the foreground.
     */
    private fun deleteWhenResumed(file: File) {
        // Callers run this from a main-looper post, which matters because
        // LifecycleRegistry.addObserver must be called on the main thread.
        val state = activity.lifecycle.currentState
        // RESUMED means the user is back from the other app. DESTROYED deletes at once because an
        // observer added to a destroyed lifecycle receives no events and would never fire.
        if (state.isAtLeast(Lifecycle.State.RESUMED) || state == Lifecycle.State.DESTROYED) {
            file.delete()
            return
        }
        // For example, if the chooser still covers the activity at the 5000 ms mark, the state is
        // STARTED or CREATED and the file is deleted at the next ON_RESUME.
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_DESTROY) {
                    // The observer removes itself before deleting so it acts once, even though
                    // ON_RESUME could be followed later by ON_DESTROY.
                    source.lifecycle.removeObserver(this)
                    file.delete()
                }
            }
        })
    }

    /**
     * 分享文本和图片
     */
    private fun shareTextAndImage(text: String, imageBase64: String, callback: VALLANIXBridgeHandler.BridgeCallback) {
        try {
            val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // An undecodable image drops to the text-only chooser instead of failing, because
            // there is still text to share.
            if (bitmap == null) {
                shareTextOnly(text, callback)
                return
            }

            val cacheDir = File(context.cacheDir, "share_images")
            cacheDir.mkdirs()
            val imageFile = File(cacheDir, "share_${System.currentTimeMillis()}.jpg")

            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }

            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )

            // No package is set, unlike the Telegram path, so the chooser lists apps that accept
            // an image/jpeg send. The text rides along as EXTRA_TEXT.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_STREAM, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            activity.startActivity(Intent.createChooser(intent, "Share via"))

            // Same delayed, lifecycle-aware cleanup as shareImageOnly. The success callback below
            // fires right away, without waiting for the deletion.
            Handler(Looper.getMainLooper()).postDelayed({
                try { deleteWhenResumed(imageFile) } catch (e: Exception) {
                    Log.w(TAG, "Failed to clean up temp file", e)
                }
            }, 5000)

            Log.d(TAG, "Opened system share for text + image")
            callback.onSuccess(mapOf("success" to true, "type" to "text_and_image"))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share text + image", e)
            callback.onError(-1, "Failed to share: ${e.message}")
        }
    }
}
