// 替身(stand-in): 代替厂商的 UniqueID, 进程内唯一的 long
package com.calnotor.ocp.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class UniqueID {
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long getUniqueID() {
        return lastId.incrementAndGet();
    }
}
