// Stands in for Google Play Billing's BillingResult (com.android.billingclient:billing).
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)
