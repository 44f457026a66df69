// Stand-in for InMobi CMP's model classes (com.inmobi.cmp.model): ping return, error and
// non-IAB vendor data.
package com.inmobi.cmp.model

data class PingReturn(val cmpLoaded: Boolean, val displayStatus: String)

data class ChoiceError(val message: String)

class NonIABData
