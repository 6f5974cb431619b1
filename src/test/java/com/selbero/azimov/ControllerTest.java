/*
 * Checks that the Controller application, which Robolectric builds from the manifest, is what its
 * static accessors return, that startup read the settings and readied the Core, and that memory
 * callbacks delete a file in the cache directory only from trim level 15 up, or on low memory.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.app.framework.services.Core;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Test
    public void startsFromTheManifest() {
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        assertSame(app, Controller.getInstance());
        assertSame(app, Controller.getAppContext());
        // The initialisations ran: the settings are read and the started core is ready.
        assertNotNull(AppSetup.getString("server_url"));
        // A one-element array lets the lambda set the flag, and the assert right after it requires
        // whenReady to run the callback at once on an already ready core.
        boolean[] ready = {false};
        Core.getInstance().whenReady(() -> ready[0] = true, null);
        assertTrue(ready[0]);
    }

    @Test
    public void memoryTrimsClearTheCacheFromLevel15() throws Exception {
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "page");
        assertTrue(cached.createNewFile());

        // 10 and 15 equal ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW and
        // TRIM_MEMORY_RUNNING_CRITICAL, so the file survives the first and is gone after the
        // second.
        app.onTrimMemory(10);
        assertTrue(cached.exists());

        app.onTrimMemory(15);
        assertFalse(cached.exists());

        assertTrue(cached.createNewFile());
        app.onLowMemory();
        assertFalse(cached.exists());
    }
}
