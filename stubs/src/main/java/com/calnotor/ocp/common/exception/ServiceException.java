// 替身(stand-in): 代替厂商的 ServiceException, 只含 taskflow 调用的成员
package com.calnotor.ocp.common.exception;

import java.text.MessageFormat;

public class ServiceException extends RuntimeException {
    String errGroup = "unknown";
    String errorCode;
    String msgTemplate;
    Object[] params;

    public ServiceException(String code, String msgTemplate, Object... params) {
        this.errorCode = code;
        this.msgTemplate = msgTemplate;
        this.params = params;
    }

    public static ServiceException newGroupServiceException(String group, String code, String msgTemplate, Object[] params) {
        ServiceException e = new ServiceException(code, msgTemplate, params);
        e.errGroup = group;
        return e;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrGroup() {
        return errGroup;
    }

    @Override
    public String getMessage() {
        return MessageFormat.format(msgTemplate, params);
    }
}
