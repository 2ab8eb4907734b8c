package androidx.base

/** Counts the config loads started; [a] guards [b]. */
object tt0 {
    @JvmField
    val a = Any()

    @JvmField
    var b = 0L
}
