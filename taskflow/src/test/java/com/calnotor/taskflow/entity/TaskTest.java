/*
 * Unit tests of Task without Spring: status range predicates, subtask completion counting, the
 * cached status value, subtask copying, and JSON data.
 */
package com.calnotor.taskflow.entity;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TaskTest {

    static Task withStatus(int status) {
        Task task = new Task();
        task.setTask_status(status);
        return task;
    }

    //状态区间决定TaskJob如何处理任务
    @Test
    void statusRangesDecideHowATaskIsChecked() {
        // Bounds: below 20 is not started, 20 to 98 is executing and 99 is waiting for subtasks;
        // 200 is neither executing nor waiting.
        assertTrue(withStatus(19).isNotStart());
        assertFalse(withStatus(20).isNotStart());
        assertTrue(withStatus(20).isExecing());
        assertTrue(withStatus(98).isExecing());
        assertFalse(withStatus(99).isExecing());
        assertTrue(withStatus(99).isWaitSubComplete());
        assertTrue(withStatus(302).isStoped());
        assertFalse(withStatus(200).isExecing() || withStatus(200).isWaitSubComplete());
    }

    @Test
    void subtasksAreCompleteWhenSucceededAndFailedReachTheTotal() {
        Task task = new Task();
        task.setTot_subtask_num(3);
        // hasSub follows from the total alone, before any status info is set.
        assertTrue(task.hasSub());
        task.setSubTaskStatusInfo(new SubTaskStatusInfo(2, 0, 1));
        // With a total of 3, (2,0,1) has first two counts summing to 2 and is incomplete, while
        // (2,1,0) reaches 3; the third count does not add toward the total.
        assertFalse(task.isAllSubCompleted());
        task.setSubTaskStatusInfo(new SubTaskStatusInfo(2, 1, 0));
        assertTrue(task.isAllSubCompleted());
    }

    //缓存中的状态值还原状态和子任务数, 并报告状态是否变化
    @Test
    void cachedStatusValueRestoresStatusAndReportsAChange() {
        Task cached = withStatus(99);
        cached.setTot_subtask_num(2);

        Task task = withStatus(10);
        // The value carries the status and the subtask total, here 99 and 2. The first apply
        // changes the task and returns true; applying the same value again returns false.
        assertTrue(task.setStatusValue(cached.getStatusValue()));
        assertEquals(99, task.getTask_status());
        assertEquals(2, task.getTot_subtask_num());
        assertFalse(task.setStatusValue(cached.getStatusValue()));
        // convertToTaskStatus builds a task holding the status read from a value, here 302.
        assertEquals(302, task.convertToTaskStatus(withStatus(302).getStatusValue()).getTask_status());
    }

    @Test
    void subtaskCopiesTheParentsTenantGroupAndRunMode() {
        Task parent = withStatus(20);
        parent.setEnt_id(7L);
        parent.setBillno("P");
        parent.setTask_group("g");
        parent.setRun_mode(2);
        parent.setStep(1);
        parent.setPh_key(5L);

        // The copy takes the parent's tenant, group and run mode, and the parent's billno as its
        // parent link. Its key and status are reset to 0, and its billno, type, step and data come
        // from the arguments.
        Task sub = parent.fastCopy(parent, "P-1", "next", 2, Map.of("n", 1));
        assertEquals(7L, sub.getEnt_id());
        assertEquals("g", sub.getTask_group());
        assertEquals(2, sub.getRun_mode());
        assertEquals("P", sub.getParent_billno());
        assertEquals(sub.getParentStatusKey(), parent.getStatusKey());
        assertEquals("next", sub.getTask_type());
        assertEquals(2, sub.getStep());
        assertEquals(0L, sub.getPh_key());
        assertEquals(0, sub.getTask_status());
        assertEquals(1, sub.getData().getIntValue("n"));
    }

    @Test
    void dataIsKeptAsJson() {
        Task task = new Task();
        // A JSON string given to setData is parsed, so getData returns an object with typed
        // getters.
        task.setData("{\"n\":3}");
        assertEquals(3, task.getData().getIntValue("n"));
    }
}
