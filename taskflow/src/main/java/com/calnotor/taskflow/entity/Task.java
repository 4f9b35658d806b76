/*
 * Holds a task both as a table row and as the JSON sent through the queue. Spring Data's mapping
 * skips fields marked @Transient. Status is an ordered int checked against TaskConstant
 * thresholds: below EXEC_START means not started, and from EXEC_START up to but not including
 * WAIT_SUB_COMPLETE means executing. Status and sub-task total are mirrored in a cache as a
 * "status,count" string, which getStatusValue writes and setStatusValue reads back. Tasks are
 * linked to their parent by billno.
 */
package com.calnotor.taskflow.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.taskflow.TaskConstant;

import java.util.Date;

import org.springframework.data.annotation.Transient;

/**
 * 任务, 各字段即任务表的列
 */
public class Task {
    /**
     * Row key. It is copied, with ent_id and billno, into TaskExecCompleteLog.
     */
    long ph_key;
    //任务生成的时间
    Date ph_timestamp = new Date();
    /**
     * Tenant id. It is part of every cache key built here and is passed to the parameter lookups,
     * for example for the queue topic.
     */
    long ent_id;
    /**
     * Children store this value as parent_billno. Combined with ent_id it forms the cache keys:
     * tenant 7 and billno "B1" give "taskstatus:7:B1" and "tasklock:7:B1".
     */
    String billno;
    String parent_billno;
    String task_group;
    String task_type;
    int step;
    int run_mode;
    int task_status;
    String isMainTask;
    /**
     * The worker sets the total to the number of sub-tasks it created. setSubTaskStatusInfo fills
     * the success and error counts.
     */
    int tot_subtask_num;
    int success_subtask_num;
    int error_subtask_num;
    int exec_count;
    //毫秒
    long last_exec_date;
    String last_exec_error;
    String last_exec_errorCode;
    String last_exec_errorGroup;

    //来源表, MQ表示来自消息
    @Transient
    String src_table;
    @Transient
    JSONObject data;
    @Transient
    ExecReturn execReturn;

    /**
     * 复制出下一步骤的任务, 继承父任务的租户、任务组和运行模式
     */
    public Task fastCopy(Task parent, String billno, String taskType, int step, Object data) {
        // Status, counters, ph_key and the error fields keep their defaults (0 or null), and
        // ph_timestamp is the time of this copy. Only parent is read; the instance the method is
        // called on is not used.
        Task task = new Task();
        task.ent_id = parent.ent_id;
        task.task_group = parent.task_group;
        task.run_mode = parent.run_mode;
        // This link is what getParentStatusKey later uses to find the parent's cache entry.
        task.parent_billno = parent.billno;
        task.billno = billno;
        task.task_type = taskType;
        task.step = step;
        task.setData(data);
        return task;
    }

    public boolean isNotStart() {
        return task_status < TaskConstant.TASK_STATUS.EXEC_START;
    }

    public boolean isExecing() {
        return task_status >= TaskConstant.TASK_STATUS.EXEC_START && task_status < TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE;
    }

    public boolean isWaitSubComplete() {
        return task_status == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE;
    }

    public boolean isStoped() {
        return task_status == TaskConstant.TASK_STATUS.STOP;
    }

    public boolean hasSub() {
        return tot_subtask_num > 0;
    }

    /**
     * The check uses >=, so counts that overshoot the total still count as done. With no sub-tasks
     * it is true at once: 0 + 0 >= 0.
     */
    public boolean isAllSubCompleted() {
        return success_subtask_num + error_subtask_num >= tot_subtask_num;
    }

    public void setSubTaskStatusInfo(SubTaskStatusInfo info) {
        // Both counts are cast from long to int, so values above Integer.MAX_VALUE wrap. The
        // executing count is not copied.
        this.success_subtask_num = (int) info.getSuccessNum();
        this.error_subtask_num = (int) info.getErrorNum();
    }

    //缓存中状态的key
    public String getStatusKey() {
        return "taskstatus:" + ent_id + ":" + billno;
    }

    public String getParentStatusKey() {
        return "taskstatus:" + ent_id + ":" + parent_billno;
    }

    public String getLockKey() {
        return "tasklock:" + ent_id + ":" + billno;
    }

    //缓存中的状态值: 状态和子任务数
    public String getStatusValue() {
        return new InterTaskStatus(task_status, tot_subtask_num).toString();
    }

    /**
     * 从缓存的状态值还原状态和子任务数
     *
     * @return 状态是否有变化
     */
    public boolean setStatusValue(String statusValue) {
        // Only a status change makes the result true; the sub-task total is copied either way.
        // Current status 2 with cached value "2,5" returns false, yet tot_subtask_num becomes 5.
        InterTaskStatus status = convertToTaskStatus(statusValue);
        boolean changed = status.getTask_status() != task_status;
        this.task_status = status.getTask_status();
        this.tot_subtask_num = status.getTot_subtask_num();
        return changed;
    }

    public InterTaskStatus convertToTaskStatus(String statusValue) {
        // setStatusValue parses through this method, so a subclass that overrides it changes how
        // cached values are read.
        return InterTaskStatus.valueOf(statusValue);
    }

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    public Date getPh_timestamp() {
        return ph_timestamp;
    }

    public void setPh_timestamp(Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp;
    }

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getParent_billno() {
        return parent_billno;
    }

    public void setParent_billno(String parent_billno) {
        this.parent_billno = parent_billno;
    }

    public String getTask_group() {
        return task_group;
    }

    public void setTask_group(String task_group) {
        this.task_group = task_group;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getRun_mode() {
        return run_mode;
    }

    public void setRun_mode(int run_mode) {
        this.run_mode = run_mode;
    }

    public int getTask_status() {
        return task_status;
    }

    public void setTask_status(int task_status) {
        this.task_status = task_status;
    }

    public String getIsMainTask() {
        return isMainTask;
    }

    public void setIsMainTask(String isMainTask) {
        this.isMainTask = isMainTask;
    }

    public int getTot_subtask_num() {
        return tot_subtask_num;
    }

    public void setTot_subtask_num(int tot_subtask_num) {
        this.tot_subtask_num = tot_subtask_num;
    }

    public int getSuccess_subtask_num() {
        return success_subtask_num;
    }

    public void setSuccess_subtask_num(int success_subtask_num) {
        this.success_subtask_num = success_subtask_num;
    }

    public int getError_subtask_num() {
        return error_subtask_num;
    }

    public void setError_subtask_num(int error_subtask_num) {
        this.error_subtask_num = error_subtask_num;
    }

    public int getExec_count() {
        return exec_count;
    }

    public void setExec_count(int exec_count) {
        this.exec_count = exec_count;
    }

    public long getLast_exec_date() {
        return last_exec_date;
    }

    public void setLast_exec_date(long last_exec_date) {
        this.last_exec_date = last_exec_date;
    }

    public void setLast_exec_date(Date last_exec_date) {
        // The Date is stored as epoch milliseconds; a null Date throws NullPointerException.
        this.last_exec_date = last_exec_date.getTime();
    }

    public String getLast_exec_error() {
        return last_exec_error;
    }

    public void setLast_exec_error(String last_exec_error) {
        this.last_exec_error = last_exec_error;
    }

    public String getLast_exec_errorCode() {
        return last_exec_errorCode;
    }

    public void setLast_exec_errorCode(String last_exec_errorCode) {
        this.last_exec_errorCode = last_exec_errorCode;
    }

    public void setLast_exec_errorCode(String errorGroup, String errorCode) {
        // Sets group and code together. The single-argument overload leaves the group unchanged.
        this.last_exec_errorGroup = errorGroup;
        this.last_exec_errorCode = errorCode;
    }

    public String getLast_exec_errorGroup() {
        return last_exec_errorGroup;
    }

    public void setLast_exec_errorGroup(String last_exec_errorGroup) {
        this.last_exec_errorGroup = last_exec_errorGroup;
    }

    public String getSrc_table() {
        return src_table;
    }

    public void setSrc_table(String src_table) {
        this.src_table = src_table;
    }

    public JSONObject getData() {
        return data;
    }

    //任务数据统一转为JSONObject
    public void setData(Object data) {
        // Null clears data and a JSONObject is kept as it is. A String must hold a JSON object.
        // Any other value goes through JSON.toJSON and is cast, so a List (which becomes a
        // JSONArray) or a plain number throws ClassCastException.
        if (data == null || data instanceof JSONObject) {
            this.data = (JSONObject) data;
        } else if (data instanceof String) {
            this.data = JSONObject.parseObject((String) data);
        } else {
            this.data = (JSONObject) JSON.toJSON(data);
        }
    }

    public ExecReturn getExecReturn() {
        return execReturn;
    }

    public void setExecReturn(ExecReturn execReturn) {
        this.execReturn = execReturn;
    }
}
