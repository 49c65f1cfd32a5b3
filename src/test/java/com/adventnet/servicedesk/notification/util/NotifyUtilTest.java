/*
 * Tests NotifyUtil against a local GreenMail server and users and notification types that are
 * seeded once. Each test starts with empty mailboxes, helpdesk 1 and Alice as the acting user.
 * RequestForm feeds every send the same subject, work order 77, and watcher and team lists. Tests
 * that change a global setting set it back in finally.
 */
package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.SchedTestData;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotifyUtilTest
{
    /**
     * Shared by all tests, and purged before each one, so message counts start at zero.
     */
    static GreenMail mail;
    /**
     * Set once in start; RequestForm reads them when its lists are built.
     */
    static Long tech, alice, bob, carol;

    /** A request as the notifications see it. */
    public static class RequestForm extends SDPBaseForm
    {
        /**
         * The angle brackets show escaping: subjects and bodies expect "Printer &lt;jammed&gt;".
         */
        public String getSubject() { return "Printer <jammed>"; }
        public Long getWorkOrderId() { return 77L; }
        public ArrayList getWatchers() { return new ArrayList(Arrays.asList(alice, bob)); }
        /**
         * Carol's address, seeded with a trailing dot, is the one the HTML team test expects to be
         * reported as failed.
         */
        public ArrayList getTeam() { return new ArrayList(Arrays.asList(alice, carol, bob)); }
    }

    @BeforeAll
    static void start() throws Exception
    {
        SchedTestData.init();
        mail = SchedTestData.mailServer();
        tech = SchedTestData.addUser("Tess", "tess@127.0.0.1", "5550100");
        alice = SchedTestData.addUser("Alice", "alice@127.0.0.1", "5550101");
        bob = SchedTestData.addUser("Bob", "bob@127.0.0.1", "5550102");
        carol = SchedTestData.addUser("Carol", "carol@127.0.0.1.", "5550103");
        String text = "Request $Subject needs $Username";
        // Test_Assigned goes to Tess through ESCALATETOID. Test_Off is the same except ISENABLED
        // is false. FORMEMAILPROPERTY names the form getter that gives the recipients. Test_SMS
        // uses NOTIFYMODE SMS.
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Assigned", "SUBJECT", "Assigned: $Subject", "CONTENT", text, "ESCALATETOID", tech, "MODULE", "Request");
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Off", "SUBJECT", "Off", "CONTENT", text, "ISENABLED", false, "ESCALATETOID", tech, "MODULE", "Request");
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Watchers", "SUBJECT", "Watch $Subject", "CONTENT", text, "MODULE", "Request", "FORMEMAILPROPERTY", "getWatchers");
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Team", "SUBJECT", "Team $Subject", "CONTENT", text, "MODULE", "Request", "FORMEMAILPROPERTY", "getTeam");
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_SMS", "SUBJECT", "SMS $Subject", "CONTENT", "short", "ESCALATETOID", tech, "NOTIFYMODE", "SMS");
    }

    @AfterAll
    static void stop()
    {
        mail.stop();
    }

    @BeforeEach
    void clear() throws Exception
    {
        mail.purgeEmailFromAllMailboxes();
        MDHThreadLocal.setHelpdeskId(1L);
        // The intelligent notification test replaces this with Tess to make the sender and the
        // recipient the same.
        MDHThreadLocal.setUserId(alice);
    }

    @AfterEach
    void leave()
    {
        MDHThreadLocal.clear();
    }

    @Test
    void sendNotificationMailsTheRecipientAndRecordsIt() throws Exception
    {
        // Test_Off is disabled, so only one mail arrives. Its Notification row is found by
        // MESSAGEID and is linked through RequestNotification to work order 77.
        NotifyUtil.getInstance().sendNotification(new RequestForm(), new ArrayList(Arrays.asList("Test_Assigned", "Test_Off")));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("tess@127.0.0.1", received[0].getAllRecipients()[0].toString());
        assertEquals("Assigned: Printer &lt;jammed&gt;", received[0].getSubject());
        Row notification = DataAccess.get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), received[0].getMessageID(), 0)).getFirstRow("Notification");
        assertEquals(tech, notification.get("RECIPIENTID"));
        DataObject link = DataAccess.get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notification.get("NOTIFICATIONID"), 0));
        assertEquals(77L, link.getFirstValue("RequestNotification", "WORKORDERID"));
    }

    @Test
    void aTypeWithNoAddressToSendToSkipsToTheNextType() throws Exception
    {
        // This user has no email, so Test_Nobody is skipped without a status message and
        // Test_Assigned still sends.
        Long nobody = (Long) SchedTestData.add("AaaUser", "FIRST_NAME", "Nobody").get("USER_ID");
        SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Nobody", "SUBJECT", "x", "CONTENT", "x", "ESCALATETOID", nobody, "MODULE", "Request");
        SDPBaseForm form = new RequestForm();
        NotifyUtil.getInstance().sendNotification(form, new ArrayList(Arrays.asList("Test_Nobody", "Test_Assigned")));
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(form.getStatusMSGs().isEmpty());
    }

    @Test
    void triggerNotificationQueuesWhenTheJobQueueRunsAndSendsAtOnceOtherwise() throws Exception
    {
        // With the job queue stopped, the call sends at once. After the restart in finally, the
        // next call is queued, so the test waits up to 5000 ms for a total of 2 messages.
        JobScheduler.stop();
        try
        {
            NotifyUtil.getInstance().triggerNotification(new RequestForm(), "Request", new ArrayList(Arrays.asList("Test_Assigned")), JobExecutorEnum.NOTIFICATION_JOB, 77L);
            assertEquals(1, mail.getReceivedMessages().length);
        }
        finally
        {
            JobScheduler.start();
        }
        NotifyUtil.getInstance().triggerNotification(new RequestForm(), "Request", new ArrayList(Arrays.asList("Test_Assigned")), JobExecutorEnum.NOTIFICATION_JOB, 77L);
        assertTrue(mail.waitForIncomingEmail(5000, 2));
    }

    @Test
    void separateMailsFillEachUsersName() throws Exception
    {
        // Each watcher gets a separate mail, and $Username is filled with that watcher's own name.
        NotifyUtil.getInstance().sendSeperateEmailNotification(new RequestForm(), new ArrayList(Arrays.asList("Test_Watchers")));
        HashMap<String, String> bodies = new HashMap<>();
        for (MimeMessage message : mail.getReceivedMessages())
        {
            bodies.put(message.getAllRecipients()[0].toString(), GreenMailUtil.getBody(message));
        }
        assertEquals("Request Printer &lt;jammed&gt; needs Alice", bodies.get("alice@127.0.0.1"));
        assertEquals("Request Printer &lt;jammed&gt; needs Bob", bodies.get("bob@127.0.0.1"));
    }

    @Test
    void separateHtmlMailsRecordEachUsersOwnMailAndReportAFailedOne() throws Exception
    {
        // Of Alice, Carol and Bob, only two mails arrive. Notification rows exist for Alice and
        // Bob, each with TOADDRESS as a bracketed list, and Carol's failure gives one status
        // message.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("HtmlNotification", "Notification", "true");
        try
        {
            SDPBaseForm form = new RequestForm();
            NotifyUtil.getInstance().sendSeperateEmailNotification(form, new ArrayList(Arrays.asList("Test_Team")));
            assertEquals(2, mail.getReceivedMessages().length);
            HashMap<Object, Object> recorded = new HashMap<>();
            Iterator<Row> rows = DataAccess.get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "Test_Team", 0)).getRows("Notification");
            while (rows.hasNext())
            {
                Row row = rows.next();
                recorded.put(row.get("RECIPIENTID"), row.get("TOADDRESS"));
            }
            assertEquals(Map.of(alice, "[alice@127.0.0.1]", bob, "[bob@127.0.0.1]"), recorded);
            assertEquals(1, form.getStatusMSGs().size());
        }
        finally
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("HtmlNotification", "Notification", "false");
        }
    }

    @Test
    void intelligentNotificationLeavesOutTheActingUser() throws Exception
    {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IntelligentNotification", "Notification", "true");
        try
        {
            // Tess is both the acting user and the only recipient, so nothing is sent and no
            // status message is added.
            MDHThreadLocal.setUserId(tech);
            SDPBaseForm form = new RequestForm();
            NotifyUtil.getInstance().sendNotification(form, new ArrayList(Arrays.asList("Test_Assigned")));
            assertEquals(0, mail.getReceivedMessages().length);
            assertTrue(form.getStatusMSGs().isEmpty());
        }
        finally
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IntelligentNotification", "Notification", "false");
        }
    }

    @Test
    void smsGoesThroughTheMailGatewayOnlyWhenOneIsSet() throws Exception
    {
        SDPBaseForm form = new RequestForm();
        NotifyUtil.getInstance().sendNotification(form, new ArrayList(Arrays.asList("Test_SMS")));
        assertEquals(1, form.getStatusMSGs().size());
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("MAIL_DOMAIN", "SMS_GATEWAY", "sms.127.0.0.1");
        NotifyUtil.getInstance().sendNotification(new RequestForm(), new ArrayList(Arrays.asList("Test_SMS")));
        assertEquals("5550100@sms.127.0.0.1", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    void notificationContentFillsVariablesAndFormatsDates() throws Exception
    {
        Long contentId = (Long) SchedTestData.add("NotificationContent", "NOTIFICATIONTYPE", "Test_Log", "SUBJECT", "Log: $Message", "CONTENT", "At $When by $Module$Missing.").get("NOTIFICATIONCONTENTID");
        SchedTestData.add("NotificationTemplate", "NOTIFICATIONCONTENTID", contentId, "VARIABLENAME", "$Message", "TABLENAME", "ErrorLog", "COLUMNNAME", "MESSAGE");
        SchedTestData.add("NotificationTemplate", "NOTIFICATIONCONTENTID", contentId, "VARIABLENAME", "$When", "TABLENAME", "ErrorLog", "COLUMNNAME", "OCCURREDTIME", "ISDATECOLUMN", true);
        SchedTestData.add("NotificationTemplate", "NOTIFICATIONCONTENTID", contentId, "VARIABLENAME", "$Module", "TABLENAME", "ErrorLog", "COLUMNNAME", "ERRORMODULE");
        // The NotificationTemplate rows map each variable to a table and column of the entity.
        // $Missing points to a table the entity lacks, and together with the unset ERRORMODULE it
        // leaves just "-" before the final dot.
        SchedTestData.add("NotificationTemplate", "NOTIFICATIONCONTENTID", contentId, "VARIABLENAME", "$Missing", "TABLENAME", "Nowhere", "COLUMNNAME", "X");
        DataObject entity = DataAccess.constructDataObject();
        Row row = new Row("ErrorLog");
        row.set("MESSAGE", "disk & full");
        // 86,400,000 ms is one day after the epoch. It is formatted as "dd MMM yyyy, HH:mm" in the
        // default zone, for example 02 Jan 1970, 00:00 in UTC.
        row.set("OCCURREDTIME", 86400000L);
        entity.addRow(row);
        String[] content = NotifyUtil.getInstance().getNotificationcontent("Test_Log", entity);
        // The ampersand in the value is escaped to &amp; in the filled subject.
        assertEquals("Log: disk &amp; full", content[0]);
        assertEquals("At " + new java.text.SimpleDateFormat("dd MMM yyyy, HH:mm").format(new java.util.Date(86400000L)) + " by -.", content[1]);
        // A disabled type returns null instead of a subject and content pair.
        assertNull(NotifyUtil.getInstance().getNotificationcontent("Test_Off", entity));
    }
}
