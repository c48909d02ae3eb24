/*
 * Holds one report as a named map of field values, plus a forced flag and an optional listener
 * that senders notify once a post ends. It renders itself as field=value pairs joined by '&',
 * either in map order or in a schema's column order.
 */
package com.cmcm.locker.kinfoc;

import java.util.HashMap;
import java.util.Set;

public class ReportRecord extends HashMap<String, Object> {
	public final String name;
	protected boolean forced;
	protected Listener listener;
	
	public ReportRecord(String name, int initialCapacity) {
		super(initialCapacity);
		
		this.name = name;
	}
	
	/**
	 * The entries, name, forced flag and listener are taken from the source record, so both
	 * records notify the same listener.
	 */
	public ReportRecord(ReportRecord record) {
		super(record);
		this.name = record.name;
		this.forced = record.forced;
		this.listener = record.listener;
	}
	
	public void complete(boolean isSuccess) {
		// The listener is read into a local once, so the null check and the call use the same
		// value.
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onComplete(this, isSuccess);
		}
	}
	
	public String toString() {
		final Set<String> fields = keySet();
		final StringBuilder sb = new StringBuilder(256);
		
		boolean isNew = true;
		for (String field : fields) {
			if (isNew) {
				isNew = false;
			} else {
				sb.append('&');
			}
			sb.append(field).append('=').append(String.valueOf(get(field)));
		}
		
		return sb.toString();
	}
	
	public String toFormattedString(TableSchema schema) {
		if (schema != null) {
			final StringBuilder sb = new StringBuilder(256);
			
			boolean isNew = true;
			final int columnCount = schema.getColumnCount();
			for (int i = 0; i < columnCount; ++i) {
				final TableSchema.Column column = schema.getColumn(i);
				if (isNew) {
					isNew = false;
				} else {
					sb.append('&');
				}
				// A column that has no entry in the map renders as the text null, because
				// String.valueOf turns a null value into that text.
				sb.append(column.name).append('=').append(String.valueOf(get(column.name)));
			}
			return sb.toString();
		} else {
			return toString();
		}
	}
	
	public static interface Listener {
		void onComplete(ReportRecord record, boolean isSuccess);
	}
}
