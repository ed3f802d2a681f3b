/*
 * Reaches the lazily built AppContainer held by PegelApp from any Context.
 */
package io.ellelio.pegel

import android.content.Context

val Context.container: AppContainer get() = (applicationContext as PegelApp).container
