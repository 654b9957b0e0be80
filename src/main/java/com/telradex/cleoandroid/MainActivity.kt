package com.telradex.cleoandroid

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException

/**
 * Launcher screen: signs the user in and opens the note dashboard.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AuthenticationManager.initialize(application)

        val signInButton: Button = findViewById(R.id.signInButton)
        signInButton.setOnClickListener {
            AuthenticationManager.login(this, object : AuthenticationCallback {
                override fun onSuccess(authenticationResult: IAuthenticationResult) {
                    AuthenticationManager.setTokens(
                        authenticationResult.accessToken,
                        authenticationResult.expiresOn.time - System.currentTimeMillis()
                    )
                    runOnUiThread {
                        startActivity(Intent(this@MainActivity, NoteDashboardActivity::class.java))
                        finish()
                    }
                }

                override fun onError(exception: MsalException) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Sign-in failed: ${exception.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}
