// Stand-in for the maker's own logging library: only the members this project calls,
// each handed on to SLF4J.
package com.github.houbb.log.integration.core;

/**
 * 日志（替身，转交 SLF4J）
 */
public class Log {

    private final org.slf4j.Logger logger;

    Log(final org.slf4j.Logger logger) {
        this.logger = logger;
    }

    /**
     * 输出 info 日志
     * @param format 格式，{} 为占位符
     * @param args 参数
     */
    public void info(String format, Object... args) {
        logger.info(format, args);
    }

}
