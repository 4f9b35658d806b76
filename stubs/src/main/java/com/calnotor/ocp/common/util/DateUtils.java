// 替身(stand-in): 代替厂商的 DateUtils, 交给 commons-lang3 的 DateUtils
package com.calnotor.ocp.common.util;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils {
}
