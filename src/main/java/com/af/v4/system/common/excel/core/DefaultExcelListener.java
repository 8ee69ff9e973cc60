/*
 * Turns sheet rows into maps keyed by field names. invokeHead reads the header row and records,
 * for each title found in headMap, which column holds which field; invoke then picks those columns
 * from each index-keyed row. Rows accumulate in one ExcelResult, which getExcelResult returns.
 */
package com.af.v4.system.common.excel.core;

import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 默认读取监听：按表头映射（列标题 -> 字段）把每行读为字段到单元格文本的map
 */
public class DefaultExcelListener<T> implements ExcelListener<T> {

    private final boolean isValidate;

    private final Map<String, Object> headMap;

    /**
     * 列号 -> 字段
     */
    private final Map<Integer, String> columnKeys = new LinkedHashMap<>();

    private final ExcelResult<T> excelResult = new ExcelResult<>();

    public DefaultExcelListener(boolean isValidate, Map<String, Object> headMap) {
        this.isValidate = isValidate;
        this.headMap = headMap;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headCells, AnalysisContext context) {
        // Cleared so that a later header row replaces the mapping instead of adding to it.
        columnKeys.clear();
        Set<String> titles = new HashSet<>();
        headCells.forEach((column, cell) -> {
            String title = StrUtil.trim(cell.getStringValue());
            if (headMap.containsKey(title)) {
                titles.add(title);
                columnKeys.put(column, headMap.get(title).toString());
            }
        });
        // titles counts distinct matched titles, so any headMap title absent from the sheet fails
        // validation; unmatched sheet columns are simply ignored.
        if (isValidate && titles.size() < headMap.size()) {
            List<String> missing = new ArrayList<>(headMap.keySet());
            missing.removeAll(titles);
            throw new ExcelAnalysisException("表头校验失败，缺少列：" + missing);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(T data, AnalysisContext context) {
        // Assumes rows arrive as maps from column index to cell text; a mapped column absent from
        // the row yields a null value.
        Map<Integer, String> cells = (Map<Integer, String>) data;
        Map<String, Object> row = new LinkedHashMap<>();
        columnKeys.forEach((column, key) -> row.put(key, cells.get(column)));
        excelResult.getList().add((T) row);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    @Override
    public ExcelResult<T> getExcelResult() {
        return excelResult;
    }
}
