// Replacement for the video SDK's server (own code): logins, rooms with presence, each user's camera and
// microphone state, and text messages between users, over a line protocol on TCP at 127.0.0.1.
// Run: java stubs/java/com/torvora/stubs/anychat/AnyChatServer.java <port>
package com.torvora.stubs.anychat;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Only logins, room presence, camera and microphone state and text pass through this replacement;
 * no audio or video stream is carried, unlike the real video server, whose purpose is to relay
 * users' media.
 */
public class AnyChatServer implements Closeable {
	private final ServerSocket server;
	private final List<Peer> peers = new ArrayList<>();
	private int nextId = 100000;

	public AnyChatServer(int port) throws IOException {
		// Binding to the loopback address means only clients on the same machine can connect,
		// unlike the real server, which takes connections from other devices over the network.
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "anychat-server");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		AnyChatServer s = new AnyChatServer(Integer.parseInt(args[0]));
		System.out.println("video server on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Peer p : new ArrayList<>(peers)) {
				p.socket.close();
			}
		}
	}

	private void accept() {
		try {
			while (true) {
				Peer p = new Peer(server.accept());
				synchronized (this) {
					peers.add(p);
				}
				new Thread(p::run, "anychat-peer").start();
			}
		} catch (IOException ignored) {
		}
	}

	private final class Peer {
		final Socket socket;
		final Writer out;
		int id = 0;
		int room = -1;
		String state = "1 0 0 0"; // camera, microphone, video width, height

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					synchronized (AnyChatServer.this) {
						handle(line.split(" "));
					}
				}
			} catch (IOException | RuntimeException ignored) {
			} finally {
				synchronized (AnyChatServer.this) {
					leave();
					peers.remove(this);
				}
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		void send(String line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException ignored) {
			}
		}

		List<Peer> others() {
			List<Peer> list = new ArrayList<>();
			for (Peer p : peers) {
				if (p != this && room != -1 && p.room == room) {
					list.add(p);
				}
			}
			return list;
		}

		void leave() {
			for (Peer p : others()) {
				p.send("USER " + id + " 0");
			}
			room = -1;
		}

		void handle(String[] a) throws IOException {
			switch (a[0]) {
				case "LOGIN": // a user name ending in a number logs in as that user id
					String digits = a[1].replaceAll("^.*?(\\d*)$", "$1");
					id = digits.isEmpty() ? nextId++ : Integer.parseInt(digits);
					send("LOGIN " + id + " 0");
					break;
				case "ENTER":
					if (id == 0) {
						send("ENTER " + a[1] + " 1");
						break;
					}
					leave();
					room = Integer.parseInt(a[1]);
					List<Peer> others = others();
					for (Peer p : others) {
						send("STATE " + p.id + " " + p.state);
						p.send("USER " + id + " 1");
						p.send("STATE " + id + " " + state);
					}
					send("ENTER " + room + " 0");
					send("ONLINE " + others.size() + " " + room);
					break;
				case "LEAVE":
					leave();
					break;
				case "STATE":
					state = a[1] + " " + a[2] + " " + a[3] + " " + a[4];
					for (Peer p : others()) {
						p.send("STATE " + id + " " + state);
					}
					break;
				case "TEXT":
					int to = Integer.parseInt(a[1]);
					for (Peer p : others()) {
						if (to == -1 || p.id == to) {
							p.send("TEXT " + id + " " + to + " " + a[2] + " " + a[3]);
						}
					}
					break;
				case "LOGOUT":
					socket.close();
					break;
			}
		}
	}
}
