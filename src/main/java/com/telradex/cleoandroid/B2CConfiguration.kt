package com.telradex.cleoandroid

/**
 * The B2C tenant and API scope that sign-in uses; the same values that
 * AuthenticationManager.refreshAccessToken spells out, and raw/auth_config_b2c.json lists.
 */
object B2CConfiguration {
    private const val AUTHORITY_BASE = "https://auth.example/tfp/tenant.example/"
    private const val API_SCOPE = "https://api.example/YOUR_API_APP_ID/tasks.all"

    fun getAuthorityFromPolicyName(policyName: String): String = "$AUTHORITY_BASE$policyName/"

    fun getScopes(): List<String> = listOf(API_SCOPE)
}
