/*
 * Holds a task's error history: the error count, the last execution time as a long, and the
 * message, code and group of the last error.
 */
package com.calnotor.taskflow.entity;

public class TaskErrorInfo {
    /**
     * These defaults are always overwritten, because the only constructor sets every field; the
     * class has no setters, only getters.
     */
    int errorCount = 0;
    long lastExecDate = 0;
    String lastExecError = null;
    String last_exec_errorCode = null;
    String last_exec_errorGroup = null;

    public TaskErrorInfo(int errorCount, long lastExecDate, String lastExecError,
                         String last_exec_errorCode, String last_exec_errorGroup) {

        this.errorCount = errorCount;
        this.lastExecDate = lastExecDate;
        this.lastExecError = lastExecError;
        this.last_exec_errorCode = last_exec_errorCode;
        this.last_exec_errorGroup = last_exec_errorGroup;
    }


    public int getErrorCount() {
        return errorCount;
    }

    public long getLastExecDate() {
        return lastExecDate;
    }

    public String getLastExecError() {
        return lastExecError;
    }

    public String getLast_exec_errorCode() {
        return last_exec_errorCode;
    }

    public String getLast_exec_errorGroup() {
        return last_exec_errorGroup;
    }

}
