// 替身(stand-in): 代替 MQ 服务器的进程内消息代理; 每个主题一个订阅者, 在后台线程中依次投递
package com.calnotor.ocp.taskcore.message;

import com.calnotor.ocp.common.rest.ServiceLogs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class MessageBroker {
    private final Map<String, LinkedBlockingQueue<Message>> topics = new ConcurrentHashMap<String, LinkedBlockingQueue<Message>>();

    private LinkedBlockingQueue<Message> getQueue(String topic) {
        return topics.computeIfAbsent(topic, t -> new LinkedBlockingQueue<Message>());
    }

    public void send(Message msg) {
        getQueue(msg.getTopic()).add(msg);
    }

    public void subscribe(String topic, Consumer<Message> consumer) {
        LinkedBlockingQueue<Message> queue = getQueue(topic);
        Thread thread = new Thread(() -> {
            while (true) {
                Message msg;
                try {
                    msg = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    consumer.accept(msg);
                } catch (Exception e) {
                    ServiceLogs.errLog("MessageBroker", e, "主题[{0}]的消息处理失败:{1}", topic, e.getMessage());
                }
            }
        }, "mq-" + topic);
        thread.setDaemon(true);
        thread.start();
    }
}
