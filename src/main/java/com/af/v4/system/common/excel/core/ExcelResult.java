/*
 * Collects read rows; getList returns the live list itself, which listeners append to.
 */
package com.af.v4.system.common.excel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel读取结果
 */
public class ExcelResult<T> {

    private final List<T> list = new ArrayList<>();

    /**
     * 读取到的数据行
     */
    public List<T> getList() {
        return list;
    }
}
