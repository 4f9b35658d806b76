/*
 * Runs the first step of the "example" group. Executing an "order" always succeeds. createSubTask
 * then makes one "line" sub-task per integer in the data's "numbers" array, and LineStep handles
 * those.
 */
package com.calnotor.taskflow.example;

import com.alibaba.fastjson.JSONArray;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 订单步骤: 订单数据中的每个数量生成一个明细子任务
 */
@Component
public class OrderStep implements TaskExecuter {

    @Override
    public ExecReturn execStep(Task task) {
        return ExecReturn.newSimpleSuccRtn();
    }

    //示例的数据只在消息中, 不能重新查询
    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        JSONArray numbers = task.getData().getJSONArray("numbers");
        List<Task> lines = new ArrayList<Task>();
        // Suffixes are 1-based. Billno SO-1 with numbers [3, 0] yields SO-1-1 with n=3 and SO-1-2
        // with n=0. An empty array yields an empty list.
        for (int i = 0; i < numbers.size(); i++) {
            lines.add(newSubTask(task, task.getBillno() + "-" + (i + 1), Map.of("n", numbers.getIntValue(i))));
        }
        return lines;
    }

    @Override
    public String getTaskType() {
        return "order";
    }

    @Override
    public String getNextTaskType() {
        return "line";
    }

    @Override
    public String getTaskGroup() {
        return "example";
    }

    @Override
    public void onComplete(Task parent) {
    }
}
