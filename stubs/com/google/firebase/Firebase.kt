// Stand-in for Firebase's entry object (com.google.firebase.Firebase): Firebase isn't served here.
package com.google.firebase

object Firebase
