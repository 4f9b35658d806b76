/*
 * Starts the Spring Boot host, saves and sends an "order" task whose data holds the command-line
 * integers under "numbers", then waits for the task flow to finish before reporting. OrderStep
 * turns each number into a "line" sub-task, and LineStep fails any line whose number is below 1.
 * Polling the database bounds the wait to about a minute. After that it prints checkTaskStatus, a
 * table of where each task ended up, and today's finished-task summary, then exits.
 */
package com.calnotor.taskflow.example;

import com.calnotor.taskflow.TaskManager;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.job.TaskJob;
import com.calnotor.taskflow.monitoring.FinishedTaskSummary;
import com.calnotor.taskflow.param.TableList;
import com.calnotor.taskflow.repository.TaskRepository;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 示例宿主服务: 发送一张订单, 参数中的每个数量生成一个明细, 等任务流走完后打印各任务的去向和今天的统计
 */
@SpringBootApplication(scanBasePackages = "com.calnotor")
@EnableScheduling
public class ExampleApplication {
    /**
     * Used as the order's billno, as the prefix of every line billno, and as the literal in the
     * polling SQL.
     */
    static final String BILLNO = "SO-1";

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext ctx = SpringApplication.run(ExampleApplication.class, args);
        JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
        TaskManager taskManager = ctx.getBean(TaskManager.class);
        TaskRepository taskRepository = ctx.getBean(TaskRepository.class);

        Task order = new Task();
        order.setEnt_id(1L);
        order.setBillno(BILLNO);
        order.setTask_group("example");
        order.setTask_type("order");
        // An argument that is not an integer throws NumberFormatException here, after the context
        // is up but before any task is saved.
        order.setData(Map.of("numbers", Arrays.stream(args).map(Integer::valueOf).toList()));
        taskManager.sendTask(taskManager.save(order));

        //等订单进入等待子任务表, 明细都离开未完成表(状态每10秒存盘一次)
        String waiting = "select count(*) from task_wait_sub_list where billno='" + BILLNO + "'";
        String lines = "select count(*) from task_unfinished_list where parent_billno='" + BILLNO + "'";
        // Keeps polling while the order is not yet waiting on sub-tasks or any line is still
        // unfinished. It stops after 120 rounds of 500 ms and goes on either way.
        for (int i = 0; i < 120 && (jdbc.queryForObject(waiting, Long.class) == 0 || jdbc.queryForObject(lines, Long.class) > 0); i++) {
            Thread.sleep(500);
        }
        TaskJob.checkRtn rtn = ctx.getBean(TaskJob.class).checkTaskStatus(1L, BILLNO);
        System.out.println("checkTaskStatus(1, " + BILLNO + "): " + rtn.getCode() + " " + rtn.getMsg());

        TableList table = new TableList("task", "billno", "table", "task_status", "last_exec_error");
        for (int i = 0; i <= args.length; i++) {
            String billno = i == 0 ? BILLNO : BILLNO + "-" + i;
            Task task = taskRepository.findTaskByBillno(1L, billno);
            table.addRow(i == 0 ? "order" : "line " + args[i - 1], billno, task.getSrc_table(),
                    String.valueOf(task.getTask_status()), Objects.toString(task.getLast_exec_error(), ""));
        }
        table.print();

        // Local midnight today and midnight tomorrow bound the summary to the current day.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        FinishedTaskSummary summary = FinishedTaskSummary.getTaskSummary(today, DateUtils.addDays(today, 1));
        System.out.println("today: succeeded " + summary.getSucceed() + ", failed " + summary.getFailed()
                + " by error group " + summary.getFailReasons());

        //状态存盘线程不是守护线程, 需要显式退出
        System.exit(SpringApplication.exit(ctx));
    }
}
