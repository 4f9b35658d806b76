/*
 * Carries a task's entity id, ph_key and data as a JSON string, built either from a Task or from
 * the raw values.
 */
package com.calnotor.taskflow.entity;

public class TaskDataBean {
    long ent_id;
    long ph_key;
    String taskdata;

    public TaskDataBean(Task t) {
        this.ent_id = t.getEnt_id();
        this.ph_key = t.getPh_key();
        // Serialises through toJSONString on getData(), so a task whose data is null throws
        // NullPointerException here instead of producing an empty bean.
        this.taskdata = t.getData().toJSONString();
    }

    public TaskDataBean(long ent_id, long ph_key, String taskdata) {
        this.ent_id = ent_id;
        this.ph_key = ph_key;
        this.taskdata = taskdata;

    }

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    public String getTaskdata() {
        return taskdata;
    }

    public void setTaskdata(String taskdata) {
        this.taskdata = taskdata;
    }


}
