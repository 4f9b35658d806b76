// 替身(stand-in): 代替厂商的 SpringBeanFactory, 从运行中的 ApplicationContext 取 bean
package com.calnotor.ocp.common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBeanFactory implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(String name, Class<T> cls) {
        return context.getBean(name, cls);
    }
}
