/*
 * Shows the language list, pre-marks the languages passed in by the calling screen, and returns
 * the chosen ones as the activity's result. onCreate parses the incoming comma-separated extra,
 * seeds both the adapter's selection and selectedLanguages with it, and registers itself as the
 * adapter's listener. The register button returns selectedLanguages under SELECTED_LANGUAGE_LIST
 * with RESULT_OK.
 */
package com.priralia.ui.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ListView

import com.priralia.R
import com.priralia.ui.signup.describes_adapters.LanguageSelectorAdapter
import com.flurry.android.FlurryAgent

class LanguageSelectorActivity : AppCompatActivity(),
    LanguageSelectorAdapter.LanguageSelectorListener {
    override fun onLanguagesSelected(selectedLanguages: MutableList<String>) {
        // The contents are replaced rather than appended to, and the same ArrayList object is
        // kept, because the button puts that object into the result intent.
        this.selectedLanguages!!.clear()
        this.selectedLanguages!!.addAll(selectedLanguages)
    }

    companion object {
        /**
         * The key for the result extra; the private setter lets other classes read it but not
         * change it.
         */
        var SELECTED_LANGUAGE_LIST = "selected_language_list"
            private set
    }

    private var selectedLanguages: ArrayList<String>? = null
    private var registerLanguagesBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selector)

        registerLanguagesBtn = findViewById(R.id.register_languages_btn)

        val languageListView = findViewById<View>(R.id.languagesListView) as ListView
        val languageList = resources.getStringArray(R.array.languages_array)
        // The extra is one comma-separated string. For example, "English, Arabic" becomes
        // ["English", "Arabic"] after trimming. Empty entries, as from an empty string, are left
        // out.
        val selected: Array<String> = this.intent?.let { intent ->
            val joinedLanguages = intent.getStringExtra(PersonalDetailsActivity.SELECTED_LANGUAGES)!!
            joinedLanguages.split(",").map {
                it.trim()
            }.filter { it.isNotEmpty() }
        }?.toTypedArray() ?: arrayOf()
        // There are two separate copies: this one is returned as the result, and adapterSelection is
        // given to the adapter.
        selectedLanguages = ArrayList(selected.asList())
        val adapterSelection: ArrayList<String> = arrayListOf()
        selected.forEach {
            adapterSelection.add(it)
            // Each pre-selected language name is logged as its own Flurry event.
            FlurryAgent.logEvent(it)
        }
        val languageSelectorAdapter: LanguageSelectorAdapter =
            LanguageSelectorAdapter(this, languageListView, languageList.toMutableList(), adapterSelection)
        languageSelectorAdapter.setOnLanguageSelectorListener(this)

        languageListView.adapter = languageSelectorAdapter

        registerLanguagesBtn!!.setOnClickListener {
            val intent = Intent()
            // If the adapter never reports a change, the parsed incoming list is what gets
            // returned.
            intent.putStringArrayListExtra(SELECTED_LANGUAGE_LIST, selectedLanguages)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        FlurryAgent.logEvent("Languages Page View")
    }
}
