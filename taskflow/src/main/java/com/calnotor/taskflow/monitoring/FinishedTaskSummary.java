/*
 * Builds a report of tasks completed within a date range. The static factory gets the repository
 * from the component factory and stores the per-error failure counts it returns. It adds those
 * counts into the failed total, then asks the repository for the success count. Otherwise the
 * class is a plain mutable holder, so its fields keep whatever was last set.
 */
package com.calnotor.taskflow.monitoring;

import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.repository.TaskRepository;

import java.util.Date;
import java.util.Map;

public class FinishedTaskSummary {
    Date startDate;
    Date endDate;
    //成功
    long succeed;
    //失败
    long failed;
    //错误消息以及个数
    Map<String, Long> failReasons;

    public FinishedTaskSummary(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public static  FinishedTaskSummary getTaskSummary(Date startDay, Date endDay) {
        FinishedTaskSummary rtn = new FinishedTaskSummary(startDay,endDay);
        TaskRepository repository = TaskComponentFactory.getTaskRepository();
        rtn.failReasons = repository.queryFailedTaskErrorGroup(startDay, endDay);
        // The failed total comes from the grouped counts, not from a separate query: groups
        // {"timeout":3,"db error":2} give failed = 5. The repository must return a non-null map
        // with non-null values, since each value is unboxed here.
        for(Long c : rtn.failReasons.values()) {
            rtn.failed += c;
        }
        rtn.succeed =repository.querySucceedTaskCount(startDay, endDay);
        return rtn;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getSucceed() {
        return succeed;
    }

    public void setSucceed(long succeed) {
        this.succeed = succeed;
    }

    public long getFailed() {
        return failed;
    }

    public void setFailed(long failed) {
        this.failed = failed;
    }

    public Map<String, Long> getFailReasons() {
        return failReasons;
    }

    public void setFailReasons(Map<String, Long> failReasons) {
        this.failReasons = failReasons;
    }
}
