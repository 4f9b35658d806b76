// 替身(stand-in): 代替厂商的 MQ 消息 Message (主题, 内容)
package com.calnotor.ocp.taskcore.message;

public class Message {
    String topic;
    String body;

    public Message(String topic, String body) {
        this.topic = topic;
        this.body = body;
    }

    public String getTopic() {
        return topic;
    }

    public String getBody() {
        return body;
    }
}
