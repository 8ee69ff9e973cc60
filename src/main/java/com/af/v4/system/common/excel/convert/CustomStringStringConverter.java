/*
 * Lets String fields accept any scalar cell on read, and writes them back as text cells.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

/**
 * 字符串转换：写出为文本单元格，文本、数字、布尔单元格读取为其文本
 */
public class CustomStringStringConverter implements Converter<String> {

    @Override
    public Class<String> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                    GlobalConfiguration globalConfiguration) {
        // Numbers go through toPlainString, so they never come back in exponent form; for example,
        // a stored 1.2E+3 reads as 1200. Booleans become true or false, and every other cell type
        // returns the cell's stored string.
        switch (cellData.getType()) {
            case NUMBER:
                return cellData.getNumberValue().toPlainString();
            case BOOLEAN:
                return cellData.getBooleanValue().toString();
            default:
                return cellData.getStringValue();
        }
    }

    @Override
    public WriteCellData<?> convertToExcelData(String value, ExcelContentProperty contentProperty,
                                               GlobalConfiguration globalConfiguration) {
        // The string is written unchanged, so digit strings stay text in the sheet.
        return new WriteCellData<>(value);
    }
}
