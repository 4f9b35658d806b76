/*
 * Test executor whose type and next type are set per bean. execStep records the billno and
 * succeeds, createSubTask spawns two children when a next type exists, and onComplete records
 * completion. Data lookups read FlowTestSupport.taskData, so a billno with no entry yields null.
 */
package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 测试用的步骤: 记录执行过的单据, 有下一步骤时为每个任务生成两个子任务
 */
public class StepExecuter implements TaskExecuter {
    //RQ-开头的单据第一次完成时失败
    static Set<String> failedOnce = ConcurrentHashMap.newKeySet();
    String taskType;
    String nextTaskType;

    public StepExecuter(String taskType, String nextTaskType) {
        this.taskType = taskType;
        this.nextTaskType = nextTaskType;
    }

    public ExecReturn execStep(Task task) {
        FlowTestSupport.executed.add(task.getBillno());
        return ExecReturn.newSimpleSuccRtn();
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return FlowTestSupport.taskData.get(task.getBillno());
    }

    public List<Task> createSubTask(Task task) {
        // A null next type marks the last step, so no subtasks are created.
        if (nextTaskType == null) {
            return null;
        }
        // Children get the billno plus -1 and -2, with data {n:1} and {n:2}; e.g. SO-1 gives
        // SO-1-1 and SO-1-2.
        return List.of(newSubTask(task, task.getBillno() + "-1", Map.of("n", 1)),
                newSubTask(task, task.getBillno() + "-2", Map.of("n", 2)));
    }

    public String getTaskType() {
        return taskType;
    }

    public String getNextTaskType() {
        return nextTaskType;
    }

    public String getTaskGroup() {
        return "flow";
    }

    public void onComplete(Task parent) {
        // Set.add returns true only the first time, so an RQ- billno throws once and completes on
        // the next attempt.
        if (parent.getBillno().startsWith("RQ-") && failedOnce.add(parent.getBillno())) {
            throw new IllegalStateException("完成处理失败");
        }
        FlowTestSupport.completed.add(parent.getBillno());
    }
}
