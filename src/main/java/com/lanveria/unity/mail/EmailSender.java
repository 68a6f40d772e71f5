/*
 * Composes and sends an HTML email with optional file attachments over SMTP with authentication
 * and STARTTLS. The constructor sets the SMTP properties and an empty multipart, addAttachment
 * adds file parts to it, buildMessage creates the session and message and appends the HTML body,
 * and send connects with the stored credentials and delivers to every recipient. send reads the
 * session and message that buildMessage sets, so buildMessage must run first, as buildAndSend
 * does.
 */
package com.lanveria.unity.mail;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {
    private Logger logger = LoggerFactory.getLogger(EmailSender.class);
    String username;
    String password;
    List<String> recipients;
    String subject;
    String body;
    Properties properties;

    Multipart multipart;
    MimeMessage message;
    Session session;

    public EmailSender(String username, String password,List<String> recipients, String subject, String body) {
        this.username = username;
        this.password = password;
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
        multipart = new MimeMultipart();

        // The entries go into the JVM-wide system properties object; the port comes from the
        // stored "SmtpPort" preference, defaulting to 587.
        properties = System.getProperties();
        properties.put("mail.smtp.port", PreferenceStore.get(UnityApplication.instance, "SmtpPort", "587"));
        properties.put("mail.smtp.auth","true");
        properties.put("mail.smtp.starttls.enable","true");
        logger.info("Mail server properties set.");
    }

    /**
     * Attachments added before buildMessage come ahead of the HTML body part; on a
     * MessagingException the trace is printed and the file is left out.
     */
    public void addAttachment(File f) {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        try {
            FileDataSource source = new FileDataSource(f);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(f.getName());
            multipart.addBodyPart(messageBodyPart);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public MimeMessage buildMessage() throws UnsupportedEncodingException, MessagingException {
        session = Session.getDefaultInstance(properties,null);
        message = new MimeMessage(session);
        // The username serves as both the sender address and its display name.
        message.setFrom(new InternetAddress(username, username));
        for (String thisRecipient : recipients) {
            message.addRecipient(Message.RecipientType.TO,new InternetAddress(thisRecipient));
        }
        message.setSubject(subject);

        // Now set the actual message
        MimeBodyPart textBodyPart = new MimeBodyPart();
        textBodyPart.setContent(body,"text/html");
        // Each call appends another HTML part to the same multipart.
        multipart.addBodyPart(textBodyPart);

        // Put the parts together
        message.setContent(multipart);
        return message;
    }

    public void buildAndSend() throws UnsupportedEncodingException, MessagingException {
        this.buildMessage();
        send();
    }

    public void send() throws MessagingException {
        Transport transport = session.getTransport("smtp");
        try {
            // The host comes from the "SmtpHost" preference with smtp.gmail.com as default; the
            // finally block closes the transport even when connecting or sending fails.
            transport.connect(PreferenceStore.get(UnityApplication.instance, "SmtpHost", "smtp.gmail.com"), username, password);
            logger.info("allrecipients: " + message.getAllRecipients());
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
        logger.info("Email sent successfully.");
    }
}
