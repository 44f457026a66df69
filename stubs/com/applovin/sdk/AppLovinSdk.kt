// Stand-in for the AppLovin SDK's main object (AppLovinSdk) with its settings, terms-and-privacy
// flow settings and CMP service. initialize finishes at once and calls back; no mediated networks
// are present; the mediation debugger is a plain dialog.
package com.applovin.sdk

import android.app.AlertDialog
import android.content.Context
import android.net.Uri

import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography

import java.lang.ref.WeakReference

class AppLovinSdk private constructor() {
    private var context = WeakReference<Context>(null)
    private var sdkKey = ""

    val settings = AppLovinSdkSettings()
    val cmpService = AppLovinCmpService()
    val configuration = AppLovinSdkConfiguration()
    val availableMediatedNetworks: List<MaxMediatedNetworkInfo> = emptyList()

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun initialize(initConfig: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        sdkKey = initConfig.sdkKey
        listener.onSdkInitialized(configuration)
    }

    fun showMediationDebugger() {
        val context = context.get() ?: return
        AlertDialog.Builder(context)
            .setTitle("Mediation Debugger")
            .setMessage("SDK key: ${sdkKey.ifBlank { "(not initialized)" }}\nMediated networks: none")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk {
            instance.context = WeakReference(context)
            return instance
        }
    }
}

class AppLovinSdkSettings {
    val termsAndPrivacyPolicyFlowSettings = AppLovinTermsAndPrivacyPolicyFlowSettings()
}

class AppLovinTermsAndPrivacyPolicyFlowSettings {
    var isEnabled = false
    var privacyPolicyUri: Uri? = null
    /** Set by a test to play a user of that geography; UNKNOWN otherwise. */
    var debugUserGeography = ConsentFlowUserGeography.UNKNOWN
}

class AppLovinCmpService {
    /** No CMP the SDK can drive is in the app. */
    fun hasSupportedCmp() = false
}
