package com.cmcm.locker.kinfoc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A table layout. Its columns live in static lists shared by every schema, and each schema keeps
 * only its start offset and count within them.
 */
public class TableSchema implements Comparable<TableSchema> {
	public String name;
	public short id;
	
	private int fixedStart = 0;
	private int variableStart = 0;
	private short fixedCount = 0;
	private short variableCount = 0;

	/**
	 * Each schema's columns must be added in one run, with no other schema adding columns in
	 * between, or its start offset no longer covers contiguous entries.
	 */
	private final static ArrayList<Column> fixedColumns = new ArrayList<Column>(1600);
	private final static ArrayList<Column> variableColumns = new ArrayList<Column>(200);
	
	/**
	 * Must stay sorted for binarySearch; the index is the type code.
	 */
	public final static String[] TYPE_NAMES = {
        "binary",
        "bit",
        "byte",
        "int",
        "int64",
        "short",
        "string",
    };
	
	@Override
	public int compareTo(TableSchema another) {
		return compareById(another);
	}
	
	public short addColumn(String name, String typeStr) {
		short type = typeCode(typeStr);
		// Type code 1 is stored in the variable-column list and every other valid type in the
		// fixed-column list; -1 is ignored here.
		if (type == 1) {
			if (variableCount++ == 0) {
				variableStart = variableColumns.size();
			}
			variableColumns.add(new Column(name, type));
		} else if (type != -1) {
			if (fixedCount++ == 0) {
				fixedStart = fixedColumns.size();
			}
			fixedColumns.add(new Column(name, type));
		}
		return type;
	}
	
	public static class Column {
		public final String name;
		public final short type;
		
		public Column(String name, short type) {
			this.name = name;
			this.type = type;
		}
	}
	
	public Column getColumn(int index) {
		// Fixed columns come first and variable columns after them. For example, with 3 fixed
		// columns, index 4 is the second variable column.
		return (index < fixedCount) ? fixedColumns.get(fixedStart + index) : variableColumns.get(index - fixedCount + variableStart);
	}

	
	public final int getColumnCount() {
		return fixedCount + variableCount;
	}
	
	public final int getVariableCount() {
		return variableCount;
	}
	
	public int compareById(TableSchema another) {
		// The difference of two shorts cannot overflow an int.
		return id - another.id;
	}
	
	protected static short typeCode(String name) {
		int index = Arrays.binarySearch(TYPE_NAMES, name);
		if (index >= 0 && index < TYPE_NAMES.length) {
			return (short)index;
		} else {
			return (short)-1;
		}
	}
}
