// 替身(stand-in): 代替厂商的批量插入服务 BatchInsService; taskflow 只注入它, 不调用
package com.calnotor.ocp.common.util;

import org.springframework.stereotype.Component;

@Component
public class BatchInsService {
}
