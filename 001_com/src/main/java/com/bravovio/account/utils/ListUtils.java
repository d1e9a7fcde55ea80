package com.bravovio.account.utils;

import java.util.List;

public class ListUtils {
    /**
     * 判断列表是否为空
     * @param list 待判断的列表
     * @return true: 列表为null或为空， false: 列表非空
     */
    public static boolean isNullOrEmpty(List list) {
        // The null check must come first; short-circuiting skips isEmpty on null.
        return list == null || list.isEmpty();
    }
}
