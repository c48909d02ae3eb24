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
	
	private int valueStart = 0;
	private int bitStart = 0;
	private short valueCount = 0;
	private short bitCount = 0;

	/**
	 * Each schema's columns must be added in one run, with no other schema adding columns in
	 * between, or its start offset no longer covers contiguous entries.
	 */
	private final static ArrayList<Column> valueColumns = new ArrayList<Column>(1600);
	private final static ArrayList<Column> bitColumns = new ArrayList<Column>(200);
	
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
		// Type code 1 is stored in the bit-column list and every other valid type in the
		// value-column list; -1 is ignored here.
		if (type == 1) {
			if (bitCount++ == 0) {
				bitStart = bitColumns.size();
			}
			bitColumns.add(new Column(name, type));
		} else if (type != -1) {
			if (valueCount++ == 0) {
				valueStart = valueColumns.size();
			}
			valueColumns.add(new Column(name, type));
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
		// Value columns come first and bit columns after them. For example, with 3 value
		// columns, index 4 is the second bit column.
		return (index < valueCount) ? valueColumns.get(valueStart + index) : bitColumns.get(index - valueCount + bitStart);
	}

	
	public final int getColumnCount() {
		return valueCount + bitCount;
	}
	
	public final int getBitCount() {
		return bitCount;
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
