/*
 * Keeps each task's status in a cache and writes it to the database either at once or through a
 * background thread. That thread drains a queue of change events about every ten seconds and keeps
 * the newest event per billno. taskStatusChanged is the entry point for a change: it caches the
 * new status and publishes an event, and updateTask then chooses between the wait-for-subtasks
 * move, completion, and a plain column update. refreshTaskStatus is the periodic check. It first
 * reconciles the cached and stored status, then, by state, restarts tasks that never started,
 * counts checks on running tasks or tasks waiting on subtasks until they complete or go to the
 * error list, and completes stopped tasks. The constructor starts the thread, and destroy only
 * raises the exit flag.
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
import org.springframework.util.StringUtils;

/**
 * 任务状态管理器的默认实现
 */
@Component("defaultTaskStatusManager")
public class TaskStatusManagerImpl implements TaskStatusManager, DisposableBean {
    public static String logtype = "TaskStatusManager";
    /**
     * Unbounded queue. publishEvent and changeStatus add to it, and only the background thread
     * takes from it, through drainTo.
     */
    LinkedBlockingQueue<TaskStatusChangeEvent> taskStatusChangedEvents = new LinkedBlockingQueue<TaskStatusChangeEvent>();
    @Autowired
    TaskRepository taskRepo;

    /**
     * Volatile so that the handler thread sees the flag set by destroy on another thread.
     */
    volatile boolean ibExit = false;
    Thread taskStatusChangedHandleThread = null;

    /**
     * Each instance starts its own handler thread here, before Spring injects taskRepo.
     */
    public TaskStatusManagerImpl() {
        //启动状态处理线程
        start();
    }

    public TaskRepository getTaskRepo() {
        return taskRepo;
    }

    @Override
    public void taskStatusChanged(Task task, int newStatus) {
        // The old status is captured before it is overwritten, so the event can carry it to
        // updateTask.
        int oldStatus = task.getTask_status();
        //如果子任务数为0,则状态直接从99变为200
        if (newStatus == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE && task.getTot_subtask_num() == 0) {
            // With no subtasks there is nothing to wait for, so updateTask later takes the
            // completion branch instead of the wait-sub move.
            newStatus = TaskConstant.TASK_STATUS.ALL_COMPLETE;
        }
        task.setTask_status(newStatus);
        //立即更新修改缓存中的状态
        setValToCached(task.getStatusKey(), task.getStatusValue());

        // The event holds a reference to this same task object, so later changes to the task are
        // visible when the event is processed.
        TaskStatusChangeEvent event = new TaskStatusChangeEvent(task, oldStatus);
        publishEvent(event);
    }

    private TaskStatusManager getTaskStatusManager() {
        // publishEvent and changeStatus call updateTask on the instance from the factory rather
        // than on this.
        return TaskComponentFactory.getTaskStatusManager();
    }

    private TaskWorkerFactory getTaskWorkerFactory() {
        return TaskComponentFactory.getTaskWorkerFactory();
    }

    private TaskDataQuery getTaskDataQuery() {
        return TaskComponentFactory.getTaskDataQuery();
    }

    public void publishEvent(TaskStatusChangeEvent event) {
        // On an immediate save, a failure is logged and queued instead of being thrown, so the
        // caller of taskStatusChanged never sees it and the cached status still reaches the
        // database later.
        if (event.isSaveImmediately()) {
            try {
                //立即更新状态
                getTaskStatusManager().updateTask(event.getTask(), event.getOldStatus());
            } catch (Exception e) {
                ServiceLogs.errLog(logtype, e, "更新task[{0}]状态时错误,放入缓冲队列", event.getTask().getBillno());
                //更新失败则放入队列,以保证缓存中的状态能最终更新到数据库
                taskStatusChangedEvents.add(event);
            }
        } else {
            // Deferred events are written by the background thread on its next pass, which comes
            // about every ten seconds.
            taskStatusChangedEvents.add(event);
        }
    }

    private void start() {
        //启动状态变更处理线程
        taskStatusChangedHandleThread = new Thread(new Runnable() {
            @Override
            public void run() {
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
        // The thread is not interrupted. It leaves the loop only after its current sleep ends and
        // the flag is checked, so this can take up to ten seconds.
        ibExit = true;
    }

    /**
     * 刷新任务状态
     * 主要步骤为:
     * 1.)同步任务状态
     * 1.1.)同步缓存与数据库中的任务状态
     * 1.2.)并触发状态处理
     * 2.)根据状态,处理任务:
     * 2.1.)等待执行,则检查执行的时间差:如果超过启动超时时间则重新加载数据交给worker执行
     * 2.2.)任务执行中,则检查子任务状态或者检查自身执行情况
     * 2.3.)等待子任务完成,则检查子任务状态
     * 2.4.)任务已停止,则调用onAllComplete
     *
     * @param task
     */
    @DLock(key = "#args[0].getLockKey()")
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void refreshTaskStatus(Task task) {
        //同步状态
        task = syncTaskStatus(task);
        //处理状态
        if (task.isNotStart()) {
            // The task here is the one returned by syncTaskStatus, whose status may have been
            // replaced from the cache or the database. Only one branch runs, and a status matching
            // none of the four checks causes no action.
            handleNotStartTaskStatus(task);
        } else if (task.isExecing()) {
            handleExecingTaskStatus(task);
        } else if (task.isWaitSubComplete()) {
            handleWaitSubCompleteTaskStatus(task);
        } else if (task.isStoped()) {
            handleStopTaskStatus(task);
        }
    }

    /**
     * 刷新任务状态错误计数
     *
     * @param task
     * @param errMsg
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void refreshTaskError(Task task, String errMsg) {
        // The limit is read per enterprise. The count is increased before the comparison: with a
        // limit of 5, exec_count 5 becomes 6, and 6 > 5 sends the task to the error list.
        int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
        task.setExec_count(task.getExec_count() + 1);
        task.setLast_exec_error(errMsg);
        task.setLast_exec_date(System.currentTimeMillis());
        if (task.getExec_count() > needCheckCount) {
            //如果超过最大检查次数则转为异常
            onOverMaxCheckTimes(task);
        } else {
            //只更新执行次数和错误信息
            String uptCols = "last_exec_date,exec_count,last_exec_error";
            // Only these three columns are written, so the status and other fields in the database
            // are left as they are.
            getTaskRepo().updateTask(task, uptCols);
        }
    }

    /**
     * 处理停止的任务
     *
     * @param task
     */
    private void handleStopTaskStatus(Task task) {
        //调用onComplete 让任务完成最后的工作
        onAllComplete(task);
    }

    /**
     * 处理待子任务完成的状态
     *
     * @param task
     */
    private void handleWaitSubCompleteTaskStatus(Task task) {
        // This repeats the dispatch condition, so a call for a task in any other state does
        // nothing.
        if (task.isWaitSubComplete()) {
            checkSubTaskStatus(task);
        }
    }

    /**
     * 将任务移到异常列表
     */
    private void doMoveToErrorList(Task task) {
        getTaskRepo().moveTaskToErrorList(task);
    }

    /**
     * 更新子任务状态
     *
     * @param task
     */
    private void doUpdateSubtaskStatus(Task task) {
        //只更新子任务个数
        String uptCols = "success_subtask_num,error_subtask_num,exec_count";
        // exec_count is included because checkSubTaskStatus increases it just before this write.
        getTaskRepo().updateTask(task, uptCols);
    }


    /**
     * 检查待完成的子任务状态
     *
     * @param task
     */
    private void checkSubTaskStatus(Task task) {
        // This is the count before this round's increment. With a limit of 10, a count of 9 with
        // unfinished subtasks is raised to 10 and saved; on the next round 10 >= 10 sends the task
        // to the error list.
        int checkCount = task.getExec_count();
        int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
        SubTaskStatusInfo subTaskInfo = getTaskRepo().querySubTaskStatus(task.getEnt_id(), task.getBillno());
        // The subtask counts are attached to the task so that isAllSubCompleted can evaluate them.
        task.setSubTaskStatusInfo(subTaskInfo);
        // Completion is checked before the limit, so a task that has reached its check limit still
        // completes if all of its subtasks are done.
        if (task.isAllSubCompleted()) {
            //所有子任務都完成了，则父任务改为200，并完成
            task.setTask_status(TaskConstant.TASK_STATUS.ALL_COMPLETE);
            onAllComplete(task);
        } else if (checkCount >= needCheckCount) {
            //如果超过最大检查次数则转为异常
            onOverMaxCheckTimes(task);
        } else {
            //只更新子任务个数
            task.setExec_count(checkCount + 1);
            doUpdateSubtaskStatus(task);
        }
    }

    /**
     * 任务执行中,则判断执行情况
     * <p>
     * 任务执行中分两种情况：有子任务和无子任务
     * 有子任务时调用checkSubTaskStatus，处理方式和等待子任务完成的类似
     * 无子任务时调用checkThisTaskStatus，检查checkTaskIsExecComplete，
     * 如果已完成，则调用onComplete，让任务完成最后的工作，即移到历史表+任务完成后处理
     * 如果未完成，则检查是否超时或超过最大检查次数，超过则转异常
     * 如果不超过最大检查次数，则只更新检查次数
     *
     * @param task
     */
    private void handleExecingTaskStatus(Task task) {
        if (task.hasSub()) {
            //如果有子任务则取查询子任务的执行情况
            checkSubTaskStatus(task);
        } else {
            //没有子任务则查询自己的执行情况
            checkThisTaskStatus(task);
        }
    }

    /**
     * 任务超时
     *
     * @param task
     */
    private void onOvertime(Task task) {
        //执行超时了，则转异常(304)
        task.setTask_status(TaskConstant.TASK_STATUS.OVER_TIME);
        // An error code that is already recorded is kept; the timeout code and text are filled in
        // only when it is empty.
        if (StringUtils.isEmpty(task.getLast_exec_errorCode())) {
            task.setLast_exec_errorCode(String.valueOf(TaskConstant.TASK_STATUS.OVER_TIME));
            task.setLast_exec_error("任务超时");
            task.setLast_exec_errorGroup("unknown");
        }
        doMoveToErrorList(task);
    }

    /**
     * 超过最大检查次数,则转异常
     *
     * @param task
     */
    private void onOverMaxCheckTimes(Task task) {
        //如果超过最大检查次数则转为异常(301)
        task.setTask_status(TaskConstant.TASK_STATUS.MAX_EXEC_NUM);
        // As in onOvertime, an existing error code is kept and defaults are filled in only when it
        // is empty.
        if (StringUtils.isEmpty(task.getLast_exec_errorCode())) {
            task.setLast_exec_errorCode(String.valueOf(TaskConstant.TASK_STATUS.MAX_EXEC_NUM));
            task.setLast_exec_error("超过重试次数");
            task.setLast_exec_errorGroup("unknown");
        }
        doMoveToErrorList(task);
    }

    /**
     * 检查没有子任务的任务执行情况
     *
     * @param task
     */
    private void checkThisTaskStatus(Task task) {
        //检查是否完成
        if (getTaskRepo().checkTaskIsExecComplete(task)) {
            //调用onComplete 让任务完成最后的工作
            task.setTask_status(TaskConstant.TASK_STATUS.ALL_COMPLETE);
            onAllComplete(task);
        } else {
            // The error record is looked up by ph_key. The cutoff below is now minus
            // TASK_TIMEOUT_HOURS in milliseconds: with 2 hours, the cutoff is now minus 7,200,000,
            // so a last execution 3 hours ago counts as overtime.
            TaskErrorInfo errorInfo = getTaskRepo().queryTaskErrorInfo(task.getPh_key());
            //查询异常记录获取上次执行时间
            long thisTime = new Date().getTime() - TaskParam.TASK_PUBLIC.TASK_TIMEOUT_HOURS.getIntVal(task.getEnt_id()) * 60 * 60 * 1000;
            //有异常记录且执行超时了，则转异常
            if (errorInfo.getErrorCount() > 0 && thisTime >= errorInfo.getLastExecDate()) {
                // Overtime applies only when an error record exists (count > 0) and its last
                // execution is at or before the cutoff.
                onOvertime(task);
                return;
            }
            // Without errors the local check counter goes up by one. With errors the repository's
            // error count replaces it, so the limit is then measured against failures rather than
            // checks.
            if (errorInfo.getErrorCount() == 0) {
                //如果错误次数为0，则检查次数+1
                task.setExec_count(task.getExec_count() + 1);
            } else {
                //如果错误次数为非0,则取异常记录表的错误次数
                task.setExec_count(errorInfo.getErrorCount());
            }
            // The last-error fields are copied from the error record even when its count is 0.
            task.setLast_exec_date(errorInfo.getLastExecDate());
            task.setLast_exec_error(errorInfo.getLastExecError());
            task.setLast_exec_errorGroup(errorInfo.getLast_exec_errorGroup());
            task.setLast_exec_errorCode(errorInfo.getLast_exec_errorCode());
            //还没完成
            String uptCols = "exec_count,last_exec_date,last_exec_error,last_exec_errorCode,last_exec_errorGroup";
            int checkCount = task.getExec_count();
            int needCheckCount = TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(task.getEnt_id());
            // Uses >= in the same way as checkSubTaskStatus, unlike the > used in
            // refreshTaskError.
            if (checkCount >= needCheckCount) {
                //如果超过最大检查次数则转为异常
                onOverMaxCheckTimes(task);
            } else {
                //只更新执行次数和错误信息
                getTaskRepo().updateTask(task, uptCols);
            }
        }
    }

    /**
     * 处理未开始的任务:
     * 超过启动超时时间后,重新加载任务数据并交给对应的worker处理,
     * 加载不到数据时抛出异常
     *
     * @param task
     */
    private void handleNotStartTaskStatus(Task task) {
        try {
            Date startDate = task.getPh_timestamp();
            Date now = new Date();
            int startTimeout = TaskParam.TASK_PUBLIC.START_TIMEOUT_MINS.getIntVal(task.getEnt_id());
            // Elapsed whole minutes since ph_timestamp, truncated: 14 min 59 s gives 14. Tasks
            // under START_TIMEOUT_MINS are left alone this round.
            long thisMins = (now.getTime() - startDate.getTime()) / 1000 / 60;
            //启动超时时间之内的任务不处理
            if (thisMins >= startTimeout) {
                //从数据中加载数据
                try {
                    // A ServiceException from the loader passes through unchanged. Any other
                    // exception, or a null result, becomes GET_TASKDATA_ERROR carrying the message
                    // or the fixed reason.
                    Object data = getTaskDataQuery().getTaskData(task);
                    if (data != null) {
                        task.setData(data);
                    } else {
                        //数据从数据库中查询不到时则抛出异常
                        TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(), "未知原因");
                        return;
                    }
                } catch (ServiceException e) {
                    throw e;
                } catch (Exception e) {
                    TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(), e.getMessage());
                    return;
                }
                if (task.getData() != null) {
                    // The worker is chosen by task group and type and receives the task with its
                    // freshly loaded data.
                    getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type()).receiveTask(task);
                }
            }
        } catch (ServiceException e) {
            // The outer handlers let ServiceExceptions through. Anything else, such as a null
            // ph_timestamp, is logged and turned into GET_TASKDATA_ERROR.
            throw e;
        } catch (Exception e) {
            ServiceLogs.errLog(logtype, e, "重启启动[{0}]任务时错误,错误信息[{1}]", task.getBillno(), e.getMessage());
            TaskExceptionCode.GET_TASKDATA_ERROR.throwThisException(task.getBillno(), e.getMessage());
            return;
        }
    }

    /**
     * 同步任务状态
     * 1.)缓存中有任务状态时:
     * 1.1.)如果父任务已终止(302),则任务也改为终止
     * 1.2.)否则以缓存中的状态为准,状态有变化时触发状态改变事件
     * 2.)缓存中没有任务状态时,从数据库加载并放入缓存
     *
     * @param task
     */
    @Override
    public Task syncTaskStatus(Task task) {

        // FORCE_RETRY tasks bypass the cache completely and are returned unchanged.
        if (task.getRun_mode() == TaskConstant.RUN_MODE.FORCE_RETRY) {
            //run_mode为2的任务状态不放入缓存
            return task;
        }

        //优先从缓存获取
        String statusVal = getValFromCached(task.getStatusKey());
        String parentStatusVal = getValFromCached(task.getParentStatusKey());

        if (statusVal != null) {
            if (parentStatusVal != null) {
                //有父任务信息,判断父任务是否已终止
                InterTaskStatus parentStatus = task.convertToTaskStatus(parentStatusVal);
                if (parentStatus.getTask_status() == TaskConstant.TASK_STATUS.STOP) {
                    //父任务已终止,子任务也结束
                    taskStatusChanged(task, TaskConstant.TASK_STATUS.STOP);
                    return task;
                }
            }
            //获取原有状态 并更新状态信息
            int oldStatus = task.getTask_status();
            // setStatusValue overwrites the status and reports whether it changed. The new value
            // is then saved, the old one is put back, and taskStatusChanged receives the old
            // status as oldStatus before applying the new one.
            boolean ibStatusChanged = task.setStatusValue(statusVal);
            if (ibStatusChanged) {
                //触发状态改变事件，内部会更新缓存中的状态+放入处理队列
                int newStatus = task.getTask_status();
                //并还原原始状态进行对比检测
                task.setTask_status(oldStatus);
                taskStatusChanged(task, newStatus);
            }
        } else {
            //如果缓存中没有,则从数据库查询赋值,因为缓存默认1天的有效期,所以如果缓存中没值时,要从数据库中加载
            Task exTask = taskRepo.findTaskById(task.getEnt_id(), task.getPh_key());
            if (exTask != null) {
                task.setStatusValue(exTask.getStatusValue());
                //重新放入缓存
                setValToCached(task.getStatusKey(), task.getStatusValue());
            }
        }
        return task;
    }

    protected void doHandleTaskStatusChanged() throws InterruptedException {
        // Because this is a do-while, the loop runs at least once. Exceptions other than
        // InterruptedException are printed and the loop continues after the sleep.
        do {
            try {
                List<TaskStatusChangeEvent> events = getTaskStatusChangedEvents();
                changeStatus(events);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread.sleep(1000 * 10L);
        } while (!this.ibExit);
    }

    /**
     * 遍历所有状态变化 并按照task的billno合并
     */
    private void changeStatus(List<TaskStatusChangeEvent> events) {
        // This start time is passed to the later debug logs.
        long time = System.currentTimeMillis();
        ServiceLogs.truedebuglog(logtype, "获取到[{0}]条状态变更", 0L, events.size());
        HashMap<String, TaskStatusChangeEvent> billMap = new HashMap<String, TaskStatusChangeEvent>();
        for (TaskStatusChangeEvent event : events) {
            //这里如果同一个任务状态多次的合并,以最后一次为准
            //如任务新增了两个子任务,则最后的处理状态是99
            //如任务处理完成,则最后的处理状态为200
            //如任务处理异常,则最后的处理状态为302
            String key = event.getTask().getBillno();
            TaskStatusChangeEvent oldEvent = billMap.get(key);
            if (oldEvent != null) {
                // The event with the larger timestamp wins, and with equal timestamps the first
                // one seen is kept. For example, for billno B, an event at 100 followed by one at
                // 90 leaves the event at 100.
                if (oldEvent.getTimestamp() >= event.getTimestamp()) {
                    //已经存在更新的变更事件,忽略当前事件
                    continue;
                }
            }
            billMap.put(key, event);
        }
        ServiceLogs.truedebuglog(logtype, "合并后还有[{0}]条状态变更", time, billMap.size());
        int errorNum = 0;
        //遍历处理 状态合并
        for (TaskStatusChangeEvent event : billMap.values()) {
            try {
                // A failed event is put back in the queue for the next pass. There is no limit on
                // how often it is retried.
                getTaskStatusManager().updateTask(event.getTask(), event.getOldStatus());
            } catch (Exception e) {
                errorNum = errorNum + 1;
                //更新失败则放回队列,下一轮再更新
                taskStatusChangedEvents.add(event);
            }
        }
        ServiceLogs.truedebuglog(logtype, "处理[{0}]条状态变更,失败[{1}]条", time, billMap.size(), errorNum);
    }

    /**
     * 任务完成，移动到历史表+任务完成后处理
     *
     * @param task
     */
    @Transactional
    public void onAllComplete(Task task) {
        //任务完成，移动到历史表
        getTaskRepo().moveTaskToSuccess(task);
        //完成后需要做的事
        TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(), task.getTask_type()).onComplete(task);
    }

    /**
     * Runs inside the transaction of its caller, updateTask, which starts a new one for each call.
     */
    @Transactional
    public void onWaitSubComplete(Task task) {
        //任务等待子任务执行
        getTaskRepo().moveTaskToWaitSub(task);
    }


    /**
     * 更新任务状态及执行结果中需要更新的列到数据库
     *
     * @param task
     */
    @Transactional
    public void updateToDb(Task task) {
        //如果是其他状态，则更新状态即可
        String uptCols = "task_status";
        // Extra columns are added after a comma: needUpdateCols "a,b" gives "task_status,a,b".
        if (task.getExecReturn() != null && task.getExecReturn().getNeedUpdateCols() != null) {
            //另外需要更新的列跟在后面
            uptCols += "," + task.getExecReturn().getNeedUpdateCols();
        }
        getTaskRepo().updateTask(task, uptCols);
    }


    //获取变更事件列表
    private List<TaskStatusChangeEvent> getTaskStatusChangedEvents() {
        List<TaskStatusChangeEvent> events = new ArrayList<TaskStatusChangeEvent>(10000);
        //通过drainTo,一次最多取出10000条
        taskStatusChangedEvents.drainTo(events, 10000);
        return events;
    }

    //更新任务
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateTask(Task task, int oldStatus) {
        // Exceptions are logged and rethrown so that publishEvent and changeStatus can queue the
        // event again.
        try {
            //根据状态来处理
            if (task.getTask_status() == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE) {
                //任务等待子任务执行
                onWaitSubComplete(task);
            } else if (task.getTask_status() == TaskConstant.TASK_STATUS.ALL_COMPLETE) {
                //如果状态为成功，则调用完成的处理方法
                onAllComplete(task);
            } else {
                //更新状态
                this.updateToDb(task);
            }
        } catch (Exception e) {

            ServiceLogs.errLog(logtype, e, "更新任务[{0}]状态失败", task.getBillno());
            throw e;
        }
    }

    /**
     * 从缓存获取
     */
    private String getValFromCached(String key) {
        Object obj = CacheUtils.getCacheUtils().getData(key);
        // Cached objects are returned as their toString value, and a missing key gives null.
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }

    /**
     * 放入缓存 并设置有效期 以分钟为单位
     */
    private void setValToCached(String key, String val, int mins) {
        // The minutes are multiplied by 60 before being passed on: 1440 becomes 86400.
        CacheUtils.getCacheUtils().putData(key, val, mins * 60);
    }

    /**
     * 放入缓存 默认有效期是1天
     */
    private void setValToCached(String key, String val) {
        // 60 * 24 = 1440 minutes, which is one day.
        this.setValToCached(key, val, 60 * 24);
    }

    /**
     * 根据原因 做特定类型的下架处理
     * 这里默认是设置状态后移入异常列表
     */
    @Override
    public void faildown(Task task, int errStatus) {
        // Any status the caller gives is applied before the task moves to the error list.
        task.setTask_status(errStatus);
        getTaskRepo().moveTaskToErrorList(task);
    }

    /**
     * 清理缓存中的状态
     */
    @Override
    public void clearCachedStatus(Task task) {
        // Only this task's status key is removed; the parent key is left as it is.
        CacheUtils.getCacheUtils().deleteData(task.getStatusKey());
    }

    /**
     * 将所有未完成的子任务 改为终止状态302
     */
    @Override
    public void stop(Task task) {
        //更新数据库
        getTaskRepo().updateSubTaskStatus(task.getBillno(), TaskConstant.TASK_STATUS.STOP);
        //更新缓存
        List<Task> listSubTask = getTaskRepo().querySubTaskNotLast(task.getBillno());
        // The database update covers the billno as a whole, but the cache is refreshed only for
        // the subtasks that querySubTaskNotLast returns. No events are published, because the
        // database already holds the STOP status.
        for (Task subTask : listSubTask) {
            subTask.setTask_status(TaskConstant.TASK_STATUS.STOP);
            setValToCached(subTask.getStatusKey(), subTask.getStatusValue());
        }
    }
}
