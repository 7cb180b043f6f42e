/*
 * Wraps the connector menu in a white card with rounded corners and a shadow, and passes the
 * deletion flag, the delete callback, the connector data and the caller's menu visibility state
 * unchanged to ConnectorInfoMenu.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telmelio.ai.viewmodel.ConnectorInfo

@Composable
internal fun ConnectorInfoSurface(isDeletingConnector: Boolean, onDeleteConnector: (String) -> Unit, connectorInfo: ConnectorInfo, showMoreMenu: MutableState<Boolean>) {
    // wrapContentSize sizes the card to the menu's content, and widthIn still keeps it at least
    // 100 dp wide.
    Surface(modifier = Modifier.wrapContentSize().widthIn(min = 100.dp), shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 8.dp) {
        ConnectorInfoMenu(isDeletingConnector, onDeleteConnector, connectorInfo, showMoreMenu)
    }
}
