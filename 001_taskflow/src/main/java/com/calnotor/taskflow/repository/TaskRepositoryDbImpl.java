/*
 * Stores tasks as documents through a storage operations object and moves each one between an
 * unfinished table, a wait-for-subtasks table, a success table and an error-list table as its
 * execution moves on. Error logs are kept in their own table and archived to a history table, and
 * completion records sit in a separate table. New tasks enter the unfinished table through save,
 * and each move method inserts into the target table and deletes from the source by ph_key.
 * Lookups that span tables record the table a task came from as src_table, and updateTask and
 * moveTaskToSuccess then use it to choose the table to write to.
 */
package com.calnotor.taskflow.repository;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.TaskConstant;
import com.calnotor.taskflow.entity.SubTaskStatusInfo;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.entity.TaskErrorInfo;
import com.calnotor.taskflow.entity.TaskExecCompleteLog;
import com.calnotor.taskflow.exception.TaskExceptionCode;
import com.calnotor.taskflow.utils.DataBaseConfigUtils;
import com.calnotor.taskflow.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 基于db的Repository的实现
 *
 */
@Component("taskRepositoryBydb")
public class TaskRepositoryDbImpl implements TaskRepository {

    @Autowired
    BatchInsService batchIns;

    /**
     * Maps a logical table name to its configured physical name; every table access below goes
     * through it, so the cached table lists hold resolved names.
     */
    private String getTableName(String oriTableName) {
        return DataBaseConfigUtils.getTableName(oriTableName);
    }

    @Override
    @Transactional
    public Task save(Task task) {
        // Only tasks whose ph_key is 0 are stored: each gets a new unique key and SAVE status and
        // is inserted into the unfinished table. A task with a nonzero key comes back unchanged
        // and is only logged.
        if (task.getPh_key() == 0L) {
            task.setPh_key(UniqueID.getUniqueID());
            task.setTask_status(TaskConstant.TASK_STATUS.SAVE);
            FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(task.getEnt_id());
            criteria.and("billno").is(task.getBillno());
            Query query = new Query(criteria);
            // One match is enough to know that the bill already exists, so the count needs to look
            // no further.
            query.limit(1);
            // If a record with the same ent_id and billno is already in the unfinished table,
            // nothing is inserted, but the returned task still carries the key and status just set
            // on it, not those of the stored record.
            if (fso.count(query, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME)) <= 0) {
                fso.insert(task, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
            }
        } else {
            ServiceLogs.debuglog("Task-SAVE", "ph_key不为0,不保存数据库", 0L);
        }

        return task;
    }

    @SuppressWarnings("unused")
    private Map<String, Object> taskToColMap(Task task) {
        Map<String, Object> rtn = new HashMap<String, Object>();

        StringBuffer sb = new StringBuffer();
        AbstractEntityBean.fetchAllDeclaredField(Task.class, sb);
        // The field names come back in sb as one comma-joined string, which is split here.
        List<String> flds = Arrays.asList(sb.toString().split(","));

        Set<Field> tmpfld = new HashSet<Field>();

        for (String col : flds) {
            Field fld = AbstractEntityBean.fetchDeclaredField(Task.class, col);
            // 不取注解为@Transient的字段
            if (fld != null && fld.getAnnotation(Transient.class) == null) {
                try {
                    rtn.put(col, fld.get(task));
                } catch (IllegalArgumentException iae) {
                    TaskExceptionCode.GET_OBJ_COLDATA.throwThisException(task.getBillno(), col, iae.getMessage());
                } catch (IllegalAccessException eae) {
                    TaskExceptionCode.GET_OBJ_COLDATA.throwThisException(task.getBillno(), col, eae.getMessage());
                }
            }
        }

        return rtn;
    }

    @Override
    @Transactional
    public void batchSave(List<Task> taskList) {
        // Each task goes through save in turn inside one transaction, so tasks with nonzero keys
        // and bills already present are skipped as save describes.
        for (Task task : taskList) {
            save(task);
        }
    }

    @Override
    public Task checkTaskExist(Task task) {
        // A task counts as existing if any task table holds a record with the same ent_id and
        // billno; null means it does not.
        return findTaskByBillno(task.getEnt_id(), task.getBillno());
    }

    @Override
    public Task findTaskByBillno(long entId, String billNO) {
        Criteria criteria = Criteria.where("ent_id").is(entId);
        criteria.and("billno").is(billNO);
        Query query = new Query(criteria);
        query.limit(1);

        // Tables are searched in the fixed order unfinished, wait, success, error list, so a bill
        // found in several of them resolves to the earliest.
        return findOneByTableList(query, getAllTableList(), Utils.getTaskClass(entId));

    }

    /**
     * 所有任务表
     */
    List<String> ALL_TASK_TABLE = null;

    /**
     * The list is built on the first call while holding the instance lock, so concurrent first
     * callers cannot build two lists, and it is reused after that. Its order decides which table
     * wins in findTaskByBillno.
     */
    private synchronized List<String> getAllTableList() {
        if (ALL_TASK_TABLE == null) {
            ALL_TASK_TABLE = new ArrayList<String>();
            ALL_TASK_TABLE.add(getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
            ALL_TASK_TABLE.add(getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));
            ALL_TASK_TABLE.add(getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));
            ALL_TASK_TABLE.add(getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));
        }

        return ALL_TASK_TABLE;
    }

    /**
     * 依次在表集合中查询,返回第一条查到的记录,并记录其来源表
     * 
     * @param query
     * @param tables
     * @param cls
     * @return
     */
    private <T> T findOneByTableList(Query query, List<String> tables, Class<T> cls) {
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        for (String table : tables) {
            T task = null;
            // The first non-null result ends the search. The result is cast to Task to set
            // src_table, so cls must be Task or a subtype.
            if ((task = fso.selectOne(query, cls, table)) != null) {
                ((Task) task).setSrc_table(table);
                System.out.println(JSONObject.toJSON(task));
                return task;
            }
        }
        // Reached when no table holds a match.
        return null;
    }

    /**
     * REQUIRES_NEW runs this in its own transaction, so the error record is committed on its own
     * even if the caller's transaction later rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void logError(Task task, String message) {
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        // The date and message are set on the passed task object itself, so the caller sees them
        // afterwards. ph_timestamp is filled in only when it is still null.
        Date now = new Date();
        task.setLast_exec_date(now);
        task.setLast_exec_error(message);
        if (task.getPh_timestamp() == null) {
            task.setPh_timestamp(now);
        }
        // 写入错误日志表
        fso.insert(task, getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));
    }

    /**
     * Writes only the fields named in uptCols; for example "task_status,exec_count" yields two
     * keys. Because the filter also requires stored task_status ≤ the task's status, an update
     * that carries a lower status than the stored one matches nothing.
     */
    @Override
    @Transactional
    public void updateTask(Task task, String uptCols) {
        // 只更新状态不高于当前任务状态的记录
        Criteria criteria = Criteria.where("ph_key").is(task.getPh_key()).and("task_status").lte(task.getTask_status());
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        Update update = null;
        // Duplicate names collapse in the set; names are not trimmed, so "a, b" yields the key "
        // b".
        Set<String> keys = new HashSet<String>(Arrays.asList(uptCols.split(",")));
        try {
            update = StorageUtils.createUpdateFormBean(task, keys);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection errors while building the update are raised as a ServiceException with
            // the GET_UPT_INFO_ERROR code.
            throw new ServiceException(TaskExceptionCode.GET_UPT_INFO_ERROR.getCode(),
                    TaskExceptionCode.GET_UPT_INFO_ERROR.getMsgTemplate(), e.getMessage());
        }

        // The table defaults to unfinished and switches to the wait table for WAIT_SUB_COMPLETE
        // status. A src_table recorded by an earlier lookup overrides both, unless it equals "MQ"
        // in any case.
        String tableName = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
        if (task.getTask_status() == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE) {
            tableName = getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME);
        }
        // 如果内存中的数据有指定从哪个表取,则按那个表走
        if (task.getSrc_table() != null && !task.getSrc_table().equalsIgnoreCase("MQ")) {
            tableName = task.getSrc_table();
        }
        int rtn = fso.update(queryByKey, update, tableName);
        // Matching no rows (unknown key, another table, or a higher stored status) is only logged,
        // not raised.
        if (rtn == 0) {
            ServiceLogs.truedebuglog("TaskRepository", "更新任务[{0}]状态到[{1}]时更新行数为0", 0L,
                    task.getBillno(), task.getTask_status());
        }
    }

    @Override
    @Transactional
    public Task findTaskById(long ent_id, long ph_key) {
        // Reads only the unfinished table and leaves src_table unset, so a later updateTask on the
        // result picks its table from the task status.
        Criteria criteria = Criteria.where("ph_key").is(ph_key).and("ent_id").is(ent_id);
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        return fso.selectOne(queryByKey, Utils.getTaskClass(ent_id),
                getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

    }

    @Override
    @Transactional
    public void moveTaskToSuccess(Task task) {
        // The success insert is skipped when that ph_key is already in the success table, so
        // repeating the move does not duplicate the record.
        Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        // The timestamp is refreshed before the insert, so the success record carries the time of
        // the move.
        task.setPh_timestamp(new Date());

        // 成功表中已存在时不重复插入
        if (fso.count(queryByKey, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME)) <= 0) {
            fso.insert(task, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));
        }
        // The delete goes to the table the task was read from, falling back to the unfinished
        // table when src_table is null or "MQ".
        String table = task.getSrc_table();
        if (table == null || table.equalsIgnoreCase("MQ")) {
            table = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
        }
        fso.delete(queryByKey, table);
    }

    @Override
    @Transactional
    public void moveTaskToWaitSub(Task task) {
        // Unlike moveTaskToSuccess, this inserts without a duplicate check and deletes from the
        // unfinished table only, ignoring src_table.
        Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        task.setPh_timestamp(new Date());
        // 进入等待表后重置次数
        task.setExec_count(0);

        fso.insert(task, getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));
        fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
    }

    @Override
    @Transactional
    public void moveTaskToErrorList(Task task) {
        // A failed task is inserted into the error list, then deleted from both the unfinished and
        // the wait tables, since it may sit in either.
        Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        task.setPh_timestamp(new Date());
        // 进入出错表后重置次数
        task.setExec_count(0);

        fso.insert(task, getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));
        fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

        // 同时清理等待表
        fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));
    }

    @Override
    @Transactional
    public void clearTaskErrorLog(Task task) {
        Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
        Query queryByKey = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        // All error log records for the key are read before the delete, because the delete removes
        // them and they are written to the history table afterwards.
        List<Task> errlog = fso.select(queryByKey, Utils.getTaskClass(task.getEnt_id()),
                getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));

        // 删除错误日志表
        fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));

        // 日志存储到历史表,批量进行
        fso.insert(errlog, getTableName(DataBaseConfigUtils.HIS_TASK_ERRORLOG_TABLE_NAME));
    }

    @Override
    @Transactional
    public void insExecCompleteLog(Task task) {
        // The completion record is built from the task; checkTaskIsExecComplete and
        // delExecCompleteLog find it again by ent_id and billno.
        TaskExecCompleteLog log = new TaskExecCompleteLog(task);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        fso.insert(log, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));
    }

    @Override
    @Transactional
    public void delExecCompleteLog(Task task) {
        // Removes every completion record of this bill in this enterprise, not only one.
        Criteria criteria = Criteria.where("ent_id").is(task.getEnt_id()).and("billno").is(task.getBillno());
        Query query = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        fso.delete(query, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));
    }

    @Override
    public SubTaskStatusInfo querySubTaskStatus(long ent_id, String billno) {
        // Counts direct children by parent_billno in the success, error-list and unfinished
        // tables; children in the wait table are not counted in any of the three.
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("parent_billno").is(billno);
        Query query = new Query(criteria);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        // 子任务成功数
        long successNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));

        // 子任务失败数
        long errNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));

        // 子任务执行中数
        long execingNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

        return new SubTaskStatusInfo(successNum, errNum, execingNum);
    }

    /**
     * 从任务执行结束表查询任务是否结束
     */
    @Override
    public boolean checkTaskIsExecComplete(Task task) {
        Criteria criteria = Criteria.where("ent_id").is(task.getEnt_id()).and("billno").is(task.getBillno());
        Query query = new Query(criteria);

        query.limit(1);
        // Only billno is fetched, since the check needs nothing more than whether a record exists.
        query.fields().include("billno");

        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        Map<String, Object> rtn = fso.selectOne(query, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));

        // Returns true only when a record is found and it has at least one field; a null or empty
        // result means not complete.
        if (rtn != null && !rtn.isEmpty()) {
            if (rtn.size() > 0) {// 存在记录，说明已经跑完
                return true;
            } else {
                return false;
            }
        } else {// 没记录，说明没跑完
            return false;
        }
    }

    /**
     * 查询任务执行错误信息
     */
    @Override
    public TaskErrorInfo queryTaskErrorInfo(long ph_key) {
        Criteria criteria = Criteria.where("ph_key").is(ph_key);
        Query queryByKey = new Query(criteria);

        // 无须返回太多字段
        queryByKey.fields().include("last_exec_date").include("last_exec_error");
        // Newest first, so element 0 holds the latest error, while count covers every log record
        // of the key.
        queryByKey.with(Sort.by(Sort.Direction.DESC, "last_exec_date"));
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        List<Map<String, Object>> errLog =
                fso.select(queryByKey, getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));
        int count = errLog.size();
        long lastDate = 0;
        String lastMsg = null;
        if (count > 0) {// 有记录，说明出错过
            // Converts the string form of the stored date with Long.valueOf, so that form must be
            // a decimal long or a NumberFormatException is thrown.
            lastDate = Long.valueOf(errLog.get(0).get("last_exec_date").toString());
            lastMsg = (String) errLog.get(0).get("last_exec_error");
        }
        // With no log records the result is count 0, date 0 and a null message.
        return new TaskErrorInfo(count, lastDate, lastMsg);
    }

    @Override
    public void updateSubTaskStatus(String billNo, int status) {
        // Matches the main task itself and its direct children, and updates them only in the
        // unfinished and wait tables; tasks already in the success or error-list tables keep their
        // status.
        Criteria criteria = new Criteria().orOperator(Criteria.where("billno").is(billNo), Criteria.where("parent_billno").is(billNo));
        Query query = new Query(criteria);

        Update update = new Update();
        update.set("task_status", status);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        List<String> tables = getNotCompletedTables();
        // 根据主任务单号 更新所有子任务状态为status
        for (String table : tables) {
            fso.update(query, update, table);
        }
    }

    @Override
    public List<Task> querySubTaskNotLast(String billNo) {
        Criteria criteria = Criteria.where("isMainTask").ne("L");// 非末级任务
        // The or-condition is added to the same criteria as the isMainTask filter, so a record
        // must satisfy both.
        criteria.orOperator(Criteria.where("billno").is(billNo), Criteria.where("parent_billno").is(billNo));
        Query query = new Query(criteria);

        // The limit applies to each table queried, so up to 1000 come from each of the two tables.
        query.limit(1000);

        return queryFromTables(query, getNotCompletedTables());
    }

    @Override
    public List<Task> queryUnfinishedTaskInfo(Date startDate, Date endDate, long lastPhkey) {
        Criteria criteria = null;
        if (startDate != null) {
            // Both bounds are inclusive; with no start date every task stamped up to endDate
            // qualifies.
            criteria = Criteria.where("ph_timestamp").lte(endDate).gte(startDate);
        } else {
            criteria = Criteria.where("ph_timestamp").lte(endDate);
        }
        // Only the single record with lastPhkey is excluded. Results come oldest first, at most
        // 1000.
        criteria.and("ph_key").ne(lastPhkey);
        Query query = new Query(criteria);
        query.limit(1000);
        query.with(Sort.by(Sort.Direction.ASC, "ph_timestamp"));
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

        String table = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
        List<Task> taskList = fso.select(query, Utils.getTaskClass(0), table);
        for (Task task : taskList) {
            // Tagging src_table makes later updateTask and moveTaskToSuccess calls write back to
            // the unfinished table.
            task.setSrc_table(table);
        }
        return taskList;
    }

    @Override
    public List<Task> queryWaitSubTaskInfo(Date startDate, Date endDate, long lastPhkey) {
        Criteria criteria = null;
        if (startDate != null) {
            criteria = Criteria.where("ph_timestamp").lte(endDate).gte(startDate);
        } else {
            criteria = Criteria.where("ph_timestamp").lte(endDate);
        }
        criteria.and("ph_key").ne(lastPhkey);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "ph_timestamp"));
        query.limit(1000);
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        // Same window, key exclusion, order and limit as queryUnfinishedTaskInfo, applied to the
        // wait table.
        String table = getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME);
        List<Task> taskList = fso.select(query, Task.class, table);
        for (Task task : taskList) {
            task.setSrc_table(table);
        }
        return taskList;
    }

    /**
     * Runs the same query on each table in list order, tags each result with its table and returns
     * them all in one list.
     */
    private List<Task> queryFromTables(Query query, List<String> tables) {

        List<Task> taskList = new ArrayList<Task>();
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        for (String table : tables) {
            List<Task> qtask = fso.select(query, Task.class, table);
            for (Task task : qtask) {
                task.setSrc_table(table);
            }
            taskList.addAll(qtask);
        }
        return taskList;
    }

    List<String> notCompletedTaskTables = null;

    /**
     * Built once under the instance lock like getAllTableList; holds the unfinished and wait
     * tables, in that order.
     */
    private synchronized List<String> getNotCompletedTables() {
        if (notCompletedTaskTables == null) {
            notCompletedTaskTables = new ArrayList<String>();
            notCompletedTaskTables.add(getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
            notCompletedTaskTables.add(getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));
        }
        return notCompletedTaskTables;
    }

}
