// Stand-in for the wallet SDK's scan-code route content (com.valtatix.appkit.ui.routes.connect.scan_code):
// no QR drawing here, the link is shown as text with a copy action.
package com.valtatix.appkit.ui.routes.connect.scan_code

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.valtatix.appkit.ui.theme.AppKitTheme

@Composable
internal fun ScanQRCodeContent(uri: String, onCopyLinkClick: () -> Unit) = Column {
    Text(uri, maxLines = 1, overflow = TextOverflow.Ellipsis, color = AppKitTheme.colors.grayGlass)
    Text("Copy link", Modifier.clickable(onClick = onCopyLinkClick), AppKitTheme.colors.accent100)
}
