/*
 * Drives TaskJob.checkTaskStatus against rows placed straight into the tables, covering each state
 * the job handles: not started, executing, waiting for subtasks, an unknown billno, and the
 * scheduled sweep over all tasks. The helper old saves a line task, then sets its status and
 * backdates it with SQL, so the job sees an aged task in the chosen state. Outcomes are read back
 * as table counts, the executors' static records and the cached unfinished-task summary.
 */
package com.calnotor.taskflow.job;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.taskflow.FlowTestSupport;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.monitoring.UnfinishedTaskSummary;
import com.calnotor.taskflow.param.TaskParam;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.util.ReflectionTestUtils.getField;

/**
 * TaskJob按任务状态检查未完成的任务
 */
public class TaskJobTest extends FlowTestSupport {
    /**
     * One hour in milliseconds, used both for Date arithmetic and for raw millisecond comparisons.
     */
    static final long HOUR = 60 * 60 * 1000L;

    @Autowired
    TaskJob taskJob;

    //未完成表中指定状态的任务, 时间戳为一小时前
    Task old(String billno, int status) {
        Task task = taskManager.save(newTask(billno, "line"));
        // Runs after save and overwrites the status and timestamp that save stored.
        jdbc.update("update task_unfinished_list set task_status=?, ph_timestamp=? where billno=?",
                status, new Date(System.currentTimeMillis() - HOUR), billno);
        return task;
    }

    int maxCheck() {
        // Read for tenant 1, the tenant every task here uses.
        return TaskParam.TASK_PUBLIC.MAX_CHECK_COUNT.getIntVal(1L);
    }

    int check(String billno) {
        // Returns the check's code: 0 on success and -1 when the task data cannot be found, as
        // asserted below.
        return taskJob.checkTaskStatus(1L, billno).getCode();
    }

    //超过启动超时的未开始任务取回数据重新执行, 启动超时之内的不处理
    @Test
    void notStartedTaskRunsAgainWithItsDataAfterStartTimeout() throws Exception {
        old("NS-1", 10);
        taskData.put("NS-1", Map.of("billno", "NS-1"));
        taskData.put("NS-3", Map.of("billno", "NS-3"));
        // NS-3 keeps its fresh timestamp, so it is still within the start timeout and is left
        // alone.
        taskManager.save(newTask("NS-3", "line"));

        assertEquals(0, check("NS-1"));
        assertEquals(0, check("NS-3"));
        assertTrue(executed.contains("NS-1"));
        assertFalse(executed.contains("NS-3"));
        // The rerun finishes asynchronously, so the test polls for the success row.
        waitFor("task_success_list", "billno='NS-1'", 1);
    }

    //取不到数据: 返回-1, 累计检查次数, 超过最大检查次数转异常301
    @Test
    void notStartedTaskWithoutDataCountsItsChecksThenFails() {
        old("NS-2", 10);
        TaskJob.checkRtn rtn = taskJob.checkTaskStatus(1L, "NS-2");
        assertEquals(-1, rtn.getCode());
        assertEquals("刷新任务状态失败,错误信息为:未能获取[NS-2]的任务数据,详细原因:[未知原因]", rtn.getMsg());
        // last_exec_date is compared as epoch milliseconds, which shows it was set within the last
        // hour.
        assertEquals(1, count("task_unfinished_list", "billno='NS-2' and exec_count=1 and last_exec_date > "
                + (System.currentTimeMillis() - HOUR)));

        // With exec_count at the maximum, the next failed check moves the task to the error list
        // as 301.
        jdbc.update("update task_unfinished_list set exec_count=? where billno='NS-2'", maxCheck());
        check("NS-2");
        assertEquals(1, count("task_error_list", "billno='NS-2' and task_status=301"));
    }

    //执行中的任务: 有完成标识则完成; 没有错误日志时检查次数+1; 否则检查次数取错误日志数, 到最大检查次数转301, 上次错误超时转304
    @Test
    void executingTaskCompletesOrCountsItsErrorsOrTimesOut() {
        // A completion log on an executing task is enough for the check to finish it with status
        // 200 and call onComplete.
        taskRepository.insExecCompleteLog(old("EX-1", 20));
        assertEquals(0, check("EX-1"));
        assertEquals(1, count("task_success_list", "billno='EX-1' and task_status=200"));
        assertTrue(completed.contains("EX-1"));

        Task failing = old("EX-2", 20);
        taskRepository.logError(failing, "第一次");
        taskRepository.logError(failing, "第二次");
        check("EX-2");
        // Two error logs give exec_count 2, so the count is taken from the logs rather than
        // incremented.
        assertEquals(1, count("task_unfinished_list", "billno='EX-2' and exec_count=2"));
        // Adds maxCheck()-2 more logs, e.g. 3 more when the maximum is 5, so the log count equals
        // the maximum and the check gives 301.
        for (int i = 2; i < maxCheck(); i++) {
            taskRepository.logError(failing, "第" + i + "次");
        }
        check("EX-2");
        assertEquals(1, count("task_error_list", "billno='EX-2' and task_status=301"));

        taskRepository.logError(old("EX-3", 20), "很久以前");
        // Places the last error one hour beyond the timeout setting, which gives 304; this column
        // is written as milliseconds here.
        jdbc.update("update task_error_log set last_exec_date=? where billno='EX-3'",
                System.currentTimeMillis() - (TaskParam.TASK_PUBLIC.TASK_TIMEOUT_HOURS.getIntVal(1L) + 1) * HOUR);
        check("EX-3");
        assertEquals(1, count("task_error_list", "billno='EX-3' and task_status=304"));

        old("EX-4", 20);
        // With no error log, the check only raises exec_count from 0 to 1.
        check("EX-4");
        assertEquals(1, count("task_unfinished_list", "billno='EX-4' and exec_count=1"));
    }

    //按单据号检查不存在的任务
    @Test
    void checkOfAnUnknownBillnoSaysNoTaskFound() {
        ServiceException e = assertThrows(ServiceException.class, () -> check("NO-1"));
        assertEquals("没有找到任务[NO-1]的信息", e.getMessage());
    }

    //等待子任务的父任务: 子任务都到成功或失败表后完成, 否则累计检查次数, 到最大检查次数转301
    @Test
    void waitingParentCompletesWhenItsSubtasksEnd() {
        List<Task> flow = flow("WS-1");
        // Both children are still unfinished, so this check only counts.
        check("WS-1");
        assertEquals(1, count("task_wait_sub_list", "billno='WS-1' and exec_count=1"));

        taskRepository.moveTaskToSuccess(flow.get(1));
        // A failed child counts as ended too: one success plus one 301 completes the parent.
        flow.get(2).setTask_status(301);
        taskRepository.moveTaskToErrorList(flow.get(2));
        check("WS-1");
        assertEquals(1, count("task_success_list", "billno='WS-1' and task_status=200"));
        assertTrue(completed.contains("WS-1"));

        flow("WS-2");
        // With exec_count at the maximum, the next check fails the parent as 301.
        jdbc.update("update task_wait_sub_list set exec_count=? where billno='WS-2'", maxCheck());
        check("WS-2");
        assertEquals(1, count("task_error_list", "billno='WS-2' and task_status=301"));
    }

    //十分钟检查: 只查十分钟前的任务, 十分钟内查过的跳过(99), 统计所见的任务
    @Test
    void tenMinuteCheckPassesOverTasksCheckedLatelyAndSumsWhatItSaw() {
        //其他测试留下的十分钟前的任务不计入
        jdbc.update("delete from task_unfinished_list where ph_timestamp < ?", new Date(System.currentTimeMillis() - HOUR / 6));
        // HOUR / 6 is the ten-minute bound, applied to the wait-sub list as well.
        jdbc.update("delete from task_wait_sub_list where ph_timestamp < ?", new Date(System.currentTimeMillis() - HOUR / 6));
        taskRepository.insExecCompleteLog(old("JW-1", 20));
        taskRepository.logError(old("JW-2", 20), "重试中");
        // The children of JW-3 keep current timestamps, so the sweep passes over them; only the
        // parent is backdated.
        flow("JW-3");
        jdbc.update("update task_wait_sub_list set ph_timestamp=? where billno='JW-3'", new Date(System.currentTimeMillis() - HOUR));

        taskJob.checkTaskStatus();
        assertEquals(1, count("task_success_list", "billno='JW-1'"));
        assertEquals(1, count("task_unfinished_list", "billno='JW-2' and exec_count=1"));
        assertEquals(1, count("task_wait_sub_list", "billno='JW-3' and exec_count=1"));
        Object summary = CacheUtils.getCacheUtils().getData(UnfinishedTaskSummary.CACHE_KEY);
        // Read by reflection: the sweep saw three tasks, none not started, one executing and one
        // waiting.
        assertEquals(List.of(3L, 0L, 1L, 1L), List.of(getField(summary, "total"), getField(summary, "notStart"),
                getField(summary, "execing"), getField(summary, "waitSub")));

        // A second sweep right away finds JW-2 and JW-3 checked within ten minutes, so their
        // counts stay at 1. JW-1 has already left the unfinished list, so the total is 2.
        taskJob.checkTaskStatus();
        assertEquals(1, count("task_unfinished_list", "billno='JW-2' and exec_count=1"));
        assertEquals(1, count("task_wait_sub_list", "billno='JW-3' and exec_count=1"));
        summary = CacheUtils.getCacheUtils().getData(UnfinishedTaskSummary.CACHE_KEY);
        assertEquals(2L, getField(summary, "total"));
    }
}
