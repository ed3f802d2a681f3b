package io.ellelio.pegel.ui.suggest

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R

// Button, title and field texts of the suggestion panel and the model search.

@Composable
internal fun DialogCloseLabel() {
    Text(stringResource(R.string.suggest_close))
}

@Composable
internal fun UseModelLabel() {
    Text(stringResource(R.string.suggest_apply))
}

@Composable
internal fun ChooseModelLabel() {
    Text(stringResource(R.string.suggest_other_model))
}

@Composable
internal fun UseStartCurveLabel() {
    Text(stringResource(R.string.suggest_apply))
}

@Composable
internal fun ChangeTypeLabel() {
    Text(stringResource(R.string.suggest_other_type))
}

@Composable
internal fun PickModelLabel() {
    Text(stringResource(R.string.suggest_search_model))
}

@Composable
internal fun PickTypeLabel() {
    Text(stringResource(R.string.suggest_other_type))
}

@Composable
internal fun DismissLabel() {
    Text(stringResource(R.string.suggest_not_now))
}

@Composable
internal fun SearchCloseLabel() {
    Text(stringResource(R.string.suggest_close))
}

@Composable
internal fun SearchTitle() {
    Text(stringResource(R.string.suggest_search_title))
}

@Composable
internal fun SearchFieldLabel() {
    Text(stringResource(R.string.suggest_search_hint))
}
