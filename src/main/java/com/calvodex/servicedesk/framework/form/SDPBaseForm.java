package com.calvodex.servicedesk.framework.form;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * The base of the product's Struts forms. It carries the status messages (built by MessageUtil)
 * that an operation appends for the page to show.
 */
public class SDPBaseForm extends ActionForm
{
    private List statusMSGs = new ArrayList();

    public void appendStatusMSG(Object msgForm)
    {
        statusMSGs.add(msgForm);
    }

    public List getStatusMSGs()
    {
        return statusMSGs;
    }
}
