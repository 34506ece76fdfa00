/*
 * Sends one HTML email described by a MailConfig and reports success as a boolean. It builds a new
 * session from the config's SMTP properties and attaches a SmtpAuthenticator with the user and
 * password only when auth is on. It then sends a single-part multipart message and waits for the
 * send to finish.
 */
package com.torvora.khapp.mail;

import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {

	public static boolean send(MailConfig mConfig) {
		boolean isSuccess = true;
		// 设置邮件会话参数
		Session s = Session.getInstance(mConfig.toProperties(), mConfig
				.isAuth() ? new SmtpAuthenticator(mConfig.getUser(), mConfig
				.getPassword()) : null);
		// Any MessagingException, including a malformed from or to address, is printed and sets
		// the result to false; other exceptions are not caught here.
		try {
			// 邮件消息对象
			Message message = new MimeMessage(s);
			// 设置邮件发送人
			message.setFrom(new InternetAddress(mConfig.getFrom()));
			InternetAddress sendTo = new InternetAddress(mConfig.getTo());

			// 设置邮件接收人
			message.setRecipient(Message.RecipientType.TO, sendTo);
			// 设置邮件标题
			message.setSubject(mConfig.getSubject());
			// 设置邮件发送日期
			message.setSentDate(new Date());
			// 设置邮件内容
			Multipart multipart = new MimeMultipart();
			BodyPart messageText = new MimeBodyPart();
			// 设置邮件文本内容
			messageText.setContent(mConfig.getBody(), "text/html; charset=utf-8");
			// 将邮件内容对象添加到邮件中
			multipart.addBodyPart(messageText);
			message.setContent(multipart);

			// 发送邮件
			Transport.send(message);
		} catch (MessagingException ex) {
			ex.printStackTrace();
			// 发送失败
			isSuccess = false;
		}
		return isSuccess;

	}
}
