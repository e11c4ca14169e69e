/*
 * Shows MyApplication.emergencyText in the app font on one TextView. Tapping that text hands
 * emergencyUrl to whichever app handles ACTION_VIEW.
 */
package com.selrarix.huaylaos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

/** Shown instead of the main screen while emergency_status is "1": the notice and its link. */
class EmergencyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency)
        val text = findViewById<TextView>(R.id.text)
        text.typeface = MyApplication.appFont
        text.text = MyApplication.emergencyText
        text.setOnClickListener {
            // The url is parsed as it is, and an app must exist that handles it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MyApplication.emergencyUrl)))
        }
    }
}
