/*
 * Reads a whole text asset into one string using the platform default charset.
 */
package com.priralia.util

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class HtmlUtils {
    companion object {
        @Throws(IOException::class)
        fun readFromAssets(context: Context, filename: String): String {
            val bufferedReader = BufferedReader(InputStreamReader(context.assets.open(filename)))

            val stringBuilder = StringBuilder()
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                // Line breaks are dropped, so the lines "a" and "b" become "ab".
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            return stringBuilder.toString()
        }
    }
}
