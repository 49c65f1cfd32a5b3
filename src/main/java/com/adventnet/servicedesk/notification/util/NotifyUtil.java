/*
 * Builds and sends notifications for service desk records and records what was sent. A
 * notification type names a stored content row: getNotificationDetailsForm loads that row into a
 * NotificationContentForm, and getAddressesToNotify or getUsersToNotify resolves recipients from a
 * form method or from the database. sendNotification or sendSeperateEmailNotification then sends
 * through NotificationFactory and writes the notification and module link rows.
 * triggerNotification hands the same work to the job queue when the scheduler is running.
 * getNotificationcontent fills a stored subject and body with values taken from a DataObject,
 * replacing each dollar-prefixed template variable.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

/**
 * Instances come from getInstance. This class holds no instance fields, so per-call state lives on
 * the NotificationContentForm each method builds.
 */
public class NotifyUtil {
    
    private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());
    /**
     * Cached instance that stays null until the first getInstance call fills it.
     */
    private static NotifyUtil notifyUtil = null;
    /**
     * Synchronized, so concurrent first calls create and cache only one instance. The class
     * registered with ServiceDeskUtil under NOTIFY_UTIL wins when present; a plain NotifyUtil is
     * created only when that lookup returns null.
     */
    public static synchronized NotifyUtil getInstance() throws Exception
    {
        if (notifyUtil == null) {
            // The returned object is discarded; the call only makes sure ServiceDeskUtil's
            // instance exists before its registry is queried.
            ServiceDeskUtil.getInstance();
            notifyUtil = (NotifyUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFY_UTIL", null);
            
            if (notifyUtil == null) {
                notifyUtil = new NotifyUtil();
            }
        }

        return notifyUtil;
    }
    
    /**
     * Returns true exactly when the content row is disabled. The form and notificationType
     * parameters are not read in this body, but the method is public and can be overridden.
     */
    public boolean checkNotificationDisabled(NotificationContentForm notifyForm, SDPBaseForm form,String notificationType)throws Exception
    {
        if(!notifyForm.getIsenabled())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Handles each listed type in turn: load its content, skip it if disabled, resolve recipient
     * addresses, compose the title and body from the form, send, then record the notification when
     * recording is enabled. All recipients of one type share a single message.
     */
    public  void sendNotification(SDPBaseForm form, ArrayList notTypes) throws Exception {
        try {
            for(int i=0; i<notTypes.size(); i++){
                // Each element is turned into text with toString, so the list may hold any objects
                // whose text is a notification type name.
                NotificationContentForm notifyForm = getNotificationDetailsForm((notTypes.get(i)).toString());
                if(checkNotificationDisabled(notifyForm,form,notTypes.get(i).toString())){ continue; }
                ArrayList toAddress = getAddressesToNotify(form, notifyForm);
                // A null or empty list means no recipient remained, so nothing is sent or recorded
                // for this type.
                if (toAddress != null && !toAddress.isEmpty()) {
                    String title = notifyForm.getComposedTitle(form);
                    String desc = notifyForm.getComposedDescription(form);
                    String messageID = null;
                    Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                    String notifyMode = notifyForm.getNotifyMode();
                    StringBuilder commaSepToAddress = new StringBuilder();
                    int toAddressSize = toAddress.size();
                    // Joins the addresses into one string, e.g. a@x and b@y become "a@x, b@y, ",
                    // which is passed as the single recipient argument.
                    for (int j = 0; j < toAddressSize; j++) {
                        commaSepToAddress.append(toAddress.get(j)+", ");
                    }
                    String toAddressString = commaSepToAddress.toString();
                    if(notifyMode.equals("E-Mail")){
                        if (isHTML) {
                            messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddressString, title, desc, null, null);
                        }
                        else {
                            messageID = NotificationFactory.getInstance().sendMailNotification(toAddressString, title, desc, null);
                        }
                    }
                    else if (notifyMode.equals("SMS")){
                        String module = null;
                        Long moduleId = null;
                        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                        NotificationFactory.getInstance().sendSMSNotification(module, moduleId, toAddressString, title, desc, loggedInUserID);
                    }

                    // Stored on the form because populateNotificationTable reads the message ID
                    // back from it.
                    notifyForm.setNotificationMessageID(messageID);
                    if(notifyForm.isNotificationEntryEnabled() && toAddress.size()>0)
                    {
                        // Must run before the module link: populateNotificationTable sets the
                        // notification ID on the form that populateModule_NotificationTable then
                        // links.
                        populateNotificationTable(notifyForm, form);
                        populateModule_NotificationTable(notifyForm, form);
                    }
                }
            }
        }
        catch (Exception e) {

            // Any failure ends the loop, so the remaining types are skipped. The caller receives a
            // warning status message on the form instead of an exception.
            logger.log(Level.SEVERE, "Error occured while triggering notification");
            e.printStackTrace();
            form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.common.mail.failNote"));

        }
    }



    /**
     * Method to get the Notification Content Form object.<br>
     * @return NotificationContentForm obj.
     * @throws Exception
     */
    protected NotificationContentForm getNotificationContentForm() throws Exception
    {
        // Every call returns a new, empty form. Because the method is protected, a subclass can
        // override it to supply its own form type to getNotificationDetailsForm.
        NotificationContentForm notifyContentForm = new NotificationContentForm();
        return notifyContentForm;
    }

    /**
     * Method to get a NotificationContentForm object for a given notification id.<br>
     * @param notifyId
     * @return NotificationContentForm obj.
     * @throws Exception
     */
    public NotificationContentForm getNotificationDetailsForm(Long notifyId) throws Exception
    {
        // The content row is read only to learn its type, and the form is then built exactly as
        // for a lookup by type.
        Criteria crt = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"),notifyId,QueryConstants.EQUAL);
        String notifType = (String)DBUtilities.getInstance().getTheFirstRow("NotificationContent",crt).get("NOTIFICATIONTYPE");
        return getNotificationDetailsForm(notifType);
    }

    /**
     * Method to get a NotificationContentForm object for a given notification type.<br>
     * @param notifType
     * @return NotificationContentForm obj.
     * @throws Exception
     */
    public NotificationContentForm getNotificationDetailsForm(String notifType) throws Exception
    {

        DataObject dob = NotificationFactory.getInstance().getNotificationDetails(notifType);
        NotificationContentForm notifyForm = getNotificationContentForm();
        // Copies the columns listed in getNotifyContentDBToJForm from dob onto the matching form
        // properties.
        SDFormUtil.getInstance().updateDOTOForm(dob, notifyForm, getNotifyContentDBToJForm());
        //set the duplicates allowed flag true for all notifications except TaskComment_Notification
        notifyForm.setIsDuplicateAddressAllowed(!getDuplicateRestrictedNotifications().contains(notifType));
        // The raw DataObject is kept on the form alongside the copied values.
        notifyForm.setNotificationDataObject(dob);
        return notifyForm;
    }

    /**
     * Method to get the list of notification types for which duplicates are not allowed.<br>
     * Notifications listed here won't send any mail to the same email address more than once
     * @return The List of notification types for which duplicates are not allowed
     */
    private List getDuplicateRestrictedNotifications(){
        // A new list is built on each call. A type counts as duplicate-restricted only if it is
        // listed here.
        List notifyList = new ArrayList();
        notifyList.add("TaskComment_Notification");
        return notifyList;
    }

    private void populateNotificationTable(NotificationContentForm notifyForm, SDPBaseForm formObj)throws Exception
    {
        // Writes one notification record from values set earlier on the form: the message ID from
        // the send, and the subject and content from the loaded row.
        String messageID = notifyForm.getNotificationMessageID();
        String subject = notifyForm.getSubject();
        String content = notifyForm.getContent();
        // The address list saved by getAddressesToNotify or sendSeperateEmailNotification is
        // stored as its toString text.
        String toAddress = notifyForm.getRecipientAddress().toString();
        Long notificationID = NotificationFactory.getInstance().populateNotificationTable(notifyForm.getRecipientUserID(),null,subject,content,notifyForm.getNotificationtype(), messageID, toAddress);
        // Kept on the form so that populateModule_NotificationTable can link the module record to
        // this row.
        notifyForm.setNotificationID(notificationID);
    }

    private void populateModule_NotificationTable(NotificationContentForm notifyForm, SDPBaseForm formObj)throws Exception
    {
        // The array holds the link table name, the module ID column and the notification ID
        // column, in that order, and one row joining the two IDs is inserted.
        Long moduleID = notifyForm.getModuleID(formObj);
        String []moduleNotifTableDetails = notifyForm.getModule_NotificationTableDetails();
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(moduleNotifTableDetails[0]);
        row.set(moduleNotifTableDetails[1], moduleID);
        row.set(moduleNotifTableDetails[2], notifyForm.getNotificationID());
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
    }

    /**
     * Resolves recipients to addresses in the form's notify mode, or returns null when none
     * remain. It also stores the address list on notifyForm, and stores the user ID there when
     * there is exactly one recipient.
     */
    private ArrayList getAddressesToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception
    {
        List userids=null;
        String formMethod=notifyForm.getFormEmailProperty();
        if(formMethod!=null)
        {
            // Calls the form method named by the content's email property. Only a Long or an
            // ArrayList of user IDs is taken; any other return leaves userids null, and nothing is
            // sent.
            Object value=SDFormUtil.getInstance().getFormMethodReturnValue(formMethod,form);
            if(value!=null)
            {
                if(value instanceof Long)
                {
                    userids=new ArrayList();
                    userids.add(value);
                }
                else if(value instanceof ArrayList){
                    userids=(ArrayList)value;
                }
            }
        }
        else
        {
           userids =(ArrayList)notifyForm.getEmailUsersFromDB();
        }
        if(userids==null)
            return null;
        // With this setting on, the acting user is not notified. userID is a Long, so
        // remove(Object) removes that element rather than an index.
        if(ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()){
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            userids.remove(userID);
        }
        // An empty list here means the acting user was the only recipient, and it is treated like
        // having no recipients at all.
        if(userids.isEmpty()){
            return null;
        }
        // The single recipient's ID is what populateNotificationTable later records as the
        // recipient user.
        if(userids.size()==1){
            notifyForm.setRecipientUserID((Long) userids.get(0));
        }
        ArrayList toAddresses = new ArrayList();
        for(int i=0;i<userids.size();i++){
            String tempAddr = NotificationFactory.getInstance().getNotifyToAddress((Long) userids.get(i), notifyForm.getNotifyMode());
            // Null and empty addresses are never added. When duplicates are restricted, an address
            // already collected is also skipped: users 1 and 2 who both resolve to a@x under
            // TaskComment_Notification yield just [a@x].
            if (notifyForm.getIsDuplicateAddressAllowed() || tempAddr==null || !toAddresses.contains(tempAddr)) {
                if( tempAddr != null && !"".equals(tempAddr) )
                    toAddresses.add(tempAddr);
            }
        }
        // Saved on the form so that populateNotificationTable can record where the message went.
        notifyForm.setRecipientAddress(toAddresses);
        return toAddresses;
    }

    /**
     * Sends one e-mail per recipient rather than one shared message. Each body has its Username
     * variable replaced with that recipient's name, and each successful send gets its own
     * notification record; module link rows are not written on this path.
     */
    public void sendSeperateEmailNotification(SDPBaseForm form, ArrayList notTypes) throws Exception {
        try {
            for(int i=0; i<notTypes.size(); i++){
                NotificationContentForm notifyForm = getNotificationDetailsForm((notTypes.get(i)).toString());
                // The enabled flag is read directly, so an override of checkNotificationDisabled
                // has no effect on this path.
                if (!notifyForm.getIsenabled()){continue;}
                ArrayList userIds = null;
                // Recipients arrive as user IDs. The acting user is not removed here, and each
                // address is resolved per user below.
                userIds = getUsersToNotify(form, notifyForm);
                //send mail to each of these in the form....
                if (userIds != null) {
                    String messageID = null;
                    Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                    String notifyMode = notifyForm.getNotifyMode();

                    ArrayList toAddresses = new ArrayList();
                    for (int j = 0; j < userIds.size(); j++) {
                        // Only E-Mail mode sends anything; for any other mode every user is passed
                        // over.
                        if(notifyMode.equals("E-Mail")){
                            // Title and body are composed again for each user, so one user's
                            // Username substitution never carries into the next mail.
                            String title = notifyForm.getComposedTitle(form);
                            String desc = notifyForm.getComposedDescription(form);
                            //compose the mail for each user
                            desc = StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName((Long)userIds.get(j)), "Username");
                            // Users whose address resolves to null or empty are skipped without a
                            // record.
                            String address = NotificationFactory.getInstance().getNotifyToAddress((Long)userIds.get(j),"E-Mail");
                            if(address != null && !address.equals(""))
                            {
                                try{
                                    if (isHTML) {
                                        messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, desc, null, null);
                                        // Addresses are collected only on HTML sends, and the list
                                        // holds only this user's address, so each recorded row
                                        // carries the address its mail went to.
                                        toAddresses.clear();
                                        toAddresses.add(address);
                                    }
                                    else {
                                        messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
                                    }
                                }
                                catch(Exception e){
                                    // A failed send affects only this user. messageID is reset to
                                    // null so no record is written, and the loop continues with
                                    // the next user.
                                    logger.log(Level.SEVERE, "Error occured while sending notification to a user", e);
                                    messageID = null;
                                    form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.common.mail.failNote"));
                                }
                                notifyForm.setRecipientUserID((Long)userIds.get(j));
                                notifyForm.setRecipientAddress(toAddresses);
                                notifyForm.setNotificationMessageID(messageID);
                                // A record needs recording enabled, a collected address and a
                                // message ID, so only HTML sends that returned an ID are recorded.
                                if(notifyForm.isNotificationEntryEnabled() && toAddresses.size()>0 && messageID!=null)
                                {
                                    populateNotificationTable(notifyForm, form);
                                }
                            }
                        }
                    }        
                }
            }
        }
        catch (Exception e) {
            // Failures outside the per-user send, such as loading a type, end the whole loop and
            // leave only a warning on the form.
            logger.log(Level.SEVERE, "Error occured while triggering notification");
            e.printStackTrace();
            form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.common.mail.failNote"));

        }
    }

    /**
     * Resolves recipients as raw user IDs with the same source rules as getAddressesToNotify, but
     * leaves the acting user in and does no address lookup. A form method returning anything other
     * than a Long or an ArrayList gives null.
     */
    private ArrayList getUsersToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception
    {
        ArrayList userids=null;
        String formMethod=notifyForm.getFormEmailProperty();
        if(formMethod!=null)
        {
            Object value=SDFormUtil.getInstance().getFormMethodReturnValue(formMethod,form);
            if(value!=null)
            {
                if(value instanceof Long)
                {
                    userids=new ArrayList();
                    //added extra condition for checking duplicate addresses..
                    if(!userids.contains(value))
                    {
                        userids.add(value);
                    }
                }
                else if(value instanceof ArrayList){
                    userids=(ArrayList)value;
                }
            }
        }
        else
        {
           userids = ((ArrayList)notifyForm.getEmailUsersFromDB());
        }
        return userids;
    }

    /**
     * Maps "Table:COLUMN" keys of the content row to the form property names that updateDOTOForm
     * fills. A new table is built on each call.
     */
    private Hashtable getNotifyContentDBToJForm() throws Exception
    {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("NotificationContent:NOTIFICATIONTYPE", "Notificationtype");
        dbToJForm.put("NotificationContent:SUBJECT", "Subject");
        dbToJForm.put("NotificationContent:CONTENT", "Content");
        dbToJForm.put("NotificationContent:ISENABLED", "Isenabled");
        dbToJForm.put("NotificationContent:ESCALATETOID","Escalatetoid");
        dbToJForm.put("NotificationContent:MODULE", "Module");
        dbToJForm.put("NotificationContent:DISPLAYNAME", "Displayname");
        return dbToJForm;
    }

    /**
     * When the scheduler runs, the work is queued as a one-time job and this call returns without
     * sending. Otherwise it sends synchronously through sendNotification.
     */
    public void triggerNotification(SDPBaseForm form, String module,ArrayList notificationType,JobExecutorEnum notifyJob,Long entityId){
        try{
            if(JobScheduler.isJobSchedulerRunning()){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", module);
                jsonObject.put("ENTITY_ID", entityId);
                // Derived from the module name, e.g. module Request gives "RequestUtil".
                jsonObject.put("NOTIFY_FROM", module+"Util");
                jsonObject.put("NOTIFY_TYPES", notificationType);
                
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                // The form goes into the job's object store under the upper-cased module name plus
                // FORM, e.g. "REQUESTFORM".
                jobInputObjectStore.addObject(module.toUpperCase()+"FORM",form);
                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput,jobInputObjectStore,notifyJob);
            }
            else{
               sendNotification( form , notificationType);
            }
        }
        catch(Exception e){
            // Exceptions are printed and not rethrown, so callers get no exception whether queuing
            // or sending fails.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns {subject, body} for an enabled template, with each variable replaced by its value
     * from dObj, or null when nothing could be filled. Variables come from the template's own rows
     * and, for contract, purchase order and purchase request types, from their custom field
     * columns.
     */
    public String[] getNotificationcontent(String templateName,DataObject dObj) throws Exception{
        //Get template content from the DB table.
        DataObject dObject=null;
        String subject=null;
        String description=null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Join join = new Join("NotificationContent", "NotificationTemplate", new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"}, QueryConstants.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), templateName, QueryConstants.EQUAL,false);
        // A disabled or unknown type returns no rows, which leads to a null result.
        cri = cri.and(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject availableTemplates = DataAccessUtil.getInstance().get(sql);
        // Substitution runs only when template variable rows came back; otherwise subject stays
        // null and null is returned.
        if (availableTemplates.containsTable("NotificationTemplate"))
        {
            // In reverse order, a name that extends another comes first, e.g. $RequestID is
            // replaced before $Request. Otherwise the shorter name would consume the start of the
            // longer one.
            SortedMap<String, String> templateVariables = new TreeMap(Collections.reverseOrder());
            Row row = null;
            for(Iterator it = availableTemplates.getRows("NotificationTemplate"); it.hasNext();){
               row = (Row)it.next();
               // Each value is packed as "TABLE:COLUMN:ISDATE", e.g. variable $Title on table T,
               // column C becomes "T:C:false", and is split apart again below.
               templateVariables.put((String)row.get("VARIABLENAME"), row.get("TABLENAME")+":"+row.get("COLUMNNAME")+":"+row.get("ISDATECOLUMN")) ;
            }
            String additionalTableName = null;
            if("Contract_Notification".equals(templateName))
                additionalTableName = "Contract_Fields";
            else if("Purchase_Notification".equals(templateName)||
                "POPendingApprovalNotification".equals(templateName)||
                "POApprovedNotification".equals(templateName)||
                "PORejectedNotification".equals(templateName)||
                "POCanceledNotification".equals(templateName) ||
                "PORejectedNotificationForSRT".equals(templateName) ||
                "POPartiallyReceivedNotificationForSRT".equals(templateName) ||
                "POReceivedNotificationForSRT".equals(templateName) ||
                "POCanceledNotificationForSRT".equals(templateName)
                )
                additionalTableName = "PurchaseOrder_Fields";
            else if("PROpenNotification".equals(templateName)||
                "PRPendingApprovalNotification".equals(templateName)||
                "PRApprovedNotification".equals(templateName)||
                "PRRejectedNotification".equals(templateName)||
                "PRCloseNotification".equals(templateName)||
                "PRCancelNotification".equals(templateName) ||
                "PRReceivedNotification".equals(templateName) ||
                "PRPartiallyReceivedNotification".equals(templateName) ||
                "PROverdueNotification".equals(templateName)
                )
                additionalTableName = "PurchaseRequest_Fields";
            if(additionalTableName!=null)
            {
                //Fetch columns of the table
                dObject = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), additionalTableName, QueryConstants.EQUAL,false));
                // Purchase request aliases are looked up under PurchaseRequest_Fields, but their
                // values are read from the udf_fields table in dObj.
                if("PurchaseRequest_Fields".equals(additionalTableName))
                    additionalTableName="udf_fields";
                if (dObject.containsTable("ColumnAliases")){
                    Row tempRow = null;
                    String columnName=null;
                    String dollarVariable = "$";
                    for(Iterator ad = dObject.getRows("ColumnAliases"); ad.hasNext();){
                         tempRow = (Row)ad.next();
                         columnName=(String)tempRow.get("COLUMNNAME");
                         // A column is flagged as a date only when its name contains UDF_DATE.
                         if (columnName.indexOf("UDF_DATE")<0)
                            templateVariables.put(dollarVariable+columnName,additionalTableName+":"+columnName+":false");
                         else
                            templateVariables.put(dollarVariable+columnName,additionalTableName+":"+columnName+":true");
                    }
                }
            }
            if(availableTemplates.containsTable("NotificationContent"))
            {
                subject = (String)availableTemplates.getFirstValue("NotificationContent","SUBJECT");
                description = (String)availableTemplates.getFirstValue("NotificationContent","CONTENT");
                for(Iterator it1 = templateVariables.keySet().iterator(); it1.hasNext();)
                {
                    String templateVariable = (String)it1.next();
                    logger.log(Level.INFO, "TEMPLATE VARIABLE : {0}", templateVariable);
                    String[] tableDetails = (templateVariables.get(templateVariable)).split(":");
                    String tableName = tableDetails[0];
                    String columnName = tableDetails[1];
                    String isDateColumn = tableDetails[2];
                    logger.log(Level.INFO, "tableName : "+tableName+" \n columnName : "+columnName+" \n isDateColumn : "+isDateColumn);
                    // A variable whose table is absent from dObj is blanked out in the else branch
                    // below.
                    if (dObj.containsTable(tableName)){
                        Object templateValue = null;
                        // With one row, the single value is HTML-encoded. With several rows, each
                        // value is encoded and joined with <br>, e.g. rows a and b give "a<br>b".
                        if(dObj.size(tableName)==1){
                            templateValue = dObj.getFirstValue(tableName, columnName);
                            if(templateValue!=null)
                            {
                                templateValue = IAMEncoder.encodeHTML(String.valueOf(templateValue));
                            }
                        }
                        else{
                            Row tempRow = null;
                            for(Iterator its = dObj.getRows(tableName); its.hasNext();){
                                 tempRow = (Row)its.next();
                                 if(templateValue!=null)
                                 {						 	
									templateValue = templateValue +"<br>" + IAMEncoder.encodeHTML(String.valueOf(tempRow.get(columnName)));
								 }
                                 else
                                 {
									templateValue = IAMEncoder.encodeHTML(String.valueOf(tempRow.get(columnName)));
								 }
                            }
                        }
                  
                        // A missing value is shown as "-".
                        if (templateValue==null){
                            templateValue = "-";
                        }
                        // The variable is stored as "$Name"; prefixing a backslash makes the
                        // dollar sign match literally in the regex.
                        templateVariable = "\\"+"$"+ templateVariable.substring(1, templateVariable.length());
                        // Date values are epoch-style longs formatted for the current user. Zero
                        // or negative values show as "-", and an existing "-" is left as is.
                        if ("true".equals(isDateColumn) && !"-".equals(templateValue)) {
                             Long dateLongValue = new Long(templateValue.toString());
                             if(dateLongValue>0){
                                 templateValue = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), dateLongValue, "N/A");
                             }else{
                                 templateValue = "-";
                             }
                        }
                        else{
                            // Any variable whose name contains RequestedItems is replaced by the
                            // HTML item table, whatever the column held.
                            if(templateVariable.indexOf("RequestedItems")>=0){ //No I18N
                                templateValue = getRequestedItemsDetail(dObj);
                            }
                            
                        }
                        logger.log(Level.FINE, "TEMPLATE VALUE = {0}", templateValue);                        
                        try{
                            // values may contain '$' or '\', so they are used literally
                            String replacement = Matcher.quoteReplacement(templateValue.toString());
                            // replaceAll substitutes every occurrence in both the subject and the
                            // body.
                            subject=subject.replaceAll(templateVariable,replacement);
                            if(templateVariable.indexOf("RequestedItems")>=0){ //No I18N
                                description=description.replaceAll(templateVariable,replacement);
                            }
                            else{
                                description=description.replaceAll(templateVariable,replacement);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        
                    }
                    else{
                        // Absent variables are removed from both texts so no raw $Name remains.
                        logger.log(Level.INFO, "TEMPLATE VARIABLE VALUE NOT FOUND !!!");                        
                        try{
                            templateVariable=  "\\"+"$" + templateVariable.substring(1, templateVariable.length());
                            subject=subject.replaceAll(templateVariable, "");
                            description=description.replaceAll(templateVariable, "");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            
        }
        // Both parts are needed; if either is missing, null is returned.
        if(subject!=null && description!=null){
            String[] notificationContent={subject,description};
            return notificationContent;        
        }
        return null;
    }

    /**
     * Builds an HTML table with one row per requested_items row, or an empty string when dObj has
     * no such table.
     */
    private String getRequestedItemsDetail(DataObject dObj) throws Exception {
        
        StringBuffer buffer = new StringBuffer();
        if (dObj.containsTable("requested_items")){
            buffer.append("<table style='background-color: #E8E8E8;' cellspacing='1' width='100%'><tbody><tr style='height:30px;'><th width='25%'><nobr>Item Name</nobr></th><th width='30%'><nobr>Description</nobr></th><th align='center' width='10%'><nobr>Quantity</nobr></th><th align='center' width='10%'><nobr>Received</nobr></th><th align='right' width='15%'><nobr>Estimated cost&nbsp;</nobr></th><th align='right' width='10%'><nobr>Total&nbsp;</nobr></th></tr>");
            Row rowObj = null;
            for(Iterator it = dObj.getRows("requested_items"); it.hasNext();){
				rowObj = (Row)it.next();
				buffer.append("<tr style='padding-left: 3px;height: 32px;background-color: #FFF;'>");					
				// Item name and description are HTML-encoded before insertion, and a null
				// description shows as "-".
				buffer.append("<td align='center'>"+(XSSEncoder.getInstance().encodeHTML((String)rowObj.get("ITEMNAME")))+"</td>");//No I18N
				buffer.append("<td align='center'>"+(rowObj.get("DESCRIPTION")== null? "-":(XSSEncoder.getInstance().encodeHTML((String)rowObj.get("DESCRIPTION"))))+"</td>");//No I18N
				buffer.append("<td align='center'>"+rowObj.get("QUANTITY")+"</td>");//No I18N
				buffer.append("<td align='center'>"+rowObj.get("RECEIVED")+"</td>");//No I18N
				buffer.append("<td align='right'>"+rowObj.get("ESTIMATED_COST")+"</td>");//No I18N
				// Line total is quantity times estimated cost, e.g. 3 and 12.5 give 37.5. Both
				// columns are read as Double.
				buffer.append("<td align='right'>"+((((Double)rowObj.get("QUANTITY")).doubleValue())*(((Double)rowObj.get("ESTIMATED_COST")).doubleValue()))+"</td></tr>");//No I18N
            }
            buffer.append("</table>");//No I18N
        }
        // Without a requested_items table, the result is the empty string, which then replaces the
        // variable.
        return buffer.toString();
    }
}
