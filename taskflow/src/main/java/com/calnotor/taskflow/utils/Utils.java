/*
 * Turns a task-core message into a Task and finds the task class for an enterprise, fetching the
 * convertMessageUtils bean from the Spring context on each call.
 */
package com.calnotor.taskflow.utils;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.taskflow.MessageConvert.ConvertMessageToTask;
import com.calnotor.taskflow.MessageConvert.ConvertMessageUtils;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;

public class Utils {

    public static Task convertMessageToTask(Message msg) {
        ConvertMessageUtils convertMessageUtils =  SpringBeanFactory.getBean("convertMessageUtils",
                        ConvertMessageUtils.class);
        return convertMessageUtils.messageToTask(msg);
    }

    public static Class getTaskClass(long entId){
        ConvertMessageUtils utils = SpringBeanFactory.getBean("convertMessageUtils",
                ConvertMessageUtils.class);
        // The handler is chosen by the enterprise id together with that enterprise's own topic
        // parameter, so different enterprises can resolve to different task classes.
        ConvertMessageToTask handle = utils.getConvertMessageHandle(entId, TaskParam.TASK_PUBLIC.THIS_TASK_TOPIC.getVal(entId));
        return handle.getTaskClass();
    }
}
