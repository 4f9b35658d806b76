/*
 * Supplies the data a not-started task is re-sent with; null counts as failure.
 */
package com.calnotor.taskflow.taskdata;

import com.calnotor.taskflow.entity.Task;

public interface TaskDataQuery {
	Object getTaskData(Task task);//只负责获取本task数据，不负责获取子task数据
}
