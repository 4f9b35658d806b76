/*
 * Test executor for type fail, where the data key fail picks the failure: rtn returns an error
 * result, taskcode throws NOT_FIND_TASKDATA for the billno, and any other value throws a
 * ServiceException with that value as group and data key code as code.
 */
package com.calnotor.taskflow;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.exception.TaskExceptionCode;

/**
 * 测试用的失败步骤: 按任务数据中的fail返回错误结果, 抛出TaskExceptionCode, 或抛出该组的ServiceException
 */
public class FailingExecuter extends StepExecuter {

    public FailingExecuter() {
        // No next type, so createSubTask returns null, and because execStep is overridden these
        // runs are never added to executed.
        super("fail", null);
    }

    @Override
    public ExecReturn execStep(Task task) {
        String fail = task.getData().getString("fail");
        if (fail.equals("rtn")) {
            return ExecReturn.newErrorRtn("数量不能小于1");
        }
        if (fail.equals("taskcode")) {
            TaskExceptionCode.NOT_FIND_TASKDATA.throwThisException(task.getBillno());
        }
        throw ServiceException.newGroupServiceException(fail, task.getData().getString("code"), "失败[{0}]", new Object[]{task.getBillno()});
    }
}
