/*
 * Adds one link row labelled with the settings_help_open string; tapping it calls the caller's
 * onOpenHelp callback, with no other work done here.
 */
package io.ellelio.pegel.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R

internal class HelpLinkContent(
    private val onOpenHelp: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        LinkRow(
            stringResource(R.string.settings_help_open),
            onClick = onOpenHelp,
        )
    }

}
