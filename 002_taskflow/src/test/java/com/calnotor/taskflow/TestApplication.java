package com.calnotor.taskflow;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的宿主应用: 扫描com.calnotor, 使用内存H2库
 */
@SpringBootApplication(scanBasePackages = "com.calnotor")
public class TestApplication {
}
