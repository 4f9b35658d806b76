/*
 * Checks the finished-task summary over a one-day period and the task list query. The data is
 * tenant 7 rows inserted straight into each of the four lists, with fixed timestamps and error
 * groups.
 */
package com.calnotor.taskflow.monitoring;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.taskflow.FlowTestSupport;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.utils.DataBaseConfigUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 已完成任务的统计与任务清单查询
 */
public class FinishedTaskSummaryTest extends FlowTestSupport {

    //企业7的任务直接放入指定表, 时间戳为指定时间
    void put(String billno, String table, String time, String errorGroup) {
        Task task = newTask(billno, "line");
        task.setEnt_id(7L);
        // Each row gets a fresh unique key, since these rows bypass TaskManager.save.
        task.setPh_key(UniqueID.getUniqueID());
        task.setPh_timestamp(Timestamp.valueOf(time));
        // Each row gets error code 1 under the given group; the group is null for rows that are
        // not failures.
        task.setLast_exec_errorCode(errorGroup, "1");
        DataBaseConfigUtils.getStorageOperations().insert(task, table);
    }

    List<String> billnos(String condition) {
        return taskRepository.queryTaskList(JSONObject.parseObject(condition)).stream().map(Task::getBillno).sorted().toList();
    }

    @Test
    void summaryCountsThePeriodAndTaskListReadsTheChosenLists() {
        put("MO-1", "task_unfinished_list", "2020-01-01 10:00:00", null);
        put("MO-2", "task_wait_sub_list", "2020-01-01 10:00:00", null);
        put("MO-3", "task_success_list", "2020-01-01 10:00:00", null);
        put("MO-4", "task_success_list", "2020-01-02 08:00:00", null);
        put("MO-5", "task_error_list", "2020-01-01 09:00:00", "data");
        put("MO-6", "task_error_list", "2020-01-01 23:59:59", "data");
        put("MO-7", "task_error_list", "2020-01-01 00:00:00", "net");
        put("MO-8", "task_error_list", "2019-12-31 23:00:00", "net");

        // In the period, MO-3 succeeds and MO-5, MO-6 and MO-7 fail, while MO-4 and MO-8 lie
        // outside. MO-7 sits exactly at the period's start and is counted, so the start is
        // inclusive. Unfinished and waiting rows count in neither total.
        FinishedTaskSummary summary = FinishedTaskSummary.getTaskSummary(Timestamp.valueOf("2020-01-01 00:00:00"),
                Timestamp.valueOf("2020-01-02 00:00:00"));
        assertEquals(1, summary.getSucceed());
        assertEquals(3, summary.getFailed());
        assertEquals(Map.of("data", 2L, "net", 1L), summary.getFailReasons());

        // The tenant filter alone reads all eight rows across the four lists. Status '1' selects
        // the success list and '2' the error list, here narrowed to group net regardless of time.
        assertEquals(8, billnos("{ent_id:7}").size());
        assertEquals(List.of("MO-3", "MO-4"), billnos("{ent_id:7,task_status:'1'}"));
        assertEquals(List.of("MO-7", "MO-8"), billnos("{ent_id:7,task_status:'2',last_exec_errorGroup:'net'}"));
    }
}
