package io.ellelio.pegel.ui.profiles

import android.content.Context
import android.content.Intent

import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.shareProfileIntent

/** The intent for sharing [profile]'s [text]. */
fun sendProfileIntent(context: Context, profile: Profile, text: String): Intent =
    shareProfileIntent(context, profile.name, text)
