-- taskflow 的八张表, 表名可由 calnotor.task.flow.table_pre_str / table_post_str 加前后缀

-- 未完成任务列表
create table task_unfinished_list (
    ph_key bigint,
    ph_timestamp timestamp,
    ent_id bigint,
    billno varchar(100),
    parent_billno varchar(100),
    task_group varchar(100),
    task_type varchar(100),
    step int,
    run_mode int,
    task_status int,
    isMainTask varchar(10),
    tot_subtask_num int,
    success_subtask_num int,
    error_subtask_num int,
    exec_count int,
    last_exec_date bigint,
    last_exec_error varchar(4000),
    last_exec_errorCode varchar(50),
    last_exec_errorGroup varchar(50)
);

-- 以下五张表与未完成任务列表同列

-- 等待子任务列表
create table task_wait_sub_list as select * from task_unfinished_list where 1 = 0;

-- 成功任务列表
create table task_success_list as select * from task_unfinished_list where 1 = 0;

-- 失败任务列表
create table task_error_list as select * from task_unfinished_list where 1 = 0;

-- 任务失败日志
create table task_error_log as select * from task_unfinished_list where 1 = 0;

-- 历史任务失败日志
create table task_his_error_log as select * from task_unfinished_list where 1 = 0;

-- 任务执行完成日志
create table task_exec_complete_log (
    ent_id bigint,
    ph_key bigint,
    billno varchar(100),
    ph_timestamp timestamp
);

-- 任务数据表
create table task_data_list (
    ent_id bigint,
    ph_key bigint,
    taskdata clob
);
