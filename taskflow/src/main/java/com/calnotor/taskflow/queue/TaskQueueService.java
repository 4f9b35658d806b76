package com.calnotor.taskflow.queue;

import com.calnotor.taskflow.entity.Task;

import java.util.List;

/**
 * 任务队列服务抽象
 *
 */
public interface TaskQueueService {

    /**
     * 把任务[task]压入任务队列.
     * 
     * @param task
     */
    int product(Task task);

    /**
     * 批量把任务[task]压入任务队列
     * 
     * @param tasks
     */
    int batchProduct(List<Task> tasks);

}
