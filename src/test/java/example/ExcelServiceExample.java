/*
 * Runs the service end to end outside a test. It starts a Spring context over the shared package
 * with the file root set, exports two people to the server and reads that file back through
 * example.json. It then starts an asynchronous export whose progress messages the channel
 * subscriber prints, and writes a response export to disk.
 */
package example;

import com.af.v4.system.common.excel.service.ExcelService;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 示例：启动Spring容器，导出到服务器、按配置读取、异步导出（WebSocket进度）、导出到响应。
 * 应用侧的两个替身：内存通道上的 SimpMessagingTemplate（代替应用的WebSocket代理，打印收到的每条消息），
 * spring-test 的 MockHttpServletResponse（代替servlet容器的响应）。
 */
public class ExcelServiceExample {

    public static void main(String[] args) throws Exception {
        // The first argument, if any, replaces the default file root.
        String root = args.length > 0 ? args[0] : "target/example";
        ExecutorSubscribableChannel channel = new ExecutorSubscribableChannel();
        channel.subscribe(message -> System.out.println("WebSocket消息 -> "
                + SimpMessageHeaderAccessor.getDestination(message.getHeaders()) + " : " + message.getPayload()));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added first so this root takes precedence over every other property source.
            context.getEnvironment().getPropertySources()
                    .addFirst(new MapPropertySource("example", Map.of("resource.fileRootPath", root)));
            // Registered before refresh so the progress handler can resolve a messaging template
            // when an export asks for WebSocket delivery.
            context.registerBean(SimpMessagingTemplate.class, () -> new SimpMessagingTemplate(channel));
            context.scan("com.af.v4.system.common");
            context.refresh();
            ExcelService excelService = context.getBean(ExcelService.class);

            List<Object> rows = new ArrayList<>();
            String[][] people = {{"张三", "28", "11010119900307001"}, {"李四", "35", "31010119830512002"}};
            for (String[] person : people) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", person[0]);
                row.put("age", Integer.valueOf(person[1]));
                // These ids have 17 digits, beyond the 15-digit limit of ExcelBigNumberConvert.
                row.put("idCard", Long.valueOf(person[2]));
                row.put("time", LocalDateTime.of(2026, 12, 12, 8, 30));
                rows.add(row);
            }
            // Mirrors the directory under the file root where server exports land; it is used only
            // to print full paths.
            String exportDir = root + "/excel/export/";

            String fileName = excelService.exportExcelToServerByFieldList(rows,
                    new JSONArray(List.of("name:姓名", "age:年龄", "idCard:证件号")), "人员");
            System.out.println("导出到服务器：" + exportDir + fileName);
            System.out.println("按配置读取：" + excelService.readExcelByV3Json(exportDir + fileName, "example.json", false));

            // The custom head message goes above the titles; progress messages go to the user's
            // queue at the progress destination and are printed as they arrive.
            String asyncFileName = excelService.asyncExportExcelToServer(rows,
                    new JSONArray(List.of("姓名", "年龄", "证件号", "时间")), "人员", List.of("人员名单"), 1, "admin", true);
            System.out.println("异步导出到服务器：" + exportDir + asyncFileName);

            MockHttpServletResponse response = new MockHttpServletResponse();
            ExcelService.exportExcel(rows, new JSONArray(List.of("姓名", "年龄", "证件号", "时间")), "人员", response);
            System.out.println("响应头：" + response.getHeader("Content-Disposition"));
            File responseFile = new File(root, "response.xls");
            // The response body is held in memory, so it is copied to a file that can be opened.
            Files.write(responseFile.toPath(), response.getContentAsByteArray());
            System.out.println("导出到响应，另存为：" + responseFile.getPath());
        }
    }
}
