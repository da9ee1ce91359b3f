/*
 * Shows the app's license text from a raw resource in one text view.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.Helpers

class LegalInformationActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_activity_legal_information)
        val textView: TextView = findViewById<TextView>(R.id.legalInformationTextView)!!
        // The whole resource is read into the text view on each creation.
        textView.text = Helpers.loadRawStringResource(this, R.raw.licenses)
    }
}
