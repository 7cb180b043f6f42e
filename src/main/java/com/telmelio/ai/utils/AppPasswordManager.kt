/*
 * Keeps an app password as a salted PBKDF2 hash in private SharedPreferences and asks the user for
 * it through AlertDialogs. showPasswordDialog checks isPasswordSet to choose between verifying an
 * entered password and a two-step create-and-confirm flow, and both flows end in the caller's
 * onSuccess or onCancel callbacks. setPassword and verifyPassword share the "salt:hash" string
 * built by hashPassword and checked through deriveHash. resetPassword removes both stored keys, so
 * the next dialog falls back to creating a password. The dialogs are built from the constructor's
 * context, so it must be one that can show an AlertDialog.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.util.Base64
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Manager class for handling app password-related security operations
 */
class AppPasswordManager(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "vallanix_security"
        private const val KEY_PASSWORD_HASH = "app_password_hash"
        private const val KEY_PASSWORD_SET = "password_set"
        private const val HASH_SEPARATOR = ":"
        private const val SALT_LENGTH_BYTES = 16
        private const val HASH_LENGTH_BITS = 256
        /**
         * The iteration count, the hash length and the algorithm are not stored with the hash, so
         * changing any of them makes existing stored hashes fail verification.
         */
        private const val PBKDF2_ITERATIONS = 100_000
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1"
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Check if app password has been set
     */
    fun isPasswordSet(): Boolean {
        // The flag, not the presence of a hash, decides whether the dialogs verify or create a
        // password.
        return prefs.getBoolean(KEY_PASSWORD_SET, false)
    }
    
    /**
     * Set a new app password
     */
    fun setPassword(password: String) {
        // A fresh random salt is drawn on each call, so setting the same password twice stores
        // different strings.
        val hash = hashPassword(password)
        prefs.edit()
            .putString(KEY_PASSWORD_HASH, hash)
            .putBoolean(KEY_PASSWORD_SET, true)
            .apply()
    }
    
    /**
     * Verify an existing password
     */
    fun verifyPassword(password: String): Boolean {
        // Without a stored hash, verification always fails.
        val storedHash = prefs.getString(KEY_PASSWORD_HASH, null) ?: return false
        val parts = storedHash.split(HASH_SEPARATOR)
        // Base64 output never contains ':', so a two-part split marks the salted format; a 16-byte
        // salt encodes to 24 characters and a 32-byte hash to 44, giving a 69-character string.
        if (parts.size == 2) {
            return try {
                val salt = Base64.decode(parts[0], Base64.NO_WRAP)
                val expected = Base64.decode(parts[1], Base64.NO_WRAP)
                // The stored bytes are compared with a hash derived from the input using the same
                // stored salt.
                MessageDigest.isEqual(expected, deriveHash(password, salt))
            } catch (e: IllegalArgumentException) {
                // Malformed Base64 counts as a wrong password instead of throwing.
                false
            }
        }
        // Hashes stored by earlier versions are upgraded on successful verification
        val matches = MessageDigest.isEqual(
            storedHash.toByteArray(Charsets.UTF_8),
            password.hashCode().toString().toByteArray(Charsets.UTF_8)
        )
        // Otherwise the stored text is compared with the decimal string of password.hashCode(); on
        // a match, setPassword rewrites it in the salted format, so later calls take the two-part
        // branch.
        if (matches) {
            setPassword(password)
        }
        return matches
    }
    
    /**
     * Show a dialog for password input with custom message
     */
    fun showPasswordDialog(
        title: String,
        message: String,
        onSuccess: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        // When no password is set, title and message are ignored and the creation flow runs
        // instead.
        if (!isPasswordSet()) {
            // If no password is set, show password creation dialog
            showSetPasswordDialog(onSuccess, onCancel)
            return
        }
        
        // Otherwise show password verification dialog
        val input = EditText(context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                       android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "Enter password"
        }
        
        // Because the dialog cannot be cancelled, only a button ends it, and each button calls
        // onSuccess, calls onCancel or reopens the dialog.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton("Confirm") { dialog, _ ->
                if (verifyPassword(input.text.toString())) {
                    onSuccess()
                } else {
                    // Show error and try again
                    showPasswordDialog(
                        title,
                        "Incorrect password. Try again.",
                        onSuccess,
                        onCancel
                    )
                }
                // After a wrong password the retry dialog is already shown before this one is
                // dismissed; retries are unlimited and keep the caller's title.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                onCancel()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Show dialog to set up a new password, followed by a confirmation dialog
     */
    private fun showSetPasswordDialog(
        onSuccess: () -> Unit,
        onCancel: () -> Unit
    ) {
        val newPasswordInput = EditText(context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                       android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "Enter new password"
        }
        
        AlertDialog.Builder(context)
            .setTitle("Set App Password")
            .setMessage("Please set a password for security authentication")
            .setView(newPasswordInput)
            .setPositiveButton("Next") { dialog: DialogInterface, _: Int ->
                val password = newPasswordInput.text.toString()
                // Fewer than 4 characters reopens the creation dialog with no error message; "abc"
                // is rejected and "abcd" is accepted.
                if (password.length < 4) {
                    // Password too short
                    showSetPasswordDialog(onSuccess, onCancel)
                    return@setPositiveButton
                }
                
                // Confirm password
                dialog.dismiss()
                // The password from the first dialog is captured above and compared with this
                // second entry.
                val confirmPasswordInput = EditText(context).apply {
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                               android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                    hint = "Confirm password"
                }
                
                AlertDialog.Builder(context)
                    .setTitle("Confirm Password")
                    .setMessage("Please enter the password again")
                    .setView(confirmPasswordInput)
                    .setPositiveButton("Confirm") { confirmDialog: DialogInterface, _: Int ->
                        if (password == confirmPasswordInput.text.toString()) {
                            // Passwords match
                            setPassword(password)
                            // The password is stored before onSuccess runs, so the callback
                            // already sees isPasswordSet return true.
                            onSuccess()
                        } else {
                            // Passwords don't match
                            showSetPasswordDialog(onSuccess, onCancel)
                        }
                        // A mismatch restarts the flow from the first dialog, not just the
                        // confirmation step.
                        confirmDialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { confirmDialog: DialogInterface, _: Int ->
                        onCancel()
                        confirmDialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
            .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                onCancel()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Hash a password for storage
     */
    private fun hashPassword(password: String): String {
        // Each hash gets 16 random bytes of salt from SecureRandom.
        val salt = ByteArray(SALT_LENGTH_BYTES)
        SecureRandom().nextBytes(salt)
        val hash = deriveHash(password, salt)
        return Base64.encodeToString(salt, Base64.NO_WRAP) +
            HASH_SEPARATOR +
            Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    private fun deriveHash(password: String, salt: ByteArray): ByteArray {
        // 256 bits gives a 32-byte derived key from 100,000 rounds of PBKDF2WithHmacSHA1.
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_LENGTH_BITS)
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            // The finally block clears the spec's copy of the password even when the key factory
            // throws.
            spec.clearPassword()
        }
    }
    
    /**
     * Reset the password
     */
    fun resetPassword() {
        // Removing both keys makes isPasswordSet return false again; apply updates memory at once
        // and writes to disk in the background.
        prefs.edit()
            .remove(KEY_PASSWORD_HASH)
            .remove(KEY_PASSWORD_SET)
            .apply()
    }
}
