/*
 * Runs the task-handling operations by passing most work to components it looks up from
 * TaskComponentFactory: the task repository for storage, the queue service for dispatch, and a
 * status manager for status changes. The status manager is fetched once and kept in a field.
 * handleError records the failure on the task and then takes one of three paths: it gives up the
 * task once retries are used up, logs the failure and rethrows so the task is retried, or marks
 * the failure as ignored. Completion checks, saving and sending mostly go straight to the
 * repository or the queue service.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.TaskConstant;
import com.calnotor.taskflow.TaskManager;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.exception.TaskExceptionCode;
import com.calnotor.taskflow.param.TaskParam;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 任务管理器
 */
@Component("defaultTaskManager")
public class TaskManagerImpl implements TaskManager {
    /**
     * Not injected; it stays null until getTaskStatusManager fills it on first use.
     */
    TaskStatusManager taskStatusManager;

    private TaskStatusManager getTaskStatusManager() {
        // Looked up from the factory only on the first call, and the same instance is reused
        // afterwards.
        if (taskStatusManager == null) {
            taskStatusManager = TaskComponentFactory.getTaskStatusManager();
        }
        return taskStatusManager;
    }

    /**
     * 处理任务执行错误
     *
     * @param task
     * @param e
     */
    @Override
    public void handleError(Task task, Exception e) {
        // Template with three placeholders, filled with the task group, task type and billno.
        String msg = "taskgroup:[{0}],tasktype:[{1}],taskbillno:[{2}]";
        ServiceLogs.errLog("TaskManager", e, msg, task.getTask_group(), task.getTask_type(), task.getBillno());

        // Defaults used when the exception is not a ServiceException: group "unknown", code
        // NOT_HANDLE_ERROR, and the exception's own message.
        String errorGroup = "unknown";
        String errorCode = TaskExceptionCode.NOT_HANDLE_ERROR.getCode();
        String errorMsg = e.getMessage();
        //处理特定异常
        if (e instanceof ServiceException) {
            ServiceException se = (ServiceException) e;
            errorGroup = se.getErrGroup();
            errorCode = se.getErrorCode();
        }
        //保存异常编码
        task.setLast_exec_errorCode(errorGroup, errorCode);
        task.setLast_exec_date(new Date());
        task.setLast_exec_error(errorMsg);

        // The code must parse as a number, or Long.valueOf throws; errorGroup must be non-null.
        // For example, code 500 in group "order" takes the retry path, while code 100001, or any
        // code in group "IGNORE" (case is ignored), takes the ignore path.
        if (Long.valueOf(errorCode) < 100000L && !errorGroup.equalsIgnoreCase("ignore")) {
            //逻辑异常
            if (StringUtils.isEmpty(errorMsg)) {
                // When the message is empty, the first four stack frames (indices 0 to 3) are
                // joined with no separator and used as the error text.
                StackTraceElement[] stackTrace = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < stackTrace.length; i++) {
                    sb.append(stackTrace[i]);
                    if (i >= 3) {
                        break;
                    }
                }
                errorMsg = sb.toString();
                task.setLast_exec_error(errorMsg);
            }
            //判断重试次数
            if (isMaxRetry(task)) {
                // The limit is reached, so the task is marked MAX_EXEC_NUM, moved to the error
                // list and saved through the task data repository. The method then returns
                // normally and the caller sees no exception.
                ServiceLogs.errLog("TaskManager", e, "超过重试次数:" + msg, task.getTask_group(), task.getTask_type(), task.getBillno());
                //重试次数超限 转异常(301)
                task.setTask_status(TaskConstant.TASK_STATUS.MAX_EXEC_NUM);
                TaskComponentFactory.getTaskRepository().moveTaskToErrorList(task);
                TaskComponentFactory.getTaskDataRepository().save(task);
                return;
            } else {
                //不超限 记录日志
                TaskComponentFactory.getTaskRepository().logError(task, errorMsg);
                // Still under the limit, so the failure is logged and rethrown to signal a retry.
                // A ServiceException is rethrown as it is; any other exception is wrapped as
                // NOT_HANDLE_ERROR with the message as the template argument.
                if (e instanceof ServiceException) {
                    throw (ServiceException) e;
                } else {
                    throw ServiceException.newGroupServiceException(errorGroup, TaskExceptionCode.NOT_HANDLE_ERROR.getCode(), TaskExceptionCode.NOT_HANDLE_ERROR.getMsgTemplate(), new Object[]{errorMsg});
                }
            }
        } else {
            // Ignored failures are marked IGNORE and moved to the error list without being
            // rethrown and without the task data save.
            ServiceLogs.errLog("TaskManager", e, "忽略异常:" + msg, task.getTask_group(), task.getTask_type(), task.getBillno());
            //忽略的异常 状态改为303
            task.setTask_status(TaskConstant.TASK_STATUS.IGNORE);
            TaskComponentFactory.getTaskRepository().moveTaskToErrorList(task);
        }
    }

    /**
     * 判断是否超过重试次数
     *
     * @return true表示超过最大重试次数
     */
    private boolean isMaxRetry(Task task) {
        // The limit is read per enterprise. The current failure counts as an attempt: with max 3,
        // exec_count 2 gives 3 >= 3, so the limit is reached, while exec_count 1 gives 2 < 3, so
        // it is not.
        int max = TaskParam.TASK_PUBLIC.MAX_RETRY_COUNT.getIntVal(task.getEnt_id());
        return task.getExec_count() + 1 >= max;
    }


    /**
     * 同步任务状态
     *
     * @param task
     */
    @Override
    public void syncTaskInfo(Task task) {
        getTaskStatusManager().syncTaskStatus(task);
    }

    /**
     * 保存任务状态
     *
     * @param task
     * @param newStatus
     */
    @Override
    public void saveStat(Task task, int newStatus) {
        // The status manager changes the cache right away; the database write may be deferred.
        getTaskStatusManager().taskStatusChanged(task, newStatus);
    }

    /**
     * 批量发送任务到队列
     *
     * @param listSubTask
     */
    @Override
    public int sendTask(List<Task> listSubTask) {
        // Only null returns 0 without contacting the queue; an empty list is still passed to
        // batchProduct.
        if (listSubTask == null) {
            return 0;
        }
        return TaskComponentFactory.getTaskQueueService().batchProduct(listSubTask);
    }

    /**
     * 保存任务
     *
     * @param task
     */
    @Override
    public Task save(Task task) {
        return TaskComponentFactory.getTaskRepository().save(task);
    }

    /**
     * 删除任务(不做处理,返回0)
     *
     * @param task
     */
    @Override
    public int delete(Task task) {
        // Nothing is removed from storage; callers always get 0.
        return 0;
    }

    /**
     * 批量保存任务
     *
     * @param taskList
     */
    @Override
    public void batchSave(List<Task> taskList) {
        if (taskList == null) {
            return;
        }
        TaskComponentFactory.getTaskRepository().batchSave(taskList);
    }


    /**
     * Nothing needs starting here.
     */
    @Override
    public void start() {

    }

    /**
     * 执行成功后 完成后插入完成标识
     *
     * @param task
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onExecComplete(Task task) {
        //状态为202时不插入完成标识
        if (task.getTask_status() != TaskConstant.TASK_STATUS.ALREADY_EXEC) {
            // Runs in its own transaction, so the completion log is committed whatever happens to
            // the caller's transaction. It is skipped when the status is ALREADY_EXEC.
            TaskComponentFactory.getTaskRepository().insExecCompleteLog(task);
        }
    }

    /**
     * 查询任务是否执行完成, run_mode为2时直接返回false
     *
     * @param task
     */
    @Override
    public boolean taskIsExecCompleted(Task task) {
        // FORCE_RETRY tasks always report not completed, so they run again whatever the repository
        // holds.
        if (task.getRun_mode() == TaskConstant.RUN_MODE.FORCE_RETRY) {
            return false;
        }
        return TaskComponentFactory.getTaskRepository().checkTaskIsExecComplete(task);
    }

    /**
     * 发送单个任务到队列
     *
     * @param task
     */
    @Override
    public void sendTask(Task task) {
        // Unlike the list version, there is no null guard here.
        TaskComponentFactory.getTaskQueueService().product(task);
    }
}
