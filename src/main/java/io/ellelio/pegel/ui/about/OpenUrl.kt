package io.ellelio.pegel.ui.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Open a link with a VIEW intent. Returns false if no activity can handle
 * it instead of crashing with ActivityNotFoundException.
 */
fun Context.openUrl(url: String): Boolean {
    return try {
        // NEW_TASK lets this run from a non-Activity Context, which would otherwise throw when
        // starting an activity.
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
