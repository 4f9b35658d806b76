/*
 * Periodically walks two sets of stored tasks, those waiting on sub-tasks and those unfinished,
 * and asks the TaskStatusManager to refresh each one. The scheduled entry runs the waitSub pass
 * and then the unfinish pass, logging a failure in either without skipping the other, and feeds
 * every visited task into one UnfinishedTaskSummary that is saved at the end. Each pass pages
 * through the repository, using the last task's timestamp and ph_key as the cursor. A cache entry
 * keyed "check:" plus the task's lock key makes unforced checks skip a task for ten minutes, while
 * the public overload by entity id and bill number forces a refresh.
 */
package com.calnotor.taskflow.job;

import com.calnotor.ocp.common.distributedLock.exception.DistributedLockException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.exception.TaskExceptionCode;
import com.calnotor.taskflow.monitoring.UnfinishedTaskSummary;
import com.calnotor.taskflow.taskmanager.TaskStatusManager;

import java.util.Date;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("taskJob")
public class TaskJob {

    //只是用来记录日志
    String logtype = "TaskJob";


    /**
     * Spring first runs this 600000 ms (ten minutes) after start-up, then 600000 ms after each run
     * ends, counted from its finish rather than its start.
     */
    @Scheduled(initialDelay = 600000, fixedDelay = 600000)
    public void checkTaskStatus() {
        UnfinishedTaskSummary taskSummary = new UnfinishedTaskSummary();

        ServiceLogs.setCurLogKey(logtype + "-" + new Date().getTime());
        try {
            checkTaskStatus(CHECKTYPE.waitSub, taskSummary);
        } catch (Exception e) {
            ServiceLogs.errLog(logtype, e, "刷新[等待任务]的状态失败,错误信息为[{0}]", e.getMessage());
        }

        try {
            checkTaskStatus(CHECKTYPE.unfinish, taskSummary);
        } catch (Exception e) {
            ServiceLogs.errLog(logtype, e, "刷新[未完成任务]的状态失败,错误信息为[{0}]", e.getMessage());
        }
        taskSummary.save();
    }

    /**
     * Forced refresh of a single task: throws NO_TASKINFO when the bill number is not found,
     * ignores the ten-minute cache and records no new check time.
     */
    public checkRtn checkTaskStatus(long entId, String billno) {
        Task task = TaskComponentFactory.getTaskRepository().findTaskByBillno(entId, billno);
        if (task == null) {
            TaskExceptionCode.NO_TASKINFO.throwThisException(billno);
        }
        return checkTaskStatus(TaskComponentFactory.getTaskStatusManager(), task, true);
    }


    /**
     * Returns 99 when skipped (possible only when ibForce is false), -1 on any refresh failure and
     * 0 on success. A DistributedLockException is only logged, whereas any other exception is also
     * written to the task through refreshTaskError.
     */
    public checkRtn checkTaskStatus(TaskStatusManager tsm, Task task, boolean ibForce) {

        //判断缓存中时间,如果小于10分钟,则等待
        if (!ibForce && hasChecked(task)) {
            ServiceLogs.debuglog(logtype, "任务[{0}]已经在本时段刷新过,等下一时段再刷新", 0, task.getBillno());
            return new checkRtn(99, "已经在本时段刷新过,等下一时段再刷新");
        }
        ServiceLogs.debuglog(logtype, "刷新任务[{0}]的状态", 0, task.getBillno());
        try {
            tsm.refreshTaskStatus(task);
        } catch (DistributedLockException e) {
            ServiceLogs.errLog(logtype, e, "刷新任务[{0}]的状态失败,获取锁错误,错误信息为[{1}]", task.getBillno(), e.getMessage());
            return new checkRtn(-1, "刷新任务状态失败,获取锁错误,错误信息为:" + e.getMessage());
        } catch (Exception e) {
            ServiceLogs.errLog(logtype, e, "刷新任务[{0}]的状态失败,错误信息为[{1}]", task.getBillno(), e.getMessage());
            tsm.refreshTaskError(task, "刷新任务状态:" + e.getMessage());
            return new checkRtn(-1, "刷新任务状态失败,错误信息为:" + e.getMessage());
        }
        return new checkRtn(0, "刷新成功");
    }

    /**
     * lastDate and lastPhkey start as null and 0 and then follow the last task of each page.
     * endDate is fixed once, ten minutes before the pass began, and stays the same for every page.
     */
    private void checkTaskStatus(int checktype, UnfinishedTaskSummary taskSummary) {
        TaskStatusManager tsm = TaskComponentFactory.getTaskStatusManager();

        int i = 0;
        long start = System.currentTimeMillis();
        ServiceLogs.debuglog(logtype, "开始检查任务状态-[{0}]", 0, checktype);
        Date lastDate = null;
        long lastPhkey = 0;
        Date endDate = DateUtils.addMinutes(new Date(), -10);
        while (true) {
            List<Task> taskList = getNeedCheckTaskList(checktype, lastDate, endDate, lastPhkey);
            if (taskList == null || taskList.size() < 1) {
                break;
            }
            i += taskList.size();
            for (Task task : taskList) {
                lastDate = task.getPh_timestamp();
                lastPhkey = task.getPh_key();
                checkRtn rtn = checkTaskStatus(tsm, task, false);

                // Every task in the page is counted in the summary, whether it was refreshed,
                // skipped or failed.
                taskSummary.processTask(task);
                // Only a skipped task keeps its old cache time; a success or a failure restarts
                // the ten-minute window, so a failing task waits for it to expire before the next
                // unforced attempt.
                if (rtn.getCode() != 99) {
                    //最后一次刷新时间
                    setLastCheckTime(task);
                }
            }

            // The cap is checked only after a whole page, so a pass can go past 100000; with pages
            // of 3000 it stops at 102000.
            if (i >= 100000) {
                break;
            }
        }
        ServiceLogs.debuglog(logtype, "检查任务状态完成,刷新[{1}]类任务[{0}]条", start, i, checktype);
    }


    private String getCheckKey(Task task) {
        return "check:" + task.getLockKey();
    }

    private long getLastCheckTime(Task task) {
        String key = getCheckKey(task);
        Object obj = CacheUtils.getCacheUtils().getData(key);
        // A cache miss yields 0, which makes hasChecked false because now minus 0 is far beyond
        // ten minutes; the cast expects the Long stored by setLastCheckTime.
        if (obj != null) return (long) obj;

        return 0;
    }

    private void setLastCheckTime(Task task) {
        String key = getCheckKey(task);
        long time = System.currentTimeMillis();
        // The expiry argument is 10 * 60, while hasChecked separately compares elapsed time
        // against 10 * 60 * 1000 ms.
        CacheUtils.getCacheUtils().putData(key, time, 10 * 60);
    }

    private boolean hasChecked(Task task) {
        long time = System.currentTimeMillis();
        long lastCheckTime = getLastCheckTime(task);
        // With a last check at 1000000 ms, a time of 1599999 gives true and 1600000 gives false.
        return (time - lastCheckTime) < (10 * 60 * 1000);
    }


    private List<Task> getNeedCheckTaskList(int checktype, Date startDate, Date endDate, long lastPhkey) {
        if (checktype == CHECKTYPE.unfinish) {
            return TaskComponentFactory.getTaskRepository().queryUnfinishedTaskInfo(startDate, endDate, lastPhkey);
        } else if (checktype == CHECKTYPE.waitSub) {
            return TaskComponentFactory.getTaskRepository().queryWaitSubTaskInfo(startDate, endDate, lastPhkey);
        } else {
            // Any type other than unfinish or waitSub throws here, so the return null below only
            // satisfies the compiler.
            TaskExceptionCode.WRONG_CHECK_TYPE.throwThisException(checktype);
        }
        return null;
    }


    private interface CHECKTYPE {
        int unfinish = 0;
        int waitSub = 1;
    }

    /**
     * Non-static inner class, so each instance is tied to a TaskJob; codes as returned by the
     * forced and unforced checkTaskStatus: 0, -1 or 99.
     */
    public class checkRtn {
        int code;
        String msg;

        public checkRtn(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }


}
