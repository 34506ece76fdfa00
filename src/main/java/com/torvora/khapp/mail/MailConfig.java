/*
 * Holds SMTP server settings and one message's sender, recipient, subject and HTML body for
 * MailSender. Only host, port and auth go into the Properties built by toProperties. The other
 * fields are read through getters, and host has no getter. Port defaults to 25 and auth to false.
 */
package com.torvora.khapp.mail;

import java.util.Properties;

/**
 * SMTP 邮件配置
 */
public class MailConfig {
	// 邮件服务器地址
	private String host;
	// 邮件服务器端口
	private String port = "25";
	// 是否需要身份验证
	private boolean auth = false;

	// 邮件发送人
	private String from;
	// 密码
	private String password;

	// 邮件接收人
	private String to;
	// 登录用户名
	private String user;
	// 邮件主题
	private String subject;
	// 邮件体内容
	private String body;

	public MailConfig() {
	}

	/**
	 * Properties rejects null values, so calling this before setHost throws NullPointerException;
	 * auth is stored as the string true or false.
	 */
	public Properties toProperties() {
		// SMTP 会话属性
		Properties p = new Properties();
		p.put("mail.smtp.host", this.host);
		p.put("mail.smtp.port", this.port);
		p.put("mail.smtp.auth", this.auth ? "true" : "false");
		return p;
	}

	public void setHost(String h) {
		this.host = h;
	}

	public void setPort(String p) {
		this.port = p;
	}

	public boolean isAuth() {
		return this.auth;
	}

	public void setAuth(boolean a) {
		this.auth = a;
	}

	public String getFrom() {
		return this.from;
	}

	public void setFrom(String f) {
		this.from = f;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String p) {
		this.password = p;
	}

	public String getTo() {
		return this.to;
	}

	public void setTo(String t) {
		this.to = t;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String u) {
		this.user = u;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(String s) {
		this.subject = s;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String b) {
		this.body = b;
	}

}
