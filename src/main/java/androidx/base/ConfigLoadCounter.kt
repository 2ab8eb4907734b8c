package androidx.base

/** Counts the config loads started; [lock] guards [count]. */
object ConfigLoadCounter {
    @JvmField
    val lock = Any()

    @JvmField
    var count = 0L
}
