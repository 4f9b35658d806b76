/*
 * Publishes tasks by serialising each one to JSON with fastjson and sending it on the topic
 * configured for the task's tenant. ConvertMessageToTask parses the same JSON back on the consumer
 * side.
 */
package com.calnotor.taskflow.queue;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageBroker;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 任务以JSON发送到MQ主题
 */
@Component("taskQueueServicebymq")
public class TaskQueueServiceMqImpl implements TaskQueueService {
    @Autowired
    MessageBroker broker;

    @Override
    public int product(Task task) {
        String topic = TaskParam.TASK_PUBLIC.THIS_TASK_TOPIC.getVal(task.getEnt_id());
        broker.send(new Message(topic, JSONObject.toJSONString(task)));
        // Counts one per task handed to the broker, without waiting for delivery.
        return 1;
    }

    @Override
    public int batchProduct(List<Task> tasks) {
        int count = 0;
        for (Task task : tasks) {
            count += product(task);
        }
        return count;
    }
}
