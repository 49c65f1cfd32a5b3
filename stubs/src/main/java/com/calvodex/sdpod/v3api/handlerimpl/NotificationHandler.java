/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications of a request (entity request_notification): adding one sends it as mail to
 * its "to" addresses through the product's mail settings and records it (Notification,
 * NotificationToDesc, and RequestNotification with its RequestNotificationToDesc).
 */
public class NotificationHandler extends PreDefaultEntityHandler
{
    @Override
    public JSONObject add(APIRequest request) throws Exception
    {
        JSONObject input = request.inputData.getInputJSON();
        JSONArray to = input.getJSONArray("to");
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < to.length(); i++)
        {
            addresses.add(to.getJSONObject(i).getString("email_id"));
        }
        String toAddress = String.join(", ", addresses);
        String subject = input.optString("subject");
        String description = input.optString("description");
        NotificationFactory factory = NotificationFactory.getInstance();
        String messageId = factory.sendMailNotification(toAddress, subject, description, null, input.optString("content_type", "text/html"));
        Long notificationId = factory.populateNotificationTable(null, request.userId, subject, description, "request", messageId, toAddress);
        Row row = new Row("RequestNotification");
        row.set("NOTIFICATIONID", notificationId);
        row.set("WORKORDERID", request.navigationInfo.getParentId());
        row.set("MESSAGEID", messageId);
        row.set("NOTIFICATIONTITLE", subject);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        Row descRow = new Row("RequestNotificationToDesc");
        descRow.set("NOTIFICATIONID", notificationId);
        descRow.set("DESCRIPTION", description);
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        dObj.addRow(descRow);
        DataAccess.add(dObj);
        return new JSONObject().put("id", notificationId).put("subject", subject).put("to", to).put("message_id", messageId);
    }
}
