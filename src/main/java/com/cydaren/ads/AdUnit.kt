/*
 * Mutable record of an ad unit and its loaded ad state.
 */
package com.cydaren.ads

import java.util.Locale

data class AdUnit(
    var id: String,
    var name: String,
    var frequency: String = "",
    var adObject: Any? = null,
    var loaded: Boolean = false
) {

    /**
     * Case-insensitive: "Banner_TEST" also counts as a test unit.
     */
    val isTest get() = name.lowercase(Locale.getDefault()).contains("test")
}
