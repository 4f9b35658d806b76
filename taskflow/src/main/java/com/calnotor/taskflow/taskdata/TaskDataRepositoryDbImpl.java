/*
 * Stores task data as a TaskDataBean row in the table that DataBaseConfigUtils names for
 * TASK_DATA_LIST. query reads it back by tenant and key and returns the row's taskdata column as a
 * string.
 */
package com.calnotor.taskflow.taskdata;

import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.entity.TaskDataBean;
import com.calnotor.taskflow.utils.DataBaseConfigUtils;

import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 任务数据存放在任务数据表中
 */
@Component("taskDataRepositoryByDb")
public class TaskDataRepositoryDbImpl implements TaskDataRepository {

    private String getTableName() {
        return DataBaseConfigUtils.getTableName(DataBaseConfigUtils.TASK_DATA_LIST);
    }

    @Override
    public void save(Task task) {
        DataBaseConfigUtils.getStorageOperations().insert(new TaskDataBean(task), getTableName());
    }

    @Override
    public String query(long entid, long task_id) {
        // The lookup requires both ent_id and ph_key to match exactly.
        Query query = new Query(Criteria.where("ent_id").is(entid).and("ph_key").is(task_id));
        FStorageOperations fso = DataBaseConfigUtils.getStorageOperations();
        Map<String, Object> row = fso.selectOne(query, getTableName());
        // No matching row gives null. MapUtils.getString also gives null when the row has no
        // taskdata, and converts a non-string value with toString.
        return row == null ? null : MapUtils.getString(row, "taskdata");
    }
}
