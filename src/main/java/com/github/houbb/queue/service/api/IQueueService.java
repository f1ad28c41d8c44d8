package com.github.houbb.queue.service.api;

import com.github.houbb.queue.service.dto.QueueServiceConfig;

/**
 * 队列服务接口
 *
 */
public interface IQueueService<T> {

    /**
     * 处理范围内的元素。
     * @param queueServiceConfig 处理入参
     */
    void handle(final QueueServiceConfig queueServiceConfig);

    /**
     * 关闭服务
     */
    void shutdown();

}
