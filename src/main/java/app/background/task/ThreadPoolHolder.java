/*
 * Holds three lazily created ThreadPoolExecutors, high, default and low, chosen by priority 1, 2
 * or 3. Each has its own bounded queue and a thread factory that sets the thread priority.
 * getExecutor returns the pool for a priority and builds it on first use, and shutdownAll stops
 * whichever pools exist.
 */
package app.background.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHolder {
	///////////////////////////////////////////////////////////////
	// thread pool的各种参数的设定
	///////////////////////////////////////////////////////////////
	public static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Example: with 4 processors the core size is 5 and the maximum is 9.
	 */
	public static final int corePoolSize = cpuCount + 1;
	public static final int maxPoolSize = cpuCount * 2 + 1;

	///////////////////////////////////////////////////////////////
	// thread pool的各种参数的设定
	///////////////////////////////////////////////////////////////
	public static final BlockingQueue<Runnable> defaultQueue = new LinkedBlockingQueue<Runnable>(128);
	public static final BlockingQueue<Runnable> highQueue = new LinkedBlockingQueue<Runnable>(128);
	public static final BlockingQueue<Runnable> lowQueue = new LinkedBlockingQueue<Runnable>(128);

	/**
	 * Null until getExecutor first asks for that priority; createExecutor then assigns the field.
	 */
	public static ThreadPoolExecutor defaultExecutor = null;
	public static ThreadPoolExecutor highExecutor = null;
	public static ThreadPoolExecutor lowExecutor = null;

	// 初始化线程pool的executor
	public static ThreadPoolExecutor createExecutor(int priority) {
		if (priority == 1) {
			// DiscardOldestPolicy: when all maximum threads are busy and the queue holds 128
			// tasks, the oldest queued task is dropped to admit the new one, and the dropped task
			// never runs.
			return highExecutor = new ThreadPoolExecutor(
					corePoolSize,
					maxPoolSize,
					15,
					TimeUnit.SECONDS,
					highQueue,
					new PoolThreadFactory(Thread.MAX_PRIORITY),//高级线程
					new ThreadPoolExecutor.DiscardOldestPolicy());
		} else if (priority == 2) {
			return defaultExecutor = new ThreadPoolExecutor(
					corePoolSize,
					maxPoolSize,
					15,
					TimeUnit.SECONDS,
					defaultQueue,
					new PoolThreadFactory(),
					new ThreadPoolExecutor.DiscardOldestPolicy());
		} else if (priority == 3) {
			return lowExecutor = new ThreadPoolExecutor(
					corePoolSize,
					maxPoolSize,
					15,
					TimeUnit.SECONDS,
					lowQueue,
					new PoolThreadFactory(Thread.MIN_PRIORITY),//最低级别
					new ThreadPoolExecutor.DiscardOldestPolicy());
		}

		return null;
	}

	// 根据优先级选择线程池；同步整个方法，同一优先级只会建一个线程池
	public static synchronized ThreadPoolExecutor getExecutor(int priority) {
		ThreadPoolExecutor executor = null;
		if (priority == 1) {
			executor = highExecutor;
		} else if (priority == 2) {
			executor = defaultExecutor;
		} else if (priority == 3) {
			executor = lowExecutor;
		} else {
			// Any priority other than 1, 2 or 3 is rejected.
			throw new IllegalArgumentException("The priority of threadpoolExecutor is error!");
		}
		if (executor == null) {
			// The pool is built on the first request for its priority; later calls return the
			// stored field.
			executor = createExecutor(priority);
		}

		return executor;
	}

	public static void shutdownAll() {
		try{
			shutdownExecutor(lowExecutor);
			shutdownExecutor(defaultExecutor);
			shutdownExecutor(highExecutor);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void shutdownExecutor(ThreadPoolExecutor pool) {
		if (pool != null)
		{
			// shutdown lets queued and running tasks complete but refuses new ones; the fields
			// keep the stopped pools, so getExecutor returns them afterwards.
			pool.shutdown();
		}
	}

	public static class PoolThreadFactory implements ThreadFactory {
		public final AtomicInteger threadNumber = new AtomicInteger(1);
		public int threadPriority = Thread.NORM_PRIORITY;

		public PoolThreadFactory() {
		}

		public PoolThreadFactory(int threadPriority) {
			this.threadPriority = threadPriority;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Names threads by priority and a per-factory counter, so the high pool's first thread
			// carries priority 10 and number 1.
			Thread t = new Thread(r, "YThreadPool " + threadPriority + "#" + threadNumber.getAndIncrement());
			t.setPriority(threadPriority);
			return t;
		}
	}


}
