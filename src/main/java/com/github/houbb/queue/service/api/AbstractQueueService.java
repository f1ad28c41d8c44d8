/*
 * Runs a producer-consumer batch job in two modes. Without the thread flag, handle fetches items
 * with queryByIds and passes each one to doHandle on the calling thread. With the thread flag,
 * handle fetches items page by page with queryList and adds them to a bounded fair queue. The
 * consumer tasks started by the constructor drain that queue into doHandle and bump a shared
 * counter, which handle resets to zero at the start of each call. awaitQueue throttles the
 * producer, and after shutdown the consumers keep working until the queue is empty.
 */
package com.github.houbb.queue.service.api;

import com.github.houbb.log.integration.core.Log;
import com.github.houbb.log.integration.core.LogFactory;
import com.github.houbb.queue.service.dto.QueueServiceConfig;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 生产者-消费者模式
 *
 */
public abstract class AbstractQueueService<T> implements IQueueService<T> {

    private static final Log log = LogFactory.getLog(AbstractQueueService.class);

    /**
     * 队列
     */
    private ArrayBlockingQueue<T> queue = null;

    /**
     * 计数器
     */
    private AtomicLong counter = null;

    /**
     * 线程池
     */
    protected ExecutorService executorService;

    /**
     * 一页的大小
     *
     * 10000
     */
    protected int getPageSize() {
        return 10000;
    }

    /**
     * 线程执行的数量
     *
     * 10
     */
    protected int getThreadNum() {
        return 10;
    }

    /**
     * 线程睡眠的时间
     *
     * 3000
     */
    protected long getAwaitMills() {
        return 3000L;
    }

    /**
     * 初始化
     */
    public AbstractQueueService() {
        // These hooks run inside the constructor, before any subclass fields are set, so an
        // override must not read subclass instance state.
        int threadNum = this.getThreadNum();
        this.executorService = Executors.newFixedThreadPool(threadNum);
        // The capacity is twice a page, 20000 by default, because awaitQueue lets a page in only
        // while fewer than one page is queued: 9999 queued plus 10000 new gives 19999, which fits.
        // Going over capacity would make addAll throw IllegalStateException.
        this.queue = new ArrayBlockingQueue<T>(2*getPageSize(), true);
        this.counter = new AtomicLong(0);

        //消费者线程
        for(int i = 0; i < threadNum; i++) {
            ConsumerTask task = new ConsumerTask();
            executorService.execute(task);

            log.info("[QueueService] {}-消费者线程-{} 启动完成", getClass().getSimpleName(), i);
        }
    }

    /**
     * 查询总数
     *
     * @param context 上下文
     * @return T 对象数量
     */
    protected abstract int queryCount(final QueueServiceConfig context);

    /**
     * 查询数据
     *
     * @param pageNo   分页
     * @param pageSize 每页的数量
     * @param context 上下文信息
     * @return 对象列表
     */
    protected abstract List<T> queryList(final int pageNo,
                                         final int pageSize,
                                         final QueueServiceConfig context);

    /**
     * 查询数据
     *
     * @param context 上下文信息
     * @return 对象列表
     */
    protected abstract List<T> queryByIds(final QueueServiceConfig context);

    /**
     * 执行处理
     * @param t 待处理元素
     */
    protected abstract void doHandle(final T t);

    /**
     * 处理范围内的元素。
     *
     * （1）非线程模式，通过 queryByIds 查询元素，直接逐个处理。
     * （2）线程模式，按 pageSize 分页查询，默认 1W。然后把每页的 list 放入队列，
     *     处理时，采用了生产者和消费者方式。
     * @param queueServiceConfig 处理入参
     */
    @Override
    public void handle(final QueueServiceConfig queueServiceConfig) {
        log.info("[QueueService] handle start with config={}", queueServiceConfig);
        this.counter.set(0);

        final boolean threadFlag = queueServiceConfig.isThread();

        if(threadFlag) {
            //分页生成数据
            int pageSize = getPageSize();
            int total = this.queryCount(queueServiceConfig);
            // Ceiling division: a total of 25000 with pages of 10000 gives (25000 + 9999) / 10000
            // = 3 pages, and a total of 0 gives 0 pages, so nothing is queried.
            final int totalPage = (total + pageSize - 1) / pageSize;

            // Page numbers passed to queryList start at 1.
            for(int i = 1; i <= totalPage; i++) {
                //队列大小控制
                awaitQueue();

                log.info("[QueueService] start query the {} page", i);
                final List<T> list = queryList(i, pageSize, queueServiceConfig);
                log.info("[QueueService] end query the {} page", i);

                //加入到队列中
                queue.addAll(list);
            }
        } else {
            // This mode bypasses the queue and the consumers, so counter is not incremented here.
            List<T> queryList = queryByIds(queueServiceConfig);
            for(T t : queryList) {
                doHandle(t);
            }
        }
    }

    /**
     * 执行消费者任务
     * （1）从队列中获取元素。
     * （2）开始处理
     */
    private class ConsumerTask implements Runnable {

        @Override
        public void run() {
            // The loop ends only when the pool is shut down and the queue is empty, so items
            // queued before shutdown are still handled.
            while (!executorService.isShutdown() || !queue.isEmpty()) {
                try {
                    // Waits up to getAwaitMills for an element, then rechecks whether the service is shut down.
                    T t = queue.poll(getAwaitMills(), TimeUnit.MILLISECONDS);
                    // A null result means the poll timed out with the queue empty.
                    if(t == null) {
                        continue;
                    }

                    //开始处理
                    doHandle(t);

                    //计数+1
                    final long count = counter.incrementAndGet();
                    log.info("[QueueService] {} consume done count={}", getClass().getSimpleName(), count);
                } catch (InterruptedException | RuntimeException e) {
                    // The exception is printed and the loop goes on, so one failing item does not
                    // stop the consumer. The failed item is not counted.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 等待队列中的请求减少
     */
    private void awaitQueue() {
        final int limit = getPageSize();

        while (true) {
            int size = queue.size();
            // This compares against one page, not the queue capacity, which leaves room for the
            // next addAll.
            if(size < limit) {
                return;
            }

            //等待一段时间后再检查
            try {
                Thread.sleep(getAwaitMills());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before handle is aborted, so any pages not yet
                // queued are skipped.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * 关闭服务
     */
    @Override
    public void shutdown() {
        // This only stops the pool from taking new tasks and does not wait. Consumers finish
        // draining the queue on their own.
        this.executorService.shutdown();
    }

}
