/*
 * Periodically re-checks task status in two passes, first tasks waiting on subtasks and then
 * unfinished ones, and also offers a forced check of a single task by enterprise id and bill
 * number. Each pass pages through the repository and hands every task to the status manager. A
 * shared cache remembers when each task was last checked, so a task refreshed within the last 600
 * seconds is skipped. Every check reports a result code: 0 on success, 99 when skipped and -1 on
 * failure.
 */
package com.calnotor.taskflow.job;

import com.calnotor.ocp.common.distributedLock.exception.DistributedLockException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.exception.TaskExceptionCode;
import com.calnotor.taskflow.taskmanager.TaskStatusManager;

import java.util.Date;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("taskJob")
public class TaskJob 
{
	/**
	 * Used as the log category and as the prefix of each run's log key.
	 */
	String logtype = "TaskJob";
	
	/**
	 * Runs 10 minutes after startup, then 10 minutes after each previous run ends.
	 */
	@Scheduled(initialDelay = 600000, fixedDelay =600000)
	public void checkTaskStatus()
	{
		ServiceLogs.setCurLogKey(logtype+"-"+new Date().getTime());
		
		// Each pass has its own try, so a failure in the wait-sub pass still lets the unfinished
		// pass run.
		try
		{
			//检查等待任务的状态
			checkTaskStatus(CHECKTYPE.waitSub);
		}
		catch(Exception e)
		{
			ServiceLogs.errLog(logtype, e, "刷新[等待任务]的状态失败,错误信息为[{0}]",e.getMessage());
		}
		
		try
		{
			//检查未完成任务的状态
			checkTaskStatus(CHECKTYPE.unfinish);
		}
		catch(Exception e)
		{
			ServiceLogs.errLog(logtype, e, "刷新[未完成任务]的状态失败,错误信息为[{0}]",e.getMessage());
		}
	}
	
    /**
     * Result of a single check; the code is 0 for refreshed, 99 for skipped as recently checked,
     * and -1 for a failed refresh.
     */
    public class checkRtn
    {
    	int code;
    	String msg;
    	
    	public checkRtn(int code,String msg)
    	{
    		this.code = code;
    		this.msg = msg;
    	}
    	
		public int getCode() 
		{
			return code;
		}
		public void setCode(int code) 
		{
			this.code = code;
		}
		public String getMsg() 
		{
			return msg;
		}
		public void setMsg(String msg) 
		{
			this.msg = msg;
		}
    }

	//检查类型
	private interface CHECKTYPE
	{
		//没有完成
		int unfinish = 0;
		
		//等待子任务
		int waitSub = 1;
	}
	
	/**
	 * Forced entry for one task: it bypasses the recent-check window. A missing task is reported
	 * through NO_TASKINFO with the bill number.
	 */
	public checkRtn checkTaskStatus(long entId,String billno)
	{
		Task task = TaskComponentFactory.getTaskRepository().findTaskByBillno(entId, billno);
		if (task == null)
			TaskExceptionCode.NO_TASKINFO.throwThisException(billno);
		
		return checkTaskStatus(TaskComponentFactory.getTaskStatusManager(),task,true);
	}
	
	public checkRtn checkTaskStatus(TaskStatusManager tsm,Task task,boolean ibForce)
	{
		// Only unforced checks consult the cache window; the forced path always refreshes.
		if (!ibForce)
		{
			//如果已经检查过，略过
			if(hasChecked(task)) 
			{
				ServiceLogs.debuglog(logtype,"任务[{0}]已经在本时段刷新过,等下一时段再刷新",0,task.getBillno());
				return new checkRtn(99,"已经在本时段刷新过,等下一时段再刷新");
			}
		}
		
		ServiceLogs.debuglog(logtype,"刷新任务[{0}]的状态",0,task.getBillno());
		
		//检查并刷新任务状态
		try
		{
			tsm.refreshTaskStatus(task);
			return new checkRtn(0,"刷新成功");
		} 
		catch(DistributedLockException e)
		{
			ServiceLogs.errLog(logtype, e, "刷新任务[{0}]的状态失败,获取锁错误,错误信息为[{1}]",task.getBillno(),e.getMessage());
			return new checkRtn(-1,"刷新任务状态失败,获取锁错误,错误信息为:"+e.getMessage());  
		}
		catch(Exception e)
		{
			ServiceLogs.errLog(logtype, e, "刷新任务[{0}]的状态失败,错误信息为[{1}]",task.getBillno(),e.getMessage());
			tsm.refreshTaskError(task, "刷新任务状态:"+e.getMessage());
			return new checkRtn(-1,"刷新任务状态失败,获取锁错误,错误信息为:"+e.getMessage());  
		}
	}

	//检查任务的状态  checktype 0为没有完成的任务  1为等待子任务
	private void checkTaskStatus(int checktype)
	{
		TaskStatusManager tsm = TaskComponentFactory.getTaskStatusManager();
		
		int i = 0;
		long start = System.currentTimeMillis();
		
		ServiceLogs.debuglog(logtype,"开始检查任务状态-[{0}]",0,checktype);
		
		// Start as null and 0 for the first page; after each task they take that task's timestamp
		// and key, and are passed to the next query.
		Date lastDate=null;
		long lastPhkey = 0;
		
		// Computed once per pass, so every page uses the same cutoff.
		Date endDate = DateUtils.addMinutes(new Date(),-10); //最后完成时间在10分钟以前的任务才刷新
		
		do
		{
			List<Task> taskList = getNeedCheckTaskList(checktype,lastDate,endDate,lastPhkey);
		
			// Stops when a page comes back null or empty; otherwise the loop also ends once 100000
			// tasks have been fetched.
			if(taskList==null || taskList.size()<1) break;
			
			i+=taskList.size();
			
			for(Task task:taskList)
			{
				lastDate = task.getPh_timestamp();
				lastPhkey = task.getPh_key();
				
				// Skipped tasks keep their existing cache entry. Any other result, including a
				// failure, stamps a new check time.
				checkRtn rtn = checkTaskStatus(tsm,task,false);
				
				//如果已经在在本时段刷新,未设置刷新时间
				if (rtn.getCode()==99) continue;
				
				//设置刷新时间
				setLastCheckTime(task);
			}
		}while(i<100000);
		
		ServiceLogs.debuglog(logtype,"检查任务状态完成,刷新[{1}]类任务[{0}]条",start,i,checktype);
	}
	
	//获取检查key
	private String getCheckKey(Task task)
	{
		return "check:"+task.getLockKey();
	}
	
	//获取上次检查时间
	private long getLastCheckTime(Task task)
	{
		String key = getCheckKey(task);
		
		Object obj = CacheUtils.getCacheUtils().getData(key);
		
		// With no cache entry this returns 0, so the elapsed time in hasChecked is huge and the
		// task counts as unchecked.
		if (obj!=null)  return (long)obj;
		
		return 0;
	}
	
	//设置上次检查时间
	private void setLastCheckTime(Task task)
	{
		String key = getCheckKey(task);
		
		long time = System.currentTimeMillis();
		
		//记录检查时间,缓存600秒
		CacheUtils.getCacheUtils().putData(key,time,600);
	}
	
	private boolean hasChecked(Task task)
	{
		long time = System.currentTimeMillis();
		
		long lastCheckTime =  getLastCheckTime(task);
		
		// For example, a check stamped 300 s ago gives 300000 < 600000, so the task is skipped;
		// this window matches the 600-second cache lifetime.
		if (time - lastCheckTime < 600*1000) return true;
		
		return false;
	}
	
	//获取需要检查的任务信息
	private List<Task> getNeedCheckTaskList(int checktype,Date startDate,Date endDate,long lastPhkey)
	{
		if (checktype == CHECKTYPE.unfinish)
		{
			return TaskComponentFactory.getTaskRepository().queryUnfinishedTaskInfo(startDate,endDate,lastPhkey);
		}
		else if (checktype == CHECKTYPE.waitSub)
		{
			return TaskComponentFactory.getTaskRepository().queryWaitSubTaskInfo(startDate,endDate,lastPhkey);
		}
		else
		{
			TaskExceptionCode.WRONG_CHECK_TYPE.throwThisException(checktype);
			// Reached only if throwThisException returns.
			return null;
		}
	}
}
