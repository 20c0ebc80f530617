/*
 * Hands out one process-wide ProxyFactory that rewrites media URLs through a videocache proxy
 * server when that library can be set up, and otherwise passes URLs through unchanged. The first
 * getOurProxy call builds both the factory and the shared server; since the factory is then
 * non-null, a failed server setup is never retried.
 */
package com.bravotra.android.core.javascriptengine.proxies;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.bravotra.android.core.DLog;

import java.lang.reflect.Method;

public class ProxyFactory {
    private static HttpProxyCacheServer sharedProxy = null;
    private static ProxyFactory         sharedOurProxy = null;

    private ProxyFactory() {}

    public static ProxyFactory getOurProxy(Context context) {
        if (ProxyFactory.sharedOurProxy == null) {
            ProxyFactory.sharedOurProxy = newOurProxy(context);
        }
        return sharedOurProxy;
    }

    private static ProxyFactory newOurProxy(Context context) {
        if (sharedProxy == null) {
            sharedProxy = newProxy(context);
        }
        return new ProxyFactory();
    }

    /**
     * Without a server the input URL comes back unchanged, so callers work the same whether or not
     * caching is available.
     */
    public String getOurProxyUrl(String url, boolean allowCachedFileUri) {
        if (sharedProxy != null) {
            return sharedProxy.getProxyUrl(url, allowCachedFileUri);
        } else {
            DLog.v("BravotraSDK", "dbg: ### getOurProxyUrl returns default URL (no videoCache) ###");
            return url;
        }
    }

    // Video cache is used only if the videocache library is present at runtime
    private static HttpProxyCacheServer newProxy(Context context) {
        String className = "HttpProxyCacheServer";
        String packageName = "com.danikula.videocache";
        String methodName = "getProxyUrl";
        Class<?>[] formalParameters = new Class<?>[] {String.class, boolean.class};

        Class <?> clazz = null;
        Method method = null;
        try {
            // Reflection confirms the class and a getProxyUrl(String, boolean) method exist at
            // runtime; any exception here yields null and leaves caching off.
            clazz = Class.forName(packageName + "." + className);
            method = clazz.getMethod(methodName, formalParameters);
            if (method == null) {
                return null;
            } else {
                // The cache is capped at 20971520 bytes, i.e. 20 × 1024 × 1024 = 20 MB, in the
                // app's cache directory.
                return new HttpProxyCacheServer.Builder(context)
                        .maxCacheSize(20971520L)
                        .cacheDirectory(context.getCacheDir())
                        .build();
            }
        } catch (Exception e) {
        }
        return null;
    }

}
