/*
 * Pairs a task status with its total sub-task count and converts them to and from the comma-joined
 * cache string: status 3 with 5 sub-tasks gives "3,5", and valueOf("3,5") gives them back.
 */
package com.calnotor.taskflow.entity;

/**
 * 缓存中的任务状态: "状态,子任务数"
 */
public class InterTaskStatus {
    int task_status;
    int tot_subtask_num;

    public InterTaskStatus(int task_status, int tot_subtask_num) {
        this.task_status = task_status;
        this.tot_subtask_num = tot_subtask_num;
    }

    /**
     * Only the first two comma fields are read and any further fields are ignored. A missing
     * second field throws ArrayIndexOutOfBoundsException, non-numeric text throws
     * NumberFormatException, and null throws NullPointerException.
     */
    public static InterTaskStatus valueOf(String statusValue) {
        String[] vals = statusValue.split(",");
        return new InterTaskStatus(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]));
    }

    public int getTask_status() {
        return task_status;
    }

    public int getTot_subtask_num() {
        return tot_subtask_num;
    }

    @Override
    public String toString() {
        return task_status + "," + tot_subtask_num;
    }
}
