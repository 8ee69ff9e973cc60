/*
 * Spring integration tests for ExcelService, run in a context scanned from the shared package plus
 * an in-memory broker channel. They cover exports to HTTP responses and to the server directory,
 * template filling, asynchronous export with progress messages, configuration-driven reading
 * (including from a jar), and imports. Exported bytes or files are read back with EasyExcel or POI
 * to check values, cell types, styles and merged regions.
 */
package com.af.v4.system.common.excel.service;

import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.resource.config.ResourceConfig;
import com.alibaba.excel.EasyExcel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The property fixes the file root, so server exports land under EXPORT_DIR, where the tests read
 * them.
 */
@SpringJUnitConfig(ExcelServiceTest.Config.class)
@TestPropertySource(properties = "resource.fileRootPath=target/test-root")
class ExcelServiceTest {

    private static final String EXPORT_DIR = "target/test-root/excel/export/";

    private static final JSONArray HEAD = new JSONArray(List.of("姓名", "证件号", "时间"));

    // 不加 @Configuration：示例扫描同一包时不会把测试的消息代理也扫进去
    @ComponentScan("com.af.v4.system.common")
    static class Config {
        /**
         * The progress handler's WebSocket path needs a messaging template; because it is built on
         * this channel, its sends reach the subscriber in the progress test.
         */
        @Bean
        ExecutorSubscribableChannel brokerChannel() {
            // With no executor the channel delivers in the sending thread, so each message is
            // recorded before the send returns.
            return new ExecutorSubscribableChannel();
        }

        @Bean
        SimpMessagingTemplate messagingTemplate(ExecutorSubscribableChannel brokerChannel) {
            return new SimpMessagingTemplate(brokerChannel);
        }
    }

    @Autowired
    private ExcelService excelService;

    @Autowired
    private ExecutorSubscribableChannel brokerChannel;

    private static Map<String, Object> row(String name, long id, LocalDateTime time) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("id", id);
        row.put("time", time);
        return row;
    }

    /**
     * One id has 17 digits, past the 15-digit limit, and one is short, so both big-number paths
     * are covered; the times exercise the date-time pattern.
     */
    private static List<Object> rows() {
        return List.of(row("张三", 12345678901234567L, LocalDateTime.of(2026, 1, 2, 3, 4, 5)),
                row("李四", 42L, LocalDateTime.of(2026, 6, 7, 8, 9, 10)));
    }

    private static List<Map<Integer, String>> readAll(InputStream is) {
        // headRowNumber(0) treats every row as data, so index 0 of the result is the title row,
        // and each entry maps column index to cell text.
        return EasyExcel.read(is).headRowNumber(0).sheet().doReadSync();
    }

    private static MockHttpServletResponse exportToResponse() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelService.exportExcel(rows(), HEAD, "人员", response);
        return response;
    }

    @Test
    void exportExcelWritesAttachmentWithTitlesRowsAndConvertedValues() throws Exception {
        MockHttpServletResponse response = exportToResponse();
        String disposition = response.getHeader("Content-Disposition");
        assertTrue(disposition.startsWith("attachment; filename=%E4%BA%BA%E5%91%98_"), disposition);
        // Both the plain and the filename* forms must carry the percent-encoded base name followed
        // by an underscore, and the name must end in .xls.
        assertTrue(disposition.contains("filename*=utf-8''%E4%BA%BA%E5%91%98_") && disposition.endsWith(".xls"));
        List<Map<Integer, String>> read = readAll(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(List.of("姓名", "证件号", "时间"), new ArrayList<>(read.get(0).values()));
        // The long id reads back with all its digits, and the time in the yyyy-MM-dd HH:mm:ss
        // pattern.
        assertEquals(List.of("张三", "12345678901234567", "2026-01-02 03:04:05"), new ArrayList<>(read.get(1).values()));
        assertEquals(List.of("李四", "42", "2026-06-07 08:09:10"), new ArrayList<>(read.get(2).values()));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // 超过15位的Long按文本写出，较短的按数字
            assertEquals("STRING", sheet.getRow(1).getCell(1).getCellType().name());
            assertEquals("NUMERIC", sheet.getRow(2).getCell(1).getCellType().name());
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    void exportExcelAppliesStyleMapAndColoursAppointedCells() throws Exception {
        // Colours are given by name and the size as a number; the assertions below check that each
        // was applied to the title cell.
        Map<String, Object> style = Map.of("EXCEL_HEAD_FONT_SIZE", 16, "EXCEL_HEAD_ALIGN", "left",
                "EXCEL_HEAD_FONT_COLOR", "white", "EXCEL_HEAD_FULL_COLOR", "blue");
        // Key 1 is the second data row, which sits on sheet row 2 under the single title row, and
        // column 2 is the third cell. The map is copied into a HashMap, the map type
        // CellColorSheetWriteHandler takes.
        HashMap<Integer, List<Integer>> appoint = new HashMap<>(Map.of(1, List.of(2)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelService.exportExcel(rows(), HEAD, "人员", List.of(style), true, new ExcelTemplate_Grey(), true, List.of(appoint), response);
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            CellStyle head = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals(HorizontalAlignment.LEFT, head.getAlignment());
            assertEquals(IndexedColors.BLUE.getIndex(), head.getFillForegroundColor());
            assertEquals(16, workbook.getFontAt(head.getFontIndexAsInt()).getFontHeightInPoints());
            assertEquals(IndexedColors.WHITE.getIndex(), workbook.getFontAt(head.getFontIndexAsInt()).getColor());
            CellStyle marked = sheet.getRow(2).getCell(2).getCellStyle();
            assertEquals(FillPatternType.SOLID_FOREGROUND, marked.getFillPattern());
            assertEquals(IndexedColors.YELLOW.getIndex(), marked.getFillForegroundColor());
            assertEquals(IndexedColors.RED.getIndex(), workbook.getFontAt(marked.getFontIndexAsInt()).getColor());
            // The neighbours in the same column and the same row stay unfilled, so only the listed
            // cell is coloured.
            assertEquals(FillPatternType.NO_FILL, sheet.getRow(1).getCell(2).getCellStyle().getFillPattern());
            assertEquals(FillPatternType.NO_FILL, sheet.getRow(2).getCell(1).getCellStyle().getFillPattern());
        }
        // Copied because Map.of maps are immutable; an unknown colour name must abort the export
        // with the style error message.
        Map<String, Object> badStyle = new HashMap<>(style);
        badStyle.put("EXCEL_HEAD_FULL_COLOR", "彩虹");
        RuntimeException e = assertThrows(RuntimeException.class, () -> ExcelService.exportExcel(rows(), HEAD, "人员",
                List.of(badStyle), true, new ExcelTemplate_Grey(), false, null, new MockHttpServletResponse()));
        assertEquals("Excel样式设定异常", e.getMessage());
    }

    @Test
    void exportTemplateFillsTemplateAndRefusesEmptyData() throws Exception {
        // These maps fill template/example.xls; read back, the first row holds the template's own
        // titles and the ages come back as text.
        List<Object> data = List.of(Map.of("name", "张三", "age", 28), Map.of("name", "李四", "age", 35));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelService.exportTemplate(data, "模板", "template/example.xls", response);
        List<Map<Integer, String>> read = readAll(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(List.of(Map.of(0, "姓名", 1, "年龄"), Map.of(0, "张三", 1, "28"), Map.of(0, "李四", 1, "35")), read);
        // An empty data list must raise IllegalArgumentException with the empty-data message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ExcelService.exportTemplate(List.of(), "模板", "template/example.xls", new MockHttpServletResponse()));
        assertEquals("数据为空", e.getMessage());
    }

    @Test
    void exportExcelToServerPutsCustomHeadAboveTitlesAndRefusesEscapingName() throws Exception {
        // The returned name is relative to EXPORT_DIR; the single custom head message takes sheet
        // row 0, above the titles.
        String fileName = excelService.exportExcelToServer(rows(), HEAD, "名单", List.of("人员名单"));
        File file = new File(EXPORT_DIR + fileName);
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The message row spans the three title columns, A1 to C1, and is left-aligned and
            // unfilled, while the titles on row 1 keep the solid header fill.
            assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
            CellStyle message = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals("人员名单", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals(HorizontalAlignment.LEFT, message.getAlignment());
            assertEquals(FillPatternType.NO_FILL, message.getFillPattern());
            assertEquals(FillPatternType.SOLID_FOREGROUND, sheet.getRow(1).getCell(0).getCellStyle().getFillPattern());
            assertEquals("姓名", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("张三", sheet.getRow(2).getCell(0).getStringCellValue());
        }
        // A name containing a parent-directory step must be rejected; the exception's cause
        // carries a message starting with the illegal-name text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> excelService.exportExcelToServer(rows(), HEAD, "../x"));
        assertTrue(e.getCause().getMessage().startsWith("文件名非法"));
    }

    @Test
    void asyncExportReportsProgressToUserUntilComplete() {
        List<String> messages = new ArrayList<>();
        // Subscribed before exporting so that every progress message is captured.
        brokerChannel.subscribe(message -> messages.add(message.getPayload().toString()));
        String fileName = excelService.asyncExportExcelToServer(rows(), HEAD, "名单", null, 7, "admin", true);
        assertTrue(new File(EXPORT_DIR + fileName).isFile());
        // Two rows give 1*100/2 = 50 and 2*100/2 = 100, one message each.
        assertEquals(List.of("{\"progress\":50,\"taskId\":7}", "{\"progress\":100,\"taskId\":7}"), messages);
    }

    @Test
    void readExcelByV3JsonReadsExportedFieldListBack(@Autowired ResourceConfig resourceConfig,
                                                     @Autowired ObjectFactory<ExportStaffProgressWriteHandler> handlers) throws Exception {
        // Each entry is field:title. The exported sheet is then read back through the example.json
        // configuration, which yields the keys name and idCard.
        String fileName = excelService.exportExcelToServerByFieldList(rows(), new JSONArray(List.of("name:姓名", "id:证件号")), "名单");
        JSONArray read = excelService.readExcelByV3Json(EXPORT_DIR + fileName, "example.json", false);
        assertEquals("[{\"name\":\"张三\",\"idCard\":\"12345678901234567\"},{\"name\":\"李四\",\"idCard\":\"42\"}]", read.toString());
        // With the last argument true, the same file reads back as an empty array.
        assertTrue(excelService.readExcelByV3Json(EXPORT_DIR + fileName, "example.json", true).isEmpty());
        // 应用以jar包运行时，配置在jar内
        File jar = new File("target/test-root/config.jar");
        // The entry path mirrors the test resource's location under impexp/imp, so the lookup can
        // find it inside the jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream config = getClass().getResourceAsStream("/impexp/imp/example.json")) {
            out.putNextEntry(new ZipEntry("impexp/imp/example.json"));
            config.transferTo(out);
        }
        // A null parent keeps the test classpath out of view, so example.json can only come from
        // the jar; the service is built by hand with a resource loader over that class loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            ExcelService jarService = new ExcelService(resourceConfig, new DefaultResourceLoader(loader), handlers);
            assertEquals(read.toString(), jarService.readExcelByV3Json(EXPORT_DIR + fileName, "example.json", false).toString());
        }
    }

    @Test
    void importExcelReadsRowsAndChecksTitles() {
        byte[] bytes = exportToResponse().getContentAsByteArray();
        // Rows are keyed by column index and the title row is not returned, so index 1 is the
        // second data row.
        List<Map<Integer, String>> byHead = ExcelService.importExcel(new ByteArrayInputStream(bytes), HEAD);
        assertEquals(Map.of(0, "李四", 1, "42", 2, "2026-06-07 08:09:10"), byHead.get(1));
        // The returned map feeds DefaultExcelListener, which looks titles up as keys and takes
        // field names as values.
        Map<String, Object> headMap = ExcelService.getTableHeaders(new JSONArray("[{\"data\": {\"name\": \"姓名\", \"id\": \"证件号\"}}]"));
        List<Object> expected = List.of(Map.of("name", "张三", "id", "12345678901234567"), Map.of("name", "李四", "id", "42"));
        assertEquals(expected, ExcelService.importExcel(new ByteArrayInputStream(bytes), headMap, true).getList());
        // Passing a listener directly must give the same rows as the headMap-and-flag overload.
        assertEquals(expected, ExcelService.importExcel(new ByteArrayInputStream(bytes), new DefaultExcelListener<>(true, headMap)).getList());
        // A title the sheet lacks makes validation fail with that title listed; with validation
        // off, the title is ignored and the rows are unchanged.
        headMap.put("年龄", "age");
        Exception e = assertThrows(Exception.class, () -> ExcelService.importExcel(new ByteArrayInputStream(bytes), headMap, true));
        assertTrue(e.getMessage().contains("缺少列：[年龄]"), e.getMessage());
        assertEquals(expected, ExcelService.importExcel(new ByteArrayInputStream(bytes), headMap, false).getList());
    }
}
