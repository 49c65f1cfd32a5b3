package com.calvodex.servicedesk.mvc;

import org.json.JSONObject;

/**
 * The forwards of one route in ui_routes.json, with the global ones behind them. A forward is a
 * path, or an object with "path" and "redirect".
 */
public class ActionMapping
{
    private JSONObject forwards;
    private JSONObject globalForwards;

    public ActionMapping(JSONObject forwards, JSONObject globalForwards)
    {
        this.forwards = forwards != null ? forwards : new JSONObject();
        this.globalForwards = globalForwards != null ? globalForwards : new JSONObject();
    }

    public ActionForward findForward(String name)
    {
        Object forward = name == null ? null : forwards.opt(name);
        if (forward == null && name != null)
        {
            forward = globalForwards.opt(name);
        }
        if (forward instanceof JSONObject)
        {
            JSONObject config = (JSONObject) forward;
            return new ActionForward(config.getString("path"), config.optBoolean("redirect"));
        }
        return forward == null ? null : new ActionForward(forward.toString(), false);
    }
}
