/*
 * Carries counts of successful, failed and executing sub-tasks. Task.setSubTaskStatusInfo copies
 * the success and error counts into the task.
 */
package com.calnotor.taskflow.entity;

/**
 * 子任务的状态统计
 */
public class SubTaskStatusInfo {
    long successNum;
    long errorNum;
    long execingNum;

    public SubTaskStatusInfo(long successNum, long errorNum, long execingNum) {
        this.successNum = successNum;
        this.errorNum = errorNum;
        this.execingNum = execingNum;
    }

    public long getSuccessNum() {
        return successNum;
    }

    public long getErrorNum() {
        return errorNum;
    }
}
