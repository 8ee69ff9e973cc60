/*
 * Tracks export progress row by row. init must be called with the total data-row count before
 * writing, and each written data row then bumps rowCount. A message carrying taskId and the whole
 * percentage is sent only when that percentage rises, and prototype scope gives each export fresh
 * counters.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Component;

/**
 * 导出进度：每写出一行数据计数，进度百分比增长时推送给用户（WebSocket）或记录日志，每次导出一个实例
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportStaffProgressWriteHandler implements RowWriteHandler {

    /**
     * 推送进度的目的地（用户队列）
     */
    private static final String PROGRESS_DESTINATION = "/queue/excel/progress";

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStaffProgressWriteHandler.class);

    /**
     * Resolved only when a message is actually sent over WebSocket, so the logging path works
     * without a messaging bean.
     */
    private final ObjectProvider<SimpMessageSendingOperations> messagingTemplateProvider;

    private int dataSize;

    private int taskId;

    private String userId;

    private boolean useWebSocket;

    private int rowCount;

    private int progress;

    public ExportStaffProgressWriteHandler(ObjectProvider<SimpMessageSendingOperations> messagingTemplateProvider) {
        this.messagingTemplateProvider = messagingTemplateProvider;
    }

    public void init(int dataSize, int taskId, String userId, boolean useWebSocket) {
        this.dataSize = dataSize;
        this.taskId = taskId;
        this.userId = userId;
        this.useWebSocket = useWebSocket;
    }

    @Override
    public void afterRowDispose(RowWriteHandlerContext context) {
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        rowCount++;
        // Multiplying as long avoids int overflow, and dataSize must be positive because zero
        // makes the division throw. With 3 rows the values are 33, 66 and 100; with 1000 rows a
        // message goes out only every tenth row.
        int current = (int) (rowCount * 100L / dataSize);
        if (current > progress) {
            progress = current;
            String message = new JSONObject().put("taskId", taskId).put("progress", progress).toString();
            if (useWebSocket) {
                messagingTemplateProvider.getObject().convertAndSendToUser(userId, PROGRESS_DESTINATION, message);
            } else {
                LOGGER.info("导出进度：{}", message);
            }
        }
    }
}
