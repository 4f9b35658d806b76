// 替身(stand-in): 代替厂商的系统参数 SystemParam, 取 Spring 配置 前缀.key, 没有则取默认值
package com.calnotor.ocp.common.sysparam;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.core.env.Environment;

public interface SystemParam {
    String getKey();

    String getDesc();

    String getPreParaStr();

    String getDefaultVal();

    default String getVal(long entId) {
        Environment env = SpringBeanFactory.getBean("environment", Environment.class);
        return env.getProperty(getPreParaStr() + "." + getKey(), getDefaultVal());
    }

    default int getIntVal(long entId) {
        return Integer.parseInt(getVal(entId).trim());
    }
}
