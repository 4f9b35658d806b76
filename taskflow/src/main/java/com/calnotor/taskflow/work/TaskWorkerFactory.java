/*
 * Finds the executor for a task's group and type: it scans the executor beans Spring injects,
 * wraps the first match in a new TaskWorker, and raises NO_WORKER for a pair with no match.
 */
package com.calnotor.taskflow.work;

import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.exception.TaskExceptionCode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 按任务组和任务类型找到对应TaskExecuter的执行者
 */
@Component("defaultTaskWorkerFactory")
public class TaskWorkerFactory {
    /**
     * Injection is not required, so when no executor beans exist the field keeps its empty list
     * and every lookup ends in NO_WORKER.
     */
    @Autowired(required = false)
    List<TaskExecuter> executers = new ArrayList<TaskExecuter>();

    public TaskWorker getWorker(String taskGroup, String taskType) {
        for (TaskExecuter executer : executers) {
            if (executer.getTaskGroup().equals(taskGroup) && executer.getTaskType().equals(taskType)) {
                return new TaskWorker(executer);
            }
        }
        // The group:type pair, e.g. flow:none, is the exception detail that TaskManagerErrorTest
        // finds in the log.
        TaskExceptionCode.NO_WORKER.throwThisException(taskGroup + ":" + taskType);
        return null;
    }
}
