/*
 * Result of one task step: an int status from EXEC_STATUS, an optional error message, any result
 * object and a string naming columns to update. The static factories build the usual success and
 * error results, and the constructors leave unset fields null.
 */
package com.calnotor.taskflow.entity;

public class ExecReturn {
    int execStatus;
    String errMsg;
    Object result;
    String needUpdateCols;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getNeedUpdateCols() {
        return needUpdateCols;
    }

    public void setNeedUpdateCols(String needUpdateCols) {
        this.needUpdateCols = needUpdateCols;
    }

    public ExecReturn(int execStatus, String needUpdateCols) {
        this.execStatus = execStatus;
        this.needUpdateCols = needUpdateCols;
    }

    public ExecReturn(int execStatus, String needUpdateCols, String errMsg) {
        this.execStatus = execStatus;
        this.needUpdateCols = needUpdateCols;
        this.errMsg = errMsg;
    }

    public ExecReturn(int execStatus) {
        this.execStatus = execStatus;
    }

    /**
     * Status values stored in execStatus: success 0, no action 100, error -1; callers compare
     * against getValue() because the field is a plain int.
     */
    public enum EXEC_STATUS {
        SUCESS(0), NOACTION(100), ERROR(-1);


        private final int value;

        EXEC_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static ExecReturn newSimpleSuccRtn() {
        return new ExecReturn(EXEC_STATUS.SUCESS.getValue());
    }

    /**
     * Success that also carries the columns to update; the error message stays null.
     */
    public static ExecReturn newSuccAndUptRtn(String updateCols) {
        return new ExecReturn(EXEC_STATUS.SUCESS.getValue(), updateCols);
    }

    /**
     * Error result with needUpdateCols explicitly null, so nothing is marked for update alongside
     * the message.
     */
    public static ExecReturn newErrorRtn(String msg) {
        return new ExecReturn(EXEC_STATUS.ERROR.getValue(), null, msg);
    }


    public int getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }
}
