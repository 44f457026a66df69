// Stands in for Google Play Billing's ProductDetails (com.android.billingclient:billing).
package com.android.billingclient.api

class ProductDetails
