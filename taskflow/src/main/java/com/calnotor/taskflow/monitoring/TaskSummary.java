/*
 * Pairs an unfinished-task summary with a finished-task summary so both travel as one monitoring
 * result. It runs no queries itself. Both parts come from the constructor or the setters, and
 * neither path rejects null.
 */
package com.calnotor.taskflow.monitoring;

public class TaskSummary {
    /**
     * 未完成信息
     */
    UnfinishedTaskSummary unfinishedTaskSummary;
    /**
     * 已经完成
     */
    FinishedTaskSummary finishedTaskSummary;

    public TaskSummary(UnfinishedTaskSummary unfinishedTaskSummary, FinishedTaskSummary finishedTaskSummary) {
        this.unfinishedTaskSummary = unfinishedTaskSummary;
        this.finishedTaskSummary = finishedTaskSummary;
    }

    public UnfinishedTaskSummary getUnfinishedTaskSummary() {
        return unfinishedTaskSummary;
    }

    public void setUnfinishedTaskSummary(UnfinishedTaskSummary unfinishedTaskSummary) {
        this.unfinishedTaskSummary = unfinishedTaskSummary;
    }

    public FinishedTaskSummary getFinishedTaskSummary() {
        return finishedTaskSummary;
    }

    public void setFinishedTaskSummary(FinishedTaskSummary finishedTaskSummary) {
        this.finishedTaskSummary = finishedTaskSummary;
    }
}
