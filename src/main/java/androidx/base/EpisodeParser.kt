package androidx.base

/** Splits one episode entry of a play list. */
object EpisodeParser {
    /** "name$url" gives [name, url]; text without "$" gives ["第index集", text]. */
    @JvmStatic
    fun parseEpisodeNameUrl(text: String, index: Int): Array<String> {
        val cut = text.indexOf('$')
        return if (cut < 0) arrayOf("第${index}集", text) else arrayOf(text.substring(0, cut), text.substring(cut + 1))
    }
}
