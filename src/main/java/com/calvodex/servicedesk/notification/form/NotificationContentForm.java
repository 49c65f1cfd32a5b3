package com.calvodex.servicedesk.notification.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionForm;

/**
 * One notification type as configured in NotificationContent (its text, whether it is on, how it
 * is sent and to whom), and the recipients and ids of the notification being sent with it.
 */
public class NotificationContentForm extends ActionForm
{
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");
    /** module, then {module notification table, its module id column, its notification id column} */
    private static final HashMap<String, String[]> MODULE_NOTIFICATION_TABLES = new HashMap<>();
    static
    {
        MODULE_NOTIFICATION_TABLES.put("request", new String[]{"RequestNotification", "WORKORDERID", "NOTIFICATIONID"});
    }

    private String notificationtype;
    private String subject;
    private String content;
    private boolean isenabled;
    private Long escalatetoid;
    private String module;
    private String displayname;
    private String notificationMessageID;
    private ArrayList recipientAddress;
    private Long recipientUserID;
    private Long notificationID;
    private boolean isDuplicateAddressAllowed = true;
    private DataObject notificationDataObject;

    public String getNotificationtype() { return notificationtype; }
    public void setNotificationtype(String notificationtype) { this.notificationtype = notificationtype; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public boolean getIsenabled() { return isenabled; }
    public void setIsenabled(boolean isenabled) { this.isenabled = isenabled; }
    public Long getEscalatetoid() { return escalatetoid; }
    public void setEscalatetoid(Long escalatetoid) { this.escalatetoid = escalatetoid; }
    public String getModule() { return module; }
    public void setModule(String module) { this.module = module; }
    public String getDisplayname() { return displayname; }
    public void setDisplayname(String displayname) { this.displayname = displayname; }
    public String getNotificationMessageID() { return notificationMessageID; }
    public void setNotificationMessageID(String notificationMessageID) { this.notificationMessageID = notificationMessageID; }
    public Object getRecipientAddress() { return recipientAddress; }
    public void setRecipientAddress(ArrayList recipientAddress) { this.recipientAddress = recipientAddress; }
    public Long getRecipientUserID() { return recipientUserID; }
    public void setRecipientUserID(Long recipientUserID) { this.recipientUserID = recipientUserID; }
    public Long getNotificationID() { return notificationID; }
    public void setNotificationID(Long notificationID) { this.notificationID = notificationID; }
    public boolean getIsDuplicateAddressAllowed() { return isDuplicateAddressAllowed; }
    public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed) { this.isDuplicateAddressAllowed = isDuplicateAddressAllowed; }
    public void setNotificationDataObject(DataObject notificationDataObject) { this.notificationDataObject = notificationDataObject; }

    private Object getContentValue(String column) throws Exception
    {
        if (notificationDataObject == null || !notificationDataObject.containsTable("NotificationContent"))
        {
            return null;
        }
        return notificationDataObject.getFirstValue("NotificationContent", column);
    }

    /** "E-Mail" or "SMS", as the notification type is configured. */
    public String getNotifyMode() throws Exception
    {
        return (String) getContentValue("NOTIFYMODE");
    }

    /** The name of the form method that returns the recipients' user ids, or null to take them from the database. */
    public String getFormEmailProperty() throws Exception
    {
        return (String) getContentValue("FORMEMAILPROPERTY");
    }

    /** The user configured to receive this notification type (ESCALATETOID), if any. */
    public List getEmailUsersFromDB()
    {
        ArrayList userIds = new ArrayList();
        if (escalatetoid != null)
        {
            userIds.add(escalatetoid);
        }
        return userIds;
    }

    /** Notifications are recorded only for the modules that have a notification table. */
    public boolean isNotificationEntryEnabled()
    {
        return getModule_NotificationTableDetails() != null;
    }

    public String[] getModule_NotificationTableDetails()
    {
        return module == null ? null : MODULE_NOTIFICATION_TABLES.get(module.toLowerCase());
    }

    /** The id of the module's record on the form: the value of the getter named after the module id column. */
    public Long getModuleID(SDPBaseForm form) throws Exception
    {
        Method getter = findGetter(form, getModule_NotificationTableDetails()[1]);
        return getter == null ? null : (Long) getter.invoke(form);
    }

    public String getComposedTitle(SDPBaseForm form) throws Exception
    {
        return compose(subject, form);
    }

    public String getComposedDescription(SDPBaseForm form) throws Exception
    {
        return compose(content, form);
    }

    /**
     * Fills each $Variable of the text with the HTML-encoded value of the form's property of that
     * name; a variable the form has no property for is left as it is.
     */
    private String compose(String text, SDPBaseForm form) throws Exception
    {
        if (text == null)
        {
            return null;
        }
        LinkedHashSet<String> variables = new LinkedHashSet<>();
        for (Matcher matcher = VARIABLE.matcher(text); matcher.find();)
        {
            variables.add(matcher.group(1));
        }
        for (String variable : variables)
        {
            Method getter = findGetter(form, variable);
            if (getter != null)
            {
                Object value = getter.invoke(form);
                String encoded = value == null ? "" : XSSEncoder.getInstance().encodeHTML(String.valueOf(value));
                text = StringUtil.getInstance().replaceNotificationVariable(text, encoded, variable);
            }
        }
        return text;
    }

    private static Method findGetter(Object form, String property)
    {
        for (Method method : form.getClass().getMethods())
        {
            if (method.getParameterCount() == 0 && method.getName().equalsIgnoreCase("get" + property))
            {
                return method;
            }
        }
        return null;
    }
}
