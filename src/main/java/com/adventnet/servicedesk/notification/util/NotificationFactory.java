/*
 * Every mail path runs through the five-argument sendMailNotification, which reads the
 * OutgoingMailServer row and builds a new mail session on each call. SMS goes through that same
 * method as plain mail to number@domain. persistNotificationJSON chains the steps: it decodes the
 * texts, sends one HTML mail, writes the records with populateNotificationTable, and then links
 * the new notification id to the module's record. The one shared instance keeps no per-call
 * fields, so callers share nothing between sends.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the product's notifications and records them: mail through the SMTP server of the
 * OutgoingMailServer settings, SMS through the mail gateway of the SMS settings, and the
 * Notification rows of what was sent.
 */
public class NotificationFactory
{
    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    /**
     * The single instance that getInstance returns to every caller.
     */
    private static NotificationFactory notificationFactory = new NotificationFactory();

    public static NotificationFactory getInstance()
    {
        return notificationFactory;
    }

    /**
     * Plain text, no attachments; the result is the Message-ID from the five-argument overload.
     */
    public String sendMailNotification(String toAddress, String subject, String content) throws Exception
    {
        return sendMailNotification(toAddress, subject, content, null, "text/plain");
    }

    public String sendMailNotification(String toAddress, String subject, String content, Object attachments) throws Exception
    {
        return sendMailNotification(toAddress, subject, content, attachments, "text/plain");
    }

    /**
     * The content type passed on is text/html; the overload adds the charset.
     */
    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, Object attachments, Object ccAddress) throws Exception
    {
        String messageID = sendMailNotification(toAddress, subject, content, attachments, "text/html");
        return messageID;
    }

    /**
     * Sends one mail to the comma-separated addresses and returns its Message-ID. Attachments are
     * not sent.
     */
    public String sendMailNotification(String toAddress, String subject, String content, Object attachments, String contentType) throws Exception
    {
        // A null Criteria fetches every row of the table; below only the first row is used, so one
        // configured server is what mail goes through.
        DataObject serverDO = DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria) null);
        // With no rows the DataObject lacks the table, so the send fails here instead of reading a
        // null row.
        if (!serverDO.containsTable("OutgoingMailServer"))
        {
            throw new Exception("Outgoing mail server is not configured");
        }
        Row server = serverDO.getFirstRow("OutgoingMailServer");
        Properties props = new Properties();
        props.put("mail.smtp.host", server.get("SERVERNAME"));
        // String.valueOf matters because Properties.getProperty returns null for a non-String
        // value, so a numeric PORT such as 587 must be stored as "587" for the mail session to
        // read it.
        props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
        // Final so the anonymous Authenticator below can capture them.
        final String userName = (String) server.get("USERNAME");
        final String password = (String) server.get("PASSWORD");
        Authenticator authenticator = null;
        // SMTP authentication is switched on only for a non-empty USERNAME; otherwise the
        // authenticator stays null and the mail goes unauthenticated.
        if (userName != null && !userName.isEmpty())
        {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator()
            {
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(userName, password);
                }
            };
        }
        // Session.getInstance makes a fresh session rather than the shared default one, so each
        // mail uses the settings just read.
        MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
        message.setFrom(new InternetAddress((String) server.get("SENDERADDRESS")));
        // InternetAddress.parse splits the comma-separated list; one malformed entry throws and no
        // mail is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
        message.setSubject(subject, "UTF-8");
        // For example "text/html" becomes "text/html; charset=UTF-8".
        message.setContent(content, contentType + "; charset=UTF-8");
        // saveChanges fills in the headers, Message-ID among them, which is what getMessageID
        // returns below.
        message.saveChanges();
        // A failed send throws to the caller, so the log line and the returned id are reached only
        // after a successful send.
        Transport.send(message);
        logger.log(Level.INFO, "Mail sent to {0}", toAddress);
        return message.getMessageID();
    }

    /**
     * Sends the text to the comma-separated mobile numbers through the SMS mail gateway
     * (GlobalConfig SMS_GATEWAY / MAIL_DOMAIN): one mail to number@domain each.
     */
    public void sendSMSNotification(String module, Long moduleId, String toAddress, String title, String description, Long userId) throws Exception
    {
        String domain = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAIL_DOMAIN", "SMS_GATEWAY");
        // A missing or blank domain stops the call before any number is tried.
        if (domain == null || domain.trim().isEmpty())
        {
            throw new Exception("SMS gateway is not configured");
        }
        // For example " 555 , ,777" sends two mails, 555@domain and 777@domain, and skips the
        // empty entry; a failure on one number throws and leaves the rest unsent.
        for (String number : toAddress.split(","))
        {
            if (!number.trim().isEmpty())
            {
                // The title becomes the subject and the description the plain-text body.
                sendMailNotification(number.trim() + "@" + domain.trim(), title, description, null, "text/plain");
            }
        }
    }

    /** The NotificationContent row of the notification type. */
    public DataObject getNotificationDetails(String notificationType) throws Exception
    {
        return DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
    }

    /** The user's mail address for "E-Mail", or mobile number for "SMS"; null when none is known. */
    public String getNotifyToAddress(Long userId, String notifyMode) throws Exception
    {
        // Reads the user's contact rows joined to their contact details through CONTACTINFO_ID.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        DataObject contactDO = DataAccessUtil.getInstance().get(query);
        // A user with no contact details gets null, not an exception.
        if (!contactDO.containsTable("AaaContactInfo"))
        {
            return null;
        }
        // Any mode other than "SMS" reads EMAILID, and with several contact rows only the first
        // row's value comes back.
        return (String) contactDO.getFirstValue("AaaContactInfo", "SMS".equals(notifyMode) ? "MOBILE" : "EMAILID");
    }

    /** Records a sent notification (Notification and NotificationToDesc) and returns its id. */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String notificationType, String messageID, String toAddress) throws Exception
    {
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("Notification");
        row.set("RECIPIENTID", recipientId);
        row.set("SENDERID", senderId);
        row.set("NOTIFICATIONTITLE", title);
        row.set("NOTIFICATIONTYPE", notificationType);
        row.set("MESSAGEID", messageID);
        row.set("TOADDRESS", toAddress);
        // The send time in milliseconds since the epoch.
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
        // The new id is read back from the same DataObject after the add, and the description row
        // below needs it.
        Long notificationID = (Long) dob.getFirstValue("Notification", "NOTIFICATIONID");
        DataObject descDO = ResourcesUtil.getInstance().constructDataObject();
        // The description is kept in its own row keyed by the notification id, so it can only be
        // written after the Notification row exists.
        Row descRow = new Row("NotificationToDesc");
        descRow.set("NOTIFICATIONID", notificationID);
        descRow.set("DESCRIPTION", description);
        descDO.addRow(descRow);
        ResourcesUtil.getInstance().add(descDO);
        return notificationID;
    }

    /**
     * Sends the notification of {"notification": {title, description, db_description, to: [...]}}
     * (the three texts URL-encoded) as one HTML mail, records it against the module's record and
     * returns {"messageId": ..., "notificationId": ...}.
     */
    public JSONObject persistNotificationJSON(JSONObject notificationObj, String module, Long moduleId) throws Exception
    {
        // A missing "notification" object throws; missing texts come back from optString as "" and
        // decode to "".
        JSONObject notification = notificationObj.getJSONObject("notification");
        // URLDecoder also turns "+" into a space, so "Disk%20full+now" becomes "Disk full now".
        String title = URLDecoder.decode(notification.optString("title"), "UTF-8");
        String description = URLDecoder.decode(notification.optString("description"), "UTF-8");
        String dbDescription = URLDecoder.decode(notification.optString("db_description"), "UTF-8");
        JSONArray to = notification.optJSONArray("to");
        // Each entry is either an object with email_id or a plain value: [{"email_id":"a"},"b"]
        // gives "a, b", and an object without email_id adds an empty entry.
        ArrayList<String> addresses = new ArrayList<>();
        for (int i = 0; to != null && i < to.length(); i++)
        {
            Object address = to.get(i);
            addresses.add(address instanceof JSONObject ? ((JSONObject) address).optString("email_id") : String.valueOf(address));
        }
        String toAddress = String.join(", ", addresses);
        // The mail body is description, while db_description is what gets stored.
        String messageID = sendMailNotificationAsHtml(toAddress, title, description, null, null);
        // Recipient and sender ids are left null, and the module name is stored as the
        // notification type.
        Long notificationID = populateNotificationTable(null, null, title, dbDescription, module, messageID, toAddress);
        NotificationContentForm moduleForm = new NotificationContentForm();
        moduleForm.setModule(module);
        // Used below as [link table, module id column, notification id column].
        String[] tableDetails = moduleForm.getModule_NotificationTableDetails();
        // Without a link table or moduleId the mail is still sent and recorded, only not linked to
        // a record.
        if (tableDetails != null && moduleId != null)
        {
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row(tableDetails[0]);
            row.set(tableDetails[1], moduleId);
            row.set(tableDetails[2], notificationID);
            dob.addRow(row);
            ResourcesUtil.getInstance().add(dob);
        }
        return new JSONObject().put("messageId", messageID).put("notificationId", notificationID);
    }
}
