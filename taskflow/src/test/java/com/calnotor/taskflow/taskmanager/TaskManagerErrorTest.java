/*
 * Exercises how a worker for the fail type handles failures, calling receiveTask directly so
 * results and exceptions appear in the test thread. A failure under the retry limit is logged and
 * rethrown, and one at the limit moves to the error list as 301 with its data kept. Ignored
 * failures end as 303. A task with no executor is logged, and later tasks still run.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.taskflow.FlowTestSupport;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.param.TaskParam;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 执行失败时TaskManager.handleError的各个去向
 */
public class TaskManagerErrorTest extends FlowTestSupport {

    Task failing(String billno, Map<String, String> data) {
        // Type fail routes to FailingExecuter; the given data replaces the default billno map and
        // picks the kind of failure.
        Task task = newTask(billno, "fail");
        task.setData(data);
        return taskManager.save(task);
    }

    void receive(Task task) {
        // Looked up through the worker factory, then called synchronously rather than through
        // sendTask.
        TaskComponentFactory.getTaskWorkerFactory().getWorker("flow", "fail").receiveTask(task);
    }

    //未到最大重试次数: 记错误日志, 任务留在未完成表, 异常继续抛出
    @Test
    void failureBelowMaxRetryIsLoggedAndPassedOn() {
        ServiceException e = assertThrows(ServiceException.class, () -> receive(failing("FE-1", Map.of("fail", "rtn"))));
        // An error result surfaces as code 80000 in group unknown, as the log row below confirms.
        assertEquals("80000", e.getErrorCode());
        assertThrows(ServiceException.class, () -> receive(failing("FE-2", Map.of("fail", "taskcode"))));

        assertEquals(1, count("task_error_log", "billno='FE-1' and last_exec_errorGroup='unknown'"
                + " and last_exec_errorCode='80000' and last_exec_error='未知错误，错误信息为:[数量不能小于1]'"));
        assertEquals(1, count("task_error_log", "billno='FE-2' and last_exec_errorGroup='data'"
                + " and last_exec_errorCode='70005' and last_exec_error='没有找到任务[FE-2]数据信息'"));
        // Both tasks stay in the unfinished list, so they remain open for retry.
        assertEquals(2, count("task_unfinished_list", "billno in ('FE-1','FE-2')"));
    }

    //到最大重试次数: 转异常301, 保存任务数据
    @Test
    void failureAtMaxRetryMovesTaskToErrorListWithItsData() {
        Task task = failing("FE-3", Map.of("fail", "rtn"));
        // With exec_count one below MAX_RETRY_COUNT, this failure reaches the limit, and the call
        // returns without throwing.
        task.setExec_count(TaskParam.TASK_PUBLIC.MAX_RETRY_COUNT.getIntVal(1L) - 1);
        receive(task);

        assertEquals(1, count("task_error_list", "billno='FE-3' and task_status=301 and last_exec_errorCode='80000'"));
        assertEquals(0, count("task_unfinished_list", "billno='FE-3'"));
        // The task's data is stored as JSON under tenant 1 and the task's ph_key.
        assertEquals("{\"fail\":\"rtn\"}", TaskComponentFactory.getTaskDataRepository().query(1L, task.getPh_key()));
    }

    //ignore组或编码不小于100000的异常: 不重试, 转异常303
    @Test
    void ignoredFailuresEndAs303() {
        // Group ignore with code 1, and group biz with code 100000 at the threshold, both end as
        // 303 with no exception and no error log entry.
        receive(failing("FE-4", Map.of("fail", "ignore", "code", "1")));
        receive(failing("FE-5", Map.of("fail", "biz", "code", "100000")));

        assertEquals(2, count("task_error_list", "billno in ('FE-4','FE-5') and task_status=303"));
        assertEquals(0, count("task_error_log", "billno in ('FE-4','FE-5')"));
    }

    //没有执行器的任务记录到日志, 之后的任务照常执行
    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void taskWithoutExecuterIsLoggedAndLaterTasksRun(CapturedOutput output) throws Exception {
        // No executor exists for flow:none, so NO_WORKER's detail appears in the log and the task
        // stays unfinished.
        taskManager.sendTask(taskManager.save(newTask("NW-1", "none")));
        taskManager.sendTask(taskManager.save(newTask("NW-2", "line")));

        waitFor("task_success_list", "billno='NW-2'", 1);
        assertTrue(output.getAll().contains("[flow:none]"), output.getAll());
        assertEquals(1, count("task_unfinished_list", "billno='NW-1'"));
    }
}
