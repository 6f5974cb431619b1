/*
 * Returns the first or last element of a list. On an empty list both throw
 * IndexOutOfBoundsException from List.get.
 */
package com.prisaza.dm.android.utils;

import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> T getFirst(List<T> list) {
        return list.get(0);
    }

    public static <T> T getLast(List<T> list) {
        return list.get(list.size() - 1);
    }
}
