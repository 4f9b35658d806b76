/*
 * Once the Spring context is refreshed, subscribes to the configured task topic. Each message is
 * converted to a Task and passed to the worker for its group and type. receiveTask runs
 * synchronously on whatever thread the broker uses to call consume.
 */
package com.calnotor.taskflow.queue;

import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageBroker;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;
import com.calnotor.taskflow.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 订阅任务主题, 把收到的任务交给对应的执行者
 */
@Component("defaultTaskMessageConsumer")
public class TaskMessageConsumer {
    @Autowired
    MessageBroker broker;

    //容器启动完成后开始订阅
    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // The topic is read with tenant id 0, while TaskQueueServiceMqImpl reads it with the
        // task's tenant. If the parameter differs by tenant, only tasks whose topic matches tenant
        // 0's are consumed here.
        broker.subscribe(TaskParam.TASK_PUBLIC.THIS_TASK_TOPIC.getVal(0L), this::consume);
    }

    void consume(Message msg) {
        Task task = Utils.convertMessageToTask(msg);
        // The worker factory is looked up again for each message. An exception from conversion or
        // worker lookup propagates to the broker, since only receiveTask catches its own errors.
        TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type()).receiveTask(task);
    }
}
