package com.telmelio.ai.ui.data

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.telmelio.ai.R
import com.telmelio.ai.annotation.LoginRequired
import com.telmelio.ai.base.BaseActivity
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.data.SyncItemsDB
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.setFullScreenWindowFlags
import com.telmelio.ai.utils.TrackScreenView
import org.koin.android.ext.android.inject

@LoginRequired
class ChunksListActivity : BaseActivity() {
    private val chunksDB: ChunksDB by inject()
    private val syncItemsDB: SyncItemsDB by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFullScreenWindowFlags(this)

        setContent {
            MaterialTheme{
                // The back action only finishes this activity, so the user returns to whichever
                // screen launched it.
                PageScaffold(R.drawable.bg_data, { finish() }, "Chunks List") {
                    TrackScreenView("Myai_ChunkList_Screen")
                    ChunksListContent(chunksDB)
                }
            }
        }
    }
}
