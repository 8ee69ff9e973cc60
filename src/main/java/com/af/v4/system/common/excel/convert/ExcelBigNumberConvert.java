/*
 * Writes Long values as numbers while they fit Excel's 15 significant digits and as text beyond
 * that, and reads either form back.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.math.BigDecimal;

/**
 * 大数字转换：超过Excel 15位有效数字的Long按文本写出，避免丢失精度
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    /**
     * Largest 15-digit value; values of both signs are compared against it.
     */
    private static final long MAX_EXCEL_NUMBER = 999999999999999L;

    @Override
    public Class<Long> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Long convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                  GlobalConfiguration globalConfiguration) {
        if (cellData.getType() == CellDataTypeEnum.NUMBER) {
            // longValue drops any fraction, so a numeric 3.7 reads as 3.
            return cellData.getNumberValue().longValue();
        }
        // Text must be an integer literal after trimming, else Long.valueOf throws
        // NumberFormatException.
        return Long.valueOf(cellData.getStringValue().trim());
    }

    @Override
    public WriteCellData<?> convertToExcelData(Long value, ExcelContentProperty contentProperty,
                                               GlobalConfiguration globalConfiguration) {
        // A 17-digit value such as 12345678901234567 exceeds the limit and is written as text; 42
        // is written as a number.
        if (value > MAX_EXCEL_NUMBER || value < -MAX_EXCEL_NUMBER) {
            return new WriteCellData<>(String.valueOf(value));
        }
        return new WriteCellData<>(BigDecimal.valueOf(value));
    }
}
