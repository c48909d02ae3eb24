/*
 * Converts between hex text and bytes, coerces loosely typed values to bytes, numbers and text,
 * copies streams, handles files and reports the active network type. The methods share no mutable
 * state; the only static fields are the constant UTF-8 charset and the uppercase digit table.
 * hexToBytes and bytesToHex round-trip each other, and toBytes uses hexToBytes for any value that
 * is not already a byte array.
 */
package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class IoUtils {
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public static final char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Returns the value 0 to 15 of a hex digit in either case, or -1 for any other character so
	 * callers can reject it.
	 */
	private static int hexDigitValue( final int b ) {
		if ( b >= '0' && b <= '9' )
			return b - '0';
		if ( b >= 'A' && b <= 'F' )
			return b - 'A' + 10;

		if ( b >= 'a' && b <= 'f' )
			return b - 'a' + 10;

		return -1;
	}

	/**
	 * Reads two characters per byte, high nibble first; "7F" gives 7 << 4 plus 15, which is 127,
	 * and "FF" gives 255, which the byte cast stores as -1.
	 */
	public static byte[] hexToBytes( final String text ) {
		// An odd trailing character is dropped, so "0aF" yields the single byte 0x0A, and an empty
		// string yields an empty array.
		final byte[] data = new byte[text.length() / 2];

		for ( int i = 0; i < data.length; ++i ) {
			final char hi = text.charAt( i * 2 );
			final char lo = text.charAt( i * 2 + 1 );
			final int hiDigit = IoUtils.hexDigitValue( hi );
			final int loDigit = IoUtils.hexDigitValue( lo );

			if ( hiDigit == -1 || loDigit == -1 )
				throw new IllegalArgumentException( text );

			data[ i ] = ( byte ) ( ( hiDigit << 4 ) + loDigit );
		}

		return data;
	}

	/**
	 * Writes len bytes starting at offset as uppercase hex, two characters per byte.
	 */
	public static String bytesToHex( final byte[] data, final int offset, final int len ) {
		final StringBuilder ret = new StringBuilder( data.length * 2 );

		for ( int i = offset, end = offset + len; i < end; ++i )
			for ( int j = 1; j >= 0; --j )
				ret.append( IoUtils.HEX_DIGITS[ ( data[ i ] >> j * 4 ) & 0xF ] );

		return ret.toString();
	}

	/**
	 * Copies in 8 KB chunks and returns the total byte count; neither stream is closed here.
	 */
	public static long copyStream( final InputStream input, final OutputStream output ) throws IOException {
		long count = 0;
		final byte[] buffer = new byte[ 8192 ];

		// The loop ends at the first read that returns 0 or -1.
		for ( int n; ( n = input.read( buffer ) ) > 0; ) {
			output.write( buffer, 0, n );

			count += n;
		}

		return count;
	}

	/**
	 * A null argument is ignored, and anything thrown by close is printed and swallowed.
	 */
	public static void closeQuietly( final Closeable c ) {
		try {
			if ( c != null )
				c.close();
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}

	public static void deleteFiles( ArrayList<File> files ) {
		for ( File file : files ) {
			// The boolean result of each delete is ignored.
			file.delete();
		}
	}

	/**
	 * Formats the pattern with 0 up to sequentialRange - 1 and returns the first file that does
	 * not exist; pattern "log_%d.txt" with range 3 tries log_0.txt, log_1.txt and log_2.txt.
	 */
	public static File nextAvailableFile( File folder, String filenamePattern, int sequentialRange ) {
		File file;

		for ( int i = 0; i < sequentialRange; ++i ) {
			file = new File( folder, String.format( filenamePattern, i ) );

			if ( !file.exists() )
				return file;
		}

		// no free numbered name found, fall back to the raw pattern
		file = new File( folder, filenamePattern );
		return file;
	}

	/**
	 * A byte array is returned as the same object; anything else is turned into text and decoded
	 * as hex.
	 */
	public static byte[] toBytes( Object data ) {
		if ( data instanceof byte[] )
			return ( byte[] ) data;
		else
			return IoUtils.hexToBytes( data.toString() );
	}

	/**
	 * Boxed numbers keep their low 16 bits, so Integer 70000 gives 4464; any other value is parsed
	 * as an int and then cast.
	 */
	public static short toShort( Object data ) {
		if ( data instanceof Short )
			return ( Short ) data;
		else if ( data instanceof Byte )
			return (( Byte ) data).shortValue();
		else if ( data instanceof Integer )
			return (( Integer ) data).shortValue();
		else if ( data instanceof Long )
			return (( Long ) data).shortValue();
		else
			return ( short ) Integer.parseInt( data.toString() );
	}

	/**
	 * A Long keeps only its low 32 bits; other non-numeric values go through Integer.parseInt.
	 */
	public static int toInt( Object data ) {
		if ( data instanceof Integer )
			return ( Integer ) data;
		else if ( data instanceof Byte )
			return (( Byte ) data).intValue();
		else if ( data instanceof Short )
			return (( Short ) data).intValue();
		else if ( data instanceof Long )
			return (( Long ) data).intValue();
		else
			return Integer.parseInt( data.toString() );
	}

	public static long toLong( Object data ) {
		if ( data instanceof Long )
			return ( Long ) data;
		else if ( data instanceof Byte )
			return (( Byte ) data).longValue();
		else if ( data instanceof Short )
			return (( Short ) data).longValue();
		else if ( data instanceof Integer )
			return (( Integer ) data).longValue();
		else
			return Long.parseLong( data.toString() );
	}

	public static String toText( Object data ) {
		if ( data instanceof String )
			return ( String ) data;
		else
			return data.toString();
	}

	/**
	 * Maps a connected Wi-Fi or WiMAX network to WIFI and any other connected type to MOBILE; no
	 * active network, a disconnected one or any exception gives NONE.
	 */
	public static NetworkType currentNetworkType( Context ctx ) {
		try {
			ConnectivityManager connMan = ( ConnectivityManager ) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo netInfo = connMan.getActiveNetworkInfo();

			if ( netInfo != null && netInfo.isConnected() ) {
				switch ( netInfo.getType() ) {
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX: {
						try {
							return NetworkType.WIFI;
						} catch ( Throwable t ) {
							t.printStackTrace();
						}
					}
					default: {
						return NetworkType.MOBILE;
					}
				}
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}

		return NetworkType.NONE;
	}

}
