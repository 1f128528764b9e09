/*
 * Logs an alert component's value each time it changes, as long as a record interval is
 * configured, on top of the base listener's periodic recording.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.uecs.core.component.IComponent;

/**
 * アラートコンポーネント用リスナ
 * 
 */
public class AlertListener extends ComponentListener {
	private long recInterval;

	private Number preValue;
	private Number preRecValue;

	@Override
	public synchronized void componentInitialized(IComponent component) {
		recInterval = component.getConfig().getLong(KEY_RECORD_INTERVAL, 0) * 1000;
		super.componentInitialized(component);
	}

	@Override
	public synchronized void componentStarted(IComponent component) {
		preValue = component.getValue();
		preRecValue = preValue;
		super.componentStarted(component);
	}

	@Override
	public synchronized void componentValueUpdated(IComponent component) {
		super.componentValueUpdated(component);

		Number value = component.getValue();
		if (value != null) {
			// preRecValue moves on every change even when nothing is written, so a zero interval
			// never leaves values pending.
			if (preRecValue == null || !preRecValue.equals(value)) {
				if (recInterval > 0) {
					ComponentLogger.log(component);
				}
				preRecValue = value;
			}
		}
		preValue = value;
	}
}
