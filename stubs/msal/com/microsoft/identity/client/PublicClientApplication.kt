/*
 * Stand-in for the sign-in service's client library (stubs/, see README). The real service can't
 * be reached here, so this client signs a user in without any UI: it reads the app's B2C
 * configuration, keeps the signed-in accounts in the app's SharedPreferences (so they outlive each
 * client instance, as the real cache does) and hands out opaque access tokens that expire after an
 * hour. Only the members that the app calls are here.
 */
package com.microsoft.identity.client

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import java.util.Date
import java.util.UUID
import org.json.JSONObject

enum class Prompt { LOGIN }

interface IAccount {
    val id: String
}

interface IAuthenticationResult {
    val accessToken: String
    val expiresOn: Date
}

interface SilentAuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
}

/**
 * MSAL's AuthenticationCallback also declares onCancel, for a user who leaves the sign-in screen.
 * This stub shows no screen and has no such method.
 */
interface AuthenticationCallback : SilentAuthenticationCallback

interface IPublicClientApplication {
    interface IMultipleAccountApplicationCreatedListener {
        fun onCreated(application: IMultipleAccountPublicClientApplication)
        fun onError(exception: MsalException)
    }

    interface LoadAccountsCallback {
        fun onTaskCompleted(result: List<IAccount>)
        fun onError(exception: MsalException)
    }
}

interface IMultipleAccountPublicClientApplication : IPublicClientApplication {
    interface RemoveAccountCallback {
        fun onRemoved()
        fun onError(exception: MsalException)
    }

    fun acquireToken(parameters: AcquireTokenParameters)
    fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters)
    fun getAccounts(callback: IPublicClientApplication.LoadAccountsCallback)
    fun removeAccount(account: IAccount, callback: IMultipleAccountPublicClientApplication.RemoveAccountCallback)
}

class AcquireTokenParameters(val authority: String, val callback: AuthenticationCallback) {
    class Builder {
        private var authority = ""
        private lateinit var callback: AuthenticationCallback

        /**
         * The activity is ignored here; in MSAL it hosts the interactive sign-in.
         */
        fun startAuthorizationFromActivity(activity: Activity) = this
        fun fromAuthority(authority: String) = apply { this.authority = authority }
        /**
         * Scopes and the prompt are dropped, so tokens carry no scopes and Prompt.LOGIN forces
         * nothing, unlike MSAL.
         */
        fun withScopes(scopes: List<String>) = this
        fun withPrompt(prompt: Prompt) = this
        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun build() = AcquireTokenParameters(authority, callback)
    }
}

class AcquireTokenSilentParameters(val account: IAccount, val authority: String, val callback: SilentAuthenticationCallback) {
    class Builder {
        private lateinit var account: IAccount
        private var authority = ""
        private lateinit var callback: SilentAuthenticationCallback

        fun forAccount(account: IAccount) = apply { this.account = account }
        fun fromAuthority(authority: String) = apply { this.authority = authority }
        fun withScopes(scopes: List<String>) = this
        fun withCallback(callback: SilentAuthenticationCallback) = apply { this.callback = callback }
        fun build() = AcquireTokenSilentParameters(account, authority, callback)
    }
}

class PublicClientApplication private constructor(
    private val accounts: SharedPreferences,
    private val authorities: Set<String>
) : IMultipleAccountPublicClientApplication {

    private class Account(override val id: String) : IAccount

    private class Result(override val accessToken: String, override val expiresOn: Date) : IAuthenticationResult

    companion object {
        private const val ACCOUNTS_KEY = "account_ids"
        private const val TOKEN_LIFETIME_MS = 3_600_000L

        fun createMultipleAccountPublicClientApplication(
            context: Context,
            configFileResourceId: Int,
            listener: IPublicClientApplication.IMultipleAccountApplicationCreatedListener
        ) {
            val authorities = try {
                val config = JSONObject(
                    context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() }
                )
                require(config.getString("client_id").isNotEmpty()) { "client_id is empty" }
                require(config.getString("account_mode") == "MULTIPLE") { "account_mode is not MULTIPLE" }
                val list = config.getJSONArray("authorities")
                (0 until list.length()).map { list.getJSONObject(it).getString("authority_url") }.toSet()
            } catch (e: Exception) {
                listener.onError(MsalException("invalid_configuration", e.message))
                return
            }
            listener.onCreated(
                PublicClientApplication(context.getSharedPreferences("msal_accounts", Context.MODE_PRIVATE), authorities)
            )
        }
    }

    private fun accountIds(): Set<String> = accounts.getStringSet(ACCOUNTS_KEY, emptySet())!!

    private fun issueToken() = Result(UUID.randomUUID().toString(), Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS))

    private fun unknownAuthority(authority: String) =
        MsalException("authority_not_in_configuration", "$authority is not an authority of this app")

    /**
     * Signs in with no UI and keeps at most one stored account, where MSAL opens its sign-in
     * screen and returns the account the user chose.
     */
    override fun acquireToken(parameters: AcquireTokenParameters) {
        if (parameters.authority !in authorities) {
            parameters.callback.onError(unknownAuthority(parameters.authority))
            return
        }
        // The same user signing in again keeps one account.
        if (accountIds().isEmpty()) {
            accounts.edit().putStringSet(ACCOUNTS_KEY, setOf(UUID.randomUUID().toString())).commit()
        }
        parameters.callback.onSuccess(issueToken())
    }

    /**
     * Calls back on the caller's thread before returning, where MSAL delivers silent results
     * asynchronously.
     */
    override fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters) {
        when {
            parameters.authority !in authorities -> parameters.callback.onError(unknownAuthority(parameters.authority))
            parameters.account.id !in accountIds() ->
                parameters.callback.onError(MsalUiRequiredException("no_account", "The account is signed out"))
            else -> parameters.callback.onSuccess(issueToken())
        }
    }

    override fun getAccounts(callback: IPublicClientApplication.LoadAccountsCallback) {
        callback.onTaskCompleted(accountIds().map { Account(it) })
    }

    override fun removeAccount(account: IAccount, callback: IMultipleAccountPublicClientApplication.RemoveAccountCallback) {
        accounts.edit().putStringSet(ACCOUNTS_KEY, accountIds() - account.id).commit()
        callback.onRemoved()
    }
}
