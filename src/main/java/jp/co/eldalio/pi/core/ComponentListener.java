/*
 * Base listener for all components. It logs lifecycle events and, when a record interval is set,
 * writes the component value to the component log on a schedule aligned to whole multiples of that
 * interval. Initialization reads the interval, start creates the scheduler and queues the
 * recording task, and stop shuts the scheduler down; subclasses reach these steps through super.
 * Component exceptions go to both the application log and the system log.
 */
package jp.co.eldalio.pi.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.IComponentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コンポーネントリスナ
 * 
 */
public class ComponentListener implements IComponentListener {
	/** [設定キー] 記録間隔(s) */
	public static final String KEY_RECORD_INTERVAL = "RecordInterval";

	private long recInterval;
	/**
	 * Created lazily on start and dropped on stop, because a shut-down executor cannot accept new
	 * tasks.
	 */
	private ScheduledExecutorService recScheduler;

	/** ロガー */
	private static final Log LOGGER = LogFactory.getLog(ComponentListener.class);

	/**
	 * 値記録タスク
	 */
	private static class RecordTask implements Runnable {
		private final IComponent compo;

		RecordTask(IComponent compo) {
			this.compo = compo;
		}

		@Override
		public void run() {
			// Null values are skipped, so no empty entry reaches the log.
			Number v = compo.getValue();
			if (v != null) {
				ComponentLogger.log(compo);
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("record value ID=%d, name=%s, value=%s", compo.getId(), compo.getConfig()
						.getString("ComponentName"), compo.getValue()));
			}
		}
	}

	@Override
	public synchronized void componentInitialized(IComponent component) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("ID=%d, name=%s", component.getId(),
					component.getConfig().getString("ComponentName")));
		}

		recInterval = component.getConfig().getLong(KEY_RECORD_INTERVAL, 0) * 1000;
	}

	@Override
	public synchronized void componentStarted(IComponent component) {
		LOGGER.info(String.format("ID=%d, name=%s", component.getId(),
				component.getConfig().getString("ComponentName")));

		// 次に定間隔時刻になるまで待機し、その後recIntervalに一度データを記録。
		if (recInterval > 0) {
			if (recScheduler == null) {
				recScheduler = Executors.newSingleThreadScheduledExecutor();
			}
			// Waits until the next multiple of the interval counted from the epoch. For example, a
			// 60000 ms interval at 12345 ms past a minute gives a delay of 47655 ms, so entries
			// land on whole minutes.
			long delay = recInterval - System.currentTimeMillis() % recInterval;
			recScheduler.scheduleAtFixedRate(new RecordTask(component), delay, recInterval, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public synchronized void componentStopped(IComponent component) {
		LOGGER.info(String.format("ID=%d, name=%s", component.getId(),
				component.getConfig().getString("ComponentName")));

		// 記録スレッド停止
		try {
			if (recScheduler != null && !recScheduler.isShutdown()) {
				recScheduler.shutdown();
				// Waits at most 5 seconds for a running record to finish.
				recScheduler.awaitTermination(5000, TimeUnit.MILLISECONDS);
				recScheduler = null;
			}
		} catch (InterruptedException e) {
			LOGGER.error("failed.", e);
		}
	}

	@Override
	public void componentValueUpdated(IComponent component) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("ID=%d, name=%s, value=%s", component.getId(),
					component.getConfig().getString("ComponentName"), component.getValue()));
		}
	}

	@Override
	public void handleComponentException(IComponent component, Exception e) {
		String name = component.getConfig().getString("ComponentName");
		LOGGER.error(String.format("ID=%d, name=%s", component.getId(), name), e);
		// The component name and the exception message go into the system log under the
		// component's ID.
		SysLogger.log(SysLogger.Category.COMPONENT, component.getId(), MessageCode.OBJECT_ERROR, name, e.getMessage());
	}
}
