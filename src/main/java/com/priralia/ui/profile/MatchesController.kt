/*
 * Fetches one page of matches for a user from a matching server over HTTP GET and turns the JSON
 * reply into PriraLiaUser objects. getListOfMatchesForUser calls buildHttpCall, which reads
 * filters from the given SharedPreferences, builds the query from uid, offset and a fixed page
 * size, and returns the raw body. Gson then maps that body onto GsonParse. Any exception on this
 * path yields an empty list.
 */
package com.priralia.ui.profile

import android.content.SharedPreferences
import android.net.Uri
import com.priralia.data.PriraLiaUser
import com.google.gson.Gson
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import java.io.IOException

/**
 * offset is sent as the start parameter, so a caller pages through results by creating instances
 * with a higher offset.
 */
class MatchesController(private val uid: String, private val offset: Int, private val sharedPrefs: SharedPreferences) {
    companion object {
        private val matchesUrl = "https://services.sample-host.example/matching"
        // A URL stored under this key, e.g. a stand-in's, replaces matchesUrl in runs and tests.
        private val matchingServerUrlKey = "matching_server_url"
        private val start = "0"
        private val limit = "25"
    }

    /**
     * The main method for this class, reaches out to the matching
     * server and returns the list of matches for the user. In the event that there is
     * an error, returns an empty list.
     */
    fun getListOfMatchesForUser(): MutableList<PriraLiaUser> {
        try {
            val matchesJsonStr = buildHttpCall()
            // A reply without a users key leaves list null, so the !! below throws and the catch
            // returns an empty list; malformed JSON and network errors end the same way.
            val list = Gson().fromJson(matchesJsonStr, GsonParse::class.java).users
            return list!!.map { match ->
                PriraLiaUser(match)
            }.toMutableList()
        } catch (e: Exception) {
            return ArrayList()
        }

    }

    /*
     * Builds an http call with extra parameters and parses it all back into a string
     */
    @Throws(IOException::class)
    private fun buildHttpCall(): String {
        val requester = DefaultHttpClient()
        val minAge = sharedPrefs.getString("age_min", "")
        val maxAge = sharedPrefs.getString("age_max", "")
        val sect = sharedPrefs.getString("Sect", "")
        val ethnicity = sharedPrefs.getString("Ethnicity", "")
        val locations = sharedPrefs.getStringSet("Location", HashSet<String>())
        val locationsStr = StringBuilder()
        // Joins the stored locations with commas and no trailing comma, so {"A","B"} gives "A,B"
        // in the set's iteration order; an empty set leaves locationsStr empty.
        if (!locations.isEmpty()) {
            val locationsIterator = locations.iterator()
            for (i in 0 until locations.size) {
                locationsStr.append(locationsIterator.next())
                if (i != locations.size - 1) {
                    locationsStr.append(",")
                }
            }
        }

        val builtUrl = Uri.parse(sharedPrefs.getString(matchingServerUrlKey, matchesUrl)).buildUpon()
        // With no filter stored, only user, lim and start are sent; otherwise empty filters are
        // skipped, so age_min=20 alone adds just minAge=20 to those three.
        if (minAge.isNullOrEmpty() &&
                maxAge.isNullOrEmpty() &&
                sect.isNullOrEmpty() &&
                ethnicity.isNullOrEmpty() &&
                locationsStr.isEmpty()) {
            val params = mapOf<String, String?>(
                    "user" to uid, "lim" to limit, "start" to offset.toString())
            for (param in params.keys) {
                builtUrl.appendQueryParameter(param, params[param])
            }
        } else {
            val params = mapOf<String, String?>(
                    "user" to uid, "lim" to limit, "start" to offset.toString(),
                    "minAge" to minAge, "maxAge" to maxAge, "sect" to sect,
                    "ethnicity" to ethnicity, "locations" to locationsStr.toString())
            for (param in params.keys) {
                if (params[param].isNullOrEmpty()) continue
                builtUrl.appendQueryParameter(param, params[param])
            }
        }
        val apiCall = builtUrl.build().toString()
        val response = requester.execute(HttpGet(apiCall))
        val httpEntity = response.entity
        // The body is read as UTF-8 before the client's connection manager is shut down.
        return EntityUtils.toString(httpEntity, "UTF-8").also { requester.connectionManager.shutdown() }
    }
}
