package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the danikula video-cache proxy (not served here). It runs no proxy: a video that is
 * already in the cache directory is answered with its file URI when that is allowed, any other
 * with its own URL, to be played from the source.
 */
public class HttpProxyCacheServer {
    private final File cacheDirectory;

    private HttpProxyCacheServer(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File cached = new File(cacheDirectory, Uri.encode(url));
        if (allowCachedFileUri && cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        return url;
    }

    public static final class Builder {
        private File cacheDirectory;

        public Builder(Context context) {
            cacheDirectory = context.getCacheDir();
        }

        /**
         * The limit is ignored here; the library's proxy evicts least recently used files beyond
         * it.
         */
        public Builder maxCacheSize(long bytes) {
            return this;
        }

        public Builder cacheDirectory(File directory) {
            cacheDirectory = directory;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDirectory);
        }
    }
}
