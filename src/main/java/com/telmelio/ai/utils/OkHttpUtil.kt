/*
 * Wraps OkHttp for JSON calls against a configurable base URL. get and post build a request, add
 * device headers (platform, model, OS and app versions, locale, and the last known location), run
 * it on the IO dispatcher and return a Result<JsonObject>. A single lazily built client is shared
 * by all calls. Each request passes first through TokenInterceptor, which adds a Bearer header
 * from the stored token, and then through LoggingInterceptor. executeRequest turns every success
 * body into a JSON object and every failure into an IOException message. On the main thread it
 * opens LoginActivity for a 401 and shows toasts.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.ui.login.LoginActivity
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * OkHttp HTTP 请求工具类
 *
 * 功能：
 * - 自动添加 Token（Authorization: Bearer <token>）
 * - 统一错误处理（401 跳登录页、Toast提示）
 * - 注入设备 Headers（终端类型、版本号、GPS坐标等）
 * - 完整日志输出（URL、Headers、Body、耗时）
 * - 懒加载（发起请求时才创建客户端）
 * - 协程支持
 */
class OkHttpUtil private constructor(
    private val context: Context,
    private val fusedLocationClient: FusedLocationProviderClient,
) {
    /**
     * Holds the header constants and the process-wide singleton.
     */
    companion object {
        private const val TAG = "OkHttpUtil"
        private const val TOKEN_KEY = "Authorization"
        private const val TOKEN_PREFIX = "Bearer "
        private const val CONTENT_TYPE = "Content-Type"
        private const val CONTENT_TYPE_JSON = "application/json"

        /**
         * Volatile so a thread taking the unlocked fast path in getInstance sees a fully
         * constructed instance.
         */
        @Volatile
        private var instance: OkHttpUtil? = null

        /** 默认 BaseURL */
        private val DEFAULT_BASE_URL: String
            get() = AppConfig.Urls.MINING_API_BASE_URL

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): OkHttpUtil {
            // Uses double-checked locking: the second null check inside synchronized ensures only
            // one instance when threads race. Only the application context is kept, so the
            // singleton never holds an Activity.
            return instance ?: synchronized(this) {
                instance ?: OkHttpUtil(
                    context.applicationContext,

                    LocationServices.getFusedLocationProviderClient(context.applicationContext)
                ).also { instance = it }
            }
        }
    }

    /**
     * Cleared by init and rebuilt on demand by getOrCreateClient; volatile for the same reason as
     * instance.
     */
    @Volatile
    private var client: OkHttpClient? = null
    private var baseUrl: String = DEFAULT_BASE_URL.removeSuffix("/") + "/"
    private val gson = Gson()

    /** 设备级 headers（固定包含平台、系统、版本等信息） */
    private suspend fun getDeviceHeaders(): MutableMap<String, String> {
        // versionName may be null, which the map below replaces with "1.0.0".
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName


        // Spaces are stripped from the model, e.g. manufacturer "abc" and model "X 1" give
        // "abcX1".
        val headers = mutableMapOf(
            "X-Platform" to "mobile",
            "os" to "android",
            "device-model" to (Build.MANUFACTURER + Build.MODEL).replace(" ", ""),
            "os-version" to Build.VERSION.RELEASE,
            "app-version" to (versionName ?: "1.0.0"),  // 添加版本号（使用 ?: 提供默认值）
        )
        // Uses the first locale in the user's list, e.g. "en_US". If the country is empty this
        // yields "en_".
        val locale = context.resources.configuration.locales[0]
        headers["X-Language"] = locale.language + "_" + locale.country

        // 添加 GPS 位置信息（如果有权限）
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context, "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough to try for a location.
        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            context, "android.permission.ACCESS_COARSE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFineLocation && !hasCoarseLocation) {
            android.util.Log.w(TAG, "Location permission not granted.")
        } else {
            try {
                // Suspends until the cached-location task completes. A null result, meaning no fix
                // is available, just omits lat and lng.
                val location = fusedLocationClient.lastLocation.await()
                if (location != null) {
                    headers["lat"] = location.latitude.toString()
                    headers["lng"] = location.longitude.toString()
                }
            } catch (e: SecurityException) {
                // The permission can be revoked between the check and this call. The request still
                // goes out, only without location.
                android.util.Log.w(TAG, "Location permission not granted, skipping location headers.")
            } catch (e: Exception) {
                // Any other location failure is logged and does not block the request.
                android.util.Log.e(TAG, "Failed to get location: ${e.message}")
            }
        }
        return headers
    }

    /** 懒加载创建 OkHttpClient（保证线程安全） */
    private fun getOrCreateClient(): OkHttpClient {
        // Same double-checked pattern as getInstance, locking on this instance.
        return client ?: synchronized(this) {
            client ?: createClient().also { client = it }
        }
    }

    /** 创建 OkHttpClient */
    private fun createClient(): OkHttpClient {
        // Connect, read and write each time out at 60 s. The token interceptor runs before the
        // logging one, so the logged headers include Authorization, which the logger redacts.
        return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(TokenInterceptor())
            .addInterceptor(LoggingInterceptor())
            .build()
    }

    /**
     * 初始化设置 BaseUrl
     * @param baseUrl 不传则用 AppConfig.Urls.MINING_API_BASE_URL
     */
    fun init(baseUrl: String? = null) {
        // A null argument falls back to the configured default URL.
        val url = baseUrl ?: DEFAULT_BASE_URL
        // buildUrl reads this field on every call, so later requests use the new base right away.
        this.baseUrl = url.removeSuffix("/") + "/"
        // 如果已经创建了 client，清空以便重新创建
        synchronized(this) {
            // Locks on the same monitor as getOrCreateClient so the reset cannot interleave with a
            // build. The next request creates a fresh client.
            client = null
        }
    }

    /**
     * 构建完整 URL
     */
    private fun buildUrl(path: String): String {
        return if (path.startsWith("http")) path else baseUrl + path.removePrefix("/")
    }

    // ==================== HTTP 方法 ====================

    /**
     * GET 请求
     * @param path 请求路径
     * @param params 请求参数
     * @param headers 额外请求头
     * @return Result<JsonObject> 成功返回解析后的 JSON（非对象时包装在 data 字段中）
     */
    suspend fun get(
        path: String,
        params: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        try {
            // toHttpUrl throws on a malformed URL. That exception reaches the catch below, which
            // shows a toast and returns a failure.
            val urlBuilder = buildUrl(path).toHttpUrl().newBuilder()
            params.forEach { (key, value) ->
                urlBuilder.addQueryParameter(key, value)
            }
            // Query parameters are encoded by the URL builder.
            val requestBuilder = Request.Builder().url(urlBuilder.build())
            // With map plus, caller headers win over device headers that share the same key.
            val deviceHeaders = getDeviceHeaders()
            (deviceHeaders + headers).forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
            val request = requestBuilder.get().build()
            executeRequest(request)
        } catch (e: Exception) {
            handleError(e)
            Result.failure(e)
        }
    }

    /**
     * POST 请求
     * @param path 请求路径
     * @param body 请求体（可以是任意对象，会被序列化为 JSON）
     * @param headers 额外请求头
     * @return Result<JsonObject> 成功返回解析后的 JSON（非对象时包装在 data 字段中）
     */
    suspend fun post(
        path: String,
        body: Any,
        headers: Map<String, String> = emptyMap(),
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        try {
            val url = buildUrl(path)
            // A String body is sent verbatim as if it were already JSON. Any other object is
            // serialised with Gson.
            val jsonBody = if (body is String) body else Gson().toJson(body)
            val requestBuilder = Request.Builder().url(url)
            // Caller headers override device headers on key clashes, as in get.
            val allHeaders = getDeviceHeaders() + headers
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            val request = requestBuilder.post(requestBody).build()
            executeRequest(request)
        } catch (e: Exception) {
            handleError(e)
            Result.failure(e)
        }
    }

    /**
     * 执行请求
     */
    private suspend fun executeRequest(request: Request): Result<JsonObject> {
        return try {
            // Blocking execute; callers have already moved to Dispatchers.IO.
            val response = getOrCreateClient().newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body is treated as an empty object.
                val bodyStr = response.body?.string() ?: "{}"
                try {
                    // 先尝试解析为 JsonElement
                    val element = gson.fromJson(bodyStr, JsonElement::class.java) ?: JsonObject()

                    // 根据类型包装
                    val json = when {
                        element.isJsonObject -> element.asJsonObject
                        element.isJsonArray -> JsonObject().apply {
                            add("data", element.asJsonArray)
                        }

                        else -> JsonObject().apply {
                            add("data", element)
                        }
                    }
                    return Result.success(json)
                } catch (e: JsonSyntaxException) {
                    // 如果解析失败，当作字符串处理
                    return Result.success(JsonObject().apply {
                        // Text that Gson rejects is returned as success, wrapped as the string
                        // value of "data".
                        addProperty("data", bodyStr)
                    })
                }
            }
            
            // 处理 401 错误（Unauthorized）
            if (response.code == 401) {
                // The context is the application context, so starting an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. Execution then continues into the 4xx branch, so the
                // caller still gets a failure.
                MainScope().launch(Dispatchers.Main) {
                    context.startActivity(Intent(context, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    })
                }
            }
            
            // 处理 4xx 错误（包括 401），尝试解析错误信息
            if (response.code in 400..499) {
                // A primitive detail is used as text; an object or array is used as its JSON text.
                // For example {"detail":"Invalid code"} shows a toast and fails with "Invalid
                // code".
                try {
                    val errorBodyStr = response.body?.string()
                    if (!errorBodyStr.isNullOrEmpty()) {
                        try {
                            val errorJson = gson.fromJson(errorBodyStr, JsonObject::class.java)
                            val detailElement = errorJson?.get("detail")
                            val detail = if (detailElement == null || detailElement.isJsonNull) null
                                else if (detailElement.isJsonPrimitive) detailElement.asString
                                else detailElement.toString()
                            if (detail != null) {
                                MainScope().launch(Dispatchers.Main) {
                                    Toast.makeText(context, detail, Toast.LENGTH_LONG).show()
                                }
                                return Result.failure(IOException(detail))
                            }
                        } catch (e: JsonSyntaxException) {
                            // JSON 解析失败，记录日志
                            Log.e(TAG, "Failed to parse error JSON: ${e.message}")
                        }
                        // A body without a usable detail becomes the failure message unchanged.
                        return Result.failure(IOException(errorBodyStr))
                    }
                } catch (e: Exception) {
                    // Read errors are only logged, and the code falls through to the generic
                    // handling below.
                    Log.e(TAG, "Failed to read error response: ${e.message}")
                }
            }
            
            // 尝试解析错误响应体
            try {
                // Reached by non-success codes outside 400..499 and by 4xx responses not returned
                // above. Unlike the 4xx branch, this path shows no toast.
                val errorBodyStr = response.body?.string()
                if (!errorBodyStr.isNullOrEmpty()) {
                    try {
                        val errorJson = gson.fromJson(errorBodyStr, JsonObject::class.java)
                        // 尝试提取 detail 字段
                        val detail = errorJson.get("detail")?.asString
                        if (detail != null) {
                            return Result.failure(IOException(detail))
                        }
                    } catch (e: JsonSyntaxException) {
                        // JSON 解析失败，记录日志
                        Log.e(TAG, "Failed to parse error JSON: ${e.message}")
                    }
                    // 如果不是 JSON 或解析失败，返回原始错误信息
                    return Result.failure(IOException(errorBodyStr))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read error response: ${e.message}")
            }
            
            // 默认返回 HTTP 错误
            Result.failure(IOException("HTTP ${response.code}"))
        } catch (e: Exception) {
            // Network errors such as timeouts are returned as failures from here and are not
            // passed to handleError.
            Result.failure(e)
        }
    }

    /**
     * 处理错误：Toast 提示
     */
    private fun handleError(e: Exception) {
        // A Toast must be shown on the main thread. The message is chosen by the exception type.
        MainScope().launch(Dispatchers.Main) {
            val message = when (e) {
                is SocketTimeoutException -> "Network Timeout"
                is UnknownHostException -> "Network Error"
                is NoTokenException -> "Login Firest"
                else -> "Request Fail: ${e.message}"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /** 自定义异常：未登录 */
    class NoTokenException(message: String) : IOException(message)

    /** Token 拦截器：自动从 MMKVManager 获取 Token 并添加到请求头 */
    private inner class TokenInterceptor : Interceptor {
        /**
         * Sets Content-Type to JSON only when an Authorization header is present or has been
         * added.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // An Authorization header already set by the caller is kept, and no stored token is
            // read.
            if (request.header(TOKEN_KEY) != null) {
                // 已有 Token，只补充 Content-Type
                return chain.proceed(
                    request.newBuilder()
                        .header(CONTENT_TYPE, CONTENT_TYPE_JSON)
                        .build()
                )
            }
            // 从 MMKV 读取 Token
            val token = MMKVManager.getVallanixAccessToken()


            // A null or empty token leaves the request untouched, with no Authorization or forced
            // Content-Type.
            if(!token.isNullOrEmpty()){
                android.util.Log.i(TAG, "Token present, adding Authorization header")

                return chain.proceed(
                    request.newBuilder()
                        .header(TOKEN_KEY, "$TOKEN_PREFIX$token")
                        .header(CONTENT_TYPE, CONTENT_TYPE_JSON)
                        .build()
                )
            }

            // 无 Token 时直接通过
            return chain.proceed(request)
        }
    }

    /** 日志拦截器：输出请求/响应详情（耗时、Body、Headers） */
    private inner class LoggingInterceptor : Interceptor {
        /**
         * Logs method, URL, headers, status, elapsed time and body lengths, but never body
         * contents.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val startTime = System.currentTimeMillis()

            // 读取请求 Body
            val requestBodyString = request.body?.let { body ->
                Buffer().apply { body.writeTo(this) }.readString(Charset.defaultCharset())
            } ?: ""

            // 日志输出：请求信息（隐去 Token）
            val loggedHeaders = request.headers.newBuilder().apply {
                // Redaction changes only this copied header set; the request is sent with the real
                // token.
                if (get(TOKEN_KEY) != null) set(TOKEN_KEY, "<redacted>")
            }.build()
            android.util.Log.d(TAG, "Request: ${request.method} ${request.url}")
            android.util.Log.d(TAG, "Headers: $loggedHeaders")
            if (requestBodyString.isNotEmpty()) {
                android.util.Log.d(TAG, "Request Body: (${requestBodyString.length} chars)")
            }

            val response = chain.proceed(request)
            // Time is measured up to the response headers, before the body is read.
            val duration = System.currentTimeMillis() - startTime
            // 读取响应 Body（使用 clone 避免消耗原始流）
            val responseBodyString = response.body?.source()?.let { source ->
                source.request(Long.MAX_VALUE)
                // request(Long.MAX_VALUE) buffers the whole response body in memory. Reading a
                // clone leaves the buffered bytes for executeRequest to read.
                source.buffer.clone().readString(Charset.defaultCharset())
            }

            // 日志输出：响应信息 + 耗时
            android.util.Log.d(TAG, "Response: ${response.code} (${duration}ms)")
            android.util.Log.d(TAG, "Response Headers: ${response.headers}")
            // Null or empty bodies produce no body log line.
            if (!responseBodyString.isNullOrEmpty()) {
                android.util.Log.d(TAG, "Response Body: (${responseBodyString.length} chars)")
            }

            return response
        }
    }
}
