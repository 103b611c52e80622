/*
 * Shows a bundled HTML page from the app's assets in a WebView, reusing the terms of services
 * layout, with JavaScript and DOM storage switched on and UTF-8 as the default text encoding.
 */
package com.priralia.ui.homescreen.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.priralia.R

class FragmentAcknowlegments : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_terms_of_services, container, false)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/acknowlegments.html")
        val webSetting = webView.settings
        webSetting.javaScriptEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.defaultTextEncodingName = "utf-8"
        return view
    }

    companion object {

        /**
         * Takes no arguments, so the fragment needs no argument bundle.
         */
        fun newInstance(): FragmentAcknowlegments {
            return FragmentAcknowlegments()
        }
    }

}
