// 替身(stand-in): 代替厂商的 AbstractEntityBean, 只含 taskflow 调用的取字段方法
package com.calnotor.ocp.common.entity;

import java.lang.reflect.Field;

public abstract class AbstractEntityBean {

    //把类及其父类的字段名以逗号分隔追加到sb
    public static void fetchAllDeclaredField(Class<?> cls, StringBuffer sb) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                sb.append(sb.length() > 0 ? "," : "").append(f.getName());
            }
        }
    }

    public static Field fetchDeclaredField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                //继续查找父类
            }
        }
        return null;
    }
}
