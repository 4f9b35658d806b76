/*
 * Keeps each task's status in three places: the Task object, a cache entry, and the database
 * through TaskRepository. taskStatusChanged sets the first two at once and publishes an event. The
 * event is written either immediately or through a queue. A background thread, started in the
 * constructor, drains that queue every 10 seconds, keeps only the newest event per bill number,
 * and requeues failures. refreshTaskStatus first syncs the task from the cache or the database,
 * then acts on its status. Tasks not started after a timeout are re-sent to their worker. Running
 * or waiting tasks are checked against MAX_CHECK_COUNT before going to the error list, and stopped
 * tasks are completed.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.ocp.common.distributedLock.DLock;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.TaskConstant;
import com.calnotor.taskflow.entity.InterTaskStatus;
import com.calnotor.taskflow.entity.SubTaskStatusInfo;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.entity.TaskErrorInfo;
import com.calnotor.taskflow.exception.TaskExceptionCode;
import com.calnotor.taskflow.param.TaskParam;
import com.calnotor.taskflow.repository.TaskRepository;
import com.calnotor.taskflow.taskdata.TaskDataQuery;
import com.calnotor.taskflow.work.TaskWorkerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("defaultTaskStatusManager")
public class TaskStatusManagerImpl implements TaskStatusManager, DisposableBean {
	//任务状态变化事件
	LinkedBlockingQueue<TaskStatusChangeEvent> taskStatusChangedEvents = new LinkedBlockingQueue<>();
	/**
	 * Log category passed to each ServiceLogs call in this class.
	 */
	public static String logtype = "TaskStatusManager";

	@Autowired
	TaskRepository taskRepo;
	TaskWorkerFactory taskWorkerFactory;
	TaskDataQuery taskDataQuery;
	
	public TaskRepository getTaskRepo() {
		return taskRepo;
	}

	@Override
	public void taskStatusChanged(Task task, int newStatus) {
		// Captured before the overwrite below, so the event can hand the prior status to
		// updateTask.
		int oldStatus = task.getTask_status();
		// 等待子任务完成(99)且无子任务时直接转为全部完成(200)
		if (newStatus == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE && task.getTot_subtask_num() == 0)
			newStatus = TaskConstant.TASK_STATUS.ALL_COMPLETE;
		//更新内存状态
		task.setTask_status(newStatus);
		//更新缓冲状态
		setValToCached(task.getStatusKey(), task.getStatusValue());
		//更新数据库状态
		TaskStatusChangeEvent event = new TaskStatusChangeEvent(task, oldStatus);
		// The cache is already updated at this point, so readers see the new status even if the
		// database write is deferred to the queue.
		publishEvent(event);
	}

	/**
	 * updateTask is called through the manager the factory returns rather than on this. Spring's
	 * transactional proxy is skipped on self-calls, so this routing is what lets REQUIRES_NEW
	 * apply when that manager is the proxied bean.
	 */
	private TaskStatusManager getTaskStatusManager() {
		return TaskComponentFactory.getTaskStatusManager();
	}

	private TaskWorkerFactory getTaskWorkerFactory() {
		return TaskComponentFactory.getTaskWorkerFactory();
	}

	private TaskDataQuery getTaskDataQuery() {
		return TaskComponentFactory.getTaskDataQuery();
	}

	/**
	 * A failed immediate write is logged and queued for the background thread rather than
	 * propagated, so the caller carries on with memory and cache already updated.
	 */
	public void publishEvent(TaskStatusChangeEvent event) {
		if (event.isSaveImmediately()) {
			//立即更新
			try {
				getTaskStatusManager().updateTask(event.getTask(), event.getOldStatus());
			} catch (Exception e) {
				//如果更新出错，放入内存队列中,异步更新
				ServiceLogs.errLog(logtype, e, "更新task[{0}]状态时错误,放入缓冲队列", event.getTask().getBillno());
				taskStatusChangedEvents.add(event);
			}

		} else
			//放入内存队列中,异步更新
			taskStatusChangedEvents.add(event);

	}

	//构造函数
	public TaskStatusManagerImpl() {
		// The handler thread starts during construction, before injection, and the first drain
		// finds an empty queue.
		start();
	}

	/**
	 * Volatile so that the flag set by destroy on the container thread is seen by the handler
	 * loop.
	 */
	volatile boolean ibExit = false;
	Thread taskStatusChangedHandleThread = null;

	private void start() {
		taskStatusChangedHandleThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Exceptions inside each round are caught in the loop; only an interrupt during
				// the sleep ends the thread.
				try {
					doHandleTaskStatusChanged();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, "taskStatusChangedHandle");

		taskStatusChangedHandleThread.start();
	}

	//销毁时结束状态处理线程
	@Override
	public void destroy() {
		// The loop reads the flag only after its 10-second sleep, and it does not drain events
		// still queued at that moment.
		ibExit = true;
	}

	@Override
	@DLock(key = "#args[0].getLockKey()")//加锁
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void refreshTaskStatus(Task task) {
		// The task is synced from the cache or database first, so the branch below acts on the
		// latest status, which may be STOP if the parent task stopped. Statuses outside these four
		// branches do nothing.
		task = syncTaskStatus(task);
		if (task.isNotStart()) {
			handleNotStartTaskStatus(task);
		} else if (task.isExecing()) {
			handleExecingTaskStatus(task);
		} else if (task.isWaitSubComplete()) {
			handleWaitSubCompleteTaskStatus(task);
		} else if (task.isStoped())
			handleStopTaskStatus(task);

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void refreshTaskError(Task task, String errMsg){
		// Each call adds one to exec_count. Once the count exceeds MAX_CHECK_COUNT the task goes
		// to the error list: with a limit of 3, the call that raises the count from 3 to 4 moves
		// it.
		int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
		task.setExec_count(task.getExec_count() + 1);
		task.setLast_exec_error(errMsg);
		task.setLast_exec_date(System.currentTimeMillis());

		if (task.getExec_count() > needCheckCount) {//将任务移到error队列
			getTaskRepo().clearTaskErrorLog(task);
			getTaskRepo().moveTaskToErrorList(task);
		} else {//更新任务状态
			String uptCols = "exec_count,last_exec_error,last_exec_date";
			getTaskRepo().updateTask(task, uptCols);
		}

	}

	/**
	 * @Description 处理任务停止的状态：直接完成任务
	 * @Param [task]
	 * @return void
	 */
	private void handleStopTaskStatus(Task task) {
		//更新任务本身为终结态
		onAllComplete(task);
		
	}
	
	/**
	 * @Description 等待子任务结束:统计子任务状态，全部完成转移至成功列表
	 * 任务状态：WAIT_SUB_COMPLETE
	 * @Param [task]
	 * @return void
	 */
	private void handleWaitSubCompleteTaskStatus(Task task) {
		if (task.isWaitSubComplete()) { //等待子任务
			checkSubTaskStatus(task);
		}
	}
	
	private void doMoveToErrorList(Task task) {
		getTaskRepo().moveTaskToErrorList(task);
	}
	
	private void doUpdateSubtaskStatus(Task task) {
		// Only these three columns are written, leaving task_status and other fields as stored.
		String uptCols = "success_subtask_num,error_subtask_num,exec_count";
		// 只更新成功子任务数量、失败子任务数量和检查次数
		getTaskRepo().updateTask(task, uptCols);
	}
	/**
	 * @Description 统计子任务的状态
	 * 
	 * @Param [task]
	 * @return void
	 */
	private void checkSubTaskStatus(Task task) {
		int checkCount = task.getExec_count();
		int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
		// The queried counts are attached to the task first, so the completion test and the later
		// column update use fresh figures.
		SubTaskStatusInfo subTaskInfo = getTaskRepo().querySubTaskStatus(task.getEnt_id(), task.getBillno());
		task.setSubTaskStatusInfo(subTaskInfo);
		// With a limit of 5, a check count of 5 and unfinished subtasks moves the task to the
		// error list; a count of 2 is stored as 3 together with the subtask counts.
		if (task.isAllSubCompleted()) {
			//子任务全部完成
			onAllComplete(task);
		} else if (checkCount >= needCheckCount){
			// 检查次数到了最大值仍未全部完成,移到错误队列
			doMoveToErrorList(task);
		} else {
			task.setExec_count(checkCount + 1);
			doUpdateSubtaskStatus(task);
		}

	}
	
	
	/**
	 * 任务状态：EXECING
	 * @param task
	 */
	private void handleExecingTaskStatus(Task task) {
		// Tasks with subtasks are judged by their children; others by their own completion record.
		if (task.hasSub()) {
			//有子任务情况下，检查子任务状态
			checkSubTaskStatus(task);
		}else {
			//无子任务情况下，检查本任务执行情况
			checkThisTaskStatus(task);
		}
		
	}
	
	/**
	 * @Description 检查本任务执行情况，未完成时记录错误信息
	 * @Param [task]
	 * @return void
	 */
	private void checkThisTaskStatus(Task task) {
		//检查任务执行是否成功
		if (getTaskRepo().checkTaskIsExecComplete(task)) {
			//任务执行完成
			onAllComplete(task);
		} else {// 如果检查到任务执行失败
			TaskErrorInfo errorInfo = getTaskRepo().queryTaskErrorInfo(task.getPh_key());
			// When the repository has logged errors, their count replaces exec_count; otherwise
			// exec_count just advances. Four logged errors set it to 4; none logged turns 2 into
			// 3.
			if (errorInfo.getErrorCount() == 0)
				task.setExec_count(task.getExec_count() + 1);
			else
				task.setExec_count(errorInfo.getErrorCount());
			task.setLast_exec_date(errorInfo.getLastExecDate());
			task.setLast_exec_error(errorInfo.getLastExecError());
			
			String uptCols = "exec_count,last_exec_date,last_exec_error";
			int checkCount = task.getExec_count();
			int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
			if (checkCount >= needCheckCount) {
				doMoveToErrorList(task);
			} else {
				// 更新执行次数及错误信息
				getTaskRepo().updateTask(task, uptCols);	
			}
		}
	}
	
	/**
	 * @Description 处理未开始状态的任务：自动重发任务
	 * @Param [task]
	 * @return void
	 */
	private void handleNotStartTaskStatus(Task task) {// 超过启动超时时间，自动重启
		// 判断是否超过启动超时时间
		try {
			Date startDate = task.getPh_timestamp();// 这里取插入时间来判断
			Date now = new Date();
			int startTimeout = TaskParam.TASK_PUBLIC.START_TIMEOUT_MINS.getIntVal(task.getEnt_id());
			// Whole minutes since insertion, rounded down: 125 seconds gives 2, so a 5-minute
			// timeout leaves the task untouched.
			long thisMins = (now.getTime() - startDate.getTime()) / 1000 / 60;
			if (thisMins >= startTimeout) {
				// 获取启动数据,可能为空,
				try{
					// Missing data is reported as GET_TASKDATA_ERROR. ServiceExceptions pass
					// through unchanged; any other failure is converted into that code with its
					// message.
					Object data = getTaskDataQuery().getTaskData(task);
					if (data == null) {
						TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(),"未知原因");
						return;
					} else
						task.setData(data);
				}catch(ServiceException e){
					throw e;
				} catch(Exception e) {
					TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(),e.getMessage());
					return;
				}
				// The worker for the task's group and type receives the task again only when data
				// was loaded.
				if (task.getData() != null)// 有数据时才重发
					getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type()).receiveTask(task);
			}

		} catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			ServiceLogs.errLog(logtype, e, "重启启动[{0}]任务时错误,错误信息[{1}]", task.getBillno(), e.getMessage());
			TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(), e.getMessage());
		}
		
	}
	
	
	/**
	 * @Description 从缓存和db同步状态
	 *  
	 * @Param [task]
	 * @return Task
	 */
	@Override
	public Task syncTaskStatus(Task task) {
		// The cache holds a combined status string per task and one for its parent; both are null
		// on a miss.
		String statusVal = getValFromCached(task.getStatusKey());// 从缓存中获取组合状态
		String parentStatusVal = getValFromCached(task.getParentStatusKey());// 从缓存中获取父状态

		if (statusVal != null) {
			// 比较状态
			if (parentStatusVal != null) {
				InterTaskStatus parentStatus = task.convertToTaskStatus(parentStatusVal);
				// A stopped parent forces the child to STOP through taskStatusChanged, skipping
				// the task's own cached value.
				if (parentStatus.getTask_status() == TaskConstant.TASK_STATUS.STOP) {
					// 父亲任务停止，子任务也要停止
					taskStatusChanged(task, TaskConstant.TASK_STATUS.STOP);
					return task;
				}
			}
			int oldStatus = task.getTask_status();// 记录状态
			boolean ibStatusChanged = task.setStatusValue(statusVal);
			if (ibStatusChanged) { // 状态变更
				int newStatus = task.getTask_status();// 记录状态
				// setStatusValue has already applied the cached status, so the old status is put
				// back first. This lets taskStatusChanged record the real transition and publish
				// it.
				task.setTask_status(oldStatus);
				taskStatusChanged(task, newStatus);
			}

		} else {
			// TODO:从职责上讲，这个查询这里不应该出现的，但是
			// 作为异常容错的补救逻辑，这里放在这里
			Task exTask = taskRepo.findTaskById(task.getEnt_id(), task.getPh_key());
			if (exTask != null) {

				task.setStatusValue(exTask.getStatusValue());
				setValToCached(task.getStatusKey(), task.getStatusValue());
			}
		}

		return task;
	}
	
	/**
	 * 处理状态变更异步事件
	 * 
	 */
	protected void doHandleTaskStatusChanged() throws InterruptedException {
		// do-while, so at least one round runs even if destroy came first; each round processes
		// one drained batch, then sleeps 10 seconds.
		do {
			try {
				List<TaskStatusChangeEvent> events = getTaskStatusChangedEvents();
				changeStatus(events);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Thread.sleep(10 * 1000);
		} while (ibExit == false);
	}

	private void changeStatus(List<TaskStatusChangeEvent> events) {
		long time = System.currentTimeMillis();
		ServiceLogs.truedebuglog(logtype, "获取到[{0}]条状态变更", 0, events.size());
		//合并相同的任务，所有状态都会放入内存，所以需要按时间顺序放入最新的对象
		HashMap<String, TaskStatusChangeEvent> billMap = new HashMap<String, TaskStatusChangeEvent>();
		// Keeps one event per bill number, the one with the greater timestamp. With equal
		// timestamps the first one drained wins: events at 100 and 90 keep 100.
		for (TaskStatusChangeEvent event: events) {
			String key = event.getTask().getBillno();
			TaskStatusChangeEvent oldEvent = billMap.get(key);
			if(oldEvent != null  &&  oldEvent.getTimestamp() >= event.getTimestamp())
				continue;
			billMap.put(key, event);
		}
		ServiceLogs.truedebuglog(logtype, "合并后还有[{0}]条状态变更", time, billMap.size());
		int errorNum = 0;
		// updateTask logs and rethrows, so a failed event is counted and requeued, then retried
		// after the next sleep.
		for (TaskStatusChangeEvent event : billMap.values()) {
			try {
				getTaskStatusManager().updateTask(event.getTask(), event.getOldStatus());
			}catch (Exception e) {
				errorNum++;
				//更新失败则放回队列,下一轮再更新
				taskStatusChangedEvents.add(event);
			}
			
		}
		ServiceLogs.truedebuglog(logtype, "处理[{0}]条状态变更,失败[{1}]条", time, billMap.size(), errorNum);
	}

	/*
	 * 做完整的删除和插入
	 *
	 * @param task
	 */
	@Transactional
	public void onAllComplete(Task task) {
		// The task is moved to success and its error log cleared before the worker's onComplete
		// hook runs.
		getTaskRepo().moveTaskToSuccess(task);
		getTaskRepo().clearTaskErrorLog(task);
		TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type())
				.onComplete(task);

	}

	@Transactional
	public void onWaitSubComplete(Task task) {
		getTaskRepo().moveTaskToWaitSub(task);
		getTaskRepo().clearTaskErrorLog(task);
	}
	
	@Transactional
	public void updateToDb(Task task){
		String uptCols = "task_status";
		// Extra columns named by the execution result are appended: "a,b" gives "task_status,a,b".
		if (task.getExecReturn() != null && task.getExecReturn().getNeedUpdateCols() !=null)
			uptCols += ("," + task.getExecReturn().getNeedUpdateCols());
		getTaskRepo().updateTask(task, uptCols);
	}


	private List<TaskStatusChangeEvent> getTaskStatusChangedEvents() {
		// At most 10000 events per round; any remainder waits for the next round.
		List<TaskStatusChangeEvent> events = new ArrayList<>(10000);
		taskStatusChangedEvents.drainTo(events, 10000);
		return events;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateTask(Task task, int oldStatus) {
		try {
			// WAIT_SUB_COMPLETE and ALL_COMPLETE move the task between lists; any other status
			// only writes columns.
			if (task.getTask_status() == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE) { // 等待子任务完成
				onWaitSubComplete(task);
			} else if (task.getTask_status() == TaskConstant.TASK_STATUS.ALL_COMPLETE) { // 全部完成
				onAllComplete(task);
			}  else {
				updateToDb(task);
			}
		} catch (Exception e) {
			ServiceLogs.errLog(logtype, e, "更新任务[{0}]状态失败", task.getBillno());
			throw e;
		}
	}

	// ///////////////////////////////////////
	// ////////////缓冲操作//////////////
	// ///////////////////////////////////////

	private String getValFromCached(String key) {
		Object obj = CacheUtils.getCacheUtils().getData(key);
		if (obj != null)
			return obj.toString();

		return null;
	}
	
	private void setValToCached(String key, String val, int mins) {
		// The minutes are multiplied by 60 before putData; the two-argument form passes 24*60
		// minutes, which is one day.
		CacheUtils.getCacheUtils().putData(key, val, mins*60);
	}

	private void setValToCached(String key, String val) {
		setValToCached(key, val, 24*60);
	}

	@Override
	public void faildown(Task task, int errStatus) {
		// The status is set on the object before the move so the repository sees the error status;
		// the cache entry is not updated.
		task.setTask_status(errStatus);
		getTaskRepo().moveTaskToErrorList(task);
	}

	@Override
	public void clearCachedStatus(Task task) {
		// Only the task's own status key is removed; the parent key it reads in syncTaskStatus is
		// left alone.
		CacheUtils.getCacheUtils().deleteData(task.getStatusKey());
		
	}

	@Override
	public void stop(Task task) {
		//更新所有子任务为停止状态
		getTaskRepo().updateSubTaskStatus(task.getBillno(), TaskConstant.TASK_STATUS.STOP);
		List<Task> listSubTask = getTaskRepo().querySubTaskNotLast(task.getBillno());
		for(Task subTask:listSubTask) {
			subTask.setTask_status(TaskConstant.TASK_STATUS.STOP);
			setValToCached(subTask.getStatusKey(), subTask.getStatusValue());
		}
	}

}
