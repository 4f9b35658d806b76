/*
 * Drives one task through its step. The worker syncs state from the manager, stops if the task is
 * stopped, and runs the executer's step unless the manager reports it already ran. It then
 * creates, saves and sends the next step's sub-tasks. A status is saved through
 * TaskManager.saveStat after each phase, in a fixed order. Any exception, from sync onwards, goes
 * with the task to manager.handleError.
 */
package com.calnotor.taskflow.work;

import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.TaskConstant;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.TaskManager;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.exception.TaskExceptionCode;

import java.util.List;

/**
 * 任务执行者: 按TaskExecuter定义的步骤执行任务并创建下一步骤的子任务
 */
public class TaskWorker {
    TaskExecuter executer;

    public TaskWorker(TaskExecuter executer) {
        this.executer = executer;
    }

    public TaskExecuter getExecuter() {
        return executer;
    }

    public void receiveTask(Task task) {
        TaskManager manager = TaskComponentFactory.getTaskManager();
        try {
            //同步状态, 已停止的任务不再执行
            manager.syncTaskInfo(task);
            if (task.isStoped()) {
                return;
            }
            //执行本步骤, 已执行过的不再执行
            if (manager.taskIsExecCompleted(task)) {
                // A task received again does not rerun execStep, but it still runs both completion
                // hooks and sub-task creation below.
                manager.saveStat(task, TaskConstant.TASK_STATUS.ALREADY_EXEC);
            } else {
                manager.saveStat(task, TaskConstant.TASK_STATUS.EXEC_START);
                ExecReturn rtn = executer.execStep(task);
                task.setExecReturn(rtn);
                // An ERROR result becomes an exception here. It therefore skips the completion
                // hooks and sub-task creation and reaches handleError through the catch below.
                if (rtn.getExecStatus() == ExecReturn.EXEC_STATUS.ERROR.getValue()) {
                    TaskExceptionCode.NOT_HANDLE_ERROR.throwThisException(rtn.getErrMsg());
                }
                // NOACTION maps to EXEC_NOACTION; every other non-error result maps to
                // EXEC_COMPLETE.
                manager.saveStat(task, rtn.getExecStatus() == ExecReturn.EXEC_STATUS.NOACTION.getValue()
                        ? TaskConstant.TASK_STATUS.EXEC_NOACTION : TaskConstant.TASK_STATUS.EXEC_COMPLETE);
            }
            // The manager's hook runs before the executer's.
            manager.onExecComplete(task);
            executer.onExecComplete(task);

            //创建下一步骤的子任务
            List<Task> subTasks = executer.createSubTask(task);
            if (subTasks != null && !subTasks.isEmpty()) {
                manager.saveStat(task, TaskConstant.TASK_STATUS.CREATE_SUB_START);
                // The order is: save the children, set the parent's total, record
                // CREATE_SUB_SAVED, then send. Children are only queued after they have been
                // saved.
                manager.batchSave(subTasks);
                task.setTot_subtask_num(subTasks.size());
                manager.saveStat(task, TaskConstant.TASK_STATUS.CREATE_SUB_SAVED);
                manager.sendTask(subTasks);
                manager.saveStat(task, TaskConstant.TASK_STATUS.CREATE_SUB_COMPLETE);
                executer.onCreateSubComplete(task);
            } else {
                manager.saveStat(task, TaskConstant.TASK_STATUS.CREATE_SUB_NOACTION);
            }
            //等待子任务完成, 没有子任务时直接完成
            manager.saveStat(task, TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE);
        } catch (Exception e) {
            // Statuses already saved before the failure are not reverted in this method.
            manager.handleError(task, e);
        }
    }

    /**
     * Only forwards to the executer; no status is saved here.
     */
    public void onComplete(Task task) {
        executer.onComplete(task);
    }
}
