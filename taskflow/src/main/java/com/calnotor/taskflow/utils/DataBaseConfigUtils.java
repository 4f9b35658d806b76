/*
 * Holds the base names of the task tables and builds the real table name by wrapping a base name
 * in an optional prefix and suffix from the public task parameters. It also fetches the storage
 * operations bean from the Spring context under a fixed bean name.
 */
package com.calnotor.taskflow.utils;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.param.TaskParam;

import org.springframework.util.StringUtils;

public class DataBaseConfigUtils {

    public static String TASK_UNFINISHED_TABLE_NAME = "task_unfinished_list"; // 未完成任务列表

    public static String TASK_WAIT_SUB_TABLE_NAME = "task_wait_sub_list";// 等待子任务列表

    public static String TASK_SUCCESS_TABLE_NAME = "task_success_list";// 成功任务列表

    public static String TASK_ERRORLIST_TABLE_NAME = "task_error_list";// 失败任务列表

    public static String TASK_ERRORLOG_TABLE_NAME = "task_error_log";// 任务失败日志

    public static String HIS_TASK_ERRORLOG_TABLE_NAME = "task_his_error_log";// 历史任务失败日志

    public static String TASK_EXEC_COMPLETE_LOG = "task_exec_complete_log"; // 任务执行完成日志

    public static String TASK_DATA_LIST = "task_data_list"; // 任务数据表

    private static String storageOperation = "StorageOperation";

    public static FStorageOperations getStorageOperations(){
        // The bean is looked up on every call rather than cached here.
        return SpringBeanFactory.getBean(getStorageOperation(), FStorageOperations.class);
    }

    private static String getStorageOperation() {
        return storageOperation;
    }

    public static String getTablePreStr(String oriTableName){
        // Read with the fixed argument 0L rather than a caller-supplied id.
        String preStr = TaskParam.TASK_PUBLIC.TABLE_PRE_STR.getVal(0L);

        // A null or empty prefix leaves the name as given, with no leading underscore.
        if(StringUtils.isEmpty(preStr))
            return oriTableName;

        return preStr+"_"+oriTableName;
    }

    public static String getTablePostStr(String oriTableName){
        String postStr = TaskParam.TASK_PUBLIC.TABLE_POST_STR.getVal(0L);

        if(StringUtils.isEmpty(postStr))
            return oriTableName;

        return oriTableName+"_"+postStr;
    }

    // 表名 = [前缀_]原表名[_后缀]
    public static String getTableName(String oriTableName){
        // The prefix is applied first, then the suffix: with prefix "p" and suffix "s",
        // "task_data_list" becomes "p_task_data_list_s".
        return getTablePostStr(getTablePreStr(oriTableName));
    }

}
