// Stand-in for InMobi CMP (com.inmobi.cmp.ChoiceCmp and ChoiceCmpCallback): startChoice reports
// the CMP loaded at once; the consent UI is a plain dialog.
package com.inmobi.cmp

import android.app.Activity
import android.app.AlertDialog
import android.app.Application

import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.NonIABData
import com.inmobi.cmp.model.PingReturn

interface ChoiceCmpCallback {
    fun onCmpLoaded(pingReturn: PingReturn)
    fun onCmpError(choiceError: ChoiceError)
    fun onCmpUIShown(pingReturn: PingReturn)
    fun onIABVendorConsentGiven(gdprData: GDPRData)
    fun onGoogleVendorConsentGiven(acData: ACData)
    fun onNonIABVendorConsentGiven(nonIABData: NonIABData)
    fun onUserMovedToOtherState()
    fun onGoogleBasicConsentChange(googleBasicConsents: GoogleBasicConsents)
    fun onCCPAConsentGiven(ccpaConsents: String)
    fun onReceiveUSRegulationsConsent(usRegulationData: USRegulationData)
}

object ChoiceCmp {
    private var callback: ChoiceCmpCallback? = null

    /**
     * The app, packageId and pCode arguments are ignored; only the callback is kept.
     */
    fun startChoice(app: Application, packageId: String, pCode: String, callback: ChoiceCmpCallback) {
        this.callback = callback
        callback.onCmpLoaded(PingReturn(cmpLoaded = true, displayStatus = "hidden"))
    }

    /**
     * Pressing OK records no choice, and none of the consent callbacks is ever called. Only
     * onCmpUIShown is reported, and only if startChoice ran first.
     */
    fun forceDisplayUI(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Consent")
            .setMessage("Privacy choices for ${activity.packageName}")
            .setPositiveButton(android.R.string.ok, null)
            .show()
        callback?.onCmpUIShown(PingReturn(cmpLoaded = true, displayStatus = "visible"))
    }
}
