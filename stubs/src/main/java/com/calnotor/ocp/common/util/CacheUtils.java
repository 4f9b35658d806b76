// 替身(stand-in): 代替厂商的缓存服务 CacheUtils, 数据放在内存中, 到期后失效
package com.calnotor.ocp.common.util;

import java.util.concurrent.ConcurrentHashMap;

public class CacheUtils {
    private static final CacheUtils cacheUtils = new CacheUtils();
    private final ConcurrentHashMap<String, Object[]> datas = new ConcurrentHashMap<String, Object[]>();

    public static CacheUtils getCacheUtils() {
        return cacheUtils;
    }

    public Object getData(String key) {
        Object[] entry = datas.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            datas.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public void putData(String key, Object val, int seconds) {
        datas.put(key, new Object[]{val, System.currentTimeMillis() + seconds * 1000L});
    }

    public void deleteData(String key) {
        datas.remove(key);
    }
}
