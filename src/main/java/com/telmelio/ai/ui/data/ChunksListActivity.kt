/*
 * Shows the signed-in user's stored chunks as a scrollable list of cards, with a dropdown that
 * filters them by source. The activity only sets up the window and page scaffold, then hands the
 * injected ChunksDB to ChunksListContent. ChunksListContent reads every chunk once and derives
 * per-source counts from that single list. It keeps the selected source in state, and each change
 * of selection rebuilds the filtered list that feeds both the count badge and the LazyColumn. Each
 * row's timestamp text goes through parseISODateTime and then formatTimestamp before MemoryCard
 * and Tag draw it.
 */
package com.telmelio.ai.ui.data

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.annotation.LoginRequired
import com.telmelio.ai.base.BaseActivity
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.data.SyncItemsDB
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.setFullScreenWindowFlags
import com.telmelio.ai.utils.TrackScreenView
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.koin.android.ext.android.inject

@LoginRequired
class ChunksListActivity : BaseActivity() {
    /**
     * Resolved by Koin lazily, on first access inside setContent, not when the activity is
     * constructed.
     */
    private val chunksDB: ChunksDB by inject()
    private val syncItemsDB: SyncItemsDB by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Signed out: BaseActivity has started LoginActivity and finished this one.
        if (isFinishing) return

        // Set before setContent, so the window flags are already in place for the first
        // composition.
        setFullScreenWindowFlags()

        setContent {
            MaterialTheme{
                // The lambda passed here finishes this activity when PageScaffold invokes it.
                PageScaffold(R.drawable.bg_data, { finish() }, "Chunks List") {
                    TrackScreenView("Myai_ChunkList_Screen")
                    ChunksListContent(chunksDB)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChunksListContent(chunksDB: ChunksDB) {
    // remember without keys loads the chunks once each time this composable enters composition, so
    // chunks written to the database while the screen stays open do not appear until it is
    // composed again.
    val allChunks = remember { chunksDB.getAllChunks() }
    
    // Calculate counts for each source type
    val sourceTypesWithCount = remember {
        // Only these ten fixed names are offered, and they are compared with chunk.source by
        // exact, case-sensitive equality. Chunks with any other or a null source are counted only
        // under "All".
        val sourceTypes = listOf(
            "MetaMask", "Google", "Gmail", "Facebook", 
            "Telegram", "GoogleCalendar", "Twitter", "Reddit", 
            "Steam", "Discord"
        )
        // "All" comes first with the total, so index 0 is the default selection below. Example:
        // five chunks, two from "Gmail", one from "Reddit" and two with a null source give All 5,
        // Gmail 2, Reddit 1 and 0 for the other eight names. Counts come from the full list and do
        // not change with the selection.
        listOf("All" to allChunks.size) + 
        sourceTypes.map { type -> type to allChunks.count { it.source == type } }
    }
    
    // Held with remember rather than rememberSaveable, so it goes back to "All" whenever the
    // activity is recreated.
    var selectedType by remember { mutableStateOf(sourceTypesWithCount[0].first) }
    var expanded by remember { mutableStateOf(false) }
    
    // Keyed on selectedType, so picking a menu item discards the old state and recomputes the
    // list. "All" reuses allChunks itself rather than a filtered copy.
    var chunks by remember(selectedType) {
        mutableStateOf(if (selectedType == "All") allChunks else allChunks.filter { it.source == selectedType })
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        ) {
            // Read-only and disabled, so typing cannot change the text, which changes only when a
            // menu item sets selectedType. menuAnchor ties the menu's position to this field.
            OutlinedTextField(
            value = selectedType,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(),  // Make the text field serve as the menu anchor
                label = { Text("Source") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                ),
                shape = RoundedCornerShape(12.dp)
            )
            
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = RoundedCornerShape(12.dp)
                    )
            ) {
                // Each label shows the name with its full-list count, such as "Gmail (2)". A click
                // stores the name and closes the menu, and the new name in turn recomputes chunks.
                sourceTypesWithCount.forEach { (type, count) ->
                    DropdownMenuItem(
                        text = { Text("$type ($count)") },
                        onClick = {
                            selectedType = type
                            expanded = false
                        }
                    )
                }
            }
        }
        
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.75f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Synced Memories",
                    color = Color(0xFF1C1F25),
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
                
                Surface(
                    modifier = Modifier
                        .height(18.dp)
                        .widthIn(min = 50.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF43C6A7)
                ) {
                    // Counts the filtered list, so in the example above with "Gmail" selected the
                    // badge reads "2 memories"; there is no singular form.
                    Text(
                        text = "${chunks.size} memories",
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        lineHeight = 1.36.em,
                        style = TextStyle(fontSize = 11.sp),
                        modifier = Modifier
                            .padding(horizontal = 10.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                    )
                }
            }
        }
        
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(vertical = 12.dp)
        ) {
            // No key is given, so items are tracked by position. A null label list becomes an
            // empty one, and that card then draws no tags.
            items(chunks) { chunk ->
                MemoryCard(
                    activity = chunk.content,
                    timestamp = parseISODateTime(chunk.timestamp),
                    labels = chunk.label.orEmpty(),
                    source = chunk.source,
                    type = chunk.type,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun MemoryCard(
    activity: String,
    timestamp: Long,
    source: String?,
    type: String?,
    labels: List<String>,
    modifier: Modifier = Modifier
) {
    // The clip comes before the background, so the translucent white fill is cut to the rounded
    // corners. Padding comes last, so the spacing sits inside the fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .padding(15.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = formatTimestamp(timestamp),
                color = Color(0xFF676C77),
                style = TextStyle(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            
            Text(
                text = activity,
                color = Color(0xFF1C1F25),
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        
        Spacer(Modifier.height(10.dp))
        
        // This row and the spacers around it are drawn even when labels is empty, leaving a 20dp
        // gap on cards with no tags.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            labels.forEach { Tag(text = it) }
        }
        
        Spacer(Modifier.height(10.dp))
        
        // The row appears only if source or type has non-blank text. Each half is checked again,
        // so a blank value shows no bare "Source:" or "Type:" prefix.
        if (!source.isNullOrBlank() || !type.isNullOrBlank()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (!source.isNullOrBlank()) {
                    Text(
                        text = "Source: $source",
                        color = Color(0xFF676C77),
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
                
                if (!type.isNullOrBlank()) {
                    Text(
                        text = "Type: $type",
                        color = Color(0xFF676C77),
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
        }
    }
}

@Composable
private fun Tag(
    text: String,
    modifier: Modifier = Modifier
) {
    // The fixed 18dp height minus 2dp of vertical padding on each side leaves 14dp for the 11sp
    // text. Clipping before the background gives the pill shape.
    Box(
        modifier = modifier
            .height(18.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFE680FF))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = Color(0xFF1C1F25),
            textAlign = TextAlign.Center,
            lineHeight = 1.36.em,
            modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
            style = TextStyle(
                fontSize = 11.sp
            )
        )
    }
}

/**
 * Formats epoch milliseconds as year-month-day hour:minute:second in the device's default locale
 * and time zone. A new SimpleDateFormat is built on each call, and if formatting throws, the raw
 * number is returned as text.
 */
private fun formatTimestamp(timestamp: Long): String {
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.format(Date(timestamp))
    } catch (e: Exception) {
        "$timestamp"
    }
}

// Helper function to parse ISO datetime to timestamp
private fun parseISODateTime(dateTimeStr: String): Long {
    // Numeric text is used as milliseconds unchanged, so "1500" gives 1500. Text that is neither a
    // number nor an instant accepted by Instant.parse, such as "abc", gives the current time, so
    // that card shows the moment it was drawn.
    return try {
        // Chunks store epoch milliseconds; otherwise Instant.parse takes an ISO-8601 instant with a
        // zone designator, such as a trailing Z, and a plain local datetime lands in the fallback.
        dateTimeStr.toLongOrNull() ?: Instant.parse(dateTimeStr).toEpochMilli()
    } catch (e: Exception) {
        // Fallback to current time if parsing fails
        System.currentTimeMillis()
    }
}
