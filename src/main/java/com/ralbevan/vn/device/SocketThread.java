package com.ralbevan.vn.device;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The remote's connection to a TV box: connects to host:port, sends the client's name as the
 * first line, then each queued key name as one line, in order, until requestStop. Keys queued
 * before the connection is up are sent once it is.
 */
public class SocketThread extends Thread {
	private String clientName;
	private String host;
	private int port;
	private BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
	private volatile boolean stopRequested = false;

	public SocketThread(String clientName, String host, int port) {
		this.clientName = clientName;
		this.host = host;
		this.port = port;
	}

	public void queueMessage(String message) {
		messages.offer(message);
	}

	public void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			socket = new Socket(host, port);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write(clientName + "\n");
			out.flush();
			while (!stopRequested) {
				String message = messages.poll(500, TimeUnit.MILLISECONDS);
				if (message != null) {
					out.write(message + "\n");
					out.flush();
				}
			}
		} catch (InterruptedException e) {
			// interrupted after requestStop
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
