/*
 * Converts a queue message whose body is a task's JSON into a Task and sets its source table to
 * "MQ".
 */
package com.calnotor.taskflow.MessageConvert;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.taskflow.entity.Task;

import org.springframework.stereotype.Component;

/**
 * 默认消息转换器: 消息内容为任务的JSON
 */
@Component("defaultMsgConvertHandle")
public class ConvertMessageToTask {

    /**
     * messageToTask parses into whatever class this returns, so a subclass that overrides it gets
     * a Task subtype back without changing messageToTask.
     */
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    public Task messageToTask(Message msg) {
        Task task = JSONObject.parseObject(msg.getBody(), getTaskClass());
        //来源为MQ, 更新时按状态决定表
        task.setSrc_table("MQ");
        return task;
    }
}
