/*
 * Runs the last step of the "example" group. A "line" task fails with an error return when its
 * number n is below 1, and succeeds otherwise. It names no next type and creates no sub-tasks.
 */
package com.calnotor.taskflow.example;

import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 明细步骤: 数量小于1的明细执行失败
 */
@Component
public class LineStep implements TaskExecuter {

    @Override
    public ExecReturn execStep(Task task) {
        // Fastjson's getIntValue gives 0 for a missing key, so a line without "n" fails with
        // 数量[0].
        int n = task.getData().getIntValue("n");
        if (n < 1) {
            return ExecReturn.newErrorRtn("数量[" + n + "]小于1");
        }
        return ExecReturn.newSimpleSuccRtn();
    }

    //示例的数据只在消息中, 不能重新查询
    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    //最后一步, 没有子任务
    @Override
    public List<Task> createSubTask(Task task) {
        return null;
    }

    @Override
    public String getTaskType() {
        return "line";
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return "example";
    }

    @Override
    public void onComplete(Task parent) {
    }
}
