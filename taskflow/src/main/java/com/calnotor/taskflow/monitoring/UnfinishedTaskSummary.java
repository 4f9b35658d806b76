/*
 * Counts tasks by phase as processTask is called for each one; save then stores the whole object
 * in the cache under CACHE_KEY, replacing the previous summary.
 */
package com.calnotor.taskflow.monitoring;

import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.taskflow.entity.Task;

/**
 * 未完成任务的统计, 由TaskJob检查时累计
 */
public class UnfinishedTaskSummary {
    public static String CACHE_KEY = "taskflow:unfinishedTaskSummary";

    long total;
    //未开始
    long notStart;
    //执行中
    long execing;
    //等待子任务
    long waitSub;

    /**
     * Every task adds to total, but only three phases are counted. A status above
     * WAIT_SUB_COMPLETE raises total alone, so total can exceed notStart + execing + waitSub.
     */
    public void processTask(Task task) {
        total++;
        if (task.isNotStart()) {
            notStart++;
        } else if (task.isExecing()) {
            execing++;
        } else if (task.isWaitSubComplete()) {
            waitSub++;
        }
    }

    //保存最近一次的统计, 保留一天
    public void save() {
        // 24 * 60 * 60 = 86400 seconds.
        CacheUtils.getCacheUtils().putData(CACHE_KEY, this, 24 * 60 * 60);
    }
}
