package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selbero.azimov.cache.MemoryCache;
import com.selbero.azimov.model.GlobalPreferences;

import core.app.framework.services.Core;
import core.app.login.SessionService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Test
    public void startsFromTheManifest() {
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        assertSame(app, Controller.getInstance());
        assertSame(app, Controller.getAppContext());
        // Each initialisation's part: preferences bound, settings read, Core started and ready.
        GlobalPreferences.getInstance().putLong("k", 1L);
        assertEquals("event", AppSetup.getString("event_db"));
        assertNotNull(Core.getInstance().getService(SessionService.class));
        boolean[] ran = { false };
        Core.getInstance().whenReady(() -> ran[0] = true, null);
        assertTrue(ran[0]);
    }

    @Test
    public void memoryTrimsClearBothCachesFromLevel15() throws Exception {
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "page");
        MemoryCache.put("picture", "bitmap");
        assertTrue(cached.createNewFile());

        app.onTrimMemory(10);
        assertEquals("bitmap", MemoryCache.get("picture"));
        assertTrue(cached.exists());

        app.onTrimMemory(15);
        assertNull(MemoryCache.get("picture"));
        assertFalse(cached.exists());

        MemoryCache.put("picture", "bitmap");
        assertTrue(cached.createNewFile());
        app.onLowMemory();
        assertNull(MemoryCache.get("picture"));
        assertFalse(cached.exists());
    }
}
