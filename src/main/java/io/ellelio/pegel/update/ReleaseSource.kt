package io.ellelio.pegel.update

import io.ellelio.pegel.ui.about.AboutLinks
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the newest release of the app's repository from the GitHub REST "latest release" endpoint
 * and downloads its APK. All calls block; run them off the main thread.
 *
 * @param url the "latest release" endpoint. It defaults to the system property [URL_PROPERTY] when
 *   set, so a run without access to GitHub (tests, local runs against stubs/ReleaseServer.java) can
 *   point the app at another host without a code change; otherwise to [DEFAULT_URL].
 */
class ReleaseSource(
    private val url: String = System.getProperty(URL_PROPERTY) ?: DEFAULT_URL,
) {
    /**
     * The newest release, or null when the repository has none (the endpoint answers 404).
     *
     * @throws IOException when the host can't be reached, answers with another error, or sends
     *   something that isn't a release.
     */
    fun latest(): Release? {
        val connection = open(url)
        try {
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return parse(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads [address] into [target], replacing what it held. [onProgress] gets the bytes read
     * so far and the total length, which is -1 when the host doesn't say.
     *
     * @return false when the file is gone (404), so the caller can tell that apart from a network
     *   failure.
     * @throws IOException on any other failure.
     */
    fun download(
        address: String,
        target: File,
        onProgress: (read: Long, total: Long) -> Unit,
    ): Boolean {
        val connection = open(address)
        try {
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return false
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $address")
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
            return true
        } finally {
            connection.disconnect()
        }
    }

    private fun open(address: String): HttpURLConnection =
        (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            // GitHub's API rejects requests without a User-Agent.
            setRequestProperty("User-Agent", "Pegel")
        }

    companion object {
        /** System property that, when set, replaces [DEFAULT_URL] as the endpoint. */
        const val URL_PROPERTY = "pegel.release.url"

        /** The "latest release" endpoint of [AboutLinks.REPO_URL]'s repository. */
        val DEFAULT_URL: String = "https://api.github.com/repos/" +
            AboutLinks.REPO_URL.removePrefix("https://github.com/").trimEnd('/') +
            "/releases/latest"

        private const val TIMEOUT_MS = 15_000

        /**
         * Picks what the app needs from the endpoint's JSON. A malformed body becomes an
         * IOException, so callers treat it like any other failed request.
         */
        internal fun parse(body: String): Release = try {
            val json = JSONObject(body)
            val assets = json.optJSONArray("assets") ?: JSONArray()
            val apk = (0 until assets.length())
                .map { assets.getJSONObject(it) }
                .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }
            // Only "sha256:<hex>" digests can be checked; any other form counts as none.
            val digest = apk?.optString("digest").orEmpty()
            Release(
                version = json.getString("tag_name").removePrefix("v"),
                apkUrl = apk?.optString("browser_download_url")?.takeIf { it.isNotEmpty() },
                sha256 = digest.takeIf { it.startsWith("sha256:") }
                    ?.removePrefix("sha256:")
                    ?.lowercase(),
                pageUrl = json.optString("html_url"),
            )
        } catch (e: JSONException) {
            throw IOException("Not a release: ${e.message}", e)
        }
    }
}
