/*
 * Colours chosen data cells after each cell is built. The map's row keys are matched against the
 * relative data-row index and its column lists against the column index, and matching cells get a
 * solid fill and a new font colour.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.FillPatternType;

/**
 * 指定单元格着色：key为数据行号（从0开始），value为该行要着色的列号
 */
public class CellColorSheetWriteHandler implements CellWriteHandler {

    private final HashMap<Integer, List<Integer>> cells;

    private final short fontColor;

    private final short fillColor;

    public CellColorSheetWriteHandler(HashMap<Integer, List<Integer>> cells, short fontColor, short fillColor) {
        this.cells = cells;
        this.fontColor = fontColor;
        this.fillColor = fillColor;
    }

    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        WriteCellData<?> cellData = context.getFirstCellData();
        // Header cells and cells without data are never coloured; Boolean.TRUE.equals also covers
        // a null head flag.
        if (Boolean.TRUE.equals(context.getHead()) || cellData == null) {
            return;
        }
        // With one header row, key 1 with column 2 marks sheet row 2, third cell; rows absent from
        // the map are skipped.
        List<Integer> columns = cells.get(context.getRelativeRowIndex());
        if (columns != null && columns.contains(context.getColumnIndex())) {
            WriteCellStyle style = cellData.getOrCreateStyle();
            style.setFillForegroundColor(fillColor);
            style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
            // 复制字体再改，其他单元格可能共用同一字体对象
            WriteFont font = new WriteFont();
            WriteFont.merge(style.getWriteFont(), font);
            font.setColor(fontColor);
            style.setWriteFont(font);
        }
    }
}
