/*
 * Runs tasks end to end through TaskManager. In the first test, an order task sent asynchronously
 * executes, spawns two line subtasks that succeed, and then waits until a TaskJob check completes
 * it. The second test shows that a step with an existing completion log is skipped but still
 * completed.
 */
package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.job.TaskJob;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TaskFlowTest extends FlowTestSupport {
    @Autowired
    TaskJob taskJob;

    @Test
    void taskFlowRunsFromManagerToSuccessList() throws Exception {
        taskManager.sendTask(taskManager.save(newTask("SO-1", "order")));

        // The parent waits with its subtask total of 2 until a check completes it.
        waitFor("task_wait_sub_list", "billno='SO-1' and tot_subtask_num=2", 1);
        waitFor("task_success_list", "parent_billno='SO-1'", 2);
        assertEquals(0, count("task_unfinished_list", "billno like 'SO-1%'"));
        assertEquals(1, Collections.frequency(executed, "SO-1"));
        assertEquals(List.of("SO-1-1", "SO-1-2"), executed.stream().filter(b -> b.startsWith("SO-1-")).sorted().toList());

        // Only this explicit check completes the parent: it moves the parent to the success list
        // and calls onComplete once.
        assertEquals(0, taskJob.checkTaskStatus(1L, "SO-1").getCode());
        assertEquals(1, count("task_success_list", "billno='SO-1'"));
        assertEquals(0, count("task_wait_sub_list", "billno='SO-1'"));
        assertEquals(1, Collections.frequency(completed, "SO-1"));
    }

    //消息重复投递时, 已执行过的步骤不再执行, 任务照常完成
    @Test
    void stepAlreadyExecutedIsNotRunAgain() throws Exception {
        Task task = taskManager.save(newTask("LN-9", "line"));
        // Writing the completion log before sending makes the worker treat the step as already
        // executed.
        taskRepository.insExecCompleteLog(task);
        taskManager.sendTask(task);

        waitFor("task_success_list", "billno='LN-9' and task_status=200", 1);
        assertEquals(0, Collections.frequency(executed, "LN-9"));
        assertEquals(1, Collections.frequency(completed, "LN-9"));
    }
}
