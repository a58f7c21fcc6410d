/*
 * Runs a polling loop that turns request bits in MainActivity's static packet_flags and
 * packet_flags2 into Handler messages, one at a time. Bit 0 of packet_flags works as a busy mark:
 * only while it is clear does a pass take the first set request bit in a fixed priority order, set
 * bit 0 and post that bit's message code. Nothing here clears bit 0 or any request bit, so no
 * further message goes out while bit 0 stays set, and a request bit left set is picked again on
 * the next free pass. The loop runs until cancel() clears run_thread.
 */
package ru.draletra.termopress3;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class TransmitThread extends Thread{
	private final Handler mHandler; 
	private volatile boolean run_thread;
	/**
	 * Used only as the lock object for updates to packet_flags; the constructor casts the given
	 * Context to MainActivity, so any other Context throws ClassCastException.
	 */
	private MainActivity mConsoleActivity;
	
	public TransmitThread(Context contxt, Handler hndlr) {		
			mConsoleActivity = (MainActivity)contxt;
			mHandler = hndlr;
			run_thread = true;
	}
	
	@Override
	public void run() {
		// Each pass re-reads the flags at once, with no wait between passes.
		while(run_thread){
				// check packets
				if( (MainActivity.packet_flags & 1) == 0 )
					try{
						// Bits are tested in the order written, not by value: with packet_flags
						// 0x24 the 4 branch wins, sets bit 0 to give 0x25 and posts message 1,
						// while 0x20 waits for a later free pass.
						if((MainActivity.packet_flags & 4) != 0 ){
							synchronized (mConsoleActivity) {
								// The |= holds the MainActivity instance's monitor, which keeps it
								// from interleaving only with code that locks the same object; the
								// bit 0 test above is made outside the lock.
								MainActivity.packet_flags|= 1;
								// Only the what code is sent, with no arguments or bundle, so
								// message 5 from the 8 branch carries no "toast" text, unlike the
								// one from the catch below.
								mHandler.obtainMessage(1).sendToTarget();
							}
						}
						else if((MainActivity.packet_flags & 8) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(5).sendToTarget();
							}
						}
						else if((MainActivity.packet_flags & 0x100000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(32).sendToTarget();
							}
						}
						else if((MainActivity.packet_flags & 0x10) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(4).sendToTarget();						
							}
						}
						else if((MainActivity.packet_flags & 0x10000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(16).sendToTarget();
							}					
						}		
						else if((MainActivity.packet_flags & 0x8000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(15).sendToTarget();
							}					
						}				
						else if((MainActivity.packet_flags & 0x20) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(6).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x40) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(7).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x80) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(30).sendToTarget();
							}					
						}			
						else if((MainActivity.packet_flags & 0x400) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(21).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x200) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(20).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x800) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(22).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x10000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(23).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x8000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(24).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x20000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(25).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x40000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(26).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x1000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(11).sendToTarget();
							}					
						}	
						else if((MainActivity.packet_flags & 0x80000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(14).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x2000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(13).sendToTarget();
							}					
						}	
						else if((MainActivity.packet_flags & 0x200000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(8).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x400000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(9).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x800000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(41).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x1000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(40).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x4000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(27).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x2000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(29).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x20000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(125).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 2) != 0 ){
							// Bit 2 ranks behind most other bits: with packet_flags 0x82, message
							// 30 for 0x80 is posted first.
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(3).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x40000000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(33).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags2 & 1) != 0 ){
							// Both packet_flags2 branches still set bit 0 of packet_flags, not of
							// packet_flags2, and rank below every packet_flags bit except 0x100
							// and 0x4000: with packet_flags 0x4000 and packet_flags2 1, message 17
							// goes first.
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(17).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags2 & 2) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(18).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x100) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								mHandler.obtainMessage(31).sendToTarget();
							}					
						}
						else if((MainActivity.packet_flags & 0x4000) != 0 ){
							synchronized (mConsoleActivity) {
								MainActivity.packet_flags|= 1;
								// The last branch; when no request bit is set the pass does
								// nothing and the loop tests again.
								mHandler.obtainMessage(2).sendToTarget();
							}
						}
					}
				catch(Exception e){
						// Any exception from a branch is reported as message 5 with a "toast"
						// string, and the while loop keeps running, as the catch is inside it.
						Message msg = mHandler.obtainMessage(5);
						Bundle bndl = new Bundle();
						bndl.putString("toast", "Ошибка в передающем потоке");
						msg.setData(bndl);
						mHandler.sendMessage(msg);
					}
		}
	}	
	/**
	 * run_thread is volatile, so the loop sees this change and ends.
	 */
	public void cancel(){
		// A pass already under way finishes first, so one more message can be posted after this
		// returns; no message marks the stop.
		run_thread = false;
	}

}
