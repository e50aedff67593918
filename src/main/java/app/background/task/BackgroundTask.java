/*
 * Runs a job on a pool thread and delivers its outcome on the Android main thread, in the manner
 * of AsyncTask. executeOnExecutor calls onPreExecute on the caller's thread, stores the params in
 * the WorkerCallable and submits the FutureTask. The worker runs doInBackground and posts the
 * result to the shared MainHandler, which calls finish. finish picks onPostExecute, onCancelled or
 * onTimeout from the cancelled and timedOut flags. An optional delayed timeout message cancels the
 * task from the main thread, and a task may be executed only once.
 */
package app.background.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 自己写的异步任务AsyncTask
 *
 * 能够指定线程池的优先级
 * 可以提供超时机制
 */
public abstract class BackgroundTask<PARAMS, PROGRESS, RESULT> {
    /**
     * One handler bound to the main looper is shared by every task; each message carries its task
     * inside a TaskMessage.
     */
    public static final MainHandler mainHandler = new MainHandler();
    public final FutureTask<RESULT> future;//执行计算worker的future
    public final WorkerCallable<PARAMS, RESULT> worker;//执行计算的主体
    public volatile Status status = Status.PENDING;//初始化的状态
	public final AtomicBoolean cancelled = new AtomicBoolean();//是否取消的标志位
	/**
	 * Lets publishResult skip posting once the worker has begun, because the worker posts its own
	 * result when call returns.
	 */
	public final AtomicBoolean workerStarted = new AtomicBoolean();//线程是否开始执行
	public final AtomicBoolean timedOut = new AtomicBoolean();//时间是否过期

	public boolean useTimeout = false;  //是否使用超时
	/**
	 * Delay in milliseconds before the timeout message fires; it is read only when useTimeout is
	 * true at execution.
	 */
	public int timeoutMillis = 30000;  //默认的超时时间30s
	/**
	 * The payload of this task's timeout message, so cancelTimeout removes only that message.
	 */
	public TaskMessage<Object> timeoutMessage;

	//是否捕捉异常
	public boolean catchExceptions = true;

    /**
     * Indicates the current status of the task. Each status will be set only once during the
     * lifetime of a task.
     */
	public enum Status {
	    /**
	     * Indicates that the task has not been executed yet.
	     */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link BackgroundTask#finish(Object)} was invoked.
		 */
		FINISHED
	};

	/* 静态的初始化块 初始化默认优先级的线程池 */
	static {
        // init the default pool
        ThreadPoolHolder.getExecutor(2);
	}

    ///////////////////////////////////////////////////////////////
    //  构造函数 start
    ///////////////////////////////////////////////////////////////
	public BackgroundTask() {
		worker = new WorkerCallable<PARAMS, RESULT>() {
			@Override
			public RESULT call() {
				// 标志位 已经开始运行了
				workerStarted.set(true);

				// With catchExceptions set, an exception from doInBackground leaves the result
				// null, and that null is still posted so finish runs.
				if (catchExceptions) {
					// try to catch exceptions in case...
					Object result = null;
					try {
						// run the job and catch any exceptions...
						result = doInBackground(params);
					} catch (Exception e) {
					}
					return postResult((RESULT) result);
				} else {
					// simply run the job without trying to catch anything...
					return postResult((RESULT) doInBackground(params));
				}
			}
		};

		future = new FutureTask<RESULT>(worker) {

			@Override
			public void done() {
				try {
					// done runs after the future completes, so get() returns at once; a cancelled
					// future throws CancellationException instead.
					publishResult(get());
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					throw new RuntimeException(
							"An error occured while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					// If the task was cancelled before the worker started, no result was ever
					// posted, so finish is posted with null; if the worker had started,
					// publishResult does nothing.
					publishResult(null);
				}
			}
		};
	}

    ///////////////////////////////////////////////////////////////
    //  构造函数 end
    ///////////////////////////////////////////////////////////////
	
	public static abstract class WorkerCallable<PARAMS, RESULT> implements Callable<RESULT> {
		// 传给doInBackground的参数
		public PARAMS[] params;
	}

	public static class MainHandler extends Handler {
		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// 是在主线程中执行
			TaskMessage taskMessage = (TaskMessage) msg.obj;
			// Message codes: 1 delivers a result to finish, 2 delivers progress values, 3 fires
			// the timeout.
			switch (msg.what) {
				// the doInBackground() has finished
				case 1:
					taskMessage.task.finish(taskMessage.data[0]);
					break;
				// the onProgressUpdate() invoked
				case 2:
					taskMessage.task.onProgressUpdate(taskMessage.data);
					break;
				// timeout
				case 3:
					taskMessage.task.handleTimeout();
					break;
				default:
					break;
			}
		}
	}

    /**
     * Used for facilitate communication with the {@link #mainHandler}.
     */
    public static class TaskMessage<DATA> {
		public final BackgroundTask task;
		public final DATA[] data;

        /**
         * @param task
         *            the task itself
         * @param data
         *            the progress or the result we are sending
         */
		@SuppressWarnings("unchecked")
		public TaskMessage(BackgroundTask task, DATA... data) {
			this.task = task;
			this.data = data;
		}
	}

    ///////////////////////////////////////////////////////////////
    //  可以调用的方法 start
    ///////////////////////////////////////////////////////////////
    public abstract RESULT doInBackground(PARAMS... params);

    public void onPreExecute() {
    }

	public void onPostExecute(RESULT result) {
	}

	public void onProgressUpdate(PROGRESS... values) {
	}
	
	public void onCancelled() {
	}
	
	public void onTimeout() {
	}

    public final boolean isCancelled() {
        return cancelled.get();
    }
	/**
	 * The flag is set even when future.cancel returns false for a future that already completed;
	 * finish still reports onCancelled if it has not run yet.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}
	
	public final boolean isTimedOut() {
		return timedOut.get();
	}
    ///////////////////////////////////////////////////////////////
    //  可以调用的方法 end
    ///////////////////////////////////////////////////////////////

    public final BackgroundTask<PARAMS, PROGRESS, RESULT> executeOnExecutor(Executor pool, PARAMS... params) {
		// 首先判定状态
		if (status != Status.PENDING) {
			// A task moves PENDING to RUNNING to FINISHED once; a second call throws whether the
			// first run is still going or has finished.
			switch (status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
				default:
					break;
			}
		}
		status = Status.RUNNING;

        // 启动当前异步任务之前调用onPreExecute
		if (catchExceptions) {
			try {
				// onPreExecute runs on the calling thread before the job is submitted.
				onPreExecute();
			} catch (Exception e) {
			}
		} else {
			onPreExecute();
		}

		// Params are stored before submission so the worker reads them when call runs.
		worker.params = params;
		if (useTimeout) {
			// Scheduled before submission, so the timeout counts time spent waiting in the pool
			// queue as well as running time.
			scheduleTimeout();
		}
		pool.execute(future);
		return this;
	}

	public final void handleTimeout() {
		// 超时时若尚未取消 则标记超时并取消任务
		if (!isCancelled()) {
			timedOut.set(true);
			// Interrupts the worker if it is running; the later finish then calls onTimeout
			// because both flags are set.
			cancel(true);
		}
    }

	// 若worker尚未开始执行 通过handler将结果送到主线程执行finish()
	public final void publishResult(RESULT result) {
		if (!workerStarted.get()) {
			postResult(result);
		}
	}

	// 通过handler将结果送到主线程执行finish()
	public final RESULT postResult(RESULT result) {
		Message message = mainHandler.obtainMessage(1, new TaskMessage<RESULT>(this, result));
		message.sendToTarget();
		return result;
	}

	/**
	 * Example: with the default 30000, handleTimeout runs on the main thread 30 s after execution
	 * started, unless finish removes the message first.
	 */
	public final void scheduleTimeout() {
		timeoutMessage = new TaskMessage<Object>(this, null);
		Message msg = mainHandler.obtainMessage(3, timeoutMessage);
		mainHandler.sendMessageDelayed(msg, timeoutMillis);
	}

	public final void cancelTimeout() {
		// Removes only this task's pending code-3 message on the shared handler.
		mainHandler.removeMessages(3, timeoutMessage);
	}

	public final void finish(RESULT result) {
		if (catchExceptions) {
			try {
				if (useTimeout) {
					cancelTimeout();
				}
				if (isCancelled()) {
					if (isTimedOut()) {
						onTimeout();
					} else {
						onCancelled();
					}
				} else {
					onPostExecute(result);
				}
			} catch (Exception e) {
			}
		} else {
			if (useTimeout) {
				cancelTimeout();
			}
			if (isCancelled()) {
				if (isTimedOut()) {
					onTimeout();
				} else {
					onCancelled();
				}
			} else {
				onPostExecute(result);
			}
		}
		// Set after the callbacks, so status still reads RUNNING while onPostExecute, onCancelled
		// or onTimeout runs.
		status = Status.FINISHED;
	}

}
