// Stand-in for Firebase's KTX entry point (com.google.firebase.ktx.Firebase), which the analytics and crashlytics extensions hang on.
package com.google.firebase.ktx

object Firebase
