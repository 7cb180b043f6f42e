// Stand-in for the app's backend API (the mining API host behind OkHttpUtil, the avatar upload,
// recommendations, refine, data sync, login exchange), the sign-in web page (GET /native-login,
// also with reauth=true) and the connectors' OAuth page (GET /oauth/authorize). State is kept in
// memory per user, found by the bearer token, and every answer is computed from it.
package com.telmelio.ai.standins

import com.google.gson.JsonObject
import com.telmelio.ai.domain.embeddings.SentenceEmbeddingProvider
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import java.util.Base64
import java.util.Locale
import java.util.Random
import java.util.UUID

/**
 * One day in milliseconds; record spacing, question windows and campaign dates are all measured in
 * it.
 */
private const val DAY = 86_400_000L
/**
 * Ten minutes: an evaluation session counts as open for this long after questions() creates it.
 * openSession() drops it afterwards and aiInfo() reports at + SESSION_MS as next_available.
 */
private const val SESSION_MS = 10 * 60_000L
/**
 * Access-token lifetime: returned as expired_in in seconds, and multiplied by 1000 in issue() to
 * give the expiry kept in tokens.
 */
private const val TOKEN_SECONDS = 86_400L
/**
 * Speech quota in seconds that recommend() reports against. For example, 95.6 seconds used gives
 * 1800 - 95 = 1705 remaining, never less than 0.
 */
private const val ASR_QUOTA_SECONDS = 1800
/**
 * Answer to a "latest" question when no record matches, so the device and truth() agree on a value
 * even with no data.
 */
private const val EPOCH = "1970-01-01T00:00:00Z"

/**
 * A connector type. tier drives the datawallet sort, power_growth (5 × tier %) and reward_points
 * (50 × tier). wallet = true means an empty auth_url, signature-based binding in switch() and
 * transaction records.
 */
private class Kind(val type: String, val name: String, val group: String, val tier: Int, val wallet: Boolean = false)

/**
 * Every connector type the backend knows; kind() looks types up here and answers 404 for any
 * other. The list order is the unsorted order of /data/wallet and the order within aiInfo's
 * groups.
 */
private val KINDS = listOf(
    Kind("Gmail", "Gmail", "Productivity", 1), Kind("GoogleCalendar", "Google Calendar", "Productivity", 1),
    Kind("Telegram", "Telegram", "Social", 1), Kind("Twitter", "X (Twitter)", "Social", 2),
    Kind("Facebook", "Facebook", "Social", 2), Kind("Instagram", "Instagram", "Social", 2),
    Kind("YouTube", "YouTube", "Daily Life", 2), Kind("MetaMask", "MetaMask", "Web3", 1, true),
    Kind("Coinbase", "Coinbase Wallet", "Web3", 2, true), Kind("Trust", "Trust Wallet", "Web3", 2, true),
    Kind("OKX", "OKX Wallet", "Web3", 2, true), Kind("Phantom", "Phantom", "Web3", 3, true),
    Kind("Bitget", "Bitget Wallet", "Web3", 3, true), Kind("Binance", "Binance", "Finance", 1, true),
)
/**
 * Fixed order of category_result lists. submit() scores each of these, giving 0 to categories
 * without questions, which are then left out of the mean.
 */
private val CATEGORIES = listOf("Social", "Productivity", "Daily Life", "Web3", "Finance", "Shopping", "AI Chat")

/** A question the device answers from its synced data (ChunksDB.calculateAnswerByQuestionKey); days 0 = latest date, future = the next days. */
private class Ask(val id: String, val text: String, val category: String, val source: String, val label: String?, val days: Int, val future: Boolean = false)

/**
 * Client-answered questions, offered only when the user has an account of the source type. A null
 * label counts every record of that source. days > 0 asks for a count within the window; days 0
 * asks for the latest timestamp.
 */
private val ASKS = listOf(
    Ask("email_count_7days", "How many emails did you receive in the last 7 days?", "Productivity", "Gmail", null, 7),
    Ask("calendar_events_30days", "How many calendar events are scheduled for the next 30 days?", "Productivity", "GoogleCalendar", null, 30, future = true),
    Ask("latest_calendar_event", "When is your latest calendar event?", "Productivity", "GoogleCalendar", null, 0),
    Ask("shopping_receipts_30days", "How many shopping receipts did you get in the last 30 days?", "Shopping", "Gmail", "shopping_receipt", 30),
    Ask("latest_shopping_receipt", "When was your latest shopping receipt?", "Shopping", "Gmail", "shopping_receipt", 0),
    Ask("discount_receipts_30days", "How many discounts did you use in the last 30 days?", "Shopping", "Gmail", "shopping_discount", 30),
    Ask("ride_receipts_30days", "How many rides did you take in the last 30 days?", "Daily Life", "Gmail", "ride_receipt", 30),
    Ask("food_delivery_30days", "How many food deliveries did you order in the last 30 days?", "Daily Life", "Gmail", "food_receipt", 30),
    Ask("fresh_delivery_30days", "How many grocery deliveries did you get in the last 30 days?", "Daily Life", "Gmail", "fresh_receipt", 30),
    Ask("broker_receipts_30days", "How many stock trades did you make in the last 30 days?", "Finance", "Gmail", "stock_broker_receipt", 30),
    Ask("latest_broker_receipt", "When was your latest stock trade?", "Finance", "Gmail", "stock_broker_receipt", 0),
    Ask("latest_crypto_receipt", "When was your latest crypto exchange receipt?", "Web3", "Gmail", "crypto_exchange_receipt", 0),
)

/** Questions the server answers itself; the device only repeats the given answer. */
private val SERVER_ASKS = listOf(
    Triple("social_accounts", "How many social accounts have you connected?", "Social"),
    Triple("wallet_accounts", "How many wallets have you connected?", "Web3"),
    Triple("ai_rewrites", "How many times have you used AI rewrite?", "AI Chat"),
)

/**
 * Words filled into the %s of every record template, picked by the account's seeded Random.
 */
private val WORDS = listOf("Union Square", "the airport", "Riverside", "Harbor Mall", "Central Station", "Oak Street",
    "quarterly planning", "team lunch", "product launch", "budget review", "weekend hike", "book club")
/**
 * Mail record templates as label to text. A non-empty label becomes the record's only label; the
 * empty one gives an unlabelled record. Each text takes a word and then a dollar or count value.
 */
private val GMAIL = listOf(
    "ride_receipt" to "Ride receipt: your trip to %s cost $%d", "food_receipt" to "Food delivery receipt: dinner near %s, $%d",
    "fresh_receipt" to "Fresh grocery delivery to %s, $%d", "shopping_receipt" to "Order confirmation: your purchase at %s, $%d",
    "shopping_discount" to "Discount applied at %s: you saved $%d", "crypto_exchange_receipt" to "Crypto exchange receipt: ETH bought near %s, $%d",
    "stock_broker_receipt" to "Broker trade confirmation: order placed from %s, $%d", "" to "Newsletter: %s, %d new stories",
)

/**
 * A token assets() can report; max bounds the computed balance and change is passed through as
 * given.
 */
private class Token(val symbol: String, val name: String, val price: Double, val change: String, val max: Double)

/**
 * Fixed USD prices, so total_balance_usd depends only on the computed amounts.
 */
private val TOKENS = listOf(Token("USDC", "USD Coin", 1.0, "0.01", 500.0), Token("ETH", "Ethereum", 3000.0, "2.5", 2.0),
    Token("BNB", "BNB", 600.0, "-1.2", 5.0), Token("SOL", "Solana", 150.0, "4.1", 10.0))

/**
 * Command id to (name, description); the description doubles as the prompt. recommend() reads with
 * getValue, so every id it can pick must be a key here.
 */
private val COMMANDS = mapOf(
    "refine" to ("Refine" to "Refine the text: fix spacing, capitals and punctuation."),
    "shorten" to ("Shorten" to "Keep only the first sentence of the text."),
    "expand" to ("Expand" to "Add the surrounding context to the text."),
    "translate_en" to ("Translate to English" to "Translate the text to English."),
    "x_style" to ("X style" to "Make the text a post with hashtags."),
    "formal_email" to ("Formal email" to "Turn the text into a formal email."),
    "reply_clipboard" to ("Reply to clipboard" to "Write the text as a reply to the copied text."),
    "fix_grammar" to ("Fix grammar" to "Fix capitals, spacing and punctuation."),
)

/**
 * URL-encodes with spaces as %20 rather than +, e.g. "Daily Life" becomes "Daily%20Life", for
 * path-style logo URLs and query values.
 */
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
/**
 * 24 hex characters of a random UUID; callers add a prefix per use (st_, at_, rt_, code_, s_,
 * gmail-).
 */
private fun newId() = UUID.randomUUID().toString().replace("-", "").take(24)
private fun now() = System.currentTimeMillis()
/**
 * Throws HttpError 404 for an unknown type, so every route that names a connector rejects bad
 * names through this one lookup.
 */
private fun kind(type: String) = KINDS.find { it.type == type } ?: throw HttpError(404, "Unknown connector $type")
/**
 * Two decimals with the root locale, so the separator is always a dot: 1234.5 gives "1234.50".
 */
private fun money(x: Double) = String.format(Locale.ROOT, "%.2f", x)
/**
 * PKCE S256 challenge: unpadded base64url of the verifier's SHA-256. authUrl() uses it to build
 * the challenge and switch() to check the returned verifier.
 */
private fun challenge(verifier: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier))

class Backend {
    /** App config (GET /app/config): an app older than latestVersion is offered an update, older than minVersion must update. */
    @Volatile var latestVersion = "1.0.0"
    // cmp() pads missing parts with 0, so any version compares at least equal to "0" and no update
    // is forced until this is raised: "1.0.0" against "0" compares 1 with 0 and is not lower.
    @Volatile var minVersion = "0"
    /** When set, /app/config turns the prediction feature on with this URL. */
    @Volatile var predictionUrl: String? = null

    // One connected account. at is the connect time and anchors the timestamps of its records;
    // lastSynced is set when /data/<type> pulls them and shown in connector details.
    private class Bound(val id: String, val type: String, val account: String, val at: Long) { var lastSynced = 0L }
    // answer is empty for client_answer questions and holds truth() at creation time for
    // server_answer ones.
    private class Question(val id: String, val text: String, val category: String, val type: String, val answer: String)
    private class Session(val id: String, val questions: List<Question>, val at: Long)
    // score is the mean over categories that had questions; categories holds every category's
    // percentage, including the zeros.
    private class Result(val score: Int, val categories: Map<String, Int>, val at: Long)
    // A synced record; value is the number filled into the template and sent as data_value.
    private class Rec(val id: String, val source: String, val type: String, val content: String, val ts: Long, val labels: List<String>, val value: Int)

    // Identity fields are hashed from the name alone, so the same name always gets the same DID,
    // wallets, invite code and email; users holds users keyed by that name.
    private class User(val id: Int, val name: String) {
        val did = "did:privy:" + hex(sha256("did:$name")).take(25)
        val wallet = "0x" + hex(sha256("wallet:$name")).take(40)
        val smartWallet = "0x" + hex(sha256("smart:$name")).take(40)
        val inviteCode = hex(sha256("invite:$name")).take(8).uppercase()
        val email = "$name@mail.example"
        /**
         * An empty string means unset; tasks, profile and aiInfo test these with isNotEmpty().
         */
        var nickname = ""; var avatar = ""; var pinId = ""; var binanceWallet = ""
        /**
         * Set once through /referral/set; referredAt becomes the friend's invitedDate in
         * referral().
         */
        var referrer: User? = null; var referredAt = 0L
        val bound = mutableListOf<Bound>()
        /**
         * Claim keys of the form <week>:<task id>, so each task can be claimed again every ISO
         * week while taskPoints() still counts every past key.
         */
        val claimed = mutableSetOf<String>()
        var session: Session? = null; var result: Result? = null
        /**
         * Counts successful rewrites; it completes task 7 and is the truth for the ai_rewrites
         * question.
         */
        var refines = 0
    }

    // done is evaluated against the user's state when a claim is checked, not when the work
    // happened.
    private class Task(val id: Int, val type: String, val title: String, val text: String, val points: Int, val link: String?, val done: (User) -> Boolean)

    // Task ids must stay unique: taskPoints() maps a claim key back to the first task with that
    // id, and a key whose id matches no task would throw there.
    private val tasks = listOf(
        Task(1, "profile", "Set your nickname", "Give your profile a nickname.", 50, "pinaidemo://level1_me") { it.nickname.isNotEmpty() },
        Task(2, "profile", "Upload an avatar", "Add a profile picture.", 50, "pinaidemo://level1_me") { it.avatar.isNotEmpty() },
        Task(3, "data", "Connect a data source", "Connect any data source.", 100, "pinaidemo://myai_data_connector_list") { it.bound.isNotEmpty() },
        Task(4, "pin_id", "Create your PIN ID", "Create your PIN ID.", 100, "pinaidemo://level1_myai") { it.pinId.isNotEmpty() },
        Task(5, "evaluation", "Run an AI evaluation", "Finish one AI evaluation.", 150, "pinaidemo://myai_evaluation_process") { it.result != null },
        Task(6, "referral", "Invite a friend", "A friend signs up with your invite code.", 200, "pinaidemo://me_refer") { u -> invitees(u).isNotEmpty() },
        Task(7, "keyboard", "Rewrite with the AI keyboard", "Rewrite text once with the keyboard.", 50, null) { it.refines > 0 },
    )

    // Insertion-ordered, so searches over values (invite codes, other owners in switch) see the
    // oldest users first.
    private val users = linkedMapOf<String, User>()
    // Access token to (user, expiry in epoch ms); entries are removed only by account deletion.
    private val tokens = hashMapOf<String, Pair<User, Long>>()
    // Refresh token to user; each one is removed when used, so it refreshes at most once.
    private val refreshTokens = hashMapOf<String, User>()
    // Sign-in token from callback() to user; /passport/login/privy reads it without removing it.
    private val signInTokens = hashMapOf<String, User>()
    // Authorization code to (connector type, account, PKCE challenge); switch() removes a code
    // only after a successful connect.
    private val codes = hashMapOf<String, Triple<String, String, String>>()
    // Uploaded files by id, as content type and bytes.
    private val files = hashMapOf<String, Pair<String, ByteArray>>()
    // Content task id to (owner, requested message ids), read by /data/<task>/status.
    private val gmailTasks = hashMapOf<String, Pair<User, List<String>>>()
    /** Seconds of audio the speech stand-in received, by the uid of its first frame. */
    private val asrSeconds = hashMapOf<String, Double>()
    // The user /native-login signs in when no user parameter is given.
    private var lastSignedIn: User? = null
    // The first user created gets id 1001, because getOrPut increments before use.
    private var userSeq = 1000
    // Fixed anchor for campaign dates and command timestamps, so they do not move between calls.
    private val started = now()

    // Adds to the running total for that uid; recommend() sums the entries found under the user's
    // name, id and DID.
    @Synchronized fun addAsrSeconds(uid: String, seconds: Double) { asrSeconds.merge(uid, seconds, Double::plus) }

    /** The sign-in page's answer: a login (or reauth) callback Uri for [name], creating the user on first sign-in. */
    @Synchronized fun callback(name: String, reauth: Boolean): String {
        // The first sign-in for a name creates the user; later ones reuse it, keeping all its
        // state.
        val u = users.getOrPut(name) { User(++userSeq, name) }
        lastSignedIn = u
        val token = "st_" + newId()
        signInTokens[token] = u
        val info = gson.toJson(mapOf("id" to u.did, "email" to u.email, "walletAddress" to u.wallet, "smartWalletAddress" to u.smartWallet))
        // reauth picks reauth_callback over login_callback. The info JSON is URL-encoded, and
        // token is the sign-in token that /passport/login/privy expects as bearer.
        return "pinaidemo://${if (reauth) "reauth" else "login"}_callback?info=${enc(info)}&token=$token&refresh_token=sr_${newId()}"
    }

    /** The OAuth page's answer for an auth_url from the connector list: a code bound to the connector, account and PKCE challenge. */
    @Synchronized fun authorize(url: HttpUrl): String {
        // The connector parameter is required and must name a known kind; kind() answers 404
        // otherwise.
        val type = kind(url.queryParameter("connector") ?: fail(400, "connector is required")).type
        val hint = url.queryParameter("login_hint") ?: "user"
        val account = url.queryParameter("account") ?: if (type == "Gmail" || type == "GoogleCalendar") "$hint@gmail.example" else "@$hint"
        val code = "code_" + newId()
        // An empty challenge is stored when none was sent, and switch() then skips the verifier
        // check for this code.
        codes[code] = Triple(type, account, url.queryParameter("code_challenge") ?: "")
        // state is echoed back URL-encoded, or empty when absent.
        return "pinaidemo://oauth2callback?code=$code&state=${enc(url.queryParameter("state") ?: "")}"
    }

    // Routes that need no access token come first; every route after user(r) needs a valid one,
    // and any path not matched falls through to dynamic().
    @Synchronized fun handle(r: Req): MockResponse {
        val route = "${r.method} ${r.path}"
        when {
            // The user parameter wins, then the last signed-in user, then "demo".
            route == "GET /native-login" -> return redirect(callback(r.q("user") ?: lastSignedIn?.name ?: "demo", r.q("reauth") == "true"))
            route == "GET /oauth/authorize" -> return redirect(authorize(r.url))
            route == "GET /app/config" -> return json(appConfig(r))
            route == "POST /passport/login/privy" ->
                return json(login(signInTokens[bearer(r) ?: fail(401, "Not authenticated")] ?: fail(401, "Invalid sign-in token"), r.base))
            route == "POST /passport/token/refresh" ->
                return json(issue(refreshTokens.remove(r.json.str("refresh_token"))?.takeIf { users[it.name] === it } ?: fail(401, "Invalid refresh token")))
            // Files are served by the last path segment without any token.
            r.method == "GET" && r.path.startsWith("/files/") -> {
                val (type, data) = files[r.path.substringAfterLast('/')] ?: fail(404, "File not found")
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
            }
            r.method == "GET" && r.path.startsWith("/pages/") -> return MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><body><h1>${r.path.substringAfterLast('/')}</h1></body></html>")
        }
        // From here on, a missing, unknown or expired access token ends the request with 401.
        val u = user(r)
        // Lazy, so GET routes never parse a body.
        val b by lazy { r.json }
        return json(when (route) {
            "GET /user/profile" -> profile(u, r.base)
            "POST /user/profile" -> {
                // Only keys present in the body change. A nickname is trimmed and a blank one
                // gives 400, leaving the old value.
                b.get("nickname")?.let { u.nickname = it.asString.trim().ifEmpty { fail(400, "Nickname cannot be empty") } }
                b.get("avatar")?.let { u.avatar = it.asString }
                mapOf("nickname" to u.nickname, "avatar" to u.avatar)
            }
            "POST /user/avatar/upload" -> upload(u, r)
            "POST /user/pin_id/create" -> if (u.pinId.isNotEmpty()) mapOf("pin_id" to u.pinId, "message" to "Your PIN ID already exists")
                else mapOf("pin_id" to "PIN-${hex(sha256("pin:${u.id}:${u.name}")).take(8).uppercase()}".also { u.pinId = it }, "message" to "PIN ID created")
            "POST /user/bind/binance/wallet" -> {
                // The address, after the signed() check, is also bound as a Binance connector, at
                // most once per address ignoring case.
                u.binanceWallet = bind(u, "Binance", signed(b.str("address"), b.str("signature"), b.str("message")))
                mapOf("binance_wallet" to u.binanceWallet)
            }
            "POST /user/delete-data", "POST /connector/delete" -> {
                // Both routes clear connections, session and result, but keep profile, PIN ID,
                // referrals and claimed tasks.
                u.bound.clear(); u.session = null; u.result = null
                // Pending mail content tasks of this user are dropped, so their status calls
                // answer 404.
                gmailTasks.values.removeIf { it.first === u }
                mapOf("deleted" to true)
            }
            "POST /passport/delete/account" -> {
                // The user leaves users and all its tokens are dropped; user() and the refresh
                // check also refuse a stale User by identity.
                users.remove(u.name)
                tokens.values.removeIf { it.first === u }; refreshTokens.values.removeIf { it === u }; signInTokens.values.removeIf { it === u }
                mapOf("deleted" to true)
            }
            "GET /ai/info" -> aiInfo(u, r.base)
            "GET /ai/dynamic/questions" -> questions(u)
            "POST /ai/dynamic/submit" -> submit(u, b)
            "GET /data/wallet" -> {
                // One entry per kind, in KINDS order.
                val items = KINDS.map { item(u, it, r.base) }
                // datawallet sorts by tier ascending (stable, so KINDS order holds within a tier)
                // and pinid by connected count descending; any other or missing sort_type gives
                // 400.
                mapOf("connectors" to when (r.q("sort_type")) {
                    "datawallet" -> items.sortedBy { it["tier"] as Int }
                    "pinid" -> items.sortedByDescending { it["connected"] as Int }
                    else -> fail(400, "Unknown sort_type")
                }, "connected" to KINDS.count { k -> u.bound.any { it.type == k.type } }, "total" to KINDS.size,
                    "synced_data" to "${u.bound.sumOf { records(it).size }} records")
            }
            "POST /connector/switch" -> switch(u, b)
            "GET /data/connector/detail" -> {
                // group_name must be a connector type such as Gmail, not a KINDS group, since it
                // goes through kind().
                val k = kind(r.q("group_name") ?: fail(400, "group_name is required"))
                mapOf("auth_url" to authUrl(u, k, r.base), "code_verifier" to verifier(u, k.type),
                    "connector_info_list" to u.bound.filter { it.type == k.type }.map {
                        mapOf("id" to it.id, "logo" to "${r.base}/static/dc-${k.type}.png", "name" to k.name, "status" to 1,
                            "account" to it.account, "last_synced" to if (it.lastSynced > 0) iso(it.lastSynced) else "")
                    })
            }
            "POST /data-sync/tasks/create" -> {
                // One task per distinct connected type, reported completed at once.
                val types = u.bound.map { it.type }.distinct()
                mapOf("count" to types.size, "tasks" to types.map { mapOf("connector_id" to it, "status" to "completed") })
            }
            "GET /data/google/gmail/messages" -> {
                val all = gmail(u)
                // A missing, non-numeric or non-positive page_size means 100.
                val size = r.q("page_size")?.toIntOrNull()?.takeIf { it > 0 } ?: 100
                // page_token is a plain offset. With 24 messages, page_size 10 and token 20, four
                // ids come back and next_page_token is null because 30 is not below 24.
                val from = r.q("page_token")?.let { it.toIntOrNull() ?: fail(400, "Invalid page_token") } ?: 0
                mapOf("messages" to all.drop(from).take(size).map { mapOf("id" to it.id) },
                    "next_page_token" to if (from + size < all.size) "${from + size}" else null)
            }
            "POST /data/google/gmail/content" -> {
                val known = gmail(u).map { it.id }.toSet()
                val ids = (b.getAsJsonArray("ids") ?: fail(400, "ids is required")).map { it.asString }
                // Every id must belong to the user's current mail records; the first unknown one
                // is named in the 400.
                ids.firstOrNull { it !in known }?.let { fail(400, "Unknown message id $it") }
                val task = "gmail-" + newId()
                gmailTasks[task] = u to ids
                mapOf("task_id" to task, "count" to ids.size)
            }
            "GET /data/v2/dashboard" -> meDashboard(u)
            "GET /data/dashboard" -> mapOf(
                "data_connected" to mapOf("connected" to u.bound.map { it.type }.distinct().size, "total" to KINDS.size),
                "ai_evaluation" to metric("AI Evaluation", u.result?.score ?: 0, "pts"),
                "mined_by_data" to u.bound.groupBy { it.type }.map { (t, l) -> val n = l.sumOf { records(it).size }
                    // Records per connected type: two accounts of one type are summed under one
                    // label.
                    mapOf("label" to t, "value" to n.toFloat(), "str_amount" to "$n records") })
            "GET /referral/info" -> referral(u, r.base)
            "POST /referral/set" -> {
                // The code is trimmed and matched ignoring case, and a referrer can be set only
                // once.
                val code = b.str("referrer_code").trim().ifEmpty { fail(400, "referrer_code is required") }
                if (u.referrer != null) fail(400, "A referrer code is already set")
                val inviter = users.values.find { it.inviteCode.equals(code, true) } ?: fail(400, "Invalid referrer code")
                if (inviter === u) fail(400, "You cannot use your own invite code")
                // referredAt dates the invite shown in the inviter's friend list.
                u.referrer = inviter; u.referredAt = now()
                mapOf("referrer_code" to inviter.inviteCode, "inviter" to inviter.nickname.ifEmpty { inviter.name })
            }
            "GET /api/wallet/assets" -> assets(r.q("address"), r.base)
            "GET /tasks/list" -> {
                // Week key and Monday-to-Sunday period in UTC; completed_task counts only this
                // week's claims.
                val week = week()
                mapOf("user_id" to u.id, "week_number" to week.first, "week_period" to week.second, "total_task" to tasks.size,
                    "completed_task" to tasks.count { "${week.first}:${it.id}" in u.claimed },
                    "tasks" to tasks.map { t -> mapOf("id" to t.id, "task_type" to t.type, "logo" to "${r.base}/static/task-${t.type}.png",
                        "title" to t.title, "description" to t.text, "points" to t.points, "link_url" to t.link,
                        "completed" to ("${week.first}:${t.id}" in u.claimed)) })
            }
            "POST /tasks/check_and_claim" -> {
                // Claiming is idempotent: a key is added only when the task is unclaimed this week
                // and done() holds now, and the reply reports the resulting state either way.
                val id = b.get("task_id")?.asInt ?: fail(400, "task_id is required")
                val t = tasks.find { it.id == id } ?: fail(404, "Task $id not found")
                val key = "${week().first}:$id"
                if (key !in u.claimed && t.done(u)) u.claimed += key
                mapOf("task_id" to id, "completed" to (key in u.claimed), "hipin_points" to points(u))
            }
            "GET /campaigns/list" -> campaigns(r)
            "POST /personal_ai/ime/commands/recommended" -> recommend(u, b, r.base)
            "POST /personal_ai/refine" -> refine(u, b)
            else -> dynamic(u, r)
        })
    }

    // Splits the path after its leading slash, e.g. "/data/connector/Gmail-1a2b3c4d/delete" gives
    // [data, connector, Gmail-1a2b3c4d, delete].
    private fun dynamic(u: User, r: Req): Any? {
        val seg = r.path.split('/').drop(1)
        return when {
            // Removes the bound account with that id, or answers 404 when none has it.
            r.method == "POST" && seg.size == 4 && seg[0] == "data" && seg[1] == "connector" && seg[3] == "delete" ->
                if (u.bound.removeIf { it.id == seg[2] }) mapOf("deleted" to seg[2]) else fail(404, "Connector ${seg[2]} not found")
            // "/data/<task>/status": the task must belong to the caller. Records are recomputed
            // from current accounts, so ids no longer present make the status "failed", and with
            // no mail account left gmail() answers 404.
            r.method == "GET" && seg.size == 3 && seg[0] == "data" && seg[2] == "status" -> {
                val (owner, ids) = gmailTasks[seg[1]]?.takeIf { it.first === u } ?: fail(404, "Task ${seg[1]} not found")
                val recs = gmail(owner).filter { it.id in ids }
                mapOf("task_id" to seg[1], "status" to if (recs.size == ids.size) "completed" else "failed", "result" to recs.map(::chunk))
            }
            // "/data/<type>": kind() answers 404 for unknown types, then the type must be
            // connected. Every matching account is stamped as synced now.
            r.method == "GET" && seg.size == 2 && seg[0] == "data" -> {
                val mine = u.bound.filter { it.type == kind(seg[1]).type }.ifEmpty { fail(404, "${seg[1]} is not connected") }
                mine.forEach { it.lastSynced = now() }
                mapOf("connector_id" to seg[1], "status" to "completed", "result" to mine.flatMap(::records).map(::chunk))
            }
            else -> fail(404, "Not found: ${r.method} ${r.path}")
        }
    }

    // A 302 to the app Uri with a link body for clients that do not follow it; & is escaped inside
    // the href attribute.
    private fun redirect(uri: String) = MockResponse().setResponseCode(302).setHeader("Location", uri)
        .setHeader("Content-Type", "text/html").setBody("<html><body><a href=\"${uri.replace("&", "&amp;")}\">Continue in the app</a></body></html>")

    // Strips "Bearer" and trims; a header holding only the scheme gives null, which callers turn
    // into 401.
    private fun bearer(r: Req) = r.header("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    private fun user(r: Req): User {
        val (u, expiry) = tokens[bearer(r) ?: fail(401, "Not authenticated")] ?: fail(401, "Invalid token")
        // Past expiry, or a user since deleted or replaced under the same name, gives 401.
        if (expiry < now() || users[u.name] !== u) fail(401, "Token expired")
        return u
    }

    private fun issue(u: User): Map<String, Any?> {
        val access = "at_" + newId()
        val refresh = "rt_" + newId()
        // Expiry is now plus TOKEN_SECONDS × 1000 ms, i.e. 24 hours.
        tokens[access] = u to now() + TOKEN_SECONDS * 1000
        refreshTokens[refresh] = u
        return mapOf("access_token" to access, "refresh_token" to refresh, "expired_in" to TOKEN_SECONDS)
    }

    private fun account(u: User, base: String) = mapOf("account_type" to "google_oauth", "account_id" to u.email,
        "account_name" to u.name, "email" to u.email, "logo" to "$base/static/google.png", "privy_did" to u.did)

    // Fresh tokens joined with profile fields; inviter is the referrer's invite code, or null when
    // none is set.
    private fun login(u: User, base: String) = issue(u) + mapOf("user_id" to u.id, "invite_code" to u.inviteCode,
        "inviter" to u.referrer?.inviteCode, "nickname" to u.nickname, "picture" to u.avatar, "email" to u.email,
        "current_login_account" to account(u, base), "primary_account" to account(u, base))

    private fun appConfig(r: Req): Map<String, Any?> {
        // Compares dot-separated parts as numbers, with missing or non-numeric parts as 0: "1.2"
        // against "1.10" compares 2 with 10, so 1.2 is older.
        fun cmp(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            return (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it) ?: 0).compareTo(y.getOrNull(it) ?: 0) }.firstOrNull { it != 0 } ?: 0
        }
        // Without an app-version header the app counts as up to date, so need is false.
        val version = r.header("app-version") ?: latestVersion
        val need = cmp(version, latestVersion) < 0
        val force = cmp(version, minVersion) < 0
        return mapOf("update" to mapOf("need_update" to need, "force_update" to force, "latest_version" to latestVersion,
            "update_info" to if (!need) null else mapOf("title" to "Update to $latestVersion", "message" to "Version $latestVersion is out; you have $version.",
                "app_store_url" to "${r.base}/pages/store", "update_button_text" to "Update", "cancel_button_text" to if (force) null else "Later")),
            "features" to mapOf("prediction" to mapOf("enabled" to (predictionUrl != null), "url" to predictionUrl)))
    }

    private fun upload(u: User, r: Req): Map<String, Any?> {
        // The boundary comes from the Content-Type, with quotes trimmed; without one the request
        // is not multipart and gets 400.
        val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null } ?: fail(400, "Expected multipart/form-data")
        MultipartReader(Buffer().write(r.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                // Only a part named file is used; the first such part decides the answer and other
                // parts are skipped.
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                val type = part.headers["Content-Type"] ?: ""
                val data = part.body.readByteArray()
                // Type and size are checked after the part is read; the limit is 5 × 1024 × 1024 =
                // 5,242,880 bytes.
                if (!type.startsWith("image/")) fail(415, "Only images can be uploaded")
                if (data.size > 5 * 1024 * 1024) fail(413, "The image is larger than 5 MB")
                // The id starts with the user id. Uploading does not set the avatar, so task 2
                // stays open until the URL is posted to /user/profile.
                val id = "${u.id}-${newId()}"
                files[id] = type to data
                return mapOf("avatar_url" to "${r.base}/files/$id")
            }
        }
        // Reached only when no part carried name="file".
        fail(400, "The file part is missing")
    }

    private fun profile(u: User, base: String): Map<String, Any?> {
        // Tasks not claimed this week, which also sets task_available.
        val open = tasks.count { "${week().first}:${it.id}" !in u.claimed }
        return mapOf("user_id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "pin_id" to u.pinId,
            "referrer_code" to u.inviteCode, "invite_code" to u.inviteCode, "binance_wallet" to u.binanceWallet,
            "ai_credit" to 100 + 10 * u.bound.size, "plan_type" to "Free", "hipin_points" to points(u), "incomplete_tasks" to open,
            "task_available" to (open > 0), "total_earnings" to points(u) / 100.0,
            "current_login_account" to account(u, base), "primary_account" to account(u, base))
    }

    // Friends who set this user as referrer, in users order.
    private fun invitees(u: User) = users.values.filter { it.referrer === u }
    // 100 points per invited friend who has a PIN ID, counted again on each call.
    private fun referralPoints(u: User) = 100 * invitees(u).count { it.pinId.isNotEmpty() }
    // Sums claims from every week, so a task claimed in three weeks counts three times.
    private fun taskPoints(u: User) = u.claimed.sumOf { key -> tasks.first { it.id == key.substringAfter(':').toInt() }.points }
    // Points shown everywhere: task points plus referral points; e.g. 350 points give
    // total_earnings 3.5 in profile().
    private fun points(u: User) = taskPoints(u) + referralPoints(u)

    private fun week(): Pair<String, String> {
        // UTC date; claim keys change at Monday 00:00 UTC.
        val d = LocalDate.now(ZoneOffset.UTC)
        val monday = d.minusDays(d.dayOfWeek.value - 1L)
        val f = DateTimeFormatter.ofPattern("MMM d", Locale.ROOT)
        // ISO week-based year and zero-padded week number, plus the week's Monday and Sunday as
        // "MMM d".
        return "${d.get(IsoFields.WEEK_BASED_YEAR)}-W%02d".format(d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) to
            "${monday.format(f)} - ${monday.plusDays(6).format(f)}"
    }

    // ---- connectors, OAuth and wallet binding ----

    private fun verifier(u: User, type: String) = hex(sha256("verifier:${u.name}:$type")).take(43)

    // Wallet kinds get an empty URL. Others carry the login hint and the S256 challenge of this
    // user's verifier, so the code_verifier sent in the same listing passes the check in switch().
    private fun authUrl(u: User, k: Kind, base: String) = if (k.wallet) "" else
        "$base/oauth/authorize?connector=${k.type}&login_hint=${enc(u.name)}&redirect_uri=REDIRECT_URI" +
            "&code_challenge=${challenge(verifier(u, k.type))}&code_challenge_method=S256"

    // unlock and status are 1 once any account of the kind is connected; connected is the count.
    private fun item(u: User, k: Kind, base: String): Map<String, Any?> {
        val n = u.bound.count { it.type == k.type }
        return mapOf("type" to k.type, "name" to k.name, "tier" to k.tier, "logo" to "$base/static/dc-${k.type}.png", "available" to 1,
            "unlock" to (if (n > 0) 1 else 0), "power_growth" to "+${5 * k.tier}%", "reward_points" to "${50 * k.tier}",
            "auth_url" to authUrl(u, k, base), "code_verifier" to verifier(u, k.type), "connected" to n, "status" to (if (n > 0) 1 else 0))
    }

    /** A wallet proves its address by signing a message that names it. */
    private fun signed(address: String, signature: String, message: String): String {
        // Accepts 0x plus 40 hex digits, a non-blank signature, and a message that contains the
        // address ignoring case; anything else gives 400.
        if (!Regex("0x[0-9a-fA-F]{40}").matches(address) || signature.isBlank() || !message.contains(address, ignoreCase = true))
            fail(400, "The signature does not match the wallet address")
        return address
    }

    private fun bind(u: User, type: String, account: String): String {
        // Adds an account only when none of that type already has the address ignoring case; the
        // id is the type plus eight characters.
        if (u.bound.none { it.type == type && it.account.equals(account, true) }) u.bound += Bound("$type-${newId().take(8)}", type, account, now())
        return account
    }

    // Connects or disconnects one connector type, for either an OAuth code or a wallet signature.
    private fun switch(u: User, b: JsonObject): Map<String, Any?> {
        val k = kind(b.str("connector_type"))
        // Only an explicit is_connect false disconnects, removing every account of that type; a
        // missing flag connects.
        if (b.get("is_connect")?.asBoolean == false) {
            u.bound.removeIf { it.type == k.type }
            return mapOf("code" to 0, "message" to "disconnected")
        }
        val code = b.str("auth_code")
        // For wallets, access_token carries the address, auth_code the signature and code_verifier
        // the signed message.
        val account = if (k.wallet) signed(b.str("access_token"), code, b.str("code_verifier")) else {
            val (type, acc, ch) = codes[code] ?: fail(400, "Invalid or used authorization code")
            // A code is good only for the connector it was issued for.
            if (type != k.type) fail(400, "The authorization code was issued for $type")
            // The verifier must hash to the stored challenge when the code was issued with one.
            if (ch.isNotEmpty() && challenge(b.str("code_verifier")) != ch) fail(400, "The code verifier does not match")
            acc
        }
        // Another user already holding this account must be confirmed over: without confirm the
        // answer is an error code and nothing changes.
        val owner = users.values.find { o -> o !== u && o.bound.any { it.type == k.type && it.account.equals(account, true) } }
        if (owner != null && b.get("confirm")?.asBoolean != true)
            return mapOf("code" to 2002001, "message" to "This ${k.name} account is connected to another user")
        // With confirm, the account moves: it leaves the other user before it is bound here.
        owner?.bound?.removeIf { it.type == k.type && it.account.equals(account, true) }
        bind(u, k.type, account)
        // The code is spent only after binding, so a refused attempt can retry with it.
        codes.remove(code)
        return mapOf("code" to 0, "message" to "connected", "connector_type" to k.type, "account" to account)
    }

    // ---- synced data: records computed from each connected account ----

    private fun records(b: Bound): List<Rec> {
        // Seeded by type and account, so every caller (data pulls, truth(), dashboards) recomputes
        // the same records for the same account.
        val rnd = Random(seedOf(b.type + ":" + b.account))
        // Records per account: 24 mails, 10 calendar events, 8 wallet transactions, 12 posts for
        // other kinds.
        val (templates, type, n) = when {
            b.type == "Gmail" -> Triple(GMAIL, "email", 24)
            b.type == "GoogleCalendar" -> Triple(listOf("" to "Calendar event: %s, %d attendees"), "event", 10)
            kind(b.type).wallet -> Triple(listOf("transaction" to "Wallet transaction at %s: $%d"), "transaction", 8)
            else -> Triple(listOf("" to "Post about %s with %d likes"), "message", 12)
        }
        // Six hex characters of the account hash keep record ids stable and distinct between
        // accounts of one type.
        val prefix = "${b.type}-${hex(sha256(b.account)).take(6)}"
        return (0 until n).map { i ->
            val (label, text) = templates[(i + rnd.nextInt(templates.size)) % templates.size]
            // Values run from 5 to 204.
            val value = 5 + rnd.nextInt(200)
            // Calendar events sit every 3 days around connect time: i = 0 is 18 days before, i = 9
            // is 9 days after, plus up to 11 hours.
            val ts = if (b.type == "GoogleCalendar") b.at + (i - 6) * 3 * DAY + rnd.nextInt(12) * 3_600_000L
                else b.at - i * 40 * 3_600_000L - rnd.nextInt(3_600_000)
            // An empty template label gives an empty labels list.
            Rec("$prefix-$i", b.type, type, text.format(WORDS[rnd.nextInt(WORDS.size)], value), ts, listOfNotNull(label.ifEmpty { null }), value)
        }
    }

    // topic uses floorMod, so a negative content hash still gives a value from 0 to 15; the
    // embedding is computed from the content.
    private fun chunk(r: Rec) = mapOf("id" to r.id, "content" to r.content, "timestamp" to r.ts.toString(), "label" to r.labels,
        "source" to r.source, "topic" to listOf(Math.floorMod(r.content.hashCode(), 16)), "type" to r.type,
        "data_value" to r.value, "embedding" to SentenceEmbeddingProvider.encode(r.content).toList())

    // Records of every connected mail account, or 404 when there is none.
    private fun gmail(u: User) = u.bound.filter { it.type == "Gmail" }.ifEmpty { fail(404, "Gmail is not connected") }.flatMap(::records)

    // ---- AI info and evaluation ----

    /** The true answer to a question for this user now, from the records the server gave the device. */
    private fun truth(u: User, id: String): String {
        // Ids not in ASKS are server questions; any id other than the two named counts rewrites.
        val a = ASKS.find { it.id == id } ?: return when (id) {
            "social_accounts" -> u.bound.count { kind(it.type).group == "Social" }
            "wallet_accounts" -> u.bound.count { kind(it.type).wallet }
            else -> u.refines
        }.toString()
        // Records of the source type, kept when the question has no label or the record carries
        // it.
        val recs = u.bound.filter { it.type == a.source }.flatMap(::records).filter { a.label == null || a.label in it.labels }
        // Count questions take records 0 to days × DAY ms old, or ahead when future; records are
        // fixed around connect time, so counts change as days pass. Latest questions return the
        // newest timestamp as ISO, or EPOCH.
        return if (a.days > 0) recs.count { (if (a.future) it.ts - now() else now() - it.ts) in 0..a.days * DAY }.toString() else recs.maxOfOrNull { it.ts }?.let(::iso) ?: EPOCH
    }

    // An expired session stays in the user but counts as absent.
    private fun openSession(u: User) = u.session?.takeIf { now() - it.at < SESSION_MS }

    private fun questions(u: User): Map<String, Any?> {
        // While a session is open, only its id comes back, and the app must reuse that session's
        // questions.
        openSession(u)?.let { return mapOf("task_running" to true, "session_id" to it.id) }
        // Client questions only for connected sources; all three server questions come with their
        // answer.
        val qs = ASKS.filter { a -> u.bound.any { it.type == a.source } }.map { Question(it.id, it.text, it.category, "client_answer", "") } +
            SERVER_ASKS.map { (id, text, cat) -> Question(id, text, cat, "server_answer", truth(u, id)) }
        // A new session replaces any expired one.
        val s = Session("s_" + newId(), qs, now())
        u.session = s
        return mapOf("task_running" to false, "session_id" to s.id, "questions" to qs.groupBy { it.category }
            .mapValues { (_, l) -> l.map { mapOf("id" to it.id, "text" to it.text, "answer" to it.answer, "type" to it.type) } })
    }

    /**
     * Scores exactly the session's questions, as the app sends them (category -> question id -> answer): a given answer
     * must hold the truth as a word of its own, apart from any repeat of the question; a question left unanswered counts
     * wrong. The score is the mean over the categories that had questions.
     */
    private fun submit(u: User, b: JsonObject): Map<String, Any?> {
        // The session must be open and its id must match, or the answer is 400.
        val s = openSession(u)?.takeIf { it.id == b.str("session_id") } ?: fail(400, "Unknown or expired session")
        val answers = b.getAsJsonObject("answers") ?: JsonObject()
        fun ok(q: Question): Boolean {
            val t = truth(u, q.id)
            val given = answers.getAsJsonObject(q.category)?.get(q.id)?.asString ?: return false
            return given.replace(q.text, " ").split(Regex("[^\\w:.-]+")).any { it.trimEnd('.') == t }
        }
        // Integer percent per category: 2 right of 3 gives 66.
        val cats = CATEGORIES.associateWith { c -> s.questions.filter { it.category == c }.let { l -> if (l.isEmpty()) 0 else 100 * l.count(::ok) / l.size } }
        // Mean over categories with questions: 100, 66 and 0 give 55.33, stored as 55.
        val res = Result(cats.filterKeys { c -> s.questions.any { it.category == c } }.values.average().toInt(), cats, now())
        // Submitting closes the session, so a second submit with the same id gets 400.
        u.result = res; u.session = null
        return mapOf("score" to res.score, "rank" to rank(u), "last_updated" to iso(res.at),
            "category_result" to cats.map { (name, score) -> mapOf("name" to name, "score" to score) })
    }

    /** The top share: percent of evaluated users, this one included, scoring at least as high (100 when alone). */
    private fun rank(u: User): Double {
        // Users not yet evaluated rank 0.0.
        val mine = u.result?.score ?: return 0.0
        val evaluated = users.values.filter { it.result != null }
        // Share of evaluated users at or above this score, to one decimal: scores 80, 60, 60 give
        // 60 a rank of 100.0 and 80 a rank of 33.3 (1000/3 rounds to 333).
        return Math.round(1000.0 * evaluated.count { it.result!!.score >= mine } / evaluated.size) / 10.0
    }

    private fun aiInfo(u: User, base: String): Map<String, Any?> {
        val res = u.result
        val open = openSession(u)
        // Empty until the first evaluation.
        val updated = res?.let { iso(it.at) } ?: ""
        // Display names of connected kinds, each once.
        val types = u.bound.map { kind(it.type).name }.distinct()
        return mapOf("score" to (res?.score ?: 0), "rank" to rank(u), "last_updated" to updated,
            "profile_summary" to if (types.isEmpty()) "No data connected yet." else
                "Connected ${types.joinToString()}: ${u.bound.sumOf { records(it).size }} records.",
            "status" to mapOf("can_evaluate" to (open == null), "next_available" to (open?.let { iso(it.at + SESSION_MS) } ?: ""),
                "reason" to if (open != null) "An evaluation is running" else "", "last_updated" to updated),
            "id_info" to mapOf("pin_id" to u.pinId, "sub_title" to if (u.pinId.isEmpty()) "Create your PIN ID" else "Your PIN ID",
                "can_create_pin_id" to u.pinId.isEmpty()),
            "categories_info" to CATEGORIES.associateWith { mapOf("logo" to "$base/static/cat-${enc(it)}.png") },
            "categories" to KINDS.groupBy { it.group }.mapValues { (_, ks) -> ks.map { item(u, it, base) } },
            "category_result" to CATEGORIES.map { mapOf("name" to it, "score" to (res?.categories?.get(it) ?: 0)) })
    }

    // ---- Me: dashboard, referral, wallet, campaigns ----

    private fun metric(title: String, value: Any, unit: String, subtitle: String? = null) = mapOf("title" to title, "value" to value.toString(),
        "unit" to unit, "percentage_change" to null, "last_updated" to iso(now()), "subtitle" to subtitle, "subtitle_color" to subtitle?.let { "#D58BF9" })

    // Level is points / 500 + 1, so 0 to 499 points is Lv.1. The global figures sum over every
    // user.
    private fun meDashboard(u: User) = mapOf(
        "pin_points" to metric("PIN Points", u.result?.score ?: 0, "pts"),
        "referral_rewards" to metric("Referral Rewards", referralPoints(u), "pts"),
        "app_test_points" to metric("Task Points", taskPoints(u), "pts"),
        "hipin_points" to metric("Points", points(u), "pts", "(Lv.${points(u) / 500 + 1})"),
        "global_data_pin" to metric("Data PIN", users.values.sumOf { o -> o.bound.sumOf { records(it).size } }, "records"),
        "global_data" to metric("Global Data", users.values.sumOf { it.bound.size }, "accounts"),
        "registered_users" to metric("Registered Users", users.size, "users"),
        "pin_id_holders" to metric("PIN ID Holders", users.values.count { it.pinId.isNotEmpty() }, "users"))

    private fun referral(u: User, base: String): Map<String, Any?> {
        // Friends without a nickname show their sign-in name; rewards follow the PIN ID, as in
        // referralPoints().
        val friends = invitees(u).map { f -> mapOf("name" to f.nickname.ifEmpty { f.name }, "walletAddress" to f.wallet,
            "invitedDate" to iso(f.referredAt), "isVerified" to f.pinId.isNotEmpty(), "avatar" to f.avatar,
            "rewardPoints" to if (f.pinId.isNotEmpty()) 100.0 else 0.0) }
        // Friends with a PIN ID; reported as both claimedRewards and validCount.
        val valid = friends.count { it["isVerified"] == true }
        return mapOf("invitedFriendList" to friends, "claimedRewards" to valid, "claimedPoints" to referralPoints(u),
            "totalCount" to friends.size, "validCount" to valid, "isInvited" to (u.referrer != null),
            "shareInfo" to mapOf("shareText" to "Join me with my invite code ${u.inviteCode}: $base/pages/invite-${u.inviteCode}",
                "copyContent" to u.inviteCode,
                "posterBackground" to (1..3).map { mapOf("title" to "Invite code ${u.inviteCode}", "titleColor" to "#FFFFFF",
                    "showLogo" to (it != 2), "bgImage" to "$base/static/poster-$it.png") }))
    }

    /** Balances computed from the address, valued at fixed prices. */
    private fun assets(address: String?, base: String): Map<String, Any?> {
        // Only 0x plus 40 hex digits is accepted; a missing or malformed address gives 400.
        val a = address?.takeIf { Regex("0x[0-9a-fA-F]{40}").matches(it) } ?: fail(400, "A wallet address is required")
        // Lowercased before seeding, so the case of the address does not change the balances.
        val rnd = Random(seedOf(a.lowercase()))
        // Amounts are rounded to four decimals, zeros dropped, and tokens sorted by USD value,
        // largest first.
        val held = TOKENS.map { it to Math.round(rnd.nextDouble() * it.max * 10000) / 10000.0 }.filter { it.second > 0 }
            .sortedByDescending { (t, n) -> t.price * n }
        return mapOf("address" to a, "total_balance_usd" to money(held.sumOf { (t, n) -> t.price * n }),
            "tokens" to held.map { (t, n) -> mapOf("symbol" to t.symbol, "name" to t.name, "total_balance" to "$n ${t.symbol}",
                "total_balance_usd" to money(t.price * n), "logo" to "$base/static/token-${t.symbol}.png", "usd_price" to t.price,
                "usd_price_24hr_percent_change" to t.change) })
    }

    private fun campaigns(r: Req): Map<String, Any?> {
        // Start and end offsets in days from the backend's start, so a campaign's status moves
        // over a running session.
        val defs = listOf(Triple("Connect-a-thon", "quest", -3 to 4), Triple("Evaluation Sprint", "quest", -1 to 6),
            Triple("Referral Rally", "airdrop", 5 to 12), Triple("Community Meetup", "event", 10 to 11),
            Triple("Genesis Airdrop", "airdrop", -40 to -10), Triple("Launch Party", "event", -20 to -19))
        val all = defs.mapIndexed { i, (title, type, days) ->
            val start = started + days.first * DAY; val end = started + days.second * DAY
            // Before start is coming, after end expired, in between (ends included) active.
            val status = if (now() < start) "coming" else if (now() > end) "expired" else "active"
            mapOf("id" to "c${i + 1}", "iconUrl" to "${r.base}/static/campaign-${i + 1}.png", "title" to title, "type" to type,
                "description" to "$title runs from ${iso(start).take(10)} to ${iso(end).take(10)}.", "startDate" to iso(start).take(10),
                "endDate" to iso(end).take(10), "location" to if (type == "event") "Online" else null, "status" to status,
                "url" to "${r.base}/pages/campaign-c${i + 1}", "canViewDetail" to (status != "coming"))
        }
        // Same paging as the mail list: limit defaults to 100 and page_token is an offset.
        val limit = r.q("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 100
        val from = r.q("page_token")?.let { it.toIntOrNull() ?: fail(400, "Invalid page_token") } ?: 0
        return mapOf("campaigns" to all.drop(from).take(limit), "total" to all.size,
            "next_page_token" to if (from + limit < all.size) "${from + limit}" else null)
    }

    // ---- keyboard: recommendations and rewrite ----

    private fun recommend(u: User, b: JsonObject, base: String): Map<String, Any?> {
        // Package name lowercased for the substring checks.
        val text = b.str("original_content"); val pkg = b.str("package").lowercase()
        // refine always comes first, then shorten for texts over 120 characters or else expand,
        // then the optional ones in this order: non-ASCII text, an X or twitter package, a mail
        // package, clipboard text, and lowercase sentence starts, double spaces or a lone "i".
        val ids = listOfNotNull("refine", if (text.length > 120) "shorten" else "expand",
            "translate_en".takeIf { Regex("[^\\x00-\\x7F]").containsMatchIn(text) },
            "x_style".takeIf { "twitter" in pkg || pkg.startsWith("com.x.") }, "formal_email".takeIf { "mail" in pkg },
            "reply_clipboard".takeIf { b.str("clipboard_text").isNotBlank() },
            "fix_grammar".takeIf { Regex("(^|[.!?]\\s+)[a-z]|\\s{2,}|\\bi\\b").containsMatchIn(text) })
        // Speech seconds may have been recorded under the name, the numeric id or the DID, so all
        // three are summed.
        val used = listOf(u.name, u.id.toString(), u.did).sumOf { asrSeconds[it] ?: 0.0 }
        return mapOf("success" to true, "message" to "${ids.size} commands", "remaining_duration" to maxOf(0, ASR_QUOTA_SECONDS - used.toInt()),
            "commands" to ids.mapIndexed { i, id -> mapOf("command_id" to id, "name" to COMMANDS.getValue(id).first,
                "description" to COMMANDS.getValue(id).second, "icon" to "$base/static/cmd-$id.png",
                "prompt" to COMMANDS.getValue(id).second, "command_type" to "builtin", "sort_order" to i + 1, "is_active" to true,
                "created_at" to iso(started), "updated_at" to iso(started)) })
    }

    private fun refine(u: User, b: JsonObject): Map<String, Any?> {
        val original = b.str("original_content")
        // Falls back to full_content when original_content is blank; empty text returns success
        // false without counting a rewrite.
        val text = original.ifBlank { b.str("full_content") }.trim()
        if (text.isEmpty()) return mapOf("success" to false, "message" to "There is no text to rewrite")
        val instruction = b.str("instruction").lowercase()
        fun says(vararg w: String) = w.any { it in instruction }
        // An explicit command_id wins; otherwise the first matching instruction word picks the
        // operation, else refine.
        val op = b.str("command_id").ifEmpty {
            when {
                says("short", "brief", "summar", "concise") -> "shorten"
                says("formal", "polite", "professional", "email") -> "formal_email"
                says("upper", "capital") -> "upper"
                says("lower") -> "lower"
                says("tweet", "twitter", "hashtag") -> "x_style"
                says("expand", "longer", "detail") -> "expand"
                else -> "refine"
            }
        }
        fun tidy(t: String) = t.trim().replace(Regex("\\s+"), " ").replace(Regex("\\bi\\b"), "I")
            .replace(Regex("(^|[.!?] )([a-z])")) { it.groupValues[1] + it.groupValues[2].uppercase() }
            .let { if (it.isNotEmpty() && it.last() !in ".!?") "$it." else it }
        // Context for expand: the clipboard if not blank, else full_content without the original
        // text.
        val extra = listOf(b.str("clipboard_text"), b.str("full_content").replace(original, "")).firstOrNull { it.isNotBlank() }
        // An op with no branch of its own, such as translate_en or fix_grammar, gets tidy().
        val out = when (op) {
            "shorten" -> tidy(text).split(Regex("(?<=[.!?]) ")).first()
            "expand" -> tidy(text) + (extra?.let { " " + tidy(it) } ?: "")
            "formal_email" -> "Hello,\n\n" + tidy(mapOf("don't" to "do not", "can't" to "cannot", "won't" to "will not", "i'm" to "I am",
                "it's" to "it is", "we're" to "we are").entries.fold(text) { t, (k, v) -> t.replace(k, v, ignoreCase = true) }) + "\n\nBest regards"
            "x_style" -> tidy(text).take(240) + " " + Regex("[A-Za-z]{6,}").findAll(text).map { "#" + it.value.replaceFirstChar(Char::uppercase) }.distinct().take(2).joinToString(" ")
            "reply_clipboard" -> "Re: \"${b.str("clipboard_text").trim()}\" - ${tidy(text)}"
            "upper" -> text.uppercase()
            "lower" -> text.lowercase()
            else -> tidy(text)
        }.trim()
        // Counted only for a non-empty text, which is what completes task 7.
        u.refines++
        val pkg = b.str("package").lowercase()
        // Platform guess from the package name, checked in this order: X or twitter, mail, chat
        // apps, else general.
        return mapOf("success" to true, "message" to op, "refined_content" to out, "original_content" to original,
            "platform_optimized" to when { "twitter" in pkg || pkg.startsWith("com.x.") -> "twitter"; "mail" in pkg -> "email"
                "telegram" in pkg || "whatsapp" in pkg || "messag" in pkg -> "chat"; else -> "general" })
    }
}
