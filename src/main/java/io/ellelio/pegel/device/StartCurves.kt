package io.ellelio.pegel.device

/**
 * Starting curve for an output of [type]: ten gains in dB, lowest band first, matching
 * BAND_CENTERS_HZ (31.25 Hz … 16 kHz). Every value sits on the 0.5 dB grid within ±12 dB and the
 * shapes stay gentle. Null for headphones, which get catalogue corrections instead.
 */
fun startCurveDb(type: DeviceType): List<Float>? = when (type) {
    // Bands:                          31     62    125    250    500     1k     2k     4k     8k    16k
    // Cut the bass the tiny driver cannot play (it only distorts), lift the presence region.
    DeviceType.PHONE_SPEAKER -> listOf(-6f,   -5f, -2.5f,    0f,    1f,    1f,    2f,  2.5f,  1.5f,    0f)
    // Below the roll-off stays cut; the octaves just above it get the lift, plus a little air.
    DeviceType.SPEAKER_SMALL -> listOf(-3f,    1f,    3f,    2f,    0f,    0f,    0f,    1f,  1.5f,  1.5f)
    // Nearly flat, with a slight loudness shape at both ends.
    DeviceType.SPEAKER_LARGE -> listOf( 2f,  1.5f,  0.5f,    0f,    0f,    0f,    0f,  0.5f,    1f,  1.5f)
    // Tame the cabin's boomy low mids and lift the treble the seats and glass absorb.
    DeviceType.CAR ->           listOf( 1f,  0.5f, -1.5f, -2.5f,   -1f,    0f,  0.5f,  1.5f,  2.5f,    2f)
    DeviceType.HEADPHONES -> null
}
