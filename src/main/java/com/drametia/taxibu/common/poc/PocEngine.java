/*
 * Singleton that owns the two server connections: a TCP SocketChannel to the two-way port and a
 * web socket client to the web socket port, both on SERVER_POC_IP. It also holds the response
 * listener. getWebSocketClient rebuilds the client whenever it is missing, has no connection, or
 * is closed or closing. The refresh methods close the current connection first and then open a new
 * one. stopMe touches only the TCP channel.
 */
package com.drametia.taxibu.common.poc;

import android.util.Log;

import com.drametia.taxibu.common.communication.ResponseListener;
import com.drametia.taxibu.common.communication.TaxiWebSocketClient;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.SIPStringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import org.java_websocket.enums.ReadyState;

public class PocEngine {
	private static PocEngine me;
	private static final String TAG = "PocEngine";

	private SocketChannel serverTcpChannel;
	private TaxiWebSocketClient taxiWebSocketClient;
	
	private ResponseListener responseListener;
	
	/**
	 * Lazily created; later calls return the same instance.
	 */
	public static PocEngine getInstance() {
		if (me == null) {
			Log.v(TAG, "getInstance");
			me = new PocEngine();
		}
		
		return me;
	}

	/**
	 * Closes only the TCP channel; the web socket client is left as it is.
	 */
	public void stopMe() {
		try {
			Log.d(TAG, "PocEngine stopme start");
			closeServerTcpChannel();

		} catch (Exception e) {
			SIPStringUtils.pocLogError(TAG, e);
		}
	}

	public TaxiWebSocketClient getWebSocketClient() {
		// Ready state 3 is closed, 2 is closing
		if ((taxiWebSocketClient == null) || (taxiWebSocketClient != null && (taxiWebSocketClient.getConnection() == null || taxiWebSocketClient.getReadyState() == ReadyState.CLOSED || taxiWebSocketClient.getReadyState() == ReadyState.CLOSING))) {
			// connect() on the web socket client returns without waiting for the handshake, so the
			// returned client may still be opening. If creation fails, null is returned and the
			// next call tries again.
			taxiWebSocketClient = createWebSocketClient();
		}

		return taxiWebSocketClient;
	}
		
	/**
	 * Opens in non-blocking mode and spins on finishConnect until the connection is made. A failed
	 * connect throws IOException; the channel is then closed and null returned.
	 */
	private SocketChannel createServerTcpChannel() {
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(POCConstants.SERVER_POC_IP, POCConstants.SERVER_POC_TWO_WAY_PORT));
			
			while (!channel.finishConnect()) {}
		} catch (IOException e) {
			Log.e(TAG, "Server TCP channel cannot be created ", e);
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (IOException closeError) {
			}
			channel = null;
		}
		return channel;
	}
	
	/**
	 * The field is cleared only after close succeeds; if close throws, the old reference stays.
	 */
	public void closeServerTcpChannel() {
		try {
			if (serverTcpChannel != null) {
				serverTcpChannel.close();
				serverTcpChannel = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error closing server channel ", e);
		}
	}

	public void refreshServerTcpChannel() {
		closeServerTcpChannel();
		// The new channel is null when the connection could not be made.
		serverTcpChannel = createServerTcpChannel();
	}
	
	/**
	 * Catches Throwable, so any failure while building or starting the client gives null instead
	 * of propagating.
	 */
	private TaxiWebSocketClient createWebSocketClient() {
		TaxiWebSocketClient channel = null;
		try {
			Log.e(TAG, "createWebSocketClient");
			channel = new TaxiWebSocketClient(POCConstants.SERVER_POC_IP, POCConstants.SERVER_WEB_SOCKET_PORT);
			channel.connect();
		} catch (Throwable e) {
			Log.e(TAG, "WebSocketClient cannot be created ", e);
			channel = null;
		}
		return channel;
	}

	public void closeWebSocketClient() {
		try {
			if (taxiWebSocketClient != null) {
				// As with the TCP channel, the field is cleared only after close returns normally.
				taxiWebSocketClient.close();
				taxiWebSocketClient = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error closing server channel ", e);
		}
	}

	public void refreshWebSocketClient() {
		closeWebSocketClient();
		taxiWebSocketClient = createWebSocketClient();
	}
	
	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}
}
