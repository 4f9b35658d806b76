/*
 * Defines the storage operations the task flow uses, without tying them to a particular store.
 * These cover saving and updating tasks, and lookup by id or by organization and bill number. They
 * also move tasks to success, waiting-for-subtasks or error areas, and keep execution-complete
 * logs and subtask status. Further operations page through unfinished and waiting tasks and return
 * the success and grouped failure counts that FinishedTaskSummary reports.
 */
package com.calnotor.taskflow.repository;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.taskflow.entity.SubTaskStatusInfo;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.entity.TaskErrorInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *  到存储的入口，比如实现关系数据或者NOSQL，他负责有关task的CRUD操作
 */
public interface TaskRepository {

    Task save(Task task);

    void updateTask(Task task,String uptCols);
    void batchSave(List<Task> taskList);

    Task checkTaskExist(Task task);

    /**
     * Tasks are scoped by organization: this lookup and findTaskById both take an orgId alongside
     * the bill number or id.
     */
    Task findTaskByBillno(long orgId, String billno);

    void logError(Task task, String msg);

    Task findTaskById(long orgId, long taskId);

    void moveTaskToSuccess(Task t);

    void moveTaskToWaitSub(Task t);

    /**
     * 一个taskid对应了多次执行日志，所以某条信息的执行后需要清楚之前的执行日志
     */
    void clearTaskErrorLog(Task t);

    void insExecCompleteLog(Task task);//记录当前任务的执行日志，如果某条记录的execseq重复，则视为任务已被执行过

    /**
     *  将任务的错误信息搬到错误日志区域
     */
    void moveTaskToErrorList(Task task);

    /**
     *
     * @param task 需要查询的任务信息，必须包含ID或者业务（BILLNO）
     * @return 此任务作为本任务的子任务，那么是否执行过搬移到当前父任务下，如果没有执行过则忽略
     */
    boolean checkTaskIsExecComplete(Task task);

    /**
     * 查询任务的错误信息
     */
    TaskErrorInfo queryTaskErrorInfo(long taskId);

    /**
     * Counterpart of insExecCompleteLog: removes the execution record kept for the task.
     */
    void delExecCompleteLog(Task task);

    /**
     * 查询子任务的状态信息
     */
    SubTaskStatusInfo querySubTaskStatus(long orgId,String parentBillno);

    /**
     * Unlike querySubTaskStatus, this update and querySubTaskNotLast take only a bill number, with
     * no orgId.
     */
    void updateSubTaskStatus(String billno, int status);

    /**
     * 查询除了当前子任务名称外的子任务的状态信息
     */
    List<Task> querySubTaskNotLast(String billno);

    /**
     * 查询符合条件的任务列表，以便检查
     * @param lastDay 检查多久之前的
     * @param lastPhkey 从最后一个ph_key之后的任务开始查询
     */
    List<Task> queryUnfinishedTaskInfo(Date lastDay, Date end,long lastPhkey);

    /**
     * 查询等子任务的任务（这些任务看是否需要检查其子任务是否已经完成）
     */
    List<Task> queryWaitSubTaskInfo(Date lastDay, Date end, long lastPhkey);


    /**
     *
     * @param condition Key::"task_name_in_list"，多个task 名称列表 ,分割
     *                  key::"params",{"params":[{"name":"","value":""},{"name":"","value"""}]}
     *                  key::"org_ids" 租户ID列表，逗号分割
     */
    List<Task> queryTaskList(JSONObject condition);

    /**
     * 返回指定时间段失败的任务，按错误信息分组的数量
     */
    Map<String,Long> queryFailedTaskErrorGroup(Date startDate, Date endDate);

    /**
     * 某段时间内的完成数量
     */
    long querySucceedTaskCount(Date startDay, Date endDay);

}
