/*
 * Reads a stream or a file fully into a String, one line at a time.
 */
package ae.alrolin.fast.nowvpn.helper

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

fun InputStream.convertToString(): String {
    // InputStreamReader without a charset decodes with the platform default, and closing the
    // reader also closes this stream.
    val reader = BufferedReader(InputStreamReader(this))
    val stringBuilder = StringBuilder()
    // Each line gets a trailing newline, so CRLF endings come back as single "\n" characters and
    // the last line always ends with one.
    var line = reader.readLine()
    while (line != null) {
        stringBuilder.append(line)
        stringBuilder.append("\n")
        line = reader.readLine()
    }
    reader.close()
    return stringBuilder.toString()
}

fun File.getString(): String        = with(FileInputStream(this)) { this.convertToString().also { this.close() } }
