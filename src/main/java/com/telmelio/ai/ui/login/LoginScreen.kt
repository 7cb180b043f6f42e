/*
 * Draws the login page: the app name and tagline, a login button that becomes a spinner while a
 * login runs, and a privacy-policy link. Both actions are handed to the caller through callbacks.
 */
package com.telmelio.ai.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R

/**
 * Handed unchanged to onInAppBrowser; the screen never opens it itself.
 */
private const val PRIVACY_POLICY_URL = "https://web.app-vendor.example/app/privacy-policy?theme=light"

/**
 * Stateless: the loading state and every action come from the caller.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    onNativeLogin: () -> Unit,
    onInAppBrowser: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        Text("Your personal AI, owned by you", fontSize = 16.sp, color = Color.DarkGray)
        Spacer(Modifier.height(48.dp))
        // While isLoading is true, the button is replaced by the spinner, so a second login cannot
        // be started here until the caller clears the flag.
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Button(onClick = onNativeLogin, modifier = Modifier.fillMaxWidth()) {
                Text("Log in")
            }
        }
        // Stays tappable during loading, unlike the login button.
        TextButton(onClick = { onInAppBrowser(PRIVACY_POLICY_URL) }) {
            Text("Privacy Policy", color = Color.Gray)
        }
    }
}
