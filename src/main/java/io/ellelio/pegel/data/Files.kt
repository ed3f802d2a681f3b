package io.ellelio.pegel.data

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.time.LocalDate

/** FileProvider authority. */
const val FILE_AUTHORITY = "io.ellelio.pegel.files"

/** Largest document [readDocument] accepts. */
private const val MAX_FILE_BYTES = 2 * 1024 * 1024

/** The share file's name: profile name sanitized, ".pegel" suffix, "profile" when empty. */
fun shareFileName(profileName: String): String {
    // Example: "Bass/Boost." becomes "Bass_Boost": each disallowed char turns into '_', then edge
    // underscores are trimmed.
    val safe =
        profileName
            .map { if (it.isLetterOrDigit() || it in " _-()") it else '_' }
            .joinToString("")
            .trim(' ', '_', '.')
            .ifEmpty { "profile" }
    return "$safe.pegel"
}

/** The backup's default filename. */
fun backupFileName(date: LocalDate = LocalDate.now()): String = "pegel-backup-$date.json"

/** Reads a text document through the SAF URI; null on failure or too large. */
fun readDocument(
    context: Context,
    uri: Uri,
): String? =
    try {
        // Null when the provider gives no stream.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readNBytesCompat(MAX_FILE_BYTES + 1)
            // Reading one byte past the limit shows an oversized file without loading all of it.
            if (bytes.size > MAX_FILE_BYTES) null else bytes.decodeToString()
        }
    } catch (_: Exception) {
        null
    }

/** Writes a text document through the SAF URI; false on failure. */
fun writeDocument(
    context: Context,
    uri: Uri,
    text: String,
): Boolean =
    try {
        // "wt" truncates, so a shorter text leaves no old tail. A null stream counts as failure.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } != null
    } catch (_: Exception) {
        false
    }

/** The share sheet intent for a profile file (cache + FileProvider). */
fun shareProfileIntent(
    context: Context,
    profileName: String,
    text: String,
): Intent {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // Only the newest share file is kept in the cache.
    dir.listFiles()?.forEach { it.delete() } // clear old share files
    val file = File(dir, shareFileName(profileName)).apply { writeText(text) }
    val uri = FileProvider.getUriForFile(context, FILE_AUTHORITY, file)
    // The read grant lets the receiving app open the FileProvider URI.
    return Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, file.name)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Reads until max bytes or end of stream, and never returns more than max.
 */
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8 * 1024)
    while (out.size() < max) {
        // Never asks for more than the bytes still allowed.
        val count = read(buf, 0, minOf(buf.size, max - out.size()))
        if (count < 0) break
        out.write(buf, 0, count)
    }
    return out.toByteArray()
}
