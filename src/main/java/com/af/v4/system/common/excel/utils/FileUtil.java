/*
 * Builds download headers for HTTP responses.
 */
package com.af.v4.system.common.excel.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 设置下载附件的响应头，文件名按UTF-8百分号编码，中文名可完整传给浏览器
     *
     * @param response 响应
     * @param fileName 文件名
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String fileName) {
        // URLEncoder encodes spaces as plus signs, which percent-decoding keeps literally, so they
        // are rewritten as %20.
        String percentEncodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        // The plain filename suits older clients; filename* with the utf-8 charset takes
        // precedence where supported.
        response.setHeader("Content-Disposition", "attachment; filename=" + percentEncodedFileName
                + ";filename*=utf-8''" + percentEncodedFileName);
    }
}
