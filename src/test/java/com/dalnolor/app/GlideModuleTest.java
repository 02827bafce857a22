package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide, as the app starts it, runs with TvGoGlideModule's settings and hands out GlideRequests. */
@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {

    @Before
    public void freshGlide() {
        Glide.tearDown();   // an earlier test's app may have started it
    }

    @Test
    public void glideUsesTvGoGlideModule() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        RequestManager requests = Glide.with(c);
        assertTrue(requests instanceof GlideRequests);

        // A download lands in the folder that MainActivity's trimDiskCache trims.
        File cached = Executors.newSingleThreadExecutor()
                .submit(() -> requests.download(new byte[] {1, 2, 3}).submit().get())
                .get(20, TimeUnit.SECONDS);
        assertEquals(new File(c.getCacheDir(), "tvgo_glide"), cached.getParentFile());

        Field memoryCache = Glide.class.getDeclaredField("memoryCache");
        memoryCache.setAccessible(true);
        assertEquals(24L * 1024 * 1024, ((LruResourceCache) memoryCache.get(Glide.get(c))).getMaxSize());
    }
}
