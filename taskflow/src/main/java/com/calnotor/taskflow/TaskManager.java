/*
 * Contract for the component that starts processing and saves, sends, deletes and tracks tasks;
 * sendTask takes either a list, returning an int, or one task.
 */
package com.calnotor.taskflow;

import com.calnotor.taskflow.entity.Task;

import java.util.List;

public interface TaskManager {

    void start();

    void handleError(Task task, Exception e);

    void syncTaskInfo(Task task);

    void saveStat(Task task, int execstat);

    int sendTask(List<Task> list);

    Task save(Task task);

    void batchSave(List<Task> list);

    int delete(Task data);

    void onExecComplete(Task task);

    boolean taskIsExecCompleted(Task task);

    void sendTask(Task task);
}
