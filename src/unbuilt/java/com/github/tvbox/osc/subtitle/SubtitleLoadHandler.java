/*
 * Handles a finished subtitle load for an engine by installing the parsed captions on the engine
 * and its view. It then records where the subtitle can be found again, under a key hashed from the
 * engine's c field. A remote http or https path is first written to a "zimu" folder in the app
 * cache directory, and the saved file path is recorded. Any other path records the original
 * subtitle URL instead.
 */
package com.github.tvbox.osc.subtitle;

import androidx.base.aa1;
import androidx.base.ai2;
import androidx.base.b40;
import androidx.base.in2;
import androidx.base.ji2;
import androidx.base.mi2;
import androidx.base.ni2;
import androidx.base.pu;
import androidx.base.MD5;
import androidx.base.ri2;
import androidx.base.si2;
import androidx.base.th0;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.subtitle.widget.SimpleSubtitleView;

import java.io.File;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

public final class SubtitleLoadHandler implements ri2 {
    public final b40 engine;
    public final String subtitleUrl;

    public SubtitleLoadHandler(b40 engine, String subtitleUrl) {
        this.engine = engine;
        this.subtitleUrl = subtitleUrl;
    }

    public final void a(ni2 result) {
        in2 timedText = result.timedTextObject;
        // A result without a timed-text object changes nothing.
        if (timedText != null) {
            Collection<ai2> captions = timedText.captions.values();
            final b40 defaultSubtitleEngine = this.engine;
            // Captions are copied in the order the captions map returns its values.
            defaultSubtitleEngine.l = CollectionsKt.toMutableList(captions);
            final pu scope = defaultSubtitleEngine.b;
            defaultSubtitleEngine.c(mi2.getTimeDelay());
            final ji2 subtitleView = defaultSubtitleEngine.n;
            if (subtitleView != null) {
                ((SimpleSubtitleView) subtitleView).setSubtitles(defaultSubtitleEngine.l);
            }
            final String subtitlePath = result.subtitlePath;
            final String subtitleUrl = this.subtitleUrl;
            if (subtitlePath != null
                    && (subtitlePath.startsWith("http://")
                            || subtitlePath.startsWith("https://"))) {
                // Remote subtitles are cached to disk so they can be reloaded later
                try {
                    // Any throwable while caching is swallowed, and the captions already applied
                    // stay in place.
                    File cacheDir = new File(App.Companion.getInstance().getCacheDir(), "zimu");
                    // Caching is skipped when the folder is missing and cannot be created.
                    if (cacheDir.exists() || cacheDir.mkdirs()) {
                        String fileName = si2.sanitizeFileName(result.fileName);
                        // An empty sanitized name falls back to the URL hash joined with the
                        // suffix from b40.a.
                        if (fileName.length() == 0) {
                            // Fall back to a name derived from the subtitle URL hash
                            String urlHash = MD5.string2MD5(subtitleUrl);
                            if (urlHash == null) {
                                // Returning here leaves the captions applied but records nothing.
                                return;
                            }
                            fileName = urlHash.concat(b40.a(result.fileName, subtitleUrl));
                        }
                        File file = new File(cacheDir, fileName);
                        // Canonical paths resolve ".." and links, so a name such as "../x"
                        // resolves outside the folder and is not written.
                        String dirPath = cacheDir.getCanonicalPath();
                        String filePath = file.getCanonicalPath();
                        // Only write files that stay inside the cache directory
                        if (filePath.startsWith(dirPath + File.separator)) {
                            String content = result.content;
                            byte[] bytes = (content == null ? "" : content).getBytes(Charsets.UTF_8);
                            // Content must be between 1 byte and 5 MiB (5242880 bytes) of UTF-8;
                            // null content becomes empty and is skipped.
                            if (bytes.length != 0 && bytes.length <= 5242880) {
                                boolean isSaveFile = th0.s(file, bytes);
                                String key = MD5.string2MD5(defaultSubtitleEngine.c);
                                // The path is recorded only after the write reports success and
                                // both the engine's c field and its hash are non-null.
                                if (isSaveFile && defaultSubtitleEngine.c != null && key != null) {
                                    aa1.t(
                                            scope,
                                            null,
                                            null,
                                            new DefaultSubtitleEngine$cacheRemoteSubtitle$1(
                                                    key, filePath, null),
                                            3);
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            } else {
                // Non-remote paths, including a null path, record the subtitle URL directly
                // without copying any file.
                String key = MD5.string2MD5(defaultSubtitleEngine.c);
                if (key != null) {
                    aa1.t(
                            scope,
                            null,
                            null,
                            new DefaultSubtitleEngine$setSubtitlePath$1$onSuccess$1(
                                    key, subtitleUrl, null),
                            3);
                }
            }
        }
    }
}
