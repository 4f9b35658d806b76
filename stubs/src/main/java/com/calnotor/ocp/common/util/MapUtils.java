// 替身(stand-in): 代替厂商的 MapUtils, 交给 commons-collections 的 MapUtils
package com.calnotor.ocp.common.util;

public class MapUtils extends org.apache.commons.collections.MapUtils {
}
