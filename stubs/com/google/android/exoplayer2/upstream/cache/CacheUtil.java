/*
 * Stand-in for ExoPlayer's CacheUtil, which ExoPlayer 2.14.2 no longer has: cache() hands on to
 * its CacheWriter, which reads the data spec through the cache into it.
 */
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheUtil {

    public static void cache(DataSpec dataSpec, Cache cache, DataSource upstream,
                             CacheWriter.ProgressListener progressListener, AtomicBoolean isCanceled)
            throws IOException, InterruptedException {
        if (isCanceled != null && isCanceled.get()) {
            throw new InterruptedException();
        }
        new CacheWriter(new CacheDataSource(cache, upstream), dataSpec, null, progressListener).cache();
    }
}
