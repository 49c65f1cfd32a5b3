package com.calvodex.servicedesk.framework.util;

import com.adventnet.persistence.DataObject;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * Moves values between DataObjects and forms through the forms' bean methods.
 */
public class SDFormUtil
{
    private static SDFormUtil sdFormUtil = new SDFormUtil();

    public static SDFormUtil getInstance()
    {
        return sdFormUtil;
    }

    /**
     * For each "Table:COLUMN" key of dbToForm, sets the form property named by its value (through
     * set&lt;Property&gt;) to the column's value in the first row of that table, when the table is
     * in the DataObject.
     */
    public void updateDOTOForm(DataObject dob, Object form, Hashtable dbToForm) throws Exception
    {
        for (Iterator it = dbToForm.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String[] tableColumn = ((String) entry.getKey()).split(":");
            if (!dob.containsTable(tableColumn[0]))
            {
                continue;
            }
            Object value = dob.getFirstValue(tableColumn[0], tableColumn[1]);
            String setter = "set" + entry.getValue();
            for (Method method : form.getClass().getMethods())
            {
                if (method.getName().equals(setter) && method.getParameterCount() == 1
                        && (value != null || !method.getParameterTypes()[0].isPrimitive()))
                {
                    method.invoke(form, value);
                    break;
                }
            }
        }
    }

    /** Calls the form's public no-argument method of that name and returns its result. */
    public Object getFormMethodReturnValue(String methodName, ActionForm form) throws Exception
    {
        return form.getClass().getMethod(methodName).invoke(form);
    }
}
