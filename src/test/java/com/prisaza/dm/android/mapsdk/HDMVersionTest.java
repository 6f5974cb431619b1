/*
 * Pins down how HDMVersion.isSDKCompatible reads a map's targetSDKVersion string: a bare version,
 * an operator followed by one space, or the pessimistic ~> form. Taken together, the expectations
 * fix the SDK's own version at 2.2.1.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;


import com.prisaza.dm.android.utils.DeepMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HDMVersionTest {

    /**
     * Builds a fresh DeepMap for each check, so only the target string differs between cases.
     */
    private static boolean compatible(String target) {
        DeepMap map = new DeepMap(RuntimeEnvironment.getApplication());
        map.targetSDKVersion = target;
        return HDMVersion.isSDKCompatible(map);
    }

    @Test
    public void exactVersionMatchesWithMissingPartsAsZero() {
        assertEquals(true, compatible("2.2.1"));
        // 2.2 counts as 2.2.0, which differs from 2.2.1.
        assertEquals(false, compatible("2.2"));
        assertEquals(false, compatible(""));
    }

    @Test
    public void operatorsCompareAgainstTheSdkVersion() {
        assertEquals(true, compatible(">= 2.2.1"));
        assertEquals(false, compatible("> 2.2.1"));
        assertEquals(true, compatible("> 2.1"));
        assertEquals(true, compatible("< 3"));
        assertEquals(false, compatible("<= 2.2.0"));
    }

    @Test
    public void pessimisticOperatorCapsAllButTheLastPart() {
        // ~> 2.2.0 allows any 2.2.x from 2.2.0 up, and 2.2.1 is one. ~> 2.1.0 stays within 2.1.x.
        // ~> 2.1 allows any 2.x from 2.1 up.
        assertEquals(true, compatible("~> 2.2.0"));
        assertEquals(false, compatible("~> 2.1.0"));
        assertEquals(true, compatible("~> 2.1"));
        // and needs at least the version itself
        assertEquals(false, compatible("~> 2.3"));
        // The 2.2 prefix matches, but 2.2.1 lies below 2.2.2, so the lower bound fails.
        assertEquals(false, compatible("~> 2.2.2"));
    }

    @Test
    public void malformedTargetsAreIncompatible() {
        // An unknown operator, two spaces after the operator, or a non-numeric part each make the
        // target incompatible instead of raising an error.
        assertEquals(false, compatible("== 2.2.1"));
        assertEquals(false, compatible(">=  2.2.1"));
        assertEquals(false, compatible(">= two"));
    }
}
