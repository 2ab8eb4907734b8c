/*
 * Stand-in for the spider (jar crawler) engine. A jar of crawler code cannot be loaded and run
 * here, so loading only records the address, and a spider site answers every call with an empty
 * list in the sites' JSON shape.
 */
package spider

object JarLoader {
    @Volatile
    var loadedJar: String? = null
        private set

    fun load(jar: String) {
        loadedJar = jar
    }

    fun getSpider(key: String?): Spider = Spider(key)
}

class Spider(val key: String?) {
    fun categoryContent(tid: String, pg: String): String = EMPTY

    fun detailContent(ids: List<String>): String = EMPTY

    fun searchContent(key: String): String = EMPTY

    fun action(action: String): String = ""

    private companion object {
        const val EMPTY = "{\"list\":[]}"
    }
}
