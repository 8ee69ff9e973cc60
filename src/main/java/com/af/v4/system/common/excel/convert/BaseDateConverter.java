/*
 * Converts java.time values to and from Excel cells: each subclass fixes a Java type, a pattern
 * and a TemporalQuery. The base class writes values as text in that pattern, and reads back either
 * text in the same pattern or a numeric Excel date serial. The query turns the parsed or converted
 * result into the subclass's type, so one read path serves date-time, date and time.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 日期时间转换：按格式写出为文本，读取该格式的文本或Excel日期数字
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> javaType;

    /**
     * Built once per converter from the pattern; DateTimeFormatter is immutable, so every
     * conversion can share it.
     */
    private final DateTimeFormatter formatter;

    private final TemporalQuery<T> query;

    protected BaseDateConverter(Class<T> javaType, String pattern, TemporalQuery<T> query) {
        this.javaType = javaType;
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.query = query;
    }

    @Override
    public Class<T> supportJavaTypeKey() {
        return javaType;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                               GlobalConfiguration globalConfiguration) {
        // Numeric cells are Excel date serials. The serial becomes a LocalDateTime under the
        // workbook's 1900 or 1904 date system, and the query then keeps the date part, the time
        // part, or both.
        if (cellData.getType() == CellDataTypeEnum.NUMBER) {
            // Excel日期数字
            return query.queryFrom(DateUtil.getLocalDateTime(cellData.getNumberValue().doubleValue(),
                    globalConfiguration.getUse1904windowing()));
        }
        // Text cells are trimmed and must match the pattern exactly, otherwise parse throws
        // DateTimeParseException.
        return formatter.parse(cellData.getStringValue().trim(), query);
    }

    @Override
    public WriteCellData<?> convertToExcelData(T value, ExcelContentProperty contentProperty,
                                               GlobalConfiguration globalConfiguration) {
        return new WriteCellData<>(formatter.format(value));
    }

    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::from);
        }
    }

    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::from);
        }
    }

    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::from);
        }
    }
}
