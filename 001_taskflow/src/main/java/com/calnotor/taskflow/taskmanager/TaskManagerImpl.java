/*
 * Implements TaskManager by passing persistence and queueing to components obtained from
 * TaskComponentFactory, and status work to a TaskStatusManager that is fetched on first use.
 * handleError sorts failures into three outcomes. A ServiceException whose code is at least 100000
 * makes the task quit to the error list. A task whose exec count has reached the configured retry
 * limit also moves to the error list, with its data saved. Any other failure is logged and
 * rethrown, so the caller sees it and can retry.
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

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("defaultTaskManager")
public class TaskManagerImpl implements TaskManager {

	/**
	 * Filled lazily by getTaskStatusManager instead of being injected; read it only through that
	 * method.
	 */
	TaskStatusManager taskStatusManager;

	private TaskStatusManager getTaskStatusManager() {
		if (taskStatusManager == null)
			taskStatusManager = TaskComponentFactory.getTaskStatusManager();
		return taskStatusManager;
	}

	@Override
	public void handleError(Task task, Exception e) {
        String msg = "taskgroup:[{0}],tasktype:[{1}],taskbillno:[{2}]";
        ServiceLogs.errLog("TaskManager", e, msg, task.getTask_group(),task.getTask_type(),task.getBillno());
        if (e instanceof ServiceException se) {
            // Codes of 100000 and above mean the failure should not be retried: code 100001 quits
            // here, while code 500 falls through to the retry-limit check.
            if (Long.valueOf(se.getErrorCode()) >= 100000L) {//忽略异常，无需重发
                ServiceLogs.errLog("TaskManager", e, "忽略异常:" + msg, task.getTask_group(),task.getTask_type(),task.getBillno());
                task.setTask_status(TaskConstant.TASK_STATUS.QUIT);
                TaskComponentFactory.getTaskRepository().logError(task, e.getMessage());
                TaskComponentFactory.getTaskRepository().moveTaskToErrorList(task);
                return;
            }
        }
        String errorMsg = e.getMessage();
        // With no message, the text is built from the first four stack frames (indices 0 to 3,
        // joined with no separator). An empty stack trace leaves the message empty.
        if (StringUtils.isEmpty(errorMsg)) {
            // 无错误信息时取前几行堆栈
            StackTraceElement[] stackTrace = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stackTrace.length; i++) {
                sb.append(stackTrace[i]);
                if (i >= 3)
                    break;
            }
            errorMsg = sb.toString();
        }
        // Stops retrying once exec_count has reached the limit: with a limit of 5, a task whose
        // count is 5 gets MAX_EXEC_NUM and leaves the retry path.
        if (isMaxRetry(task)) {
            ServiceLogs.errLog("TaskManager", e, "超过重试次数:" + msg, task.getTask_group(),task.getTask_type(),task.getBillno());
            task.setTask_status(TaskConstant.TASK_STATUS.MAX_EXEC_NUM);
            TaskComponentFactory.getTaskRepository().logError(task, errorMsg);
            TaskComponentFactory.getTaskRepository().moveTaskToErrorList(task);
            TaskComponentFactory.getTaskDataRepository().save(task);
            return;
        }
        // The error is logged before rethrowing, so the failure is recorded even though the
        // exception propagates. A ServiceException keeps its own code; anything else is wrapped as
        // NOT_HANDLE_ERROR with the derived message.
        TaskComponentFactory.getTaskRepository().logError(task, errorMsg);
        if (e instanceof ServiceException) {
            throw (ServiceException) e;
        } else
            throw new ServiceException(TaskExceptionCode.NOT_HANDLE_ERROR.getCode(), TaskExceptionCode.NOT_HANDLE_ERROR.getMsgTemplate(), errorMsg);
    }

	/**
	 * @return boolean
	 * @Description: 判断超过最大重试次数
	 * @param: task
	 */
	private boolean isMaxRetry(Task task) {
		// The limit is read per enterprise id, so different tenants can allow different retry
		// counts.
		int max = TaskParam.TASK_PUBLIC.MAX_RETRY_COUNT.getIntVal(task.getEnt_id());
		if (task.getExec_count() >= max)
			return true;
		return false;
	}

	@Override
	public void syncTaskInfo(Task task) {
		getTaskStatusManager().syncTaskStatus(task);
	}

	@Override
	public void saveStat(Task task, int newStatus) {
		// Delegates to taskStatusChanged, which updates memory and cache immediately and writes
		// the database now or through the async queue.
		getTaskStatusManager().taskStatusChanged(task, newStatus);
	}

	@Override
	public int sendTask(List<Task> listSubTask) {
		// Returns whatever count batchProduct reports for the queued subtasks.
		return TaskComponentFactory.getTaskQueueService().batchProduct(listSubTask);
	}
	
	@Override
	public Task save(Task task) {
		return TaskComponentFactory.getTaskRepository().save(task);
	}

	@Override
	public int delete(Task task) {
		return 0;
	}
	
	@Override
	public void batchSave(List<Task> taskList) {
		 TaskComponentFactory.getTaskRepository().batchSave(taskList);
	}

	@Override
	public void start() {
	}
	
	/**
	 * Runs in its own transaction when called through the Spring proxy, so the completion log
	 * commits independently of the caller. Tasks already in ALREADY_EXEC are skipped.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void onExecComplete(Task task) {
		if(task.getTask_status() != TaskConstant.TASK_STATUS.ALREADY_EXEC)
			TaskComponentFactory.getTaskRepository().insExecCompleteLog(task);
	}

	@Override
	public boolean taskIsExecCompleted(Task task) {
		// Uses the same repository check that TaskStatusManagerImpl.checkThisTaskStatus relies on
		// to decide whether a task without subtasks is done.
		return TaskComponentFactory.getTaskRepository().checkTaskIsExecComplete(task);
	}

	@Override
	public void sendTask(Task task) {
		TaskComponentFactory.getTaskQueueService().product(task);
	}
}
