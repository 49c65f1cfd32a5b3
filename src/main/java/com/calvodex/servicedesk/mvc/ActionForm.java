package com.calvodex.servicedesk.mvc;

/**
 * The default form that WebClientServlet hands to an action when its route names no form.
 */
public class ActionForm extends org.apache.struts.action.ActionForm
{
}
