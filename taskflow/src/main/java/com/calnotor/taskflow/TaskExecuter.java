/*
 * Contract for one worker per task type: it runs a step, loads the task's data and creates
 * sub-tasks, and it is called back on completion; the two extra completion hooks default to doing
 * nothing.
 */
package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.List;

public interface TaskExecuter {
    ExecReturn execStep(Task task);

    Object getTaskDataByTaskInfo(Task task);

    List<Task> createSubTask(Task task);

    /**
     * Copies the parent with fastCopy, using this worker's next task type and the parent's step
     * plus one, so a step-3 parent yields a step-4 child.
     */
    default Task newSubTask(Task task,String newBillno,Object data){
        return task.fastCopy(task,newBillno,getNextTaskType(),task.getStep()+1,data);
    }


    String getTaskType();

    String getNextTaskType();

    String getTaskGroup();

    void onComplete(Task parent);

    default void onCreateSubComplete(Task task) {

    }



    default void onExecComplete(Task task) {
    }




}
