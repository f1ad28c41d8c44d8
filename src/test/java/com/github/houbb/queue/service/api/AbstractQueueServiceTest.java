/*
 * Tests the queue service through a subclass that records each query call, each handled item and
 * each thread that ran doHandle. Each test sets that subclass's volatile fields, calls handle with
 * a config built by config(), and then checks the recorded calls, the handled items sorted, and
 * the threads. In thread mode the test thread waits on the done latch, because items finish on
 * other threads. The gate latch keeps consumers inside doHandle so that a test can watch the
 * producer while pages are still waiting.
 */
package com.github.houbb.queue.service.api;

import com.github.houbb.queue.service.dto.QueueServiceConfig;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * 队列服务测试
 */
public class AbstractQueueServiceTest {

    /**
     * 调用方写的子类：条目为 0..total-1，每页 10 条
     */
    static class Service extends AbstractQueueService<Integer> {
        /**
         * Query calls in the order made, such as count, page1, page2; synchronized because the
         * test thread reads the list while other threads may still add to it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Holds each thread that got past the failure check in doHandle, so a test can tell the
         * calling thread from pool threads.
         */
        final Set<Thread> threads = ConcurrentHashMap.newKeySet();
        volatile int total;
        /**
         * Items below this value throw in doHandle; with fail set to 2, items 0 and 1 are never
         * recorded.
         */
        volatile int fail;
        /**
         * Counts down once for each item recorded; with the default count of zero, await returns
         * at once.
         */
        volatile CountDownLatch done = new CountDownLatch(0);
        /**
         * Consumers wait on this latch before recording an item; with the default count of zero
         * they pass straight through.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);

        @Override
        protected int getPageSize() {
            return 10;
        }

        @Override
        protected int getThreadNum() {
            return 2;
        }

        @Override
        protected long getAwaitMills() {
            return 20L;
        }

        @Override
        protected int queryCount(QueueServiceConfig context) {
            calls.add("count");
            return total;
        }

        @Override
        protected List<Integer> queryList(int pageNo, int pageSize, QueueServiceConfig context) {
            calls.add("page" + pageNo);
            List<Integer> list = new ArrayList<Integer>();
            // Pages start at 1, so with total 25 and a page size of 10, page 3 yields 20 to 24 and
            // page 4 would yield nothing.
            for(int i = (pageNo - 1) * pageSize; i < Math.min(pageNo * pageSize, total); i++) {
                list.add(i);
            }
            return list;
        }

        @Override
        protected List<Integer> queryByIds(QueueServiceConfig context) {
            calls.add("ids" + context.getList());
            List<Integer> list = new ArrayList<Integer>();
            for(String id : context.getList()) {
                list.add(Integer.valueOf(id));
            }
            return list;
        }

        @Override
        protected void doHandle(Integer t) {
            // Throws before anything is recorded, so a failed item leaves no trace in threads or
            // handled.
            if(t < fail) {
                throw new IllegalStateException("fail " + t);
            }
            threads.add(Thread.currentThread());
            try {
                // Comes after threads.add, so a consumer that is blocked here is already counted
                // as a worker.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            handled.add(t);
            done.countDown();
        }
    }

    private final Service service = new Service();

    @After
    public void tearDown() {
        service.shutdown();
    }

    private static QueueServiceConfig config(boolean thread, String... ids) {
        QueueServiceConfig config = new QueueServiceConfig();
        config.setThread(thread);
        // With no ids this gives an empty list, not null, so configs for thread mode still carry a
        // list.
        config.setList(Arrays.asList(ids));
        return config;
    }

    /**
     * Sorts first because pool threads finish in any order; comparing with 0 to total-1 catches
     * both lost and repeated items.
     */
    private void assertHandledOnce(int total) {
        List<Integer> sorted = new ArrayList<Integer>(service.handled);
        Collections.sort(sorted);
        List<Integer> expected = new ArrayList<Integer>();
        for(int i = 0; i < total; i++) {
            expected.add(i);
        }
        assertEquals(expected, sorted);
    }

    @Test
    public void threadModeHandlesEveryItemOnceOnThePool() throws Exception {
        service.total = 25;
        service.done = new CountDownLatch(25);
        service.handle(config(true));

        assertTrue(service.done.await(5, TimeUnit.SECONDS));
        // 25 items at 10 per page need three pages, and the test expects no fourth page query.
        assertEquals(Arrays.asList("count", "page1", "page2", "page3"), service.calls);
        assertHandledOnce(25);
        // The calling thread must not appear, so it never ran doHandle itself.
        assertFalse(service.threads.contains(Thread.currentThread()));
    }

    @Test
    public void threadModeWithNoItemsAsksNoPage() {
        service.handle(config(true));

        // Expects that a count of zero stops the work before any page is queried.
        assertEquals(Collections.singletonList("count"), service.calls);
        assertTrue(service.handled.isEmpty());
    }

    @Test
    public void nonThreadModeHandlesIdsInOrderInTheCallingThread() {
        service.handle(config(false, "3", "1", "2"));

        assertEquals(Collections.singletonList("ids[3, 1, 2]"), service.calls);
        // Expects the ids in the order given, handled on the calling thread.
        assertEquals(Arrays.asList(3, 1, 2), service.handled);
        assertEquals(Collections.singleton(Thread.currentThread()), service.threads);
    }

    @Test
    public void producerPausesWhileAPageWaits() throws Exception {
        service.total = 25;
        service.done = new CountDownLatch(25);
        service.gate = new CountDownLatch(1);
        // handle runs on its own thread so that the test thread stays free to check calls and open
        // the gate.
        Thread producer = new Thread(() -> service.handle(config(true)));
        producer.start();

        // 消费者被挡住：第 1、2 页入队后队列中至少有一页，生产者不再查询
        Thread.sleep(300);
        assertEquals(Arrays.asList("count", "page1", "page2"), service.calls);

        // Opening the gate frees the blocked consumers, after which the test expects the page 3
        // query.
        service.gate.countDown();
        assertTrue(service.done.await(5, TimeUnit.SECONDS));
        producer.join(5000);
        assertEquals(Arrays.asList("count", "page1", "page2", "page3"), service.calls);
        assertHandledOnce(25);
    }

    @Test
    public void consumersGoOnAfterDoHandleThrows() throws Exception {
        // 前两个元素各抛出一次异常，两个消费者线程都要继续处理
        service.total = 12;
        // With 12 items and 2 failing, 10 are recorded, which matches the count of done.
        service.fail = 2;
        service.done = new CountDownLatch(10);
        service.handle(config(true));

        assertTrue(service.done.await(5, TimeUnit.SECONDS));
        assertEquals(10, service.handled.size());
    }

    @Test
    public void shutdownHandlesQueuedItemsThenEndsTheConsumers() throws Exception {
        service.total = 25;
        service.handle(config(true));
        // shutdown follows handle with no wait; the test still expects all 25 items to be handled
        // and the pool to end.
        service.shutdown();

        assertTrue(service.executorService.awaitTermination(5, TimeUnit.SECONDS));
        assertHandledOnce(25);
    }

}
