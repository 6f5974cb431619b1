package com.prisaza.dm.android.mapsdk;

import android.text.TextUtils;
import android.util.Log;

import com.prisaza.dm.android.utils.DeepMap;
import com.prisaza.dm.android.utils.Lists;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * version comparison
 */
public class HDMVersion {
    public static final String TAG = "HDMVersion";
    public final static String sdkVersion = "2.2.1";
    /**
     * compare semvers, if ver1 > ver2, return -1, if ver1 == ver2, return 0, otherwise, return 1
     * @param ver1 semver string, like 2.1, (not semver 2.1.0)
     * @param ver2 semver string, like 2.2.1
     * @return -1, 0 or 1 as described above
     * @throws NumberFormatException
     */
    private static int compareSemvers(String ver1, String ver2) throws NumberFormatException {
        String[] vals1 = ver1.split("\\.");
        String[] vals2 = ver2.split("\\.");
        for (int i = 0; i < 3; i++) {
            // missing components count as 0
            int v1 = vals1.length > i ? Integer.valueOf(vals1[i]) : 0;
            int v2 = vals2.length > i ? Integer.valueOf(vals2[i]) : 0;
            if (v1 > v2) return -1;
            if (v1 < v2) return 1;
        }
        return 0;
    }
    /**
     * check if the given map data are suitable for this sdk.
     * @param deepMap the map data
     * @return if the given map data are suitable for this sdk, return true, otherwise false
     */
    public static boolean isSDKCompatible(DeepMap deepMap) {
        if (TextUtils.isEmpty(deepMap.targetSDKVersion)) return false;
        // The target is either a single version, which must match exactly, or an operator and a
        // version separated by one space. Any further token, including one made by a doubled
        // space, gives three parts and is rejected.
        String[] ver = deepMap.targetSDKVersion.split(" ");
        ArrayList<String> array = new ArrayList<>(Arrays.asList(ver));
        if (array.size() > 2 || array.size() == 0) {
            Log.d(TAG, "Invalid map data target SDK " + deepMap.targetSDKVersion);
            return false;
        }
        // current sdk version

        int r = 0;
        try {
            // When r == -1, this SDK is newer than the target version.
            r = compareSemvers(HDMVersion.sdkVersion, Lists.getLast(array));
        } catch (NumberFormatException e) {
            // can't get correct version.
            return false;
        }
        // Missing components count as 0, so "2.2" matches "2.2.0".
        if (array.size() == 1) {
            return r == 0;// exactly the version
        } else {
            String op = Lists.getFirst(array);
            // "~>" needs at least the version, then becomes "<" against the same version with its
            // last component set to Integer.MAX_VALUE. For example, "~> 2.2.0" becomes ">= 2.2.0"
            // and "< 2.2.2147483647", which 2.2.1 passes and 2.3.0 fails; "~> 2.3" fails 2.2.1.
            if ("~>".equals(op)) {
                if (r == 1) return false;
                // get last
                String ver2 = Lists.getLast(array);
                //replace last component with Integer.MAX_VALUE
                String[] v2 = ver2.split("\\.");
                StringBuilder ver3= new StringBuilder();
                for (int i = 0; i<v2.length - 1; i++) {
                    ver3.append(v2[i]).append(".");
                }
                ver3.append(Integer.MAX_VALUE);
                // remove the last one
                array.remove(array.size() - 1);
                array.add(ver3.toString());
                try {
                    r = compareSemvers(HDMVersion.sdkVersion, Lists.getLast(array));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return false;
                }
                op = "<";
            }
            if (">".equals(op)) {
                return r == -1; }
            if ("<".equals(op)) {
                return r == 1; }
            if (">=".equals(op)) {
                return r == -1 || r == 0; }
            if ("<=".equals(op)) {
                return r == 1 || r == 0; }

        }

        // An unknown operator is treated as incompatible.
        return false;
    }
}
