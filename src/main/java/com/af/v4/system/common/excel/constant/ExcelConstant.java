package com.af.v4.system.common.excel.constant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Excel导出模板：头部样式参数，导出时可由样式map覆盖
 */
public class ExcelConstant {

    /**
     * 头部字体大小
     */
    public short EXCEL_HEAD_FONT_SIZE;

    /**
     * 头部对齐方式
     */
    public HorizontalAlignment EXCEL_HEAD_ALIGN;

    /**
     * 头部字体颜色
     */
    public short EXCEL_HEAD_FONT_COLOR;

    /**
     * 头部填充色
     */
    public short EXCEL_HEAD_FULL_COLOR;

    /**
     * 头部字体名称
     */
    public String EXCEL_HEAD_FONT_NAME;
}
