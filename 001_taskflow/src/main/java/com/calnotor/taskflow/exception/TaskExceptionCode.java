/*
 * Enumerates task-flow error kinds, each pairing a numeric-string code with a message template
 * holding indexed placeholders; throwThisException turns a constant into a ServiceException
 * carrying its code, its template and the caller's arguments.
 */
package com.calnotor.taskflow.exception;

import com.calnotor.ocp.common.exception.ServiceException;

public enum TaskExceptionCode
{
	NOT_HANDLE_ERROR("80000","未知错误，错误信息为:[{0}]"),	
	GET_TASKDATA_ERROR("70007","未能获取[{0}]的任务数据,详细原因:[{1}]"),	
	WRONG_CHECK_TYPE("70006","错误的检查类型[{0}]"),	
	NOT_FIND_TASKDATA("70005","没有找到任务[{1}]数据信息"),	
	NO_TASKINFO("70000","没有找到任务[{0}]的信息"),
	NO_WORKER("70001","没有找到任务类型[{0}]对应的执行器"),
	GET_UPT_INFO_ERROR("70003","获取更新信息时错误，错误信息为:{0}"),
	GET_OBJ_COLDATA("70004","获取任务[{0}]的字段[{1}]内容错误，错误信息为[{2}]"),
	
	;
	
	String code;
	String msgTemplate;
	
	TaskExceptionCode(String code,String msgTemplate)
	{
		this.code = code;
		this.msgTemplate = msgTemplate;
	}
	
	public String getCode() {
		return code;
	}

	public String getMsgTemplate() 
	{
		return msgTemplate;
	}
	
	/**
	 * Never returns normally; pass arguments in placeholder-index order, e.g. task, field, then
	 * error text for GET_OBJ_COLDATA.
	 */
	public void throwThisException(Object...objs)
	{
		throw new ServiceException(this.getCode(),this.getMsgTemplate(),objs);
	}
}
