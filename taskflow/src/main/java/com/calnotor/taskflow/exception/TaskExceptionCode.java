/*
 * Catalogue of task errors, each constant holding a group, a five-digit code string and a message
 * template with numbered placeholders {0}, {1}, {2} for the arguments. Callers report an error by
 * invoking throwThisException on a constant.
 */
package com.calnotor.taskflow.exception;

import com.calnotor.ocp.common.exception.ServiceException;

public enum TaskExceptionCode {

    //groupName,errorCode,errorMsg, accept Params
    NOT_HANDLE_ERROR("unknown", "80000", "未知错误，错误信息为:[{0}]"),


    GET_TASKDATA_ERROR("data", "70007", "未能获取[{0}]的任务数据,详细原因:[{1}]"),
    WRONG_CHECK_TYPE("data", "70006", "错误的检查类型[{0}]"),
    NOT_FIND_TASKDATA("data", "70005", "没有找到任务[{0}]数据信息"),


    NO_TASKINFO("data", "70000", "没有找到任务[{0}]的信息"),
    NO_WORKER("data", "70001", "没有找到任务类型[{0}]对应的执行器"),
    GET_UPT_INFO_ERROR("data", "70003", "获取更新信息时错误，错误信息为:{0}"),
    GET_OBJ_COLDATA("data", "70004", "获取任务[{0}]的字段[{1}]内容错误，错误信息为[{2}]");

    String group;
    String code;
    String msgTemplate;

    TaskExceptionCode(String group, String code, String msgTemplate) {
        this.group = group;
        this.code = code;
        this.msgTemplate = msgTemplate;

    }

    public String getCode() {
        return code;
    }

    public String getMsgTemplate() {
        return msgTemplate;
    }

    public String getGroup() {
        return group;
    }

    //抛出任务异常,方便查找
    public void throwThisException(Object... args) {
        // Always throws, so it never returns normally; the compiler cannot see that, which is why
        // callers still need a statement such as return null after it.
        throw ServiceException.newGroupServiceException(getGroup(), getCode(), getMsgTemplate(), args);
    }


}
