/*
 * Logback filter that, once started, passes events whose logger name starts with the configured
 * prefix and denies all others; before it is started it stays neutral and lets every event
 * through.
 */
package net.garvetra.tso;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class LoggerClassFilter extends Filter<ILoggingEvent>{

	private String className;

	@Override
	public FilterReply decide(ILoggingEvent e) {
		if (!isStarted()) {
			return FilterReply.NEUTRAL;
		}

		if (e.getLoggerName().startsWith(className)) {
			return FilterReply.NEUTRAL;
		} else {
			return FilterReply.DENY;
		}
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
