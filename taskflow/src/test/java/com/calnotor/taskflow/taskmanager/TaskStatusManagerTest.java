/*
 * Tests TaskStatusManager on flows built by FlowTestSupport.flow: stopping, faildown, clearing the
 * cache, and queued status saving. The cache is read by status key and holds the status and
 * subtask total as a string such as 302,2. Sync reads the cache in preference to the table.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.taskflow.FlowTestSupport;
import com.calnotor.taskflow.entity.Task;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 停止任务流, 转异常, 清理缓存状态
 */
public class TaskStatusManagerTest extends FlowTestSupport {
    @Autowired
    TaskStatusManager statusManager;

    Object cached(Task task) {
        return CacheUtils.getCacheUtils().getData(task.getStatusKey());
    }

    //停止: 表中全部改为302, 缓存中只改非末级的; 末级子任务同步时随父任务停止, 刷新时完成
    @Test
    void stopStopsTheFlowAndLastLevelTasksStopWhenTheySync() {
        List<Task> flow = flow("ST-1");
        Task last = flow.get(1);
        // Syncing first puts the last-level child in the cache as 10,0, and stop then leaves that
        // entry as it is.
        statusManager.syncTaskStatus(last);
        statusManager.stop(flow.get(0));

        assertEquals(1, count("task_wait_sub_list", "billno='ST-1' and task_status=302"));
        assertEquals(2, count("task_unfinished_list", "parent_billno='ST-1' and task_status=302"));
        assertEquals("302,2", cached(flow.get(0)));
        assertEquals("302,0", cached(flow.get(2)));
        // Stop does not rewrite the last-level entry, although its table row is 302.
        assertEquals("10,0", cached(last));

        // The next sync picks up the parent's stop, so the child becomes stopped and its cache
        // entry becomes 302,0.
        statusManager.syncTaskStatus(last);
        assertTrue(last.isStoped());
        assertEquals("302,0", cached(last));

        // Refreshing a stopped task moves it to the success list with status 302 and calls
        // onComplete.
        statusManager.refreshTaskStatus(last);
        assertEquals(1, count("task_success_list", "billno='ST-1-1' and task_status=302"));
        assertEquals(0, count("task_unfinished_list", "billno='ST-1-1'"));
        assertTrue(completed.contains("ST-1-1"));
    }

    @Test
    void faildownMovesTaskToErrorListWithTheGivenStatus() {
        List<Task> flow = flow("FD-1");
        // Only the parent moves; its children stay unfinished at status 10.
        statusManager.faildown(flow.get(0), 305);

        assertEquals(1, count("task_error_list", "billno='FD-1' and task_status=305"));
        assertEquals(0, count("task_wait_sub_list", "billno='FD-1'"));
        assertEquals(2, count("task_unfinished_list", "parent_billno='FD-1' and task_status=10"));
    }

    //缓存优先于表, 清理后重新从表中读取
    @Test
    void clearedStatusIsReadAgainFromTheTable() {
        Task sub = flow("CC-1").get(2);
        statusManager.syncTaskStatus(sub);
        // The table change stays hidden while the cached 10 remains.
        jdbc.update("update task_unfinished_list set task_status=30 where billno='CC-1-2'");

        statusManager.syncTaskStatus(sub);
        assertEquals(10, sub.getTask_status());

        statusManager.clearCachedStatus(sub);
        statusManager.syncTaskStatus(sub);
        assertEquals(30, sub.getTask_status());
    }

    //后台存盘失败的状态变更放回队列, 下一轮再存
    @Test
    void queuedStatusChangeThatFailsIsSavedInALaterRound() throws Exception {
        Task task = taskManager.save(newTask("RQ-1", "line"));
        // Status 200 is queued for background saving. onComplete for an RQ- billno fails on the
        // first round, so the change is saved only on a later round.
        statusManager.taskStatusChanged(task, 200);

        waitFor("task_success_list", "billno='RQ-1'", 1);
        assertTrue(completed.contains("RQ-1"));
    }
}
