package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * Excel读取监听
 */
public interface ExcelListener<T> extends ReadListener<T> {

    /**
     * 读取结果
     */
    ExcelResult<T> getExcelResult();
}
