package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.job.TaskJob;
import com.calnotor.taskflow.repository.TaskRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(classes = TestApplication.class)
public class TaskFlowTest {
    //执行过execStep和onComplete的单据号
    static List<String> executed = new CopyOnWriteArrayList<String>();
    static List<String> completed = new CopyOnWriteArrayList<String>();

    @Autowired
    TaskManager taskManager;
    @Autowired
    TaskRepository taskRepository;
    @Autowired
    TaskJob taskJob;
    @Autowired
    JdbcTemplate jdbc;

    static Task newTask(String billno, String taskType) {
        Task task = new Task();
        task.setEnt_id(1L);
        task.setBillno(billno);
        task.setTask_group("flow");
        task.setTask_type(taskType);
        task.setData(Map.of("billno", billno));
        return task;
    }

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
        taskManager.sendTask(taskManager.save(newTask("SO-1", "order")));

        waitFor("task_wait_sub_list", "billno='SO-1' and tot_subtask_num=2", 1);
        waitFor("task_success_list", "parent_billno='SO-1'", 2);
        assertEquals(0, count("task_unfinished_list", "billno like 'SO-1%'"));
        assertEquals(1, Collections.frequency(executed, "SO-1"));
        assertEquals(List.of("SO-1-1", "SO-1-2"), executed.stream().filter(b -> b.startsWith("SO-1-")).sorted().toList());

        assertEquals(0, taskJob.checkTaskStatus(1L, "SO-1").getCode());
        assertEquals(1, count("task_success_list", "billno='SO-1'"));
        assertEquals(0, count("task_wait_sub_list", "billno='SO-1'"));
        assertEquals(1, Collections.frequency(completed, "SO-1"));
    }

    //消息重复投递时, 已执行过的步骤不再执行, 任务照常完成
    @Test
    void stepAlreadyExecutedIsNotRunAgain() throws Exception {
        Task task = taskManager.save(newTask("LN-9", "line"));
        taskRepository.insExecCompleteLog(task);
        taskManager.sendTask(task);

        waitFor("task_success_list", "billno='LN-9' and task_status=200", 1);
        assertEquals(0, Collections.frequency(executed, "LN-9"));
        assertEquals(1, Collections.frequency(completed, "LN-9"));
    }
}
