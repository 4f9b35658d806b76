package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.job.TaskJob;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = TestApplication.class)
public class TaskFlowTest {
    static AtomicInteger orderExecCount = new AtomicInteger();
    static AtomicInteger lineExecCount = new AtomicInteger();
    static AtomicInteger orderCompleteCount = new AtomicInteger();

    @Autowired
    TaskManager taskManager;
    @Autowired
    TaskJob taskJob;
    @Autowired
    JdbcTemplate jdbc;

    long count(String table, String where) {
        return jdbc.queryForObject("select count(*) from " + table + " where " + where, Long.class);
    }

    //等待异步存盘, 最多一分钟
    void waitFor(String table, String where, long expected) throws InterruptedException {
        for (int i = 0; i < 120 && count(table, where) != expected; i++) {
            Thread.sleep(500);
        }
        assertEquals(expected, count(table, where), table + " where " + where);
    }

    @Test
    void taskFlowRunsFromManagerToSuccessList() throws Exception {
        Task task = new Task();
        task.setEnt_id(1L);
        task.setBillno("SO-1");
        task.setTask_group("flow");
        task.setTask_type("order");
        task.setData(Map.of("customer", "c1"));
        taskManager.sendTask(taskManager.save(task));

        waitFor("task_wait_sub_list", "billno='SO-1' and tot_subtask_num=2", 1);
        waitFor("task_success_list", "parent_billno='SO-1'", 2);
        assertEquals(0, count("task_unfinished_list", "1=1"));
        assertEquals(1, orderExecCount.get());
        assertEquals(2, lineExecCount.get());

        assertEquals(0, taskJob.checkTaskStatus(1L, "SO-1").getCode());
        assertEquals(1, count("task_success_list", "billno='SO-1'"));
        assertEquals(0, count("task_wait_sub_list", "1=1"));
        assertEquals(1, orderCompleteCount.get());
    }
}

//订单步骤: 每个订单生成两个明细子任务
@Component
class OrderExecuter implements TaskExecuter {
    public ExecReturn execStep(Task task) {
        TaskFlowTest.orderExecCount.incrementAndGet();
        return ExecReturn.newSimpleSuccRtn();
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    public List<Task> createSubTask(Task task) {
        return List.of(newSubTask(task, task.getBillno() + "-1", Map.of("n", 1)),
                newSubTask(task, task.getBillno() + "-2", Map.of("n", 2)));
    }

    public String getTaskType() {
        return "order";
    }

    public String getNextTaskType() {
        return "line";
    }

    public String getTaskGroup() {
        return "flow";
    }

    public void onComplete(Task parent) {
        TaskFlowTest.orderCompleteCount.incrementAndGet();
    }
}

@Component
class LineExecuter implements TaskExecuter {
    public ExecReturn execStep(Task task) {
        TaskFlowTest.lineExecCount.incrementAndGet();
        return ExecReturn.newSimpleSuccRtn();
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    public List<Task> createSubTask(Task task) {
        return null;
    }

    public String getTaskType() {
        return "line";
    }

    public String getNextTaskType() {
        return null;
    }

    public String getTaskGroup() {
        return "flow";
    }

    public void onComplete(Task parent) {
    }
}
