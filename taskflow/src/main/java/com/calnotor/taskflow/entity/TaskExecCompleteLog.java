/*
 * Records a task's tenant, row key and billno, plus the time the record was built; it keeps no
 * reference to the task.
 */
package com.calnotor.taskflow.entity;

import java.util.Date;

/**
 * 任务执行完成日志, 有此记录说明execStep已执行过
 */
public class TaskExecCompleteLog {
    long ent_id;
    long ph_key;
    String billno;
    Date ph_timestamp = new Date();

    public TaskExecCompleteLog(Task task) {
        this.ent_id = task.getEnt_id();
        this.ph_key = task.getPh_key();
        this.billno = task.getBillno();
    }
}
