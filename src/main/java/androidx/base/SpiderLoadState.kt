package androidx.base

import com.github.tvbox.osc.api.ApiConfig
import spider.JarLoader

object SpiderLoadState {
    /** Whether the config's spider jar is loaded. */
    @JvmStatic
    fun isLoaded(): Boolean = JarLoader.loadedJar == ApiConfig.get().spider
}
