/*
 * Keeps one MSAL multiple-account client and a cached access token with its expiry, the token
 * persisted in private SharedPreferences. initialize must run first: it loads the stored token and
 * starts creating the client, which arrives later in a callback. login acquires a token
 * interactively. getAccessToken builds a fresh client, takes the first signed-in account, silently
 * acquires a token, stores it through setTokens and hands it to its callback. signOut removes
 * every known account and then calls its callback exactly once, whatever fails.
 */
package com.telradex.cleoandroid

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicInteger

object AuthenticationManager {
    private const val PREFS_NAME = "auth_prefs"
    private const val ACCESS_TOKEN_KEY = "access_token"
    private const val EXPIRATION_TIME_KEY = "expiration_time"

    /**
     * Assigned only in initialize, so setTokens, and getAccessToken through it, throw if called
     * before initialize.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set asynchronously in the creation callbacks of both initialize and refreshAccessToken, so
     * each refresh replaces the instance that login and signOut then use.
     */
    private lateinit var b2cApp: IMultipleAccountPublicClientApplication

    private var accessToken: String? = null
    /**
     * Absolute time in epoch milliseconds; 0 means nothing has been stored.
     */
    private var expirationTime: Long = 0

    /**
     * The preferences must be assigned before loadTokens reads them. The method returns before the
     * client exists, because creation finishes in onCreated.
     */
    fun initialize(application: Application) {
        sharedPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadTokens()

        PublicClientApplication.createMultipleAccountPublicClientApplication(
            application,
            R.raw.auth_config_b2c,
            object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    b2cApp = application
                }

                // The client stays unassigned here, so login throws until a later refresh creates
                // one. signOut checks for this case.
                override fun onError(exception: MsalException) {
                    SentryLogcatAdapter.e(
                        "AuthManager",
                        "Error creating PublicClientApplication: ${exception.message}"
                    )
                }
            }
        )
    }

    /**
     * Prompt.LOGIN asks for credentials even if a session exists. The result goes only to the
     * caller's callback, and nothing here calls setTokens. The b2cApp client must already be
     * created.
     */
    fun login(activity: Activity, callback: AuthenticationCallback) {
        val parameters = AcquireTokenParameters.Builder()
            .startAuthorizationFromActivity(activity)
            .fromAuthority(B2CConfiguration.getAuthorityFromPolicyName("B2C_1A_custom_signin"))
            .withScopes(
                B2CConfiguration.getScopes()
            )
            .withPrompt(Prompt.LOGIN)
            .withCallback(callback)
            .build()

        b2cApp.acquireToken(parameters)
    }

    fun setTokens(accessToken: String, expiresIn: Long) {
        this.accessToken = accessToken
        // expiresIn is relative milliseconds. For example, a current time of 1,000,000 plus
        // 3,600,000 stores 4,600,000.
        expirationTime = System.currentTimeMillis() + expiresIn
        saveTokens()
    }

    /**
     * Every call goes through refreshAccessToken, and the cached token and expirationTime are not
     * consulted.
     */
    fun getAccessToken(context: Context, callback: (String?) -> Unit) {
        Log.d("AuthManager", "Getting a new access token using refresh token")
        refreshAccessToken(context, object : SilentAuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // expiresOn minus now gives the remaining milliseconds, and setTokens adds the
                // then-current time back. The stored expiry therefore matches expiresOn up to the
                // few milliseconds in between.
                setTokens(
                    authenticationResult.accessToken,
                    authenticationResult.expiresOn.time - System.currentTimeMillis()
                )
                callback(authenticationResult.accessToken)
            }

            override fun onError(exception: MsalException) {
                SentryLogcatAdapter.e("AuthManager", "Failed to refresh token: ${exception.message}")
                // null covers every failure, including the case where no account is signed in.
                callback(null)
            }
        })
    }

    /**
     * apply writes in the background, and the in-memory fields are already updated by the caller.
     */
    private fun saveTokens() {
        with(sharedPreferences.edit()) {
            putString(ACCESS_TOKEN_KEY, accessToken)
            putLong(EXPIRATION_TIME_KEY, expirationTime)
            apply()
        }
    }

    private fun loadTokens() {
        // Defaults are null and 0 when nothing has been saved yet.
        accessToken = sharedPreferences.getString(ACCESS_TOKEN_KEY, null)
        expirationTime = sharedPreferences.getLong(EXPIRATION_TIME_KEY, 0)
    }

    /**
     * Each call creates a new client before loading accounts. Results and errors from all three
     * asynchronous stages reach the same callback.
     */
    private fun refreshAccessToken(context: Context, callback: SilentAuthenticationCallback) {
        PublicClientApplication.createMultipleAccountPublicClientApplication(
            context,
            R.raw.auth_config_b2c,
            object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    b2cApp = application
                    b2cApp.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
                        override fun onTaskCompleted(result: List<IAccount>) {
                            // An empty account list is reported as MsalUiRequiredException, which
                            // marks that interactive login is needed. getAccessToken turns this
                            // into null.
                            if (result.isEmpty()) {
                                SentryLogcatAdapter.e(
                                    "AuthManager",
                                    "No accounts found for token refresh"
                                )
                                callback.onError(
                                    MsalUiRequiredException(
                                        "no_account",
                                        "No accounts found"
                                    )
                                )
                                return
                            }

                            // Only the first account is used, and any others are ignored. The
                            // authority and scope are fixed strings here, while login builds them
                            // through B2CConfiguration.
                            val parameters = AcquireTokenSilentParameters.Builder()
                                .forAccount(result[0])
                                .fromAuthority("https://auth.example/tfp/tenant.example/B2C_1A_custom_signin/")
                                .withScopes(listOf("https://api.example/YOUR_API_APP_ID/tasks.all"))
                                .withCallback(object : SilentAuthenticationCallback {
                                    override fun onSuccess(authenticationResult: IAuthenticationResult) {
                                        Log.d("AuthManager", "Token refreshed successfully")
                                        callback.onSuccess(authenticationResult)
                                    }

                                    override fun onError(exception: MsalException) {
                                        SentryLogcatAdapter.e(
                                            "AuthManager",
                                            "Token refresh failed: ${exception.message}"
                                        )
                                        callback.onError(exception)
                                    }
                                })
                                .build()

                            // The silent request completes in the callback above, which forwards
                            // to the caller's callback.
                            b2cApp.acquireTokenSilentAsync(parameters)
                        }

                        // Account loading failed, so no silent request is made.
                        override fun onError(exception: MsalException) {
                            SentryLogcatAdapter.e(
                                "AuthManager",
                                "Error loading accounts: ${exception.message}"
                            )
                            callback.onError(exception)
                        }
                    })
                }

                override fun onError(exception: MsalException) {
                    SentryLogcatAdapter.e(
                        "AuthManager",
                        "Error creating PublicClientApplication: ${exception.message}"
                    )
                    callback.onError(exception)
                }
            })
    }

    fun signOut(context: Context, callback: () -> Unit) {
        // This guard is needed because reading an unassigned lateinit property throws. That
        // happens when creation has not finished or has failed.
        if (::b2cApp.isInitialized) {
            b2cApp.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
                override fun onTaskCompleted(accounts: List<IAccount>) {
                    if (accounts.isEmpty()) {
                        callback()
                    } else {
                        // The callback runs once, after the last account's removal has succeeded
                        // or failed.
                        val remaining = AtomicInteger(accounts.size)
                        for (account in accounts) {
                            b2cApp.removeAccount(account, object :
                                IMultipleAccountPublicClientApplication.RemoveAccountCallback {
                                override fun onRemoved() {
                                    // Counts down to zero. With two accounts, the first completion
                                    // goes from 2 to 1 and does nothing, and the second goes from
                                    // 1 to 0 and calls the callback. The count is shared by every
                                    // removal callback.
                                    if (remaining.decrementAndGet() == 0) callback()
                                }

                                override fun onError(exception: MsalException) {
                                    // Sign-out completes even if removal fails
                                    if (remaining.decrementAndGet() == 0) callback()
                                }
                            })
                        }
                    }
                }

                override fun onError(exception: MsalException) {
                    // Sign-out completes even if the accounts cannot be loaded
                    callback()
                }
            })
        } else {
            // b2cApp has not been created yet, just call the callback
            callback()
        }
    }
}
