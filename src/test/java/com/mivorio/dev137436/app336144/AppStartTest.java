/*
 * Robolectric checks of startup wiring. The manifest must name RadioApplication as the
 * application, and every service it declares must resolve, start and survive create and destroy.
 * Glide's manifest module must set ARGB_8888 decoding.
 */
package com.mivorio.dev137436.app336144;

import static com.mivorio.dev137436.app336144.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The start: Android creates the app and each service from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theAppAndEveryServiceStartFromTheManifest() throws Exception {
        assertTrue(app() instanceof RadioApplication);
        final PackageManager packageManager = app().getPackageManager();
        final Set<String> started = new TreeSet<>();
        // GET_SERVICES fills the services array from the manifest, and each entry is started by
        // its class name.
        for (ServiceInfo info : packageManager.getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
            final Intent intent = new Intent().setClassName(app(), info.name);
            assertNotNull(info.name, packageManager.resolveService(intent, 0));
            app().startService(intent);
            // Robolectric records startService instead of running it; this pops the recorded
            // intent, whose class must be a Service subclass or asSubclass throws
            // ClassCastException.
            final Intent startedIntent = shadowOf(app()).getNextStartedService();
            final Class<? extends Service> type = Class.forName(startedIntent.getComponent().getClassName()).asSubclass(Service.class);
            // Runs each service's onCreate and onDestroy once, without handing it the intent.
            Robolectric.buildService(type, startedIntent).create().destroy();
            started.add(type.getSimpleName());
        }
        // The TreeSet sorts the simple names, so manifest order does not matter, but adding or
        // removing any declared service changes this string.
        assertEquals("[AudioCacheLoader, AudioCacheSaver, AudioCacheService, AudioCacheUpdater, FileDownloader, Radio56029_PlaylistManager]",
                started.toString());
    }

    @Test
    public void glideFindsTheModuleThatDecodesArgb8888() throws Exception {
        // Exactly one GlideModule may be declared in the manifest meta-data.
        final List<GlideModule> modules = new ManifestParser(app()).parse();
        assertEquals(1, modules.size());
        final GlideBuilder builder = new GlideBuilder(app());
        modules.get(0).applyOptions(app(), builder);

        // The option is read from GlideBuilder's private field by reflection, so the test depends
        // on that field keeping the name decodeFormat.
        final Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
