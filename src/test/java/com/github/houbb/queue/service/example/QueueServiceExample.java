/*
 * Runs the queue service once from start to end: a threaded pass over five generated items, then a
 * pass by id over two ids, printing each item with its thread's name, then shutdown. Pages number
 * their items from 1, and each id gets a prefix.
 */
package com.github.houbb.queue.service.example;

import com.github.houbb.queue.service.api.AbstractQueueService;
import com.github.houbb.queue.service.dto.QueueServiceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 示例：线程模式处理 5 个元素，再按 id 处理 2 个，然后关闭服务
 */
public class QueueServiceExample extends AbstractQueueService<String> {

    @Override
    protected long getAwaitMills() {
        return 100L;
    }

    @Override
    protected int queryCount(QueueServiceConfig context) {
        return 5;
    }

    @Override
    protected List<String> queryList(int pageNo, int pageSize, QueueServiceConfig context) {
        List<String> list = new ArrayList<String>();
        // Page n with size p covers (n-1)*p+1 up to n*p, capped at 5; for example, with p 10, page
        // 1 yields item-1 to item-5.
        for(int i = (pageNo - 1) * pageSize + 1; i <= Math.min(pageNo * pageSize, 5); i++) {
            list.add("item-" + i);
        }
        return list;
    }

    @Override
    protected List<String> queryByIds(QueueServiceConfig context) {
        List<String> list = new ArrayList<String>();
        for(String id : context.getList()) {
            list.add("id-" + id);
        }
        return list;
    }

    @Override
    protected void doHandle(String item) {
        System.out.println(Thread.currentThread().getName() + " handled " + item);
    }

    public static void main(String[] args) {
        QueueServiceExample service = new QueueServiceExample();

        QueueServiceConfig config = new QueueServiceConfig();
        config.setThread(true);
        service.handle(config);

        // The same config object is used again: the flag is switched off and ids are added for the
        // second pass.
        config.setThread(false);
        config.setList(Arrays.asList("a", "b"));
        service.handle(config);

        // Called last, after both handle calls have been made.
        service.shutdown();
    }

}
