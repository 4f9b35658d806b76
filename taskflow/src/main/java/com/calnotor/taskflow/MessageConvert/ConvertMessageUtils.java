/*
 * Looks up a converter bean by a configured name and hands it the message to turn into a Task.
 */
package com.calnotor.taskflow.MessageConvert;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;

import org.springframework.stereotype.Component;

/**
 * 取消息转换器, 把消息转为任务
 */
@Component("convertMessageUtils")
public class ConvertMessageUtils {

    /**
     * The bean name comes only from the configured parameter, and topic plays no part in the
     * lookup. A name that is missing, or that names a bean not assignable to ConvertMessageToTask,
     * makes the Spring lookup throw.
     */
    public ConvertMessageToTask getConvertMessageHandle(long entId, String topic) {
        String name = TaskParam.TASK_PUBLIC.TASK_DEFAULT_CONVERT_MESSAGE_HANDLE.getVal(entId);
        return SpringBeanFactory.getBean(name, ConvertMessageToTask.class);
    }

    public Task messageToTask(Message msg) {
        // The converter is chosen with tenant id 0, because the message's tenant is only known
        // after its body is parsed.
        return getConvertMessageHandle(0L, msg.getTopic()).messageToTask(msg);
    }
}
