/*
 * Debug counters for the reporter, each an AtomicInteger so sender threads can update them without
 * a lock. The cache and pending counts go down as well as up, because callers pass negative
 * amounts once records are sent.
 */
package com.cmcm.locker.kinfoc;

import java.util.concurrent.atomic.AtomicInteger;

public class ReportStats {
	final AtomicInteger reportCount = new AtomicInteger();
	final AtomicInteger cacheCount = new AtomicInteger();
	final AtomicInteger cacheSize = new AtomicInteger();
	final AtomicInteger dropCount = new AtomicInteger();
	final AtomicInteger pendingCount = new AtomicInteger();
	final AtomicInteger postCount = new AtomicInteger();
	final AtomicInteger postSize = new AtomicInteger();
	
	public void countReport() {
		reportCount.incrementAndGet();
	}
	
	/**
	 * Adds both a record count and a byte size, so toString can print the size in brackets after
	 * the count.
	 */
	public void addCached(int recordCount, int recordSize) {
		cacheCount.addAndGet(recordCount);
		cacheSize.addAndGet(recordSize);
	}
	
	public void addDropped(int count) {
		dropCount.addAndGet(count);
	}
	
	public void addPending(int count) {
		pendingCount.addAndGet(count);
	}
	
	public void addPosted(int count, int size) {
		postCount.addAndGet(count);
		postSize.addAndGet(size);
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder(256);
		
		// Each counter is read on its own, so the line is not a single consistent snapshot across
		// all counters.
		sb.append("Status:")
		.append(" report=").append(reportCount.get())
		.append(", post=").append(postCount.get()).append('(').append(postSize.get()).append(')')
		.append(", cache=").append(cacheCount.get()).append('(').append(cacheSize.get()).append(')')
		.append(", drop=").append(dropCount.get())
		.append(", pending=").append(pendingCount.get());
		
		return sb.toString();
	}
}
