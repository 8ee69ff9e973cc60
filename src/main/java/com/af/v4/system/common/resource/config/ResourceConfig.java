/*
 * Reads the file root from the Spring Environment on each call; getRequiredProperty throws
 * IllegalStateException when the property is unset.
 */
package com.af.v4.system.common.resource.config;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 资源配置：服务器文件根目录取自配置项 resource.fileRootPath
 */
@Component
public class ResourceConfig {

    private final Environment environment;

    public ResourceConfig(Environment environment) {
        this.environment = environment;
    }

    /**
     * 服务器文件根目录
     */
    public String getFileRootPath() {
        return environment.getRequiredProperty("resource.fileRootPath");
    }
}
