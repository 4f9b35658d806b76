/*
 * Declares the task flow's configurable component names, limits and table options as SystemParam
 * enum constants, and prints them as a table when Spring creates this bean. Each printed key joins
 * the shared prefix, a dot and the constant's short key. The description and default value fill
 * the other two columns.
 */
package com.calnotor.taskflow.param;

import com.calnotor.ocp.common.sysparam.SystemParam;

import org.springframework.stereotype.Component;

@Component
public class TaskParam {

    public TaskParam() {
        // Printing runs from the constructor, so the table appears once for each instance, at
        // creation.
        printParam();
    }

    private  void printParam() {
        TASK_PUBLIC[] param = TASK_PUBLIC.values();
        TableList t = new TableList("配置名", "说明", "默认值");

        for(TASK_PUBLIC p : param) {
            // Rows follow enum declaration order. MAX_RETRY_COUNT, for example, prints as
            // calnotor.task.flow.max_retry_count with default 20.
            String key = p.getPreParaStr() + "." + p.key;
            t.addRow(key, p.getDesc(), p.defaultVal);
        }
        t.print();
    }

    /**
     * Each constant carries a short key, a description and a default, all strings. Numeric and
     * flag defaults such as "20", "48" or "Y" must be converted by whoever reads them.
     */
    public enum TASK_PUBLIC implements SystemParam {

        TASK_DEFAULT_CONVERT_MESSAGE_HANDLE("defaultMsgConvertHandle","默认消息转换器名称","defaultMsgConvertHandle"),
        //各个组件的具体实现
        TASK_WORKER_FACTORY("taskworkerfactory","taskworkerfactory的实现对象", "defaultTaskWorkerFactory"),
        TASK_MESSAGE_CONSUMER("taskmessageconsumer","TaskMessageConsumer的实现对象","defaultTaskMessageConsumer"),
        TASK_DATA_QUERY("taskdataquery","任务数据查询的实现对象","defaultTaskDataQuery"),
        TASK_DATA_REPO("taskdatarepo","任务数据存储的实现对象", "taskDataRepositoryByDb"),
        TASK_STATUS_MANAGER("taskstatusmanager","taskstatusmanager的实现对象", "defaultTaskStatusManager"),
        TASK_MANAGER("taskmanager","taskmanager的实现对象", "defaultTaskManager"),
        TASK_REPOSITORY("taskrepository","TaskRepository的实现对象", "taskRepositoryBydb"),
        TASK_QUEUESERVICE("taskqueueservice","taskqueueservice的实现对象","taskQueueServicebymq"),

        //最大重试次数
        MAX_RETRY_COUNT("max_retry_count","最大重试次数", "20"),
        //任务检查次数
        MAX_CHECK_COUNT("max_check_count","任务检查次数", "10"),
        //异步保存
        ASYNC_SAVE("async_save", "异步存盘", "Y"),
        //开始超时
        START_TIMEOUT_MINS("max_start_timeout", "任务开始超时时间，默认20分钟。单位：分钟。如果大于此参数还未开始的，则强制启动，如果不能启动则标记需要人工处理", "20"),
        TASK_TIMEOUT_HOURS("max_timeout_hours", "任务执行超时时间，超过此时间则默认为失败了,默认48小时", "48"),
        THIS_TASK_TOPIC("task_topic", "任务管理的MQ主题名称", "TASK_MESSAGE"),
        //可选，自定义table前后缀
        TABLE_PRE_STR("table_pre_str", "任务表前缀", ""),
        TABLE_POST_STR("table_post_str", "任务表后缀", ""),
        /**
         * 扩展字段存储
         */
        TASK_EXT_COLS("ext.cols", "扩展字段存储", ""),
        ;
        String key;
        String desc;
        String defaultVal;

        TASK_PUBLIC(String key,String desc,String defaultVal) {
            this.key = key;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        @Override
        public String getPreParaStr() {
            // Every constant returns this same prefix, so changing it renames every full key in
            // the printed table.
            return "calnotor.task.flow";
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }
}
