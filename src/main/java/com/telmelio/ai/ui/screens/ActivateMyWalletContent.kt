/*
 * Renders the confirmation step shown before a wallet is activated: an icon, a title, two
 * explanatory paragraphs with tappable links, and Continue and Cancel buttons. The paragraphs are
 * built as annotated strings in which each link's characters carry a tagged URL annotation. On a
 * tap, ClickableText hands back a character offset, the matching annotation is looked up, and its
 * URL is passed through TestEnvironmentManager.local before the platform URI handler opens it. The
 * composable holds no state of its own, and what happens on Continue or Cancel is left entirely to
 * the caller's callbacks.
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
import androidx.compose.foundation.text.ClickableText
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.utils.TestEnvironmentManager

/**
 * Declared as a ColumnScope extension, so it can only be called from inside a column's content.
 * accountType is matched case-insensitively against a fixed set of known kinds to choose a display
 * label. accountName is shown exactly as given.
 */
@Composable
internal fun ColumnScope.ActivateMyWalletContent(
    accountType: String,
    accountName: String,
    onContinue: () -> Unit,
    onCancel: () -> Unit
) {
    // Read once here because LocalUriHandler.current can only be read during composition, and the
    // onClick lambdas below are not composable. Both link handlers capture this same handler.
    val uriHandler = LocalUriHandler.current
    // Places 30dp between the icon, the title, the text block and the button block. The
    // description column adds a further 24dp of horizontal padding on top of the 24dp set here.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Wallet icon
        Image(
            painter = painterResource(id = R.drawable.me_wallet),
            contentDescription = "Wallet Icon",
            modifier = Modifier
                .size(70.dp)
                .alpha(0.8f),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color(0xFFE15CE6))
        )

        // Title - centered
        Text(
            text = "Activate My Wallet",
            style = TextStyle(
                color = Color(0xFF1C1F25),
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 31.sp
            ),
            modifier = Modifier.fillMaxWidth()
        )

        // Description paragraphs
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Format account type (e.g., "google_oauth" -> "Google", "telegram" -> "Telegram", "wallet" -> "Wallet", "email" -> "Email")
            val formattedAccountType = when (accountType.lowercase()) {
                "google_oauth" -> "Google"
                "telegram" -> "Telegram"
                "wallet" -> "Wallet"
                "email" -> "Email"
                else -> accountType.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }

            // Each segment gets its own SpanStyle, so the link and the account label can use the
            // accent color while the surrounding text stays dark. The SMART_WALLET annotation
            // covers only the link segment.
            val firstParagraphAnnotatedString = buildAnnotatedString {
                // Normal text before link
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    append("Once activated, your ")
                }

                // Link-styled annotated text
                pushStringAnnotation(
                    tag = "SMART_WALLET",
                    annotation = AppConfig.Urls.WALLET_BASE_URL
                )
                // The annotation pushed just above is still open while this styled append runs, so
                // its range covers exactly the characters of the link text.
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFFE15CE6),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append("Smart Wallet")
                }
                // Closes the annotation. Without this pop, the annotation would also span all text
                // appended later, and a tap anywhere in the rest of the paragraph would open the
                // wallet URL.
                pop()

                // Continue normal text
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    append(" will be linked to your current login account (")
                }

                // Account info in accent color
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFFE15CE6),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    // Shows the formatted kind and the name, for example "telegram" and "user123"
                    // give "Telegram: user123". An unmapped "github" becomes "Github". "GITHUB"
                    // stays "GITHUB" because the else branch capitalizes the original string, not
                    // the lowercased one. An empty accountType yields ": user123".
                    append("$formattedAccountType: $accountName")
                }

                // Continue normal text
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    append("), and all wallet-related functions will require logging in to the PIN AI App with this account.")
                }
            }

            // onClick receives the offset of the tapped character. Querying with start and end
            // both equal to that offset returns only SMART_WALLET annotations whose range contains
            // it. A tap on plain text gives an empty list, so firstOrNull is null and nothing
            // opens.
            ClickableText(
                text = firstParagraphAnnotatedString,
                style = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 23.sp
                ),
                onClick = { offset ->
                    firstParagraphAnnotatedString.getStringAnnotations("SMART_WALLET", offset, offset)
                        .firstOrNull()?.let { uriHandler.openUri(TestEnvironmentManager.local(it.item)) }
                }
            )

            // Uses the same structure as the first paragraph, but the annotation holds a fixed
            // agreement URL instead of a value from AppConfig.
            val serviceAgreementAnnotatedString = buildAnnotatedString {
                // Normal text before link
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    append("By continuing, you confirm that you have read and agreed to the ")
                }

                // Link-styled annotated text
                pushStringAnnotation(
                    tag = "SERVICE_AGREEMENT",
                    annotation = "https://app.example/wallet-service-agreement"
                )
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFFE15CE6),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append("PIN AI Wallet Service Agreement")
                }
                // Ends the SERVICE_AGREEMENT range here, so the closing "." and any later text are
                // not part of the link.
                pop()

                // Continue normal text
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                ) {
                    append(".")
                }
            }

            // Uses the same offset lookup as above, filtered by the SERVICE_AGREEMENT tag. Taps on
            // the leading sentence or on the final period find no annotation and do nothing.
            ClickableText(
                text = serviceAgreementAnnotatedString,
                style = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 23.sp
                ),
                onClick = { offset ->
                    serviceAgreementAnnotatedString.getStringAnnotations("SERVICE_AGREEMENT", offset, offset)
                        .firstOrNull()?.let { uriHandler.openUri(TestEnvironmentManager.local(it.item)) }
                }
            )
        }

        // Action buttons
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Continue button
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .width(300.dp)
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE15CE6)
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 2.dp,
                    pressedElevation = 4.dp
                ),
                border = BorderStroke(1.dp, Color(0xFFE680FF))
            ) {
                // Only containerColor is overridden in buttonColors, so this label's text color
                // comes from the ButtonDefaults.buttonColors default content color.
                Text(
                    text = "Continue",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Cancel button
            Button(
                onClick = onCancel,
                modifier = Modifier
                    .width(300.dp)
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 2.dp,
                    pressedElevation = 4.dp
                ),
                border = BorderStroke(1.dp, Color(0xFFE15CE6))
            ) {
                // Cancel uses the same 300 by 50dp size, corner radius and elevation as Continue.
                // It differs only in its white container and its border color. Its label color
                // again comes from the buttonColors default.
                Text(
                    text = "Cancel",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
