// 替身(stand-in): 代替厂商的分布式锁注解; 锁服务没有重建, 此注解不加锁
package com.calnotor.ocp.common.distributedLock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DLock {
    String key();
}
