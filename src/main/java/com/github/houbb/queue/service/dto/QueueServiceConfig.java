/*
 * Holds the settings for one handle call: a flag that chooses the threaded producer-consumer path,
 * and the id strings used on the non-threaded path, stored and returned as given.
 */
package com.github.houbb.queue.service.dto;

import java.util.List;

/**
 * 队列服务配置
 *
 */
public class QueueServiceConfig {

    /**
     * 是否为线程模式（生产者-消费者）
     */
    private boolean thread;

    /**
     * 非线程模式下，待查询的标识列表
     */
    private List<String> list;

    public boolean isThread() {
        return thread;
    }

    public void setThread(boolean thread) {
        this.thread = thread;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "QueueServiceConfig{" +
                "thread=" + thread +
                ", list=" + list +
                '}';
    }

}
