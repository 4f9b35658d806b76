// 替身(stand-in): 代替厂商的取锁失败异常; 锁服务没有重建, 不会抛出
package com.calnotor.ocp.common.distributedLock.exception;

public class DistributedLockException extends RuntimeException {
}
