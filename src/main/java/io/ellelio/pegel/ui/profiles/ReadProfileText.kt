package io.ellelio.pegel.ui.profiles

import android.content.Context
import android.net.Uri

import io.ellelio.pegel.data.readDocument

/**
 * Read the document behind [uri] into text, or `null` when it cannot be read.
 */
fun readProfileText(context: Context, uri: Uri): String? =
    readDocument(context, uri)
