/*
 * Value record pairing a network name with four string parameters.
 */
package com.cydaren.ads

data class Mediation(
    val network: String,
    val param1: String,
    val param2: String,
    val param3: String,
    val param4: String
)
