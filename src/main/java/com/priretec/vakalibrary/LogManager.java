/*
 * Wraps android.util.Log with process-wide static settings. In TAG mode each message goes out
 * under the caller's tag; in TEXT mode it goes under the shared sLogTag, with the caller's tag
 * folded into the text. Every level method checks canPrintLog first, and it lets every tag
 * through.
 */
package com.priretec.vakalibrary;

import android.os.Debug;
import android.util.Log;


public class LogManager {
	
	public enum LogTagType{
		TEXT,
		TAG
	}
	
	/**
	 * Used only in TEXT mode; for example, tag "Net" and text "ok" are logged as "[Net] ok" under
	 * this tag.
	 */
	private static String sLogTag = "VakaLibrary";
	private static LogTagType sLogTagType = LogTagType.TAG;
	
	public static void setLogTagType( LogTagType t ){
		sLogTagType = t;
	}
	
	public static void setLogTag( String tag ){
		// A null tag throws NullPointerException here, because new String(null) does.
		sLogTag = new String( tag );
	}
	
	public static void d( String tag, String text ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.d( tag, text );
			}
			else{
				Log.d( sLogTag, String.format( "[%s] %s", tag, text) );	
			}
		}
	}
	
	public static void e( String tag, String text ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.e( tag, text );
			}
			else{
				Log.e( sLogTag, String.format( "[%s] %s", tag, text) );	
			}
		}
	}
	
	public static void e( String tag, String text, Throwable exception ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.e( tag, text, exception );
			}
			else{
				Log.e( sLogTag, String.format( "[%s] %s", tag, text), exception );
			}
		}
	}
	
	public static void v( String tag, String text ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.v( tag, text );
			}
			else{
				Log.v( sLogTag, String.format( "[%s] %s", tag, text) );	
			}
		}
	}
	
	public static void i( String tag, String text ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.i( tag, text );
			}
			else{
				Log.i( sLogTag, String.format( "[%s] %s", tag, text) );	
			}
		}
	}
	
	public static void w( String tag, String text ){
		if ( canPrintLog(tag) ){
			if ( sLogTagType == LogTagType.TAG ){
				Log.w( tag, text );
			}
			else{
				Log.w( sLogTag, String.format( "[%s] %s", tag, text) );	
			}
		}
	}
	
	/**
	 * Logs the native heap size, allocated bytes and free bytes, in that order, at verbose level
	 * under the "Memory" tag.
	 */
	public static void printMemoryAlloc(){
		LogManager.v( "Memory", String.format( "%d: %d / %d", 
				Debug.getNativeHeapSize(),
				Debug.getNativeHeapAllocatedSize(),
				Debug.getNativeHeapFreeSize()
		));
	}
	
	private static boolean canPrintLog( String tag ){
		return true;
	}
}
