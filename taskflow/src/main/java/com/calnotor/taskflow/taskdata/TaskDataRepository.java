/*
 * Stores task data; handleError saves tasks here after their retries run out.
 */
package com.calnotor.taskflow.taskdata;

import com.calnotor.taskflow.entity.Task;

public interface TaskDataRepository {
	void save(Task task);
	String query(long entid, long task_id);
}
