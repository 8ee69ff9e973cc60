/*
 * Sets every header field: 12-point black 宋体 text, centred on a 25-percent grey fill, using POI
 * indexed colour indices for font and fill.
 */
package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 灰色模板：灰色头部，黑色字体，居中
 */
public class ExcelTemplate_Grey extends ExcelConstant {

    public ExcelTemplate_Grey() {
        EXCEL_HEAD_FONT_SIZE = 12;
        EXCEL_HEAD_ALIGN = HorizontalAlignment.CENTER;
        EXCEL_HEAD_FONT_COLOR = IndexedColors.BLACK.getIndex();
        EXCEL_HEAD_FULL_COLOR = IndexedColors.GREY_25_PERCENT.getIndex();
        EXCEL_HEAD_FONT_NAME = "宋体";
    }
}
