/*
 * Collects a PIN and refuses an empty one with an error on the field. Otherwise it stores the PIN
 * in HomeViewModel's preferences and replaces itself with MainActivity, marked as coming from
 * login.
 */
package com.app.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.app.pro.R
import com.app.ui.home.HomeViewModel
import com.app.ui.main.MainActivity

/** Takes a PIN and opens the home screen, which checks it. */
class LoginActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val pinEditText = findViewById<EditText>(R.id.pinEditText)!!
        findViewById<View>(R.id.loginButton)!!.setOnClickListener {
            val pin = pinEditText.text.toString()
            // Only an empty string is refused; a PIN of spaces is saved as entered.
            if (pin.isEmpty()) {
                pinEditText.error = getString(R.string.pin_required)
                return@setOnClickListener
            }
            // The new PIN has no checked expiry date yet.
            getSharedPreferences(HomeViewModel.PREFERENCES, MODE_PRIVATE).edit()
                .putString(HomeViewModel.KEY_PIN, pin)
                .remove(HomeViewModel.KEY_EXPIRY_DATE)
                .apply()
            // The extra tells MainActivity, and through it HomeFragment.newInstance, that this
            // start follows a login.
            startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_IS_FROM_LOGIN, true))
            // Finishing removes the login screen from the back stack.
            finish()
        }
    }
}
