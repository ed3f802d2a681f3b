package io.ellelio.pegel.audio

/** Number of graphic-EQ bands. */
const val BAND_COUNT = 10

/** Per-band gain range (±) and granularity in dB. */
const val GAIN_LIMIT_DB = 12f
/**
 * Gains are multiples of this step, so from -12 to 12 each band has 49 positions.
 */
const val GAIN_STEP_DB = 0.5f
