/*
 * Groups the string status codes for unfinished, succeeded and failed tasks used in task queries.
 */
package com.calnotor.taskflow.repository;

/**
 *
 * 查询任务需要的一些参数定义
 */
public class QueryTaskCondition {
    /**
     * 0 未完成 1 成功 2 失败
     */
    public interface TASK_STATUS {
        String UNFINISHED = "0";
        String SUCCEED = "1";
        String FAILED = "2";
    }

}
