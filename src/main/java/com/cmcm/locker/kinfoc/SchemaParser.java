/*
 * Parses schema text into table schemas keyed by table name. Each line reads name:id followed by
 * whitespace-separated column:type pairs. A state machine walks the bytes: state 1 reads the name,
 * 2 the id, 3 a column name and 4 a type. A line is stored only when it ends right after a
 * complete type and has at least one column. The return value counts the line ends seen.
 */
package com.cmcm.locker.kinfoc;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaParser extends ConcurrentHashMap<String, TableSchema> {
	public SchemaParser(int initialCapacity) {
		super(initialCapacity);
	}
	
	public int parse(InputStream input) throws IOException {
		final int available = input.available();
		
		// Uses the stream's available byte count as the starting capacity, or 64 KB when that
		// count is zero.
		final ByteArrayStream text = new ByteArrayStream(available > 0 ? available : 64 * 1024);
		final long totalSize = IoUtils.copyStream(input, text);
		final byte[] buffer = text.getBuffer();
		
		int position = 0;
		
		final StringBuilder sb = new StringBuilder(64);
		TableSchema schema = new TableSchema();
		String columnName = null;
		int state = 1;
		int lineNumber = 0;
		
		while (true) {
			char ch = (char)buffer[position++];
			switch (ch) {
				case ' ':
				case '\t':
					// The id ends at the first space or tab; "t:12 a:int" gives the id 12.
					if (state == 2) {
						schema.id = Short.valueOf(sb.toString());
						
						sb.setLength(0);
						state = 3;
					} else if (state == 4) {
						appendColumn(schema, sb, columnName, lineNumber);
						state = 3;
					}
					break;
				
				case '\n':
				case '\r':
					if (state == 4) {
						appendColumn(schema, sb, columnName, lineNumber);
						state = 3;
					}
					// A schema is stored when its line ends after a type, trailing spaces allowed.
					if (state == 3 && sb.length() == 0 && schema.getColumnCount() > 0) {
						super.put(schema.name, schema);
					}
					
					if (state != 1) {
						sb.setLength(0);
						columnName = null;
						schema = new TableSchema();
						state = 1;
					}
					// Only '\n' advances the line count, so "\r\n" counts as one line.
					if (ch == '\n') {
						lineNumber++;
					}
					break;
				
				// A colon matters only in states 1 and 3; in states 2 and 4 it is dropped.
				case ':':
					if (state == 1) {
						schema.name = sb.toString();
						sb.setLength(0);
						state = 2;
					} else if (state == 3) {
						columnName = sb.toString();
						sb.setLength(0);
						state = 4;
					}
					break;
					
				default:
					sb.append(ch);
					break;
			}
			
			// Handles a last line that has no line end; storing it also counts it as a line.
			if (position >= totalSize) {
				if (state == 4 && schema.name != null) {
					appendColumn(schema, sb, columnName, lineNumber);
					state = 3;
				}
				if (state == 3 && sb.length() == 0 && schema.getColumnCount() > 0) {
					super.put(schema.name, schema);
					lineNumber++;
				}
				break;
			}
		}
		
		return lineNumber;
	}
	
	/**
	 * Throws for an unknown type, reporting a line number counted from 0.
	 */
	private static void appendColumn(TableSchema schema, StringBuilder sb, String columnName, int lineNumber) {
		final String typeName = sb.toString();
		sb.setLength(0);
		
		if (schema.addColumn(columnName, typeName) == -1) {
			throw new IllegalArgumentException("invalid type " + typeName + " at line " + lineNumber);
		}
	}
}
