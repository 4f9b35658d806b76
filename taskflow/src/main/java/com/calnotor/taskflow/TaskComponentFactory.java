/*
 * Acts as a service locator for the taskflow parts. Each getter reads a TaskParam.TASK_PUBLIC
 * value that holds a Spring bean name, then fetches that bean by name and type. Which repository,
 * status manager, worker factory, data query, queue service, data repository and task manager run
 * is therefore set by configuration, not by wiring. Nothing is cached, so every call repeats the
 * parameter read and the bean lookup.
 */
package com.calnotor.taskflow;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.taskflow.param.TaskParam;
import com.calnotor.taskflow.queue.TaskQueueService;
import com.calnotor.taskflow.repository.TaskRepository;
import com.calnotor.taskflow.taskdata.TaskDataQuery;
import com.calnotor.taskflow.taskdata.TaskDataRepository;
import com.calnotor.taskflow.taskmanager.TaskStatusManager;
import com.calnotor.taskflow.work.TaskWorkerFactory;

/**
 * 按TaskParam配置的bean名称获取各个组件的实现
 */
public class TaskComponentFactory {

    /**
     * The parameter is read with tenant id 0, so one implementation serves every tenant. The named
     * bean must exist and be assignable to cls, or Spring's getBean throws.
     */
    private static <T> T getComponent(TaskParam.TASK_PUBLIC param, Class<T> cls) {
        return SpringBeanFactory.getBean(param.getVal(0L), cls);
    }

    public static TaskRepository getTaskRepository() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_REPOSITORY, TaskRepository.class);
    }

    public static TaskStatusManager getTaskStatusManager() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_STATUS_MANAGER, TaskStatusManager.class);
    }

    public static TaskWorkerFactory getTaskWorkerFactory() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_WORKER_FACTORY, TaskWorkerFactory.class);
    }

    public static TaskDataQuery getTaskDataQuery() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_DATA_QUERY, TaskDataQuery.class);
    }

    public static TaskQueueService getTaskQueueService() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_QUEUESERVICE, TaskQueueService.class);
    }

    public static TaskDataRepository getTaskDataRepository() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_DATA_REPO, TaskDataRepository.class);
    }

    public static TaskManager getTaskManager() {
        return getComponent(TaskParam.TASK_PUBLIC.TASK_MANAGER, TaskManager.class);
    }
}
