package com.telmelio.ai.base

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.telmelio.ai.annotation.LoginRequired
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Check login status before proceeding
        checkLoginStatus()
    }

    private fun checkLoginStatus() {
        // If the class is annotated with @LoginRequired, perform the check
        if (this.javaClass.isAnnotationPresent(LoginRequired::class.java)) {
            val token = MMKVManager.getVallanixAccessToken()
            if (token.isNullOrEmpty()) {
                // Not logged in, redirect to LoginActivity
                startActivity(Intent(this, LoginActivity::class.java))
                // The subclass onCreate still runs after super.onCreate returns, and checks isFinishing.
                finish()
            }
        }
    }
}
