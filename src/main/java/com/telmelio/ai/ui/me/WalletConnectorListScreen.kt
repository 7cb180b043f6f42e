/*
 * Shows the wallet connectors as a list of tappable cards, each with a status badge. The screen
 * composable gets its account list and loading flag from a view model and passes them down into
 * the list content. The list content shows either a spinner or a lazy list of cards. Each card
 * reports its tap back up through a callback, and the screen then decides whether to open the
 * wallet sheet. The view model holds the state, and these composables only read it, so any change
 * to the list has to come from the view model's flows.
 */
package com.telmelio.ai.ui.me

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.ui.components.expiredStatusContent
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.WalletViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Top-level entry for the screen. It logs a screen view, then recomposes whenever the view model's
 * accounts or loading flows emit, because both are collected as Compose state.
 */
@Composable
fun WalletConnectorListScreen() {
    TrackScreenView("Me_WalletConnectorList_Screen")
    // The view model and navigation manager both come from Koin. koinViewModel keeps one view
    // model for this screen's owner across recompositions, so the collected flows are not
    // recreated on each pass.
    val viewModel = koinViewModel<WalletViewModel>()
    val accounts by viewModel.accounts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val navigationManager = koinInject<NavigationManager>()
    // The positional arguments are the background drawable, the back action and the title. Back
    // simply pops the navigation stack.
    PageScaffold(
        R.drawable.bg_data,
        { navigationManager.popBackStack() },
        "Wallet Connectors",
    ) {
        // The id is matched to "MetaMask" with case ignored. The wallet sheet opens only when the
        // id matches and the view model reports that account as not yet connected. Taps on any
        // other account, or on a MetaMask account already connected, do nothing here.
        DataConnectorListContent(
            accounts = accounts,
            isLoading = isLoading,
            onAccountClick = { account ->
                // 处理账户点击事件
                // Wallet ids are lower case ("metamask"); a wallet not yet connected opens the
                // wallet sheet.
                if (account.id.equals("MetaMask", ignoreCase = true) && !viewModel.isAccountConnected(account.id)) {
                    navigationManager.showAppKit()
                }
            }
        )
    }

}

/**
 * Stateless list body. It takes plain values and a callback, so it can be previewed or reused
 * without a view model. The default callback makes taps do nothing.
 */
@Composable
fun DataConnectorListContent(
    accounts: List<ConnectAccount>,
    isLoading: Boolean,
    onAccountClick: (ConnectAccount) -> Unit = {}
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(start=16.dp,top = 0.dp,end=16.dp,bottom = 16.dp)
    ) {
        // 加载状态
        if (isLoading) {
            // While loading, only the spinner shows and the account list is not composed at all.
            // Any earlier cards disappear until loading turns false.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.CenterHorizontally)
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp).padding(top = 0.dp)
            ) {

                // The 16 dp spacing goes between adjacent items, not above the first one or below
                // the last.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                   // This item has no content and so no height. Because of spacedBy, the first
                   // card still sits 16 dp below it, which acts as top padding for the list.
                   item {

                    }
                    // If the list is empty, only the blank item is composed and nothing is
                    // visible. Each card's closure captures its own account, so a tap always
                    // reports the account that was drawn.
                    items(accounts) { account ->
                        AccountCard(
                            account = account,
                            onClick = { onAccountClick(account) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row per account. The icon and name sit on the left, and the status block is pushed to the
 * right by SpaceBetween on the outer row.
 */
@Composable
fun AccountCard(
    account: ConnectAccount,
    onClick: () -> Unit
) {
    // The clip comes before clickable, so the tap ripple is kept inside the 16 dp rounded corners.
    // The card is 75 percent opaque white with no shadow, so the page background shows through.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.75f)
        ),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            Modifier.fillMaxWidth().padding(15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {

                // account.icon is passed straight to painterResource, so it must be a drawable
                // resource id. The name doubles as the accessibility description.
                Image(
                painter = painterResource(account.icon),
                contentDescription = account.name,
                modifier = Modifier
                    .size(45.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )

            Text(
                text = account.name,
                color = Color(0xFF1C1F25),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            }
            // The status picks the right-hand block. ACTIVE shows a green "Connected" pill,
            // EXPIRED shows an orange pill filled by the shared expired content, and PENDING shows
            // a "Connect" text link. Every branch ends with the same next arrow.
            when (account.status) {
                // The row is fixed at 18 dp high to match the pill, so the 25 dp arrow is measured
                // inside that height.
                AccountStatus.ACTIVE -> {
                   Row(modifier = Modifier.height(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Surface(
                        modifier = Modifier.height(18.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF43C6A7)
                    ) {
                        Text(text = "Connected", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp))
                    }
                    Icon(
                        painter = painterResource(R.drawable.arrow_next),
                        contentDescription = "Next",
                        modifier = Modifier.size(25.dp),
                        tint = Color(0xFF1C1F25)
                    )
                }
                }
                AccountStatus.EXPIRED -> {
                   Row(modifier = Modifier.height(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Surface(
                        modifier = Modifier.height(18.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFFFA26B)
                    ) {
                        // Only the pill colour and shape are set here. The pill's text and styling
                        // come from expiredStatusContent.
                        expiredStatusContent()
                    }
                    Icon(
                        painter = painterResource(R.drawable.arrow_next),
                        contentDescription = "Next",
                        modifier = Modifier.size(25.dp),
                        tint = Color(0xFF1C1F25)
                    )
                }
                }
                // This row has no fixed height, unlike the two pill branches, so its height
                // follows the text and the arrow.
                AccountStatus.PENDING -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Connect",
                        modifier = Modifier.padding(vertical = 2.dp),
                        color = Color(0xFFE15CE6),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 15.sp,
                        textAlign = TextAlign.Center
                    )
                    Icon(
                        painter = painterResource(R.drawable.arrow_next),
                        contentDescription = "Next",
                        modifier = Modifier.size(25.dp),
                        tint = Color(0xFF1C1F25)
                    )
                }
                }
            }
        }
    }
}
