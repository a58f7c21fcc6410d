package ru.draletra.termopress3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Handles Wi-Fi links to the console on TCP port 53004. Each state change is also posted to the
 * handler as message 1 with the new state in arg1.
 */
public class WiFiChatService {
	
	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_CONNECTING = 2; // now initiating an connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device
	public static final int STATE_CONNECTION_FAILED = 4;
		
	private final Handler mHandler; // Interface to the Activity thread
	private MainActivity cntx;
	private ConnectThread mConnectThread; // thread for connecting to a device
	private int mState;	// current state of connection
	private int iNumThreads;		// threads number of finding sockets 
	
	public WiFiChatService(MainActivity context, Handler handler) {
		cntx = context;
		mState = STATE_NONE;
		mHandler = handler;
	}
	
	private synchronized void setState(int state) {
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}
		
	public synchronized int getState() {
		return mState;
	}
	
	public synchronized void search() {
		// search console sockets in WiFi wlan0 mode
		iNumThreads=0;
		searchThreadsSockets();
	}
	
	public synchronized void stop() {
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		setState(STATE_NONE);	
	}
	
	/**
	 * The thread reference is copied under the lock, so stop() cannot null it between the state
	 * check and the call.
	 */
	public void write(int etb, byte[] out) {
		// Create temporary object
		ConnectThread r;
		// Synchronize a copy of the ConnectThread
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectThread;
		}
		// Perform the write unsynchronized
		r.write(etb, out);
	}
	
	private void connectionLost() {
		// Two states are posted in a row so the UI first sees the failure and then returns to
		// idle.
		setState(STATE_CONNECTION_FAILED);
		setState(STATE_NONE);
		// Send a connection lost message toUI Activity
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", cntx.getString(R.string.device_connection_lost));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/********************************************************************************************/
	/* connect to console                          																		*/
	/********************************************************************************************/
	public synchronized void connect(String sIpAddress) {	
		// A previous thread, connecting or connected, is cancelled before it is replaced.
		if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}}	
		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(sIpAddress, mHandler);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}
	
	/********************************************************************************************/
	/* ConnectThread, connect to console via WiFi                                     					*/
	/********************************************************************************************/
	private class ConnectThread extends Thread {
		private String sAddr;			
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private Socket msSocket;
		private boolean bWriteEnable;
		private boolean bSocketClosed;		
		private byte[] tb = new byte[1024];
		private int lngth;
		private Handler mmHandler;
		
		public ConnectThread(String addr, Handler handler) {
			sAddr=addr;
			mmHandler=handler;
			// Get a Socket for a connection with the given Device
			msSocket = new Socket();
			bWriteEnable=false;
			bSocketClosed = false;
		}

		public void run() {			
			try {
            	// Connection attempts time out after 10 s, while search probes time out after 2 s.
            	msSocket.connect(new InetSocketAddress(InetAddress.getByName(sAddr), 53004), 10000);
            	setState(STATE_CONNECTED);
				// Send the name to the UI Activity
				Message msg = mHandler.obtainMessage(4);
				Bundle bundle = new Bundle();
				bundle.putString("device_name", sAddr );

				msg.setData(bundle);
				mHandler.sendMessage(msg);
				
				final byte[] buffer = new byte[1024];
			    int bytes;
			    
				bWriteEnable=false;
				bSocketClosed = false;				
				mmInStream = msSocket.getInputStream();
			    mmOutStream = msSocket.getOutputStream();
			    msSocket.setSoTimeout(1);
				// Posted only now that the state, the streams and the write flag are set, so the
				// first packet the activity writes on it is not dropped or cleared.
				mmHandler.obtainMessage(22).sendToTarget();
				// Single loop that handles both directions: it sends any pending buffer, sleeps 50
				// ms, then reads what arrives within the 1 ms read timeout, so the read hardly
				// blocks, and the end of the stream (the console closed the link) ends the loop.
				while(!msSocket.isClosed()){					
					synchronized (this) {
						if(bWriteEnable && !bSocketClosed){
							bWriteEnable=false;
							mmOutStream.write(tb, 0, lngth); 
	    					mmOutStream.flush();
						}
					}
					sleep(50);
					if(msSocket.isClosed()){
						break;
					}
					if(!bSocketClosed){
						try {
							bytes = mmInStream.read(buffer); // read ("len" byte ) from socket
						} catch (SocketTimeoutException e) {
							bytes = 0;
						}
						if(bytes < 0){
							break;
						}
						if(bytes > 0 ){	
							// Send a copy of the obtained bytes to the UI Activity, as the next read reuses the buffer
					        mmHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();	
						}
					}	
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mmHandler.obtainMessage(5);
            	Bundle bndl = new Bundle();
            	bndl.putString("toast", "Ошибка подключения. Нет соединения. "+e.getMessage());
            	msg.setData(bndl);
            	mmHandler.sendMessage(msg);
			} finally {
				cancel();
				mmHandler.obtainMessage(23).sendToTarget();
			}			
			// Runs after every exit from the loop, including cancel() by stop(), so a stopped
			// connection is also reported as lost; a thread that connect() has replaced leaves the
			// state to the new one.
			synchronized (WiFiChatService.this) {
				if (mConnectThread == this || mConnectThread == null) connectionLost();
			}
		}	

		/**
		 * Copies into the fixed 1024-byte buffer; an etb above 1024 or above out.length throws
		 * ArrayIndexOutOfBoundsException, and a new write before the run loop sends the previous
		 * one replaces it. It holds the thread's lock, as the run loop does while sending.
		 */
		public synchronized void write(int etb, byte[] out) {
			// Write syncro
			lngth=etb;
			for(int i=0;i<lngth;i++) tb[i]=out[i];
			bWriteEnable=true;
		}

		public void cancel() {
			try {				
				bSocketClosed=true;
				msSocket.close();
			} catch (IOException e) {	}
		}
	}
	
	/********************************************************************************************/
	/* search consoles in wlan0 mode (WiFi-Wlan0-mode or WiFi-AP-mode)             					*/
	/********************************************************************************************/
	private void searchThreadsSockets() {
		// Starts 255 threads at once, probing host addresses .1 to .254 plus .255 on the current
		// /24 prefix.
		for(int i=1;i<256;i++){
			iNumThreads++;
			new SearchSockets(String.format("%d.%d.%d.%d", cntx.getIp1(), cntx.getIp2(), cntx.getIp3(), i), mHandler).start();
		}		
	}
	public class SearchSockets extends Thread {
		private String sIP;
		private final Handler mHandler;
		
		public SearchSockets(String ip, Handler handler) {
			sIP=ip;
			mHandler=handler;			
		}
		public void run() {
	        try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(InetAddress.getByName(sIP), 53004), 2000);
				// Message 20 carries the IP address of each host that accepted the connection.
				mHandler.obtainMessage(20, -1, -1, sIP).sendToTarget();
				socket.close();
	        }	
	        catch(UnknownHostException e){
	            e.printStackTrace();
	        } 
	        catch (IOException e) {
	            e.printStackTrace();
	        }
	        finally {
	        	// Message 21 carries the count of probes still running; the decrement holds the
	        	// service's lock (as search() does while starting them), so no update is lost.
	        	synchronized (WiFiChatService.this) {
	        		mHandler.obtainMessage(21, --iNumThreads, -1).sendToTarget();
	        	}
	        }	
		}
	}	
}
