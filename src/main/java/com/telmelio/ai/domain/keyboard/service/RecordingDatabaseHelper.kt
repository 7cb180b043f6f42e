/*
 * Stores voice recordings and their transcriptions in one SQLite table and reads them back. A
 * single process-wide instance, built on the application context, owns the SQLiteOpenHelper. The
 * helper creates the table on first open, or adds the four context columns when upgrading a
 * version 1 file. Callers insert a row and get back a generated UUID string as its key. They can
 * then list all rows newest first as maps, count them, or delete one by that key. The first
 * writableDatabase or readableDatabase access opens the file and runs onCreate or onUpgrade;
 * ensureDatabaseCreated can force that early.
 */
package com.telmelio.ai.domain.keyboard.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.UUID

/**
 * The private constructor means instances come only from getInstance, so every caller shares one
 * helper and its cached connection.
 */
class RecordingDatabaseHelper private constructor(context: Context) : 
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "RecordingDBHelper"
        private const val DATABASE_NAME = "vallanix.db"
        /**
         * When this number is raised, SQLiteOpenHelper calls onUpgrade for existing files, passing
         * the version stored in the file as oldVersion.
         */
        private const val DATABASE_VERSION = 2
        
        // Table and columns
        private const val TABLE_RECORDINGS = "recordings"
        private const val COLUMN_ID = "id"
        private const val COLUMN_TRANSCRIPTION = "transcription"
        private const val COLUMN_AUDIO_FILENAME = "audio_filename"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_DURATION = "duration"
        private const val COLUMN_APP_NAME = "app_name"
        private const val COLUMN_PACKAGE_NAME = "package_name"
        private const val COLUMN_FULL_CONTENT = "full_content"
        private const val COLUMN_CLIPBOARD_TEXT = "clipboard_text"
        
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * published inside the lock.
         */
        @Volatile
        private var INSTANCE: RecordingDatabaseHelper? = null
        
        fun getInstance(context: Context): RecordingDatabaseHelper {
            // Double-checked locking: the lock is taken only while INSTANCE is null. The second
            // check inside it means two threads racing on first use both get the same helper.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the singleton does not keep an Activity or
                // service context alive.
                INSTANCE ?: RecordingDatabaseHelper(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Debug tag for detailed logging
    private val ASR_DEBUG = "ASR_DEBUG"

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(ASR_DEBUG, "[DB] onCreate() - creating recordings table")
        
        // The last four columns are nullable, like the ones onUpgrade adds. Rows kept from version
        // 1 and rows inserted without context therefore share one schema. The id column is a TEXT
        // primary key holding UUID strings.
        val createTableSQL = """
            CREATE TABLE $TABLE_RECORDINGS (
                $COLUMN_ID TEXT PRIMARY KEY,
                $COLUMN_TRANSCRIPTION TEXT NOT NULL,
                $COLUMN_AUDIO_FILENAME TEXT NOT NULL,
                $COLUMN_TIMESTAMP INTEGER NOT NULL,
                $COLUMN_DURATION INTEGER NOT NULL,
                $COLUMN_APP_NAME TEXT,
                $COLUMN_PACKAGE_NAME TEXT,
                $COLUMN_FULL_CONTENT TEXT,
                $COLUMN_CLIPBOARD_TEXT TEXT
            )
        """.trimIndent()
        db.execSQL(createTableSQL)
        Log.d(TAG, "Created recordings table with context fields")
        Log.d(ASR_DEBUG, "[DB] onCreate() - recordings table created successfully")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "Upgrading database from version $oldVersion to $newVersion")
        
        // Only files older than version 2 need work. For oldVersion 1 and newVersion 2, the four
        // ALTER statements add the columns, and existing rows get NULL in them.
        if (oldVersion < 2) {
            // Upgrade from v1 to v2: add context columns to recordings
            try {
                // Add context columns to recordings table
                db.execSQL("ALTER TABLE $TABLE_RECORDINGS ADD COLUMN $COLUMN_APP_NAME TEXT")
                db.execSQL("ALTER TABLE $TABLE_RECORDINGS ADD COLUMN $COLUMN_PACKAGE_NAME TEXT")
                db.execSQL("ALTER TABLE $TABLE_RECORDINGS ADD COLUMN $COLUMN_FULL_CONTENT TEXT")
                db.execSQL("ALTER TABLE $TABLE_RECORDINGS ADD COLUMN $COLUMN_CLIPBOARD_TEXT TEXT")
                Log.d(TAG, "Successfully added context columns to existing recordings table")
            } catch (e: Exception) {
                // If any ALTER fails, for example because a column already exists, the table is
                // dropped and rebuilt empty. All stored recordings are lost in that case.
                Log.e(TAG, "Failed to upgrade table, recreating: ${e.message}")
                // If anything fails, drop and recreate the table
                db.execSQL("DROP TABLE IF EXISTS $TABLE_RECORDINGS")
                onCreate(db)
            }
        }
    }

    fun insertRecording(
        transcription: String, 
        audioFilename: String, 
        timestamp: Long, 
        duration: Int,
        appName: String? = null,
        packageName: String? = null,
        fullContent: String? = null,
        clipboardText: String? = null
    ): String {
        // The key is made here rather than taken from SQLite's rowid, so the caller gets back the
        // value that deleteRecording matches on.
        val recordingId = UUID.randomUUID().toString()
        
        Log.d(ASR_DEBUG, "[DB] insertRecording() - text length: ${transcription.length}, file: $audioFilename, duration: ${duration}ms")
        Log.d(ASR_DEBUG, "[DB] insertRecording() - app: '$appName' ($packageName), fullContent length: ${fullContent?.length ?: 0}, clipboard length: ${clipboardText?.length ?: 0}")
        Log.d(ASR_DEBUG, "[DB] insertRecording() - generated ID: $recordingId")
        
        // Putting a null value stores SQL NULL in the optional context columns.
        val values = ContentValues().apply {
            put(COLUMN_ID, recordingId)
            put(COLUMN_TRANSCRIPTION, transcription)
            put(COLUMN_AUDIO_FILENAME, audioFilename)
            put(COLUMN_TIMESTAMP, timestamp)
            put(COLUMN_DURATION, duration)
            put(COLUMN_APP_NAME, appName)
            put(COLUMN_PACKAGE_NAME, packageName)
            put(COLUMN_FULL_CONTENT, fullContent)
            put(COLUMN_CLIPBOARD_TEXT, clipboardText)
        }
        
        // The shared connection stays open after each call; the helper keeps and reuses it for
        // every writableDatabase or readableDatabase access.
        writableDatabase.let { db ->
            Log.d(ASR_DEBUG, "[DB] insertRecording() - about to insert into database")
            // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, such
            // as on a NOT NULL or primary key conflict. That result is turned into an exception
            // below, so the generated ID is returned only for a stored row.
            val result = db.insert(TABLE_RECORDINGS, null, values)
            
            if (result == -1L) {
                Log.e(TAG, "Failed to insert recording")
                Log.d(ASR_DEBUG, "[DB] insertRecording() - FAILED: result=$result")
                throw Exception("Failed to insert recording")
            }
            
            Log.d(TAG, "Inserted recording: $recordingId")
            Log.d(ASR_DEBUG, "[DB] insertRecording() - SUCCESS: id=$recordingId, row_id=$result")
        }
        
        return recordingId
    }

    /**
     * Returns one map per row, keyed by camelCase names and ordered newest timestamp first. NULL
     * context columns become empty strings, so every value is non-null as Map<String, Any>
     * requires.
     */
    fun getAllRecordings(): List<Map<String, Any>> {
        Log.d(ASR_DEBUG, "[DB] getAllRecordings() - querying database")
        val recordings = mutableListOf<Map<String, Any>>()
        
        readableDatabase.let { db ->
            val cursor = db.query(
                TABLE_RECORDINGS,
                null, // all columns
                null, // no WHERE clause
                null, // no WHERE args
                null, // no GROUP BY
                null, // no HAVING
                "$COLUMN_TIMESTAMP DESC" // ORDER BY timestamp descending
            )
            
            // use closes the cursor even if reading a column throws partway through the loop.
            cursor.use {
                Log.d(ASR_DEBUG, "[DB] getAllRecordings() - cursor count: ${it.count}")
                // A fresh cursor sits before the first row, so moveToNext visits each row once. An
                // empty table yields an empty list.
                while (cursor.moveToNext()) {
                    val recording = mapOf(
                        "id" to cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        "transcription" to cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TRANSCRIPTION)),
                        "audioFilename" to cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_AUDIO_FILENAME)),
                        "timestamp" to cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)),
                        "duration" to cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION)),
                        "appName" to (cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)) ?: ""),
                        "packageName" to (cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)) ?: ""),
                        "fullContent" to (cursor.getString(cursor.getColumnIndex(COLUMN_FULL_CONTENT)) ?: ""),
                        "clipboardText" to (cursor.getString(cursor.getColumnIndex(COLUMN_CLIPBOARD_TEXT)) ?: "")
                    )
                    recordings.add(recording)
                    Log.d(ASR_DEBUG, "[DB] getAllRecordings() - found: ${recording["id"]}, app: ${recording["appName"]}, file: ${recording["audioFilename"]}")
                }
            }
        }
        
        Log.d(TAG, "Retrieved ${recordings.size} recordings from database")
        Log.d(ASR_DEBUG, "[DB] getAllRecordings() - retrieved ${recordings.size} recordings total")
        return recordings
    }

    /**
     * Reading writableDatabase opens or creates the file and runs onCreate or onUpgrade. Any
     * failure is only logged, so callers get no signal, and the next database access tries to open
     * it again.
     */
    fun ensureDatabaseCreated() {
        try {
            writableDatabase.let { db ->
                Log.d(TAG, "Database initialized successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize database", e)
        }
    }

    fun deleteRecording(recordingId: String): Boolean {
        // Because id is the primary key, at most one row matches. An unknown ID deletes nothing
        // and returns false rather than throwing.
        return writableDatabase.let { db ->
            val deletedRows = db.delete(
                TABLE_RECORDINGS,
                "$COLUMN_ID = ?",
                arrayOf(recordingId)
            )
            
            val success = deletedRows > 0
            Log.d(TAG, if (success) "Deleted recording: $recordingId" else "Failed to delete recording: $recordingId")
            success
        }
    }

    fun getRecordingsCount(): Int {
        Log.d(ASR_DEBUG, "[DB] getRecordingsCount() - querying count")
        return readableDatabase.let { db ->
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_RECORDINGS", null)
            cursor.use {
                if (cursor.moveToFirst()) {
                    val count = cursor.getInt(0)
                    Log.d(TAG, "Total recordings count: $count")
                    Log.d(ASR_DEBUG, "[DB] getRecordingsCount() - count: $count")
                    count
                } else {
                    Log.d(ASR_DEBUG, "[DB] getRecordingsCount() - returning 0 (no data)")
                    0
                }
            }
        }
    }
}
