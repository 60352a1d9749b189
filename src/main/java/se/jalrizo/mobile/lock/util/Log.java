/*
 * Debug output that always goes to standard output and, when isLoggingToStringBufferEnabled is
 * set, also into a shared in-memory buffer that getAndFlushLog hands out and clears. It also
 * formats byte arrays and single frame bytes as hex, printing the frame markers from LockConstants
 * by name.
 */
package se.jalrizo.mobile.lock.util;

import se.jalrizo.mobile.lock.LockConstants;

public class Log {
	
	public static boolean isLoggingToStringBufferEnabled = false;
	static StringBuffer sb = new StringBuffer();
	
	public static void flushLog() {
		sb = new StringBuffer();
		System.gc();
	}
	
	public static String getAndFlushLog() {
		String s = sb.toString();
		flushLog();
		return s;
	}
	
	public static void debug(String msg) {
		if(msg == null) return;
		
		if(isLoggingToStringBufferEnabled) {
			// Once the buffer passes 2100 characters it is discarded, not trimmed, so older lines
			// are lost; each entry is cut to 20 characters.
			if(sb.length() > 2100) 
				flushLog();
			sb.append(limit(msg,20));
			sb.append('\n');
		}
		
		System.out.println(msg);
	}
	
	private static String limit(String s, int maxLength) {
		return s.substring(0, java.lang.Math.min(s.length(), maxLength));
	}

	public static void debug(String msg, byte[] frame) {
		debug(toHex(frame));
	}
	
	private static final char HEX_CHARS[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Each byte yields two lowercase hex digits, high nibble first; the mask makes negative bytes
	 * work, so (byte)0xA5 gives "a5".
	 */
	private static final String toHex(byte bytes[])
	{
		final char[] buf = new char[2*bytes.length];
		for ( int i=0, j=0; i<bytes.length; i++)
		{
			buf[j++] = HEX_CHARS[(bytes[i] >>> 4) & 0x0F ];
			buf[j++] = HEX_CHARS[ bytes[i]        & 0x0F ];
		}
		return new String( buf );

	}
	
	/**
	 * Only the low 8 bits are printed as hex; the end-of-frame marker also ends the console line.
	 */
	public static void debugByte(int value){
		if(value == LockConstants.START_OF_FRAME)
			System.out.print(" SOF ");
		 else if(value == LockConstants.END_OF_FRAME)
			{	
			System.out.print(" EOF ");
			System.out.println();
		 }
		 else if(value == LockConstants.ESCAPE_CHAR)
			 System.out.print(" ESC ");
		 else{
		char h =  HEX_CHARS[( value >>> 4) & 0x0F];
		char l =  HEX_CHARS[ value & 0x0F];
		StringBuffer sBuffer = new StringBuffer(" 0x");
		sBuffer.append(h);
		sBuffer.append(l);
		
		System.out.print(sBuffer.toString());
		 }
	
	}
	

}
