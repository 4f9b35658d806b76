package com.calnotor.taskflow.repository;

import com.calnotor.taskflow.entity.SubTaskStatusInfo;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.entity.TaskErrorInfo;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * 任务仓库抽象层,负责任务表的操作接口
 *
 */
public interface TaskRepository {

    /**
     * 保存单个Task
     * 
     * @param task
     * @return
     */
    Task save(Task task);

    /**
     * 批量保存多个Task
     * 
     * @param tasks
     */
    void batchSave(List<Task> tasks);

    /**
     * 检查任务定义[task]是否存在
     * 
     * @param task
     */
    Task checkTaskExist(Task task);

    /**
     * 检查单据号为[billno]任务是否存在,返回null表示不存在,否则返回找到的任务
     * 
     * @param ent_id
     * @param billNO
     */
    Task findTaskByBillno(long ent_id, String billNO);

    /**
     * 任务[task]执行出错时记录错误日志
     * 
     * @param task
     * @param errMsg
     */
    void logError(Task task, String errMsg);

    /**
     * 更新[task]的执行状态,uptcols为需要更新的字段,以逗号分隔
     * 
     * @param task
     * @param uptcols
     */
    void updateTask(Task task, String uptcols);

    /**
     * 按主键[ph_key]查询任务信息
     * 
     * @param ent_id
     * @param ph_key
     * @return
     */
    Task findTaskById(long ent_id, long ph_key);

    /**
     * 任务[task]执行成功，更新任务到成功表
     * 
     * @param task
     */
    void moveTaskToSuccess(Task task);

    /**
     * 任务[task]进入等待子任务完成表
     * 
     * @param task
     */
    void moveTaskToWaitSub(Task task);

    /**
     * 删除错误任务[task]的错误日志并记录到历史表
     * 
     * @param task
     */
    void clearTaskErrorLog(Task task);

    /**
     * 插入一条执行结束记录
     *
     * @param task
     */
    void insExecCompleteLog(Task task);

    /**
     * 任务[task]进入执行出错表
     * 
     * @param task
     */
    void moveTaskToErrorList(Task task);

    /**
     * 检查任务[task]是否执行完成
     * 
     * @param task
     */
    boolean checkTaskIsExecComplete(Task task);

    /**
     * 获取任务[ph_key]的错误信息
     * 
     * @param ph_key
     * @return
     */
    TaskErrorInfo queryTaskErrorInfo(long ph_key);

    /**
     * 删除一条执行结束记录
     *
     * @param task
     */
    @Transactional
    void delExecCompleteLog(Task task);

    /**
     * 依据单据[parent_billno]查询子任务执行情况（执行中，成功，失败）消息,子任务的父任务为[parent_billno]
     * 
     * @param ent_id
     * @param parent_billno
     * @return
     */
    SubTaskStatusInfo querySubTaskStatus(long ent_id, String parent_billno);

    /**
     * 更新子任务状态为[task_status]
     * 
     * @param parent_billno
     * @param task_status
     */
    void updateSubTaskStatus(String parent_billno, int task_status);

    /**
     * 查询所有非末级子任务 默认1000条
     * 
     * @param parent_billno
     * @return
     */
    List<Task> querySubTaskNotLast(String parent_billno);

    /**
     * 查询指定时间段有 未执行完毕的任务单 默认最大1000条,lastPhkey 上次已经查询过的phkey,避免重复
     * 
     * @param startDate 开始时间，无值时查询全部时间早于 endDate的单据
     * @param endDate 必填
     * @param lastPhkey
     * @return
     */
    List<Task> queryUnfinishedTaskInfo(Date startDate, Date endDate, long lastPhkey);

    /**
     * 查询指定时间段有 等待子任务完成的任务单 默认最大1000条,lastPhkey 上次已经查询过的phkey,避免重复
     * 
     * @param startDate
     * @param endDate
     * @param lastPhkey
     * @return
     */
    List<Task> queryWaitSubTaskInfo(Date startDate, Date endDate, long lastPhkey);
}
