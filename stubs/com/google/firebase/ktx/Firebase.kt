// Stand-in for Firebase's older KTX entry object (com.google.firebase.ktx.Firebase).
package com.google.firebase.ktx

object Firebase
