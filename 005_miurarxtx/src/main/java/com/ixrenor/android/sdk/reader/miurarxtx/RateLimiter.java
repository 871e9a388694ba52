package com.ixrenor.android.sdk.reader.miurarxtx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateLimiter {
	private static final Logger LOG = LoggerFactory.getLogger(RateLimiter.class);
	
	private final long rate;
	private long lastTime = System.currentTimeMillis();
	private long sent = 0;
	
	
	public RateLimiter(long aRate) {
		rate = aRate;
	}
	
	
	public void acquire(int aLength) {
		sent += aLength;
		// Clamped to 1 ms so calls within the same millisecond don't divide by zero.
		long elapsed = Math.max(System.currentTimeMillis() - lastTime, 1);
		long bps = sent * 1000 / elapsed;
		LOG.debug("Current rate is {} [sending: {}, sent: {}]", new Object[]{bps, aLength, sent});
		
		if (bps > rate) {
			// With rate 4096, sending 8192 bytes within 1000 ms exceeds it, so the window must
			// last 8192*1000/4096 = 2000 ms and the sleep is the remaining 1000 ms.
			long wakeElapsed = sent * 1000 / rate - elapsed;
			try {
				LOG.debug("Sleeping {} ms ...", wakeElapsed);
				Thread.sleep(wakeElapsed);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				// Reset in finally, so an interrupted sleep still starts a new window.
				lastTime = System.currentTimeMillis();
				sent = 0;
			}
		}
	}
}
