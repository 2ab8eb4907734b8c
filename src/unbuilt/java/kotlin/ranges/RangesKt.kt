/*
 * Wraps standard range helpers to step int and long ranges and clamp float and long values.
 */
package kotlin.ranges

fun c(range: IntRange, step: Int): IntProgression {
    // A non-positive step throws IllegalArgumentException.
    return range.step(step)
}

fun a(value: Float): Float {
    // Values below 0.25 become 0.25, so -3f gives 0.25f.
    return value.coerceAtLeast(0.25f)
}

fun b(value: Long, range: LongRange): Long {
    // An empty range throws IllegalArgumentException.
    return value.coerceIn(range)
}

fun d(range: LongRange): LongProgression {
    // For example, 0..1200 yields 0, 500, 1000.
    return range.step(500L)
}
