/*
 * Stores tasks as rows spread over lifecycle tables (unfinished, waiting for subtasks, success,
 * error list) plus an error log, a history error log and an exec-complete log. save puts new tasks
 * into the unfinished table, and the move methods copy a task into its target table, delete it
 * from its source, and then shift its error-log rows into history. Lookups search lists of tables
 * in a fixed order and stamp each found task with src_table, which updateTask and
 * moveTaskToSuccess later read to choose the table to write. Every table name passes through
 * DataBaseConfigUtils.getTableName, and the two table lists are built lazily in synchronized
 * getters and cached on the instance.
 */
package com.calnotor.taskflow.repository;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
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

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("taskRepositoryBydb")
public class TaskRepositoryDbImpl implements TaskRepository {
	@Autowired
	BatchInsService batchIns;

	/**
	 * Maps a logical table constant to its configured physical name; every table access in this
	 * class resolves names through here.
	 */
	private String getTableName(String oriTableName) {
		return DataBaseConfigUtils.getTableName(oriTableName);
	}

	@Override
	@Transactional
	public Task save(Task task) {
		// A ph_key of 0 marks a task never stored; any nonzero key means it was already saved, so
		// the call only logs and returns the task unchanged.
		if (task.getPh_key() == 0) {
			// The caller's object gets a fresh key and SAVE status even when a matching record is
			// found below and returned in its place.
			task.setPh_key(UniqueID.getUniqueID());
			task.setTask_status(TaskConstant.TASK_STATUS.SAVE);

			FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

			// The duplicate check matches ent_id and billno in the unfinished and wait-sub tables
			// only, so a billno already in the success or error list is inserted again as a new
			// task.
			Task extTask = this.checkTaskExist(task);
			if (extTask == null) {
				fso.insert(task, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
			} else {
				// 更新data
				extTask.setData(task.getData());
				// The existing record gets the new data only in memory; nothing is written here,
				// and the returned object carries the src_table stamped by the lookup and its own
				// ph_key, not the fresh one.
				task = extTask;
			}
		} else {
			ServiceLogs.debuglog("Task-SAVE", "ph_key不为0,不保存数据库", 0);
		}

		return task;
	}

	private Map<String, Object> taskToColMap(Object task) {
		Map<String, Object> rtn = new HashMap<String, Object>();
		StringBuffer sb = new StringBuffer();
		AbstractEntityBean.fetchAllDeclaredField(task.getClass(), sb);
		String[] flds = sb.toString().split(",");

		Set<String> keyList = new HashSet<String>();

		for (String col : flds) {
			Field fld = AbstractEntityBean.fetchDeclaredField(Task.class, col);
			if (fld == null) {
				continue;
			}

			// 忽略Transient属性
			if (fld.getAnnotation(Transient.class) != null) {
				continue;
			}

			try {
				rtn.put(col, fld.get(task));
			} catch (IllegalArgumentException e) {
				TaskExceptionCode.GET_OBJ_COLDATA.throwThisException(task.toString(), col, e.getMessage());
			} catch (IllegalAccessException e) {
				TaskExceptionCode.GET_OBJ_COLDATA.throwThisException(task.toString(), col, e.getMessage());
			}
		}

		return rtn;
	}

	@Override
	@Transactional
	public void batchSave(List<Task> taskList) {
		// A null list is a no-op; each element goes through save, so already-keyed tasks are
		// skipped and known billnos are not inserted twice.
		if (taskList == null) {
			return;
		}

		for (Task task : taskList) {
			this.save(task);
		}
	}

	@Override
	public Task checkTaskExist(Task task) {
		return findTaskByBillnoByTables(task.getEnt_id(), task.getBillno(), getNotCompletedTables());
	}

	@Override
	public Task findTaskByBillno(long entId, String billNO) {
		return findTaskByBillnoByTables(entId, billNO, getAllTableList());
	}

	/**
	 * Matches on ent_id and billno with a limit of 1; Utils.getTaskClass picks the mapped class
	 * per enterprise, and the first table in the list holding a match wins.
	 */
	public Task findTaskByBillnoByTables(long entId, String billNO, List<String> tables) {
		Criteria criteria = Criteria.where("ent_id").is(entId);
		criteria.and("billno").is(billNO);

		Query query = new Query(criteria);

		query.limit(1);

		return findOneByTableList(query, tables, Utils.getTaskClass(entId));
	}

	List<String> ALL_TASK_TABLE = null;
	/**
	 * Built once and cached; the order unfinished, wait-sub, success, error list is the search
	 * priority for findOneByTableList and the result order for queryFromTables.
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
	 * Returns the first non-null hit, with src_table set to the table it came from, or null when
	 * no table matches; the cast means cls must be Task or a subclass.
	 */
	private <T> T findOneByTableList(Query query, List<String> tables, Class<?> cls) {
		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
		for (String table : tables) {
			T task = fso.selectOne(query, cls, table);
			if (task != null) {
				// 记录了来源表
				((Task) task).setSrc_table(table);
				return task;
			}
		}
		return null;
	}

	/**
	 * 记录任务错误日志
	 * 
	 * @param task
	 * @param message
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void logError(Task task, String message) {
		// REQUIRES_NEW commits the log row in its own transaction, so it survives a rollback of
		// the caller's transaction; every call adds one row, and queryTaskErrorInfo counts these
		// rows.
		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		Date now = new Date();

		task.setLast_exec_date(now);
		task.setLast_exec_error(message);

		// An existing timestamp is kept; only a null one is filled with the time of this error.
		if (task.getPh_timestamp() == null) {
			task.setPh_timestamp(now);
		}

		fso.insert(task, getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));
	}

	@Override
	@Transactional
	public void updateTask(Task task, String uptCols) {
		// The status guard lets a write through only when the stored status is not above the new
		// one, so statuses never move backwards; e.g. stored 3 and new 2 matches no row and the
		// update count is 0.
		Criteria criteria = Criteria.where("ph_key").is(task.getPh_key()).and("task_status").lte(task.getTask_status());
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		Update update = null;

		// uptCols is a comma-separated list of field names; the set drops duplicates, and names
		// are not trimmed, so "a, b" yields " b".
		Set<String> keys = new HashSet<String>(Arrays.asList(uptCols.split(",")));

		try {
			// Reflection failures while reading the bean are rethrown as a ServiceException with
			// GET_UPT_INFO_ERROR.
			update = StorageUtils.createUpdateFormBean(task, keys);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new ServiceException(TaskExceptionCode.GET_UPT_INFO_ERROR.getCode(),
					TaskExceptionCode.GET_UPT_INFO_ERROR.getMsgTemplate(), e.getMessage());
		}

		// 更新指定表
		String tableName = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
		// Table choice: unfinished by default, wait-sub when the new status is WAIT_SUB_COMPLETE,
		// and src_table overrides both unless it is null or "MQ" in any case.
		if (task.getTask_status() == TaskConstant.TASK_STATUS.WAIT_SUB_COMPLETE) {
			tableName = getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME);
		}

		if (task.getSrc_table() != null && !task.getSrc_table().equalsIgnoreCase("MQ")) {
			// 如果task有指定更新表，则使用指定表
			tableName = task.getSrc_table();
		}

		int rtn = fso.update(queryByKey, update, tableName);
		// Zero rows raises no error; it covers both a missing ph_key and a write rejected by the
		// status guard, and is only logged.
		if (rtn == 0) {
			ServiceLogs.truedebuglog("TaskRepository", "更新任务[{0}]状态到[{1}]时更新行数为0", 0, task.getBillno(),
					task.getTask_status());
		}
	}

	@Override
	@Transactional
	public Task findTaskById(long ent_id, long ph_key) {
		// Only the unfinished table is searched, so tasks in any other table return null, and
		// src_table is not set on the result.
		Criteria criteria = Criteria.where("ph_key").is(ph_key).and("ent_id").is(ent_id);
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
		return fso.selectOne(queryByKey, Utils.getTaskClass(ent_id),
				getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
	}

	@Override
	@Transactional
	public void moveTaskToSuccess(Task task) {
		Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// The timestamp is reset at move time; querySucceedTaskCount counts successes by this
		// value.
		task.setPh_timestamp(new Date());

		// 如果已存在说明是重复提交的，必定是已处理过的单据，直接删除就好了，不需要再入到这个表中了
		if (fso.count(queryByKey, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME)) <= 0) {
			fso.insert(task, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));
		}

		// The source row is deleted from src_table, falling back to unfinished when it is null or
		// "MQ", so a task loaded from the wait-sub table is removed from there.
		String table = task.getSrc_table();
		if (table == null || table.equalsIgnoreCase("MQ")) {
			table = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
		}

		fso.delete(queryByKey, table);

		// 清理掉失败记录
		this.clearTaskErrorLog(task);
	}

	@Override
	@Transactional
	public void moveTaskToWaitSub(Task task) {
		Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// The new timestamp places the task by move time in queryWaitSubTaskInfo's ordering, and
		// exec_count starts again from 0 in the new stage.
		task.setPh_timestamp(new Date());

		// 重置执行次数
		task.setExec_count(0);

		// Unlike moveTaskToSuccess there is no existence check, and the delete below targets only
		// the unfinished table whatever src_table says.
		fso.insert(task, getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));

		fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

		// 清理掉失败记录
		this.clearTaskErrorLog(task);
	}

	@Override
	@Transactional
	public void moveTaskToErrorList(Task task) {
		Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		task.setPh_timestamp(new Date());

		// Deletes run against both not-completed tables because the task may come from either; a
		// delete that matches nothing leaves the move intact.
		fso.insert(task, getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));

		fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

		fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));

		this.clearTaskErrorLog(task);
	}

	// 从错误日志中删除指定任务
	@Override
	@Transactional
	public void clearTaskErrorLog(Task task) {
		// Rows are read before the delete so they can be copied to history; reversing the two
		// steps would drop them.
		Criteria criteria = Criteria.where("ph_key").is(task.getPh_key());
		Query queryByKey = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		List<Task> errlog = fso.select(queryByKey, Utils.getTaskClass(task.getEnt_id()),
				getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));

		// 删除错误日志表中对应的数据
		fso.delete(queryByKey, getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));

		// 把对应的数据插入到历史错误日志表中
		fso.insert(errlog, getTableName(DataBaseConfigUtils.HIS_TASK_ERRORLOG_TABLE_NAME));
	}

	@Override
	@Transactional
	public void insExecCompleteLog(Task task) {
		// One exec-complete row per call; checkTaskIsExecComplete reads this table by ent_id and
		// billno.
		TaskExecCompleteLog log = new TaskExecCompleteLog(task);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		fso.insert(log, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));
	}

	@Override
	@Transactional
	public void delExecCompleteLog(Task task) {
		// Removes every exec-complete row for this enterprise and billno, not just one.
		Criteria criteria = Criteria.where("ent_id").is(task.getEnt_id()).and("billno").is(task.getBillno());
		Query query = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		fso.delete(query, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));
	}

	@Override
	public SubTaskStatusInfo querySubTaskStatus(long ent_id, String billno) {
		// Children are matched by parent_billno; the wait-sub table is not counted, so children
		// waiting there appear in none of the three numbers.
		Criteria criteria = Criteria.where("ent_id").is(ent_id).and("parent_billno").is(billno);
		Query query = new Query(criteria);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		long successNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));
		long errNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));
		long execingNum = fso.count(query, getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));

		return new SubTaskStatusInfo(successNum, errNum, execingNum);
	}

	@Override
	public boolean checkTaskIsExecComplete(Task task) {
		Criteria criteria = Criteria.where("ent_id").is(task.getEnt_id()).and("billno").is(task.getBillno());
		Query query = new Query(criteria);

		query.limit(1);
		// Only billno is projected with a limit of 1, since the result serves as an existence
		// check; any row found gives true.
		query.fields().include("billno");

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
		Map<String, Object> rtn = fso.selectOne(query, getTableName(DataBaseConfigUtils.TASK_EXEC_COMPLETE_LOG));

		if (rtn == null || rtn.isEmpty()) {
			return false;
		}

		return rtn.size() > 0;
	}

	@Override
	public TaskErrorInfo queryTaskErrorInfo(long ph_key) {
		Criteria criteria = Criteria.where("ph_key").is(ph_key);
		Query queryByKey = new Query(criteria);

		// 只查询关键的字段属性
		queryByKey.fields().include("last_exec_date").include("last_exec_error").include("last_exec_errorCode")
				.include("last_exec_errorGroup");
		// Newest first, so row 0 below is the latest error and count is the number of errors
		// logged.
		queryByKey.with(Sort.by(Sort.Direction.DESC, "last_exec_date"));

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		List<Map<String, Object>> errLog = fso.select(queryByKey,
				getTableName(DataBaseConfigUtils.TASK_ERRORLOG_TABLE_NAME));

		int count = errLog.size();

		long lastDate = 0L;
		String lastMsg = null;
		String lastErrCode = null;
		String lastErrGroup = null;

		if (count > 0) {
			Map<String, Object> map = errLog.get(0);
			// The date is read as a string and parsed as a long, so it must come back in numeric
			// form; a non-numeric value throws NumberFormatException.
			lastDate = Long.valueOf(MapUtils.getString(map, "last_exec_date", "0"));
			lastMsg = MapUtils.getString(map, "last_exec_error", "");
			lastErrCode = MapUtils.getString(map, "last_exec_errorCode", "");
			lastErrGroup = MapUtils.getString(map, "last_exec_errorGroup", "");
		}

		// With no rows the count and date are 0 and the three strings stay null, not empty.
		return new TaskErrorInfo(count, lastDate, lastMsg, lastErrCode, lastErrGroup);
	}

	List<String> notCompletedTaskTables = null;

	/**
	 * Same lazy, synchronized caching as getAllTableList, holding the two tables whose tasks are
	 * still in progress.
	 */
	private synchronized List<String> getNotCompletedTables() {
		if (notCompletedTaskTables == null) {
			notCompletedTaskTables = new ArrayList<String>();
			notCompletedTaskTables.add(getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME));
			notCompletedTaskTables.add(getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME));
		}
		return notCompletedTaskTables;
	}

	@Override
	public void updateSubTaskStatus(String billNo, int status) {
		// Matches the task itself and all its children in both not-completed tables; unlike
		// updateTask there is no status guard, so this can lower a status.
		Criteria criteria = new Criteria().orOperator(Criteria.where("billno").is(billNo), Criteria.where("parent_billno").is(billNo));
		Query query = new Query(criteria);

		Update update = new Update();
		update.set("task_status", status);

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// 更新指定任务设置在指定状态

		// 在当前执行表中更新
		List<String> tables = getNotCompletedTables();
		for (String table : tables) {
			fso.update(query, update, table);
		}
	}

	@Override
	public List<Task> querySubTaskNotLast(String billNo) {
		// 查询属于该单据的任务
		Criteria criteria = Criteria.where("isMainTask").ne("L");
		// Rows whose isMainTask is "L" are excluded; the limit of 1000 applies to each table, so
		// up to 2000 tasks can come back.
		criteria.orOperator(Criteria.where("billno").is(billNo), Criteria.where("parent_billno").is(billNo));
		Query query = new Query(criteria);

		query.limit(1000);

		// 只取尚未完成的数据
		return queryFromTables(query, getNotCompletedTables());
	}

	/**
	 * 批量分页提取任务清单
	 * 
	 * @param startDate
	 *            开始日期
	 * @param endDate
	 *            结束日期
	 * @param lastPhkey
	 *            最终Phkey，从最后一个ph_key之后的任务开始查询
	 * @return 任务清单
	 */
	@Override
	public List<Task> queryUnfinishedTaskInfo(Date startDate, Date endDate, long lastPhkey) {
		// Paged read: the caller passes the last ph_key of the previous page; a null startDate
		// removes the lower time bound, while endDate is always applied.
		Criteria criteria = null;
		if (startDate != null) {
			criteria = Criteria.where("ph_timestamp").lte(endDate).gte(startDate);
		} else {
			criteria = Criteria.where("ph_timestamp").lte(endDate);
		}

		criteria.and("ph_key").gt(lastPhkey);

		Query query = new Query(criteria);
		query.limit(1000);
		query.with(Sort.by(Sort.Direction.ASC, "ph_timestamp", "ph_key"));

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// 只去提取TASK_UNFINISHED_TABLE中的数据
		String table = getTableName(DataBaseConfigUtils.TASK_UNFINISHED_TABLE_NAME);
		// Rows from all enterprises come back here, so the class mapped for entId 0 is used for
		// every row.
		List<Task> taskList = fso.select(query, Utils.getTaskClass(0L), table);
		for (Task task : taskList) {
			task.setSrc_table(table);
		}
		return taskList;
	}

	/**
	 * 批量分页提取等待合并的任务清单
	 * 
	 * @param startDate
	 *            开始日期
	 * @param endDate
	 *            结束日期
	 * @param lastPhkey
	 *            最终Phkey，从最后一个ph_key之后的任务开始查询
	 * @return 任务清单
	 */
	@Override
	public List<Task> queryWaitSubTaskInfo(Date startDate, Date endDate, long lastPhkey) {
		Criteria criteria = null;
		if (startDate != null) {
			criteria = Criteria.where("ph_timestamp").lte(endDate).gte(startDate);
		} else {
			criteria = Criteria.where("ph_timestamp").lte(endDate);
		}

		criteria.and("ph_key").gt(lastPhkey);

		Query query = new Query(criteria);
		query.limit(1000);
		query.with(Sort.by(Sort.Direction.ASC, "ph_timestamp", "ph_key"));

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// 只去提取TASK_WAIT_SUB_TABLE_NAME中的数据
		String table = getTableName(DataBaseConfigUtils.TASK_WAIT_SUB_TABLE_NAME);
		// Rows are mapped to the base Task class rather than a per-enterprise class.
		List<Task> taskList = fso.select(query, Task.class, table);
		for (Task task : taskList) {
			task.setSrc_table(table);
		}
		return taskList;
	}

	@Override
	public List<Task> queryTaskList(JSONObject condition) {
		// The status picks tables rather than a field, so it is taken out before the query is
		// built; this also removes it from the caller's JSONObject.
		String status = condition.getString("task_status");

		condition.remove("task_status");

		Query query = StorageUtils.createQueryFormJson(condition, Task.class);

		// 查询目标表
		List<String> tables = new ArrayList<String>();

		// FAILED searches the error list, SUCCEED searches the success table, and any other or
		// missing status searches all four tables, with results concatenated in that order.
		if (QueryTaskCondition.TASK_STATUS.FAILED.equalsIgnoreCase(status)) {
			// 查询失败清单
			tables.add(DataBaseConfigUtils.getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME));
		} else if (QueryTaskCondition.TASK_STATUS.SUCCEED.equalsIgnoreCase(status)) {
			// 查询成功清单
			tables.add(DataBaseConfigUtils.getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME));
		} else {
			// 查询所有
			tables.addAll(getAllTableList());
		}

		return queryFromTables(query, tables);
	}

	@Override
	public Map<String, Long> queryFailedTaskErrorGroup(Date startDay, Date endDay) {
		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// The cast requires the configured storage to be MyBatis-backed; any other implementation
		// throws ClassCastException here.
		FMybatisTemplate ft = (FMybatisTemplate) fso;
		String table = getTableName(DataBaseConfigUtils.TASK_ERRORLIST_TABLE_NAME);
		// Dates are cut to whole days, so the range includes startDay and excludes endDay.
		String sDay = DateFormatUtils.format(startDay, "yyyy-MM-dd");
		String eDay = DateFormatUtils.format(endDay, "yyyy-MM-dd");

		String sql = "select last_exec_errorGroup errorGrp,count(*) grpCount from " + table + " ";
		sql += "where ph_timestamp >='" + sDay + "' and ph_timestamp < '" + eDay + "' ";
		sql += "group by last_exec_errorGroup";

		List<Map<String, Object>> rtn = (List<Map<String, Object>>) (ft.getSqlSessionTemplate().selectList("select",
				sql));

		Map<String, Long> rtnMap = new HashMap<String, Long>();

		// Each row becomes group to count; GROUP BY yields one row per group, so no key is
		// overwritten, and a missing count reads as 0.
		for (Map row : rtn) {
			rtnMap.put(MapUtils.getString(row, "errorGrp"), MapUtils.getLongValue(row, "grpCount", 0));
		}

		return rtnMap;
	}

	@Override
	public long querySucceedTaskCount(Date startDay, Date endDay) {
		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// 成功任务表名
		String table = getTableName(DataBaseConfigUtils.TASK_SUCCESS_TABLE_NAME);

		// 计算成功任务数
		Criteria criteria = Criteria.where("ph_timestamp").lt(endDay).gte(startDay);
		Query query = new Query(criteria);

		return fso.count(query, table);
	}

	/**
	 * Runs the same query, limit included, against each table in the given order, and stamps every
	 * result with the table it came from.
	 */
	private List<Task> queryFromTables(Query query, List<String> tables) {
		List<Task> taskList = new ArrayList<Task>();

		FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();

		// 按顺序查找
		for (String table : tables) {
			List<Task> qtask = fso.select(query, Task.class, table);
			for (Task task : qtask) {
				task.setSrc_table(table);
			}
			taskList.addAll(qtask);
		}

		return taskList;
	}
}
