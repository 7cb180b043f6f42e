/*
 * Draws the list entry at an index as an AccountCard whose click callback passes that entry's
 * account back.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telmelio.ai.ui.components.AccountCard
import com.telmelio.ai.viewmodel.ConnectAccount

internal class ItemsContent(
    private val items: List<Any?>,
    private val onAccountClick: (com.telmelio.ai.viewmodel.ConnectAccount) -> Unit
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val accountCopy = items[index] as ConnectAccount
        // The click lambda is kept across recompositions until the callback or account changes.
        AccountCard(
            account = accountCopy,
            onClick = remember(onAccountClick, accountCopy) { { onAccountClick(accountCopy) } }
        )
    }
}
