/*
 * Connects to a local port, trying 101 times 100 ms apart, about ten seconds in all, before
 * passing on the last failure; reads then time out after 10 s.
 */
package com.dorsabex.zkop;

import java.io.IOException;
import java.net.Socket;

/** The PC side's client: the services bind some ports on their own threads, so it retries. */
class PcSide {
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
