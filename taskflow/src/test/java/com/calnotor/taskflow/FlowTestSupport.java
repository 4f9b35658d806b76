/*
 * Shared base for the Spring Boot tests. It builds tasks and a ready-made parent/child flow
 * through TaskManager and TaskRepository, and it reads table counts over JDBC to assert outcomes.
 * Static lists record which billnos the test executors ran and completed, and a static map
 * supplies the data that executors return on lookup. Nothing here clears them, so each test uses
 * its own billno prefix.
 */
package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.repository.TaskRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 各测试共用的宿主上下文(TestApplication)和取数方法
 */
@SpringBootTest(classes = TestApplication.class)
public abstract class FlowTestSupport {
    //执行过execStep和onComplete的单据号
    public static List<String> executed = new CopyOnWriteArrayList<String>();
    /**
     * These are thread-safe collections because the asynchronous task processing may write to them
     * while a test reads them.
     */
    public static List<String> completed = new CopyOnWriteArrayList<String>();
    //执行器getTaskDataByTaskInfo能查到的任务数据, 按单据号
    public static Map<String, Object> taskData = new ConcurrentHashMap<String, Object>();

    @Autowired
    protected TaskManager taskManager;
    @Autowired
    protected TaskRepository taskRepository;
    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Tenant 1, group flow, data {billno}; nothing is stored until the task is passed to
     * TaskManager.save.
     */
    protected static Task newTask(String billno, String taskType) {
        Task task = new Task();
        task.setEnt_id(1L);
        task.setBillno(billno);
        task.setTask_group("flow");
        task.setTask_type(taskType);
        task.setData(Map.of("billno", billno));
        return task;
    }

    //父任务在等待子任务表, 两个子任务在未完成表, 第一个是最末级(L)
    protected List<Task> flow(String billno) {
        // Children are copied from the saved parent, so they carry its tenant, group and parent
        // link.
        Task parent = taskManager.save(newTask(billno, "order"));
        Task last = parent.fastCopy(parent, billno + "-1", "line", 1, null);
        last.setIsMainTask("L");
        Task sub = parent.fastCopy(parent, billno + "-2", "line", 1, null);
        taskManager.batchSave(List.of(last, sub));
        // Status 99 with a total of 2 puts the parent in the waiting-for-subtasks state before it
        // moves to task_wait_sub_list.
        parent.setTask_status(99);
        parent.setTot_subtask_num(2);
        taskRepository.moveTaskToWaitSub(parent);
        // Index 0 is the parent, 1 the last-level child and 2 the other child; tests index into
        // this order.
        return List.of(parent, last, sub);
    }

    protected long count(String table, String where) {
        // The where fragment is inlined verbatim, so callers write their quoted literals
        // themselves.
        return jdbc.queryForObject("select count(*) from " + table + " where " + where, Long.class);
    }

    //等待异步存盘, 最多一分钟
    protected void waitFor(String table, String where, long expected) throws InterruptedException {
        // Polls every 500 ms for up to 120 rounds (60 s) and stops early once the count matches;
        // on timeout the final assert reports the table and condition.
        for (int i = 0; i < 120 && count(table, where) != expected; i++) {
            Thread.sleep(500);
        }
        assertEquals(expected, count(table, where), table + " where " + where);
    }
}
