/*
 * Builds Excel workbooks with EasyExcel and reads them back. Exports go to an HTTP response or to
 * files under the configured root, and a template export fills a classpath workbook. Each export
 * first calls getExcelType, which picks XLS or XLSX from the row and column counts and stores a
 * per-sheet row cap in a thread-local that later steps read; rows over the cap are spread across
 * several sheets by branchSheet. Data maps are flattened into row lists and JSON header arrays
 * into EasyExcel head lists, and a shared writer builder registers converters, width, height and
 * header handlers, plus optional style, cell colour and progress handlers. Imports read the
 * default sheet through a listener or synchronously.
 */
package com.af.v4.system.common.excel.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;

import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CustomStringStringConverter;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.core.CellColorSheetWriteHandler;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.core.customHeaderStyleHandler;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.FileUtil;
import com.af.v4.system.common.resource.config.ResourceConfig;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ExcelService {

    /**
     * Row cap per sheet for the current thread. Only getExcelType sets it, and branchSheet and the
     * export methods read it; reading it before getExcelType has run on the same thread yields
     * null, and unboxing that throws NullPointerException.
     */
    private static final ThreadLocal<Integer> pageMaxSize = new ThreadLocal<>();

    /**
     * Supplies the file root under which server-side exports are written (see getFilePath).
     */
    private final ResourceConfig resourceConfig;

    /**
     * Used by readExcelByV3Json to load JSON header configs from the classpath.
     */
    private final ResourceLoader resourceLoader;

    /**
     * Static so the static write overload with progress tracking can reach it; it is set only when
     * the container constructs this service, so that overload needs the bean to exist first.
     */
    private static ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory;

    /**
     * Constructor injection; the factory argument is stored into the static field rather than an
     * instance field.
     */
    public ExcelService(ResourceConfig resourceConfig, ResourceLoader resourceLoader, ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory) {
        this.resourceConfig = resourceConfig;
        this.resourceLoader = resourceLoader;
        ExcelService.exportStaffProgressWriteHandlerObjectFactory = exportStaffProgressWriteHandlerObjectFactory;
    }

    /**
     * Chooses the file format and records the sheet row cap, and XLS needs both limits to hold.
     * For example, 1,000 rows and 20 columns give "XLS" with cap 65530, while 70,000 rows or 300
     * columns give "XLSX" with cap 1048570. The returned name is later passed to
     * ExcelTypeEnum.valueOf, so it must match an enum constant exactly.
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        if (dataSize < 65530 && headSize < 256) {
            type = "XLS";
            pageMaxSize.set(65530);
        } else {
            type = "XLSX";
            pageMaxSize.set(1048570);
        }
        return type;
    }

    /**
     * Splits rows over several sheets named sheetName plus the page index, each holding at most
     * the thread's cap. With a head it writes writeData; with head null it fills fillData into
     * sheet index pageNo. The sheet count is a ceiling division: 2,000,000 rows at cap 1048570
     * give one full page plus a remainder, so 2 sheets, covering rows [0,1048570) and
     * [1048570,2000000).
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head, List<List<Object>> writeData, List<Object> fillData) {
        int pageMaxSize = ExcelService.pageMaxSize.get();
        int start = 0, end;
        // writeData takes precedence for the size; on the fill path writeData is null, so fillData
        // must be non-null.
        int dataSize = writeData == null ? fillData.size() : writeData.size();
        int sheetCount;
        if (dataSize % pageMaxSize == 0) {
            sheetCount = dataSize / pageMaxSize;
        } else {
            sheetCount = dataSize / pageMaxSize + 1;
        }
        try {
            for (int pageNo = 0; pageNo < sheetCount; pageNo++) {
                end = (pageNo + 1) * pageMaxSize;
                // Clamps the last page so subList never runs past the end of the list.
                if (end > dataSize) {
                    end = dataSize;
                }
                if (head != null) {
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).head(head).build();
                    if (writeData != null) {
                        writer.write(writeData.subList(start, end), writeSheet);
                    }
                } else {
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).build();
                    writer.fill(fillData.subList(start, end), writeSheet);
                }
                // start moves to the previous end, so pages are contiguous and never overlap.
                start = end;
            }
        } catch (Exception e) {
            throw new ExcelGenerateException("分页导出错误！如是模板填充导出请确定是否根据文件限制大小提前设置模板页数！", e);
        }
    }

    /**
     * Sets the download file name and the MIME type; any type other than "XLS" gets the XLSX MIME
     * type.
     */
    private static void resetResponse(String sheetName, String type, HttpServletResponse response) {
        String filename = encodingFilename(sheetName, type);
        FileUtil.setAttachmentResponseHeader(response, filename);
        response.setContentType(type.equals("XLS") ? "application/vnd.ms-excel;charset=UTF-8"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");
    }

    /**
     * Appends an underscore and a fresh compact UUID before the extension, so repeated exports
     * with the same sheet name get distinct names; for example, "report" with XLSX gives "report_"
     * followed by 32 hex characters and ".xlsx".
     */
    private static String encodingFilename(String filename, String type) {
        if (type.equals("XLSX")) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xlsx";
        } else if (type.equals("XLS")) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xls";
        } else {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".cvs";
        }
    }

    /**
     * 按表头读取Excel数据为list
     */
    public static <T> List<T> importExcel(InputStream is, JSONArray headList) {
        // Each header name becomes its own one-row head column. autoCloseStream(false) leaves the
        // caller responsible for closing is, and doReadSync collects every row of the default
        // sheet into memory before returning.
        return EasyExcel.read(is).head(assembleHead(headList)).autoCloseStream(false).sheet().doReadSync();
    }

    public static <T> ExcelResult<T> importExcel(InputStream is, Map<String, Object> headMap, boolean isValidate) {
        // headMap and isValidate go to DefaultExcelListener, which collects the rows and builds
        // the result; reading blocks until the sheet is done, so the returned result is complete.
        DefaultExcelListener<T> listener = new DefaultExcelListener<>(isValidate, headMap);
        // The three converters let cells map to LocalDateTime, LocalDate and LocalTime fields.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .registerConverter(new BaseDateConverter.LocalDateConverter())
                .registerConverter(new BaseDateConverter.LocalTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // Same flow with a listener supplied by the caller, but only the LocalDateTime converter
        // is registered here.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    /**
     * @param type        Excel类型(XLSX,XLS)
     * @param os          输出流
     * @param constants   参数对象
     * @param hasStyle    是否使用模板样式({@link ExcelConstant})
     * @param style       自定义样式，hasStyle为true时有效
     * @param hasAppoint  是否指定特定的单元格
     * @param appointCell 指定单元格list，hasAppoint为true时有效
     * @return ExcelWriterBuilder
     */
    private static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants,
                                            boolean hasStyle, List<Object> style, boolean hasAppoint,
                                            List<Object> appointCell) {
        // Delegates with a null custom head list.
        return write(type, os, constants, hasStyle, style, hasAppoint, appointCell, null);
    }

    private static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants,
                                            boolean hasStyle, List<Object> style, boolean hasAppoint,
                                            List<Object> appointCell, List<String> customHeadMsg) {
        // autoCloseStream(false) keeps the passed stream open, so the caller owns closing it.
        // ExcelTypeEnum.valueOf throws IllegalArgumentException for a type string that names no
        // constant.
        ExcelWriterBuilder builder = EasyExcel.write(os).autoCloseStream(false)
                // 大数字转换
                .registerConverter(new ExcelBigNumberConvert())
                // 字符串和各种类型转换
                .registerConverter(new CustomStringStringConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                //指定类型
                .excelType(ExcelTypeEnum.valueOf(type))
                //自适应单元格长度
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new customHeaderStyleHandler(new WriteCellStyle(),
                        new WriteCellStyle(), customHeadMsg))
                //行高
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20));
        // When hasStyle is true, constants must be non-null, because exportStyle reads it even
        // when style is null.
        if (hasStyle) {
            //动态头部样式
            HorizontalCellStyleStrategy horizontalCellStyleStrategy = exportStyle(style, constants);
            builder.registerWriteHandler(horizontalCellStyleStrategy);
        }
        // The first element of appointCell must be a HashMap of Integer to Integer list; any other
        // type fails here with ClassCastException.
        if (hasAppoint) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, List<Integer>> map = (HashMap<Integer, List<Integer>>) appointCell.get(0);
            CellColorSheetWriteHandler writeHandler = new CellColorSheetWriteHandler(map,
                    IndexedColors.RED.index, IndexedColors.YELLOW.index);
            builder.registerWriteHandler(writeHandler);
        }
        return builder;
    }

    /**
     * 动态设定导出样式
     *
     * @param styleList 导出样式 头部字体大小 头部对齐方式 头部字体颜色 头部填充色
     * @param constants 默认参数
     * @return excel格式设定后的策略
     */
    private static HorizontalCellStyleStrategy exportStyle(List<Object> styleList, ExcelConstant constants) {
        // Overwrites four header fields on the passed constants object in place, so the change
        // persists for any later user of the same instance. Values are upper-cased before the enum
        // lookup, e.g. "center" becomes HorizontalAlignment.CENTER and "red" becomes
        // IndexedColors.RED. A missing key, a non-numeric size or an unknown name is wrapped in
        // RuntimeException.
        try {
            if (styleList != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> styleMap = (Map<String, Object>) styleList.get(0);
                short head_font_size = Short.parseShort(styleMap.get("EXCEL_HEAD_FONT_SIZE").toString());
                String head_align = styleMap.get("EXCEL_HEAD_ALIGN").toString().toUpperCase();
                String head_font_color = styleMap.get("EXCEL_HEAD_FONT_COLOR").toString().toUpperCase();
                String head_full_color = styleMap.get("EXCEL_HEAD_FULL_COLOR").toString().toUpperCase();
                // 替换掉excel导出样式
                constants.EXCEL_HEAD_FONT_SIZE = head_font_size;
                constants.EXCEL_HEAD_ALIGN = HorizontalAlignment.valueOf(head_align);
                constants.EXCEL_HEAD_FONT_COLOR = IndexedColors.valueOf(head_font_color).getIndex();
                constants.EXCEL_HEAD_FULL_COLOR = IndexedColors.valueOf(head_full_color).getIndex();
            }
            // Only the header style is set; the content style list is empty.
            return new HorizontalCellStyleStrategy(getWriteCellStyle(constants),
                    new ArrayList<>());
        } catch (Exception e) {
            throw new RuntimeException("Excel样式设定异常", e);
        }
    }

    /**
     * Builds the header cell style from the constants: font colour, name and size, horizontal
     * alignment, fill colour and shrink-to-fit.
     */
    private static WriteCellStyle getWriteCellStyle(ExcelConstant constants) {
        // 头的策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // 字体策略
        WriteFont headFont = new WriteFont();
        headFont.setColor(constants.EXCEL_HEAD_FONT_COLOR);
        headFont.setFontName(constants.EXCEL_HEAD_FONT_NAME);
        headFont.setFontHeightInPoints(constants.EXCEL_HEAD_FONT_SIZE);
        headWriteCellStyle.setWriteFont(headFont);
        headWriteCellStyle.setHorizontalAlignment(constants.EXCEL_HEAD_ALIGN);
        // 背景色
        headWriteCellStyle.setFillForegroundColor(constants.EXCEL_HEAD_FULL_COLOR);
        headWriteCellStyle.setShrinkToFit(true);
        return headWriteCellStyle;
    }

    /**
     * 导出 Excel ：一个 sheet，带表头
     *
     * @param dataList 目标数据
     * @param headList 表头
     * @param response response
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, HttpServletResponse response) {
        //默认使用模板(灰色)
        exportExcel(dataList, headList, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }

    /*
     * @param dataList 导出数据
     * @param headList 表头
     * @param sheetName sheet的name
     * @param style 导出style的map对象, hasStyle 为 true 时有效
     * @param hasStyle 是否使用模板样式
     * @param constant 模板 {@link ExcelConstant}
     * @param hasAppoint 是否为某些单元格标红
     * @param appointCell 标红单元格ID
     * @param response response
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, List<Object> style,
                                   boolean hasStyle, ExcelConstant constant, boolean hasAppoint,
                                   List<Object> appointCell, HttpServletResponse response) {
        // getExcelType must run first, because it sets the thread's row cap read below. Response
        // headers are set before the output stream is obtained and written. Only IOException is
        // wrapped here; runtime failures from styling or writing propagate unchanged.
        try {
            String type = getExcelType(dataList.size(), headList.length());
            resetResponse(sheetName, type, response);
            ServletOutputStream os = response.getOutputStream();
            //拼成sheet的format和data
            List<List<String>> head = assembleHead(headList);
            List<List<Object>> data = assembleData(dataList);
            int dataSize = dataList.size();
            // Paging runs only past the cap. Because XLS is chosen only below 65530 rows, this
            // branch is reached for XLSX with more than 1048570 rows.
            if (dataSize > pageMaxSize.get()) {
                // The multi-sheet path needs an explicit finish to flush the workbook; the
                // single-sheet doWrite below finishes its writer itself.
                ExcelWriter writer = write(type, os, constant, hasStyle, style, hasAppoint, appointCell)
                        .build();
                branchSheet(sheetName, writer, head, data, null);
                // 关闭流
                writer.finish();
            } else {
                ExcelWriterBuilder builder = write(type, os, constant, hasStyle, style, hasAppoint, appointCell);
                builder.sheet(sheetName).head(head).doWrite(data);
            }
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常！", e);
        }
    }

    /**
     * @param data         要填充到模板里的数据
     * @param fileName     生成文件名
     * @param templatePath 模板位置
     * @param response     请求相应
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath, HttpServletResponse response) {
        try {
            // An empty or null list fails fast with IllegalArgumentException before anything is
            // written.
            if (CollUtil.isEmpty(data)) {
                throw new IllegalArgumentException("数据为空");
            }
            // The sizes are fixed at 1, so the output is always XLS with a 65530-row cap, whatever
            // the data size or template.
            String type = getExcelType(1, 1);
            resetResponse(fileName, type, response);
            ServletOutputStream os = response.getOutputStream();
            // The template is read fully into memory and given to the writer as a byte stream.
            ClassPathResource templateResource = new ClassPathResource(templatePath);
            ExcelWriter writer = write(type, os, null, false, null, false, null)
                    .withTemplate(new ByteArrayInputStream(templateResource.readBytes())).build();
            int dataSize = data.size();
            // Above 65530 rows, branchSheet fills each chunk into the sheet with index pageNo, so
            // the template must provide one sheet per chunk.
            if (dataSize > pageMaxSize.get()) {
                branchSheet(fileName, writer, null, null, data);
            } else {
                // 填充数据
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                writer.fill(data, writeSheet);
            }
            // Required on both paths to flush the filled workbook to the response.
            writer.finish();
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常", e);
        }
    }

    /**
     * 仅填入列标题
     *
     * @param headList 输入一个JSON数组，元素为String
     * @return 返回一个List集合
     */
    private static List<List<String>> assembleHead(JSONArray headList) {
        // 头信息设置:多个头则是多维数组（集合）
        List<List<String>> list = new ArrayList<>();
        // Every element, whatever its type, is turned into a string; e.g. ["Name","Age"] gives
        // [["Name"],["Age"]], one single-row column per name.
        headList.forEach(headName -> {
            List<String> heads = new ArrayList<>();
            heads.add(headName.toString());
            list.add(heads);
        });
        return list;
    }

    private static List<List<String>> assembleHead(JSONArray headList, List<String> customHeadMsg) {
        // 头信息设置:多个头则是多维数组（集合）
        List<List<String>> list = new ArrayList<>();
        // Copied once so each column gets its own list that starts with the custom rows; null
        // gives plain single-row heads.
        List<String> finalCustomHeadMsg = customHeadMsg == null ? new ArrayList<>() : new ArrayList<>(customHeadMsg);
        headList.forEach(headName -> {
            // For example, customHeadMsg ["Report"] and headList ["Name","Age"] give
            // [["Report","Name"],["Report","Age"]], a two-row header that shares the top text.
            List<String> heads = new ArrayList<>(finalCustomHeadMsg);
            heads.add(headName.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * 用于填充行内容信息
     *
     * @param dataList 输入目标数据（Map）
     * @return List
     */
    @SuppressWarnings("unchecked")
    private static List<List<Object>> assembleData(List<Object> dataList) {
        // Columns follow each map's own iteration order, so they line up with the header only if
        // every map iterates in header order. Every element must be a Map, or a ClassCastException
        // is thrown.
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        dataList.forEach(item -> {
            Collection<Object> values = ((Map<?, Object>) item).values();
            List<Object> data = new ArrayList<>();
            values.forEach(value -> {
                // JSONObject.NULL is shown as "--"; a plain Java null value stays null.
                if (JSONObject.NULL == value) {
                    value = "--";
                }
                data.add(value);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * Columns follow the fields list instead of map order; e.g. fields ["age","name"] turn
     * {name:"A", age:3} into [3,"A"]. A field absent from the map yields null, and JSONObject.NULL
     * becomes "--".
     */
    private static List<List<Object>> assembleData(List<Object> dataList, List<String> fields) {
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        dataList.forEach(item -> {
            List<Object> data = new ArrayList<>();
            fields.forEach(field -> {
                Object value = ((Map<?, ?>) item).get(field);
                if (JSONObject.NULL == value) {
                    value = "--";
                }
                data.add(value);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * Inverts each element's "data" object from key→label into label→key; readExcelByV3Json uses
     * the result as the importer's headMap. For example, [{"data":{"name":"Full name"}}] gives
     * {"Full name":"name"}. If two keys share a label, the later one wins, and an element without
     * "data" makes org.json throw JSONException.
     */
    public static Map<String, Object> getTableHeaders(JSONArray jsonArray) {
        Map<String, Object> headers = new HashMap<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject data = jsonObject.getJSONObject("data");
            for (String key : data.keySet()) {
                headers.put(data.getString(key), key);
            }
        }

        return headers;
    }

    /**
     * Same builder as the other write overloads plus a progress handler; the handler is taken from
     * the factory and initialised with the row count, task id, user id and websocket flag before
     * it is registered.
     */
    private static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants,
                                            boolean hasStyle, List<Object> style, boolean hasAppoint,
                                            List<Object> appointCell, List<String> customHeadMsg, int dataSize
            , int taskId, String userId, boolean useWebSocket) {
        ExportStaffProgressWriteHandler exportStaffProgressWriteHandler = exportStaffProgressWriteHandlerObjectFactory.getObject();
        exportStaffProgressWriteHandler.init(dataSize, taskId, userId, useWebSocket);
        ExcelWriterBuilder builder = EasyExcel.write(os).autoCloseStream(false)
                // 大数字转换
                .registerConverter(new ExcelBigNumberConvert())
                // 字符串和各种类型转换
                .registerConverter(new CustomStringStringConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                //指定类型
                .excelType(ExcelTypeEnum.valueOf(type))
                //自适应单元格长度
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new customHeaderStyleHandler(new WriteCellStyle(),
                        new WriteCellStyle(), customHeadMsg))
                //行高
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20))
                .registerWriteHandler(exportStaffProgressWriteHandler);
        if (hasStyle) {
            //动态头部样式
            HorizontalCellStyleStrategy horizontalCellStyleStrategy = exportStyle(style, constants);
            builder.registerWriteHandler(horizontalCellStyleStrategy);
        }
        if (hasAppoint) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, List<Integer>> map = (HashMap<Integer, List<Integer>>) appointCell.get(0);
            CellColorSheetWriteHandler writeHandler = new CellColorSheetWriteHandler(map,
                    IndexedColors.RED.index, IndexedColors.YELLOW.index);
            builder.registerWriteHandler(writeHandler);
        }
        return builder;
    }

    /**
     * taskId is unboxed for the private overload, so a null taskId throws NullPointerException. No
     * fields list is passed, so columns follow map order, and there is no template style or cell
     * highlighting.
     */
    public String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                           List<String> customHeadMsg, Integer taskId, String userId, boolean useWebSocket) {
        //默认不使用模板
        return asyncExportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, customHeadMsg, taskId, userId, useWebSocket);
    }

    private String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                            List<Object> style,
                                            boolean hasStyle, ExcelConstant constant, boolean hasAppoint,
                                            List<Object> appointCell, List<String> customHeadMsg, int taskId, String userId, boolean useWebSocket) {
        try {
            // Writes the workbook to a file under the export directory and returns only the file
            // name, not the full path. Every exception, including a rejected file name, is wrapped
            // in RuntimeException.
            String type = getExcelType(dataList.size(), headList.length());
            String filePath = getFilePath();
            String fileName = getFileName(encodingFilename(sheetName, type));
            //拼成sheet的format和data
            List<List<String>> head = assembleHead(headList, customHeadMsg);
            List<List<Object>> data = fields == null ? assembleData(dataList) : assembleData(dataList, fields);
            int dataSize = dataList.size();
            // try-with-resources closes the file stream, because the writer is built with
            // autoCloseStream(false) and leaves it open.
            try (FileOutputStream fos = new FileOutputStream(resolveExportFile(filePath, fileName))) {
                if (dataSize > pageMaxSize.get()) {
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize
                            , taskId, userId, useWebSocket)
                            .build();
                    // Paged output uses the fixed base name "Sheet", giving Sheet0, Sheet1 and so
                    // on; the single-sheet path below uses sheetName.
                    branchSheet("Sheet", writer, head, data, null);
                    // 关闭流
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize
                            , taskId, userId, useWebSocket);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            return fileName;
        } catch (Exception e) {
            throw new RuntimeException("创建Excel异常！", e);
        }
    }

    /**
     * Same file flow as the async variant, but without the progress handler.
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                       List<Object> style,
                                       boolean hasStyle, ExcelConstant constant, boolean hasAppoint,
                                       List<Object> appointCell, List<String> customHeadMsg) {
        try {
            String type = getExcelType(dataList.size(), headList.length());
            String filePath = getFilePath();
            String fileName = getFileName(encodingFilename(sheetName, type));
            //拼成sheet的format和data
            List<List<String>> head = assembleHead(headList, customHeadMsg);
            List<List<Object>> data = fields == null ? assembleData(dataList) : assembleData(dataList, fields);
            int dataSize = dataList.size();
            try (FileOutputStream fos = new FileOutputStream(resolveExportFile(filePath, fileName))) {
                if (dataSize > pageMaxSize.get()) {
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg)
                            .build();
                    branchSheet("Sheet", writer, head, data, null);
                    // 关闭流
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            return fileName;
        } catch (Exception e) {
            throw new RuntimeException("创建Excel异常！", e);
        }
    }


    /**
     * Plain export with no custom head rows, map-order columns and no style.
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName) {
        //默认不使用模板
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, null);
    }

    /**
     * Adds the customHeadMsg rows above each column name.
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                      List<String> customHeadMsg) {
        //默认不使用模板
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, customHeadMsg);
    }

    /**
     * Each entry must be "field:label"; e.g. "age:Age" gives field "age" and header "Age". An
     * entry without a colon throws ArrayIndexOutOfBoundsException, text after a second colon is
     * dropped, and a non-String entry fails the cast.
     */
    public String exportExcelToServerByFieldList(List<Object> dataList, JSONArray fieldList, String sheetName) {
        JSONArray headList = new JSONArray();
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object temp : fieldList) {
            fields.add(((String) temp).split(":")[0]);
            headList.put(((String) temp).split(":")[1]);
        }
        //默认不使用模板
        return exportExcelToServer(dataList, headList, fields, sheetName, null, false, null,
                false, null, new ArrayList<>());
    }

    /**
     * 读取 v3 JSON 配置文件相关的 exel 文件
     */
    public JSONArray readExcelByV3Json(String filepath, String jsonName, Boolean isRemote) {
        // replaceAll takes a regex, so the four-backslash literal matches a single backslash; both
        // lines turn backslash separators into forward slashes.
        filepath = filepath.replaceAll("\\\\", "/");
        filepath = filepath.replace("\\", "/");

        JSONArray result = new JSONArray();

        // isRemote is unboxed, so null throws NullPointerException; when it is true, an empty
        // array is returned without reading anything.
        if (isRemote)
            return result;

        try {
            //读取 json 配置获得表头信息
            Resource resource = resourceLoader.getResource("classpath:/impexp/imp/" + jsonName);
            byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
            JSONArray config = new JSONArray(new String(bytes, StandardCharsets.UTF_8));

            // Reads without validation and wraps the listener's row list in a JSONArray; any
            // failure, including a missing file, is rethrown as RuntimeException.
            return new JSONArray(ExcelService.importExcel(new FileInputStream(filepath),
                    ExcelService.getTableHeaders(config), false).getList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the export directory on first use; the returned path ends with a slash.
     */
    private String getFilePath() {
        String filePath = resourceConfig.getFileRootPath()
                + "/excel/export/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    private String getFileName(String name) {
        // Falls back to a random UUID with ".xlsx" only for null; the callers here always pass a
        // result of encodingFilename.
        return name == null ? UUID.randomUUID() + ".xlsx" : name;
    }

    private static File resolveExportFile(String filePath, String fileName) throws IOException {
        // Both paths are made canonical, so ".." and symbolic links are resolved before comparing.
        // A name that resolves to the directory itself or outside it, e.g. "../x.xlsx", throws
        // IllegalArgumentException. Path.startsWith compares whole name components, so a sibling
        // such as "export2" does not count as inside "export".
        File base = new File(filePath).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("文件名非法：" + fileName);
        }
        return target;
    }

}
