/*
 * Sends mail through MailSender to an in-process GreenMail SMTP server and reads what arrived. The
 * cases are an HTML message without login, one with correct credentials, a refused wrong password
 * and a port with no listener. send reports each outcome as true or false.
 */
package com.torvora.khapp.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import java.net.ServerSocket;

/** Plain JUnit: the mail code uses no Android API, and android-mail runs as is on the JVM. */
public class MailSenderTest {

	/**
	 * Port 0 lets the server take a free port, which is read back after start. Each test gets its
	 * own server, stopped after it.
	 */
	private final GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@After
	public void stop() {
		server.stop();
	}

	private static MailConfig config(int port) {
		MailConfig c = new MailConfig();
		c.setHost("127.0.0.1");
		// MailConfig takes the port as a string.
		c.setPort(String.valueOf(port));
		c.setFrom("app@torvora.test");
		c.setTo("clerk@torvora.test");
		c.setSubject("开户 report");
		c.setBody("<h1>Opened</h1><p>account 42</p>");
		return c;
	}

	@Test
	public void deliversHtmlMailWithAndWithoutLogin() throws Exception {
		server.setUser("clerk@torvora.test", "clerk", "s3cret");
		server.start();
		int port = server.getSmtp().getPort();

		assertTrue(MailSender.send(config(port)));
		MimeMessage got = server.getReceivedMessages()[0];
		assertEquals("app@torvora.test", got.getFrom()[0].toString());
		assertEquals("clerk@torvora.test", got.getAllRecipients()[0].toString());
		assertEquals("开户 report", got.getSubject());
		String raw = GreenMailUtil.getWholeMessage(got);
		// The raw message is checked so that the content type and the HTML body are seen exactly
		// as they were sent.
		assertTrue(raw, raw.contains("text/html; charset=utf-8"));
		assertTrue(raw, raw.contains("<h1>Opened</h1><p>account 42</p>"));

		MailConfig auth = config(port);
		auth.setAuth(true);
		auth.setUser("clerk");
		auth.setPassword("s3cret");
		assertTrue(MailSender.send(auth));
		assertEquals(2, server.getReceivedMessages().length);
		// A refused login must deliver nothing, so the count stays at the two earlier messages.
		auth.setPassword("wrong");
		assertFalse(MailSender.send(auth));
		assertEquals(2, server.getReceivedMessages().length);
	}

	@Test
	public void returnsFalseWhenNoServerListens() throws Exception {
		int port;
		// The socket is closed on leaving the block, so the port was free a moment ago and most
		// likely has no listener when send tries it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertFalse(MailSender.send(config(port)));
	}
}
