/*
 * Contract for task status changes across memory, cache and database; TaskManagerImpl delegates
 * status saving and syncing to it, and refreshTaskStatus runs status-dependent checks.
 */
package com.calnotor.taskflow.taskmanager;

import com.calnotor.taskflow.entity.Task;

public interface TaskStatusManager {
	
	//任务状态变更
	void taskStatusChanged(Task task, int newStatus);

	//更新任务
	void updateTask(Task task, int oldStatus);

	//同步任务状态缓存信息
	Task syncTaskStatus(Task task);
	
	//任务下翻(直接下翻至目标状态)
	void faildown(Task task, int faildownStatus);

	//刷新任务状态
	void refreshTaskStatus(Task task);

	//更新任务错误信息
	void refreshTaskError(Task task, String errMsg);

	//清除状态缓存
	void clearCachedStatus(Task task);

	//停止任务
	void stop(Task task);
}
