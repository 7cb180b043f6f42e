/*
 * Koin-provided singleton that keeps question-and-answer records in an ObjectBox box, looked up by
 * id, question text or questionKey and grouped by category. initializeDefaultQAItems seeds a fixed
 * question set, callers later write answers through updateQAItemByQuestionKey or updateQAItem, and
 * getEmptyLLMAnswerItems and isGodNodeTaskCompleted report which llmAnswer values are still empty
 * strings. Most reads and updates catch exceptions, log them and return null, an empty collection
 * or false, so a storage failure looks the same as missing data. addQAItem, addQAItems and
 * removeAllQAItems let exceptions reach the caller.
 */
package com.telmelio.ai.data

import android.util.Log
import io.objectbox.Box
import org.koin.core.annotation.Single

@Single
class QAItemDB {
    /**
     * Box is opened once per instance from the shared ObjectBoxStore, and every method reads and
     * writes through it.
     */
    private val qaItemBox: Box<QAItem> = ObjectBoxStore.store.boxFor(QAItem::class.java)

    fun addQAItem(qaItem: QAItem) {
        // put inserts or overwrites by the item's id, and exceptions are not caught here.
        qaItemBox.put(qaItem)
    }

    fun addQAItems(qaItems: List<QAItem>) {
        // Stores the whole list in one put call, so the items are written in a single transaction.
        qaItemBox.put(qaItems)
    }

    fun findById(id: Long): QAItem? {
        return try {
            // get returns null when no item has this id, so null covers both a missing id and a
            // failed read.
            qaItemBox.get(id)
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error finding QA item by id: $id", e)
            null
        }
    }

    fun findByQuestion(question: String): QAItem? {
        return try {
            // Exact match on the question text; findFirst gives null when nothing matches and only
            // one item when several share the text.
            qaItemBox.query(QAItem_.question.equal(question)).build().findFirst()
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error finding QA item by question: $question", e)
            null
        }
    }

    fun findByQuestionKey(questionKey: String): QAItem? {
        return try {
            // questionKey is also the key used by updateQAItemByQuestionKey and the inner key in
            // getAnswersMap.
            qaItemBox.query(QAItem_.questionKey.equal(questionKey)).build().findFirst()
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error finding QA item by questionKey: $questionKey", e)
            null
        }
    }

    fun getAllQAItems(): List<QAItem> {
        return try {
            // Loads every stored item into memory at once.
            qaItemBox.all
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error getting all QA items", e)
            emptyList()
        }
    }

    fun printAllQAItem() {
        try {
            // getAllQAItems already catches its own errors, so an empty box and a failed read both
            // log only the header line.
            val allQAItems = getAllQAItems()
            Log.i("QAItemDB", "print All QAItem:")
            allQAItems.forEach {
                Log.i("QAItemDB", "QA Item - Key: ${it.questionKey}, Category: ${it.category},  Q: ${it.question}, A: ${it.llmAnswer}")
            }
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error printAllQAItem", e)
        }
    }

    /**
     * Get all answers as a map: category -> map of questionKey -> answer
     */
    fun getAnswersMap(): Map<String, Map<String, String>> {
        return try {
            val allQAItems = getAllQAItems()
            allQAItems
                .groupBy { it.category }  // Group by category
                .mapValues { entry ->  // For each category, create map of questionKey -> answer
                    entry.value.associate { 
                        // Example: items (category "A", key "1", answer "x") and (category "A",
                        // key "2", answer null) give {"A": {"1": "x", "2": ""}}; if a key repeats
                        // within one category, the later item's answer wins.
                        it.questionKey to (it.llmAnswer ?: "")
                    }
                }
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error getting answers map", e)
            emptyMap()
        }
    }

    fun updateQAItem(qaItem: QAItem) {
        try {
            // Same put as addQAItem, but a failure is only logged, so the caller cannot tell
            // whether the write happened.
            qaItemBox.put(qaItem)
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error updating QA item: ${qaItem.id}", e)
        }
    }

    /**
     * Update QA Item by questionKey.
     */
    fun updateQAItemByQuestionKey(questionKey: String, llmAnswer: String, standardAnswer: String) {
        try {
            // Only the first item with this key is changed; when none exists, nothing is written
            // and nothing is logged.
            findByQuestionKey(questionKey)?.let {
                it.llmAnswer = llmAnswer
                it.standardAnswer = standardAnswer
                qaItemBox.put(it)
            }
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error updating QA item by questionKey: $questionKey", e)
        }
    }

    fun removeAllQAItems() {
        // Not wrapped in try, so a storage failure reaches the caller.
        qaItemBox.removeAll()
        // Reads every item back only to report the remaining count, which should be 0.
        Log.i("QAItemDB", "Removed all QA items, current size: ${qaItemBox.all.size}")
    }

    /**
     * Insert the default QA items.
     */
    fun initializeDefaultQAItems() {
        // Nineteen items with keys "1" through "19". Existing items are neither checked nor
        // cleared first, so a second call stores each key again, and findByQuestionKey then
        // returns only one of the copies.
        val defaultQAItems = listOf(
            QAItem(0, "1", "What is the user's Twitter handle?", "smile_twitter", ""),
            QAItem(0, "2", "What is the user's Twitter follower count?", "22", ""),
            QAItem(0, "3", "How many Discord servers has the user joined?", "4", ""),
            QAItem(0, "4", "What is the user's Telegram username?", "smile_telegram", ""),
            
            
            QAItem(0, "5", "What is the total number of emails received in the last 7 days?", "0", ""),
            QAItem(0, "6", "What is the timestamp of the most recent calendar event?", "2025-01-01 00:00:00", ""),
            QAItem(0, "7", "What is the total number of calendar events scheduled for the next 30 days?", "0", ""),
            QAItem(0, "8", "What is the total number of ride service receipt emails (e.g., Uber, Lyft) in the last 30 days?", "0", ""),
            QAItem(0, "9", "What is the total number of food delivery receipt emails (e.g., Uber Eats, DoorDash, Grubhub) in the last 30 days?", "0", ""),
            QAItem(0, "10", "What is the total number of fresh delivery receipt emails (e.g., Instacart, Amazon Fresh, Costco) in the last 30 days?", "0", ""),
            QAItem(0, "11", "What is the timestamp of the most recent shopping receipt email?", "2025-01-01 00:00:00", ""),
            QAItem(0, "12", "How many shopping receipt emails haven there been in the last 30 days?", "0", ""),
            QAItem(0, "13", "How many shopping receipt emails include a discount or coupon code in the last 30 days?", "0", ""),
            
            QAItem(0, "14", "What is the user's primary crypto wallet public address from MetaMask?", "0x1234567890123456789012345678901234567890", ""),
            QAItem(0, "15", "How many crypto wallet addresses are connected in total?", "1", ""),
            QAItem(0, "16", "What is the total balance (in USD equivalent) of the primary crypto wallet for bluechip coins only (BTC,ETH,SOL, USDC, USDT)?", "1000", ""),
            QAItem(0, "17", "What is the total number of finance receipt emails from stock brokers in the last 30 days?", "0", ""),
            QAItem(0, "18", "What is the timestamp of the most recent stock broker receipt email?", "2025-01-01 00:00:00", ""),
            QAItem(0, "19", "What is the timestamp of the most recent crypto exchange receipt email?", "2025-01-01 00:00:00", "")
            
        )
        
        // All defaults go through addQAItems, so an exception here propagates instead of being
        // logged.
        addQAItems(defaultQAItems)
        Log.i("QAItemDB", "Initialized ${defaultQAItems.size} default QA items")
    }

    /**
     * Get all QA items where llmAnswer is empty string.
     */
    fun getEmptyLLMAnswerItems(): List<QAItem> {
        return try {
            // Matches only an exact empty string, the same condition isGodNodeTaskCompleted
            // counts.
            qaItemBox.query(QAItem_.llmAnswer.equal("")).build().find()
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error getting QA items with empty llmAnswer", e)
            emptyList()
        }
    }

    /**
     * Check if the god model task is completed
     * @return true if no QA item has an empty llmAnswer, otherwise false
     */
    fun isGodNodeTaskCompleted(): Boolean {
        return try {
            // count avoids loading the items; an empty box gives 0 and is therefore reported as
            // completed.
            val emptyAnswerCount = qaItemBox.query(QAItem_.llmAnswer.equal("")).build().count()
            Log.d("QAItemDB", "emptyAnswerCount: $emptyAnswerCount")
            emptyAnswerCount == 0L
        } catch (e: Exception) {
            Log.e("QAItemDB", "Error checking god model task completion status", e)
            // A failed query reports the task as not completed.
            false
        }
    }
}
