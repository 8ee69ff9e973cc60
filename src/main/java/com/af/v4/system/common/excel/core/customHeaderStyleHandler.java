/*
 * Styles header cells in two bands. The first customHeadRowCount header rows, one per custom
 * header message, are drawn unfilled, left-aligned and not bold; every later header row keeps the
 * standard header style from the base strategy.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;

import java.util.List;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * 表头样式策略：列标题上方的自定义表头信息行按左对齐的普通文本行显示，不带表头填充色
 */
public class customHeaderStyleHandler extends HorizontalCellStyleStrategy {

    private final int customHeadRowCount;

    public customHeaderStyleHandler(WriteCellStyle headWriteCellStyle, WriteCellStyle contentWriteCellStyle,
                                    List<String> customHeadMsg) {
        super(headWriteCellStyle, contentWriteCellStyle);
        // A null message list means no custom rows, so every header row gets the standard style.
        this.customHeadRowCount = customHeadMsg == null ? 0 : customHeadMsg.size();
    }

    @Override
    protected void setHeadCellStyle(CellWriteHandlerContext context) {
        // With one message, header row 0 is plain and row 1, the titles, is styled normally.
        if (stopProcessing(context) || context.getRelativeRowIndex() >= customHeadRowCount) {
            super.setHeadCellStyle(context);
            return;
        }
        // 自定义表头信息行
        WriteCellStyle style = context.getFirstCellData().getOrCreateStyle();
        style.setFillPatternType(FillPatternType.NO_FILL);
        style.setHorizontalAlignment(HorizontalAlignment.LEFT);
        // 复制字体再改，其他单元格可能共用同一字体对象
        WriteFont font = new WriteFont();
        WriteFont.merge(style.getWriteFont(), font);
        font.setBold(false);
        style.setWriteFont(font);
    }
}
