/*
 * Renders a wallet-activation prompt that asks the user to log in again with a named account and
 * offers a choice between two actions. The class is built with the account's type and name plus
 * two callbacks. Invoking the instance inside a composable lays out an icon, a title, a message
 * naming the account, and two buttons that hand control back through onRelogin and onCancel. It
 * keeps no state of its own, so every recomposition rebuilds the message from the constructor
 * values.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import java.util.Locale

/**
 * All four values are fixed at construction and none is mutable, so showing a different account or
 * wiring different callbacks needs a new instance.
 */
internal class VerifyWalletActivationContent(
    private val accountType: String,
    private val accountName: String,
    private val onRelogin: () -> Unit,
    private val onCancel: () -> Unit) {

    /**
     * The operator form lets callers write content(scope) inside composable code. It emits UI, so
     * it must run during composition.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The 30dp spacing separates the icon, the title, the message block and the button group.
        // The padding is applied inside the full card width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The tint replaces the drawable's own colours with the accent pink, and alpha 0.8
            // dims the whole image. Fit keeps the aspect ratio within the 70dp square.
            Image(
                painter = painterResource(R.drawable.fingerprint),
                contentDescription = "Verification Icon",
                modifier = Modifier
                    .size(70.dp)
                    .alpha(0.8f),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color(0xFFE15CE6))
            )
            Text(
                text = "Verify Wallet Activation",
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = Color(0xFF1C1F25),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 31.sp
                )
            )
            // This column adds another 24dp on each side, so the message sits 48dp in from each
            // edge of the card width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Known login types get a display name, anything else is shown with its first letter capitalized
                val displayType = when (accountType.lowercase(Locale.ROOT)) {
                    "google_oauth" -> "Google"
                    "telegram" -> "Telegram"
                    "wallet" -> "Wallet"
                    "email" -> "Email"
                    else -> accountType.replaceFirstChar {
                        // Only the first character changes. For example, "discord" becomes
                        // "Discord" and "apple_id" becomes "Apple_id", because underscores are not
                        // replaced. An empty type gives an empty label, so the highlight reads ":
                        // name". Matching uses the lowercased value, so "EMAIL" still maps to
                        // Email.
                        if (it.isLowerCase()) it.titlecase() else it.toString()
                    }
                }
                // The message is split into three spans so that only the account part takes the
                // accent colour. The outer TextStyle supplies centring and line height, which a
                // SpanStyle cannot set.
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = Color(0xFF1C1F25), fontSize = 16.sp, fontWeight = FontWeight.Normal)) {
                            append("To activate your wallet, please re-login to the PIN AI App using your account (")
                        }
                        withStyle(SpanStyle(color = Color(0xFFE15CE6), fontSize = 16.sp, fontWeight = FontWeight.Normal)) {
                            // The name is inserted exactly as given. For example, type "telegram"
                            // and name "demo" give "Telegram: demo".
                            append("$displayType: $accountName")
                        }
                        withStyle(SpanStyle(color = Color(0xFF1C1F25), fontSize = 16.sp, fontWeight = FontWeight.Normal)) {
                            append(") and complete the activation within 15 minutes.")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 23.sp
                    )
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The callback is passed straight through, so every tap calls onRelogin. Nothing
                // here disables the button or ignores repeated taps.
                Button(
                    onClick = onRelogin,
                    modifier = Modifier
                        .width(300.dp)
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE15CE6)),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp, pressedElevation = 4.dp),
                    border = BorderStroke(1.dp, Color(0xFFE680FF))
                ) {
                    Text(text = "Re-login", color = Color.White)
                }
                // Cancel inverts the colours (white fill, accent text and border) to read as the
                // secondary action. Both buttons share the same 300×50dp size, shape and
                // elevation.
                Button(
                    onClick = onCancel,
                    modifier = Modifier
                        .width(300.dp)
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp, pressedElevation = 4.dp),
                    border = BorderStroke(1.dp, Color(0xFFE15CE6))
                ) {
                    Text(text = "Cancel", color = Color(0xFFE15CE6))
                }
            }
        }
    }
}
