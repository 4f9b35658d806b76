/*
 * Integer codes in two nested interfaces: run modes 0 to 2, and task statuses grouped in bands
 * 0–30 for saving and execution, 50–99 for sub-task creation and waiting, 200–202 for completion,
 * 300–304 for termination.
 */
package com.calnotor.taskflow;

public class TaskConstant {
    public interface RUN_MODE {
        int NORMAL_RUN = 0;
        int ERROR_RETRY = 1;
        int FORCE_RETRY = 2;

    }

    public interface TASK_STATUS {
        int CREATE = 0;
        int SAVE = 10;
        int EXEC_START = 20;
        int EXEC_COMPLETE = 29;
        int EXEC_NOACTION = 30;
        int CREATE_SUB_START = 50;
        int CREATE_SUB_SAVED = 55;
        int CREATE_SUB_COMPLETE = 59;
        int CREATE_SUB_NOACTION = 60;
        int WAIT_SUB_COMPLETE = 99;
        int ALL_COMPLETE = 200;
        int NOACTION = 201;
        int ALREADY_EXEC = 202;
        int QUIT = 300;
        int MAX_EXEC_NUM = 301;
        int STOP = 302;
        int IGNORE = 303;
        int OVER_TIME = 304;
    }
}
