/*
 * Adds HomeFragment under its tag on first creation. Implements BaseCommunicator so the fragment
 * can show toasts and show or hide the ProgressBar loader.
 */
package com.app.ui.main

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.core.BaseCommunicator
import com.app.pro.R
import com.app.ui.home.HomeFragment

/** The start: hosts the home screen and shows its toasts and loader. */
class MainActivity : AppCompatActivity(), BaseCommunicator {

    private var loader: ProgressBar? = null

    companion object {
        const val EXTRA_IS_FROM_LOGIN = "is_from_login"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Null if the layout has no loader id; showLoader and hideLoader then do nothing.
        loader = findViewById(R.id.loader)
        // On re-creation the fragment manager restores the existing fragment, so adding it again
        // would stack a second HomeFragment.
        if (savedInstanceState == null) {
            val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
            supportFragmentManager.beginTransaction()
                .add(R.id.container, HomeFragment.newInstance(isFromLogin), HomeFragment.TAG)
                .commit()
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoader() {
        loader?.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        loader?.visibility = View.GONE
    }
}
