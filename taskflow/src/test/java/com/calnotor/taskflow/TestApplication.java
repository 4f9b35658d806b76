/*
 * Host application for the tests: it scans com.calnotor and declares three executors, an order
 * step that spawns line subtasks, a terminal line step, and the failing step.
 */
package com.calnotor.taskflow;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 测试用的宿主应用: 扫描com.calnotor, 使用内存H2库, 定义一个订单-明细的任务流
 */
@SpringBootApplication(scanBasePackages = "com.calnotor")
public class TestApplication {

    @Bean
    TaskExecuter orderExecuter() {
        return new StepExecuter("order", "line");
    }

    @Bean
    TaskExecuter lineExecuter() {
        return new StepExecuter("line", null);
    }

    @Bean
    TaskExecuter failExecuter() {
        return new FailingExecuter();
    }
}
