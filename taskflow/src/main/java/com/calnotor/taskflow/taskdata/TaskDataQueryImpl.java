/*
 * Finds the worker for the task's group and type through the configured worker factory and asks
 * that worker's executer for the task's data, so each task type supplies its own data.
 */
package com.calnotor.taskflow.taskdata;

import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;

import org.springframework.stereotype.Component;

/**
 * 由任务对应的TaskExecuter获取任务数据
 */
@Component("defaultTaskDataQuery")
public class TaskDataQueryImpl implements TaskDataQuery {

    @Override
    public Object getTaskData(Task task) {
        return TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type())
                .getExecuter().getTaskDataByTaskInfo(task);
    }
}
