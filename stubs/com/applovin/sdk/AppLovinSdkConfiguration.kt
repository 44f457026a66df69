// Stand-in for the AppLovin SDK's configuration (AppLovinSdkConfiguration): without a server the
// user's geography and country are unknown.
package com.applovin.sdk

class AppLovinSdkConfiguration {
    enum class ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    val consentFlowUserGeography = ConsentFlowUserGeography.UNKNOWN
    val countryCode = ""
}
