// Stand-in for the AppLovin SDK's initialization configuration and its builder
// (AppLovinSdkInitializationConfiguration).
package com.applovin.sdk

import android.content.Context

class AppLovinSdkInitializationConfiguration private constructor(val sdkKey: String, val mediationProvider: String) {

    class Builder(private val sdkKey: String) {
        private var mediationProvider = ""

        fun setMediationProvider(provider: String): Builder {
            mediationProvider = provider
            return this
        }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider)
    }

    companion object {
        /**
         * The context is ignored; only the SDK key and the provider are kept.
         */
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}
