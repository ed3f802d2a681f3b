package io.ellelio.pegel.update

/**
 * The newest published release, as far as the app needs it.
 *
 * @property version the tag without its leading "v", e.g. "1.2.0".
 * @property apkUrl download address of the release's APK, or null when the release has none.
 * @property sha256 lowercase hex SHA-256 of the APK, or null when the release publishes no
 *   SHA-256 digest. An APK without a digest can't be verified, so it is never installed.
 * @property pageUrl the release's web page.
 */
data class Release(
    val version: String,
    val apkUrl: String?,
    val sha256: String?,
    val pageUrl: String,
)

/**
 * Compares dotted numeric versions part by part, so "1.10.0" is newer than "1.9.2" (a plain string
 * comparison gets that wrong). Missing parts count as 0, so "1.2" equals "1.2.0". Only the leading
 * digits of each part count, so a suffix like "0-beta" compares as 0.
 */
fun compareVersions(a: String, b: String): Int {
    val left = versionParts(a)
    val right = versionParts(b)
    for (i in 0 until maxOf(left.size, right.size)) {
        val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}

private fun versionParts(version: String): List<Int> =
    version.trim().split('.').map { part ->
        part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
    }
