// 替身(stand-in): 代替厂商的日志工具 ServiceLogs, 经 SLF4J 输出, 参数按 MessageFormat 填入
package com.calnotor.ocp.common.rest;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLogs {
    private static final Logger log = LoggerFactory.getLogger(ServiceLogs.class);
    private static final ThreadLocal<String> curLogKey = new ThreadLocal<String>();

    public static void setCurLogKey(String key) {
        curLogKey.set(key);
    }

    public static void errLog(String type, Throwable e, String msg, Object... params) {
        log.error(format(type, msg, params), e);
    }

    public static void debuglog(String type, String msg, long start, Object... params) {
        String text = format(type, msg, params);
        log.debug(start > 0 ? text + " (" + (System.currentTimeMillis() - start) + "ms)" : text);
    }

    public static void truedebuglog(String type, String msg, long start, Object... params) {
        debuglog(type, msg, start, params);
    }

    private static String format(String type, String msg, Object... params) {
        String key = curLogKey.get();
        return "[" + type + (key == null ? "" : "|" + key) + "] " + MessageFormat.format(msg, params);
    }
}
