/*
 * Carries a credit balance reply: spending totals as Double amounts, plus optional lists of credit
 * packages and recent transactions, all mapped from snake_case JSON keys.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The error text and both lists are nullable, so callers must handle missing lists as well as
 * checking success.
 */
data class BalanceResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("credit_balance") val creditBalance: Double = 0.0,
    @SerializedName("total_purchased") val totalPurchased: Double = 0.0,
    @SerializedName("total_spent") val totalSpent: Double = 0.0,
    @SerializedName("packages") val packages: List<CreditPackage>? = null,
    @SerializedName("recent_transactions") val recentTransactions: List<CreditTransaction>? = null
)
