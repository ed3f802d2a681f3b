package io.ellelio.pegel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes the audio-effect session broadcasts of players while PegelService runs and hands each one
 * to [handleSessionIntent].
 */
class SessionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        handleSessionIntent(context, intent)
    }
}
