/*
 * Shows the privacy policy page bundled with the app in a WebView.
 */
package com.priralia.ui.homescreen.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.priralia.R

class FragmentPrivacyPolicy : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This layout is shared with FragmentTermsOfServices; only the page loaded differs.
        val view = inflater.inflate(R.layout.fragment_terms_of_services, container, false)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/privacy_policy.html")
        return view
    }

    companion object {

        fun newInstance(): FragmentPrivacyPolicy {
            return FragmentPrivacyPolicy()
        }
    }

}
