package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.List;
import java.util.Map;

/**
 * 测试用的步骤: 记录执行过的单据, 有下一步骤时为每个任务生成两个子任务
 */
public class StepExecuter implements TaskExecuter {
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
        if (nextTaskType == null) {
            return null;
        }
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
        FlowTestSupport.completed.add(parent.getBillno());
    }
}
