/*
 * Records a task's status change together with the old status and a strictly increasing timestamp
 * shared across the process. It also reports, from the ASYNC_SAVE parameter, whether the change
 * must be saved at once.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 任务状态变更事件
 */
public class TaskStatusChangeEvent {
    //保证后发生的事件时间戳更大, 不会相等
    private static final AtomicLong lastTimestamp = new AtomicLong();

    Task task;
    int oldStatus;
    long timestamp;

    public TaskStatusChangeEvent(Task task, int oldStatus) {
        this.task = task;
        this.oldStatus = oldStatus;
        // Takes the larger of the clock and last + 1. Three events at clock time 1000 get 1000,
        // 1001 and 1002, so in a burst the stamps can run ahead of the clock.
        this.timestamp = lastTimestamp.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now));
    }

    public Task getTask() {
        return task;
    }

    public int getOldStatus() {
        return oldStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    //非异步存盘时立即更新
    public boolean isSaveImmediately() {
        // Only "Y", in any case, means saving later; any other value, null included, means saving
        // now.
        return !"Y".equalsIgnoreCase(TaskParam.TASK_PUBLIC.ASYNC_SAVE.getVal(task.getEnt_id()));
    }
}
