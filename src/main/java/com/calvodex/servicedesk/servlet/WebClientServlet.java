/*
 * Front-controller servlet that maps GET and POST URLs to views or action classes using the route
 * config from ui_routes.json, cached under "UI_ROUTES". process derives a module key from the URL
 * and looks it up in that config. A "struts" entry populates a form, invokes an action method by
 * reflection, stores the form bean in a scope, and takes its target from the returned
 * ActionForward. A "paths" entry picks a target from the following path segment and may add an
 * entityId. A plain string entry is the target itself. The resulting target is then redirected to
 * or forwarded to, defaulting to the home page view, and action instances are reused across
 * requests through instanceMap.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebClientServlet extends HttpServlet {

    private String defaultFormFile = "com.calvodex.servicedesk.mvc.ActionForm";

    /**
     * These URLs are used whole, minus the leading slash, as the module key instead of a single
     * path segment.
     */
    String[] multiPathActions = {"/RestAPI/TwoFactorAction","/RestAPI/WC/TwoFactorAction", "/change/EditBF.do","/change/EditChangeRoles.do"};
    /**
     * For these paths, the dispatcher request path attribute, rather than the request URI, chooses
     * the route (see getActionURL).
     */
    String[] requestDispatcherPaths = {"/TFALogin.do"};

    /**
     * Keyed by action class name; one instance serves every request for that class, so action
     * classes must not keep per-request data in fields.
     */
    private Map instanceMap = new ConcurrentHashMap();

    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {

            boolean isRedirect = false;
            JSONObject globalForwards = new JSONObject();
            globalForwards.put("AuthError","/jsp/AuthError.jsp");

            // This target stays in use when no config entry matches, or when a module config has
            // neither "struts" nor "paths".
            String returnJsp = "/HomePage.do?view_type=my_view";

            String url = getActionURL(request);
            // /ModuleName/ModuleActionName/id
            String[] modules = url.split("/");

            String module = "home";
            int modIdx = 1;


            boolean isMultiPathAction = Arrays.asList(multiPathActions).contains(url);

            if(!isMultiPathAction)
            {
                // "/a/b/c" splits into ["", "a", "b", "c"], so "b" at index 2 is the module; "/a"
                // splits into ["", "a"] and gives "a".
                if(modules.length > 2){
                    module = modules[2];
                    modIdx = 2;
                }
                else if(modules.length == 2){
                    module = modules[1];
                }
            }
            else{
                // For example, "/change/EditBF.do" becomes the key "change/EditBF.do".
                module = url.substring(1);
            }
            JSONObject configObj = getWebclientJSPConfigJSON();
            if(configObj.has(module)) {
                //Dynamic properties of each module
                Object config = configObj.get(module);
                if (config instanceof JSONObject){
                    JSONObject moduleConfig = (JSONObject) config;
                    if (moduleConfig.has("struts"))
                    {
                        //Struts Config in config
                        JSONObject strutsConfig = moduleConfig.getJSONObject("struts");
                        //Config for Struts Forwards
                        JSONObject forwardConfig = strutsConfig.optJSONObject("forwards");
                        //invokes mapping to perform action forward
                        ActionMapping mapping = new ActionMapping(forwardConfig, globalForwards);
                        String actionClassFile = strutsConfig.getString("actionClass");
                        String param = strutsConfig.optString("parameter");
                        // Only the parameter names "action", "method" or "execute" let a request
                        // parameter choose the method; any other or missing "parameter" keeps
                        // "execute".
                        boolean isParamConfigured = param.equals("action") || param.equals("method") || param.equals("execute");

                        String actionFormFile = strutsConfig.optString("form", defaultFormFile);

                        // Form population for each module
                        Class formClass = Class.forName(actionFormFile);
                        Object formInstance = formClass.newInstance();
                        // The default ActionForm is instantiated but not populated. Custom form
                        // classes must declare a public populateFormValues(HttpServletRequest,
                        // HttpServletResponse).
                        if(!defaultFormFile.equals(actionFormFile))
                        {
                            Class[] actionFormSetterParams = { HttpServletRequest.class, HttpServletResponse.class};
                            formClass.getMethod("populateFormValues",actionFormSetterParams).invoke(formInstance, request, response);
                        }


                        // ActionClass
                        Class actionClass = Class.forName(actionClassFile);
                        Class[] execParams = { ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class };

                        Object acionInstance= null;
                        if(instanceMap.containsKey(actionClassFile))
                        {
                            acionInstance = instanceMap.get(actionClassFile);
                        }
                        else
                        {
                            acionInstance= actionClass.newInstance();
                            instanceMap.put(actionClassFile, acionInstance);
                        }

                        String methodName = "execute"; //default -No I18N
                        if(isParamConfigured)
                        {
                            // The method name comes from the request parameter after OS command
                            // characters are stripped, and an empty or absent value maps to
                            // "unspecified". The action class must declare that public method with
                            // execParams, or getMethod throws and the error surfaces as a
                            // ServletException.
                            methodName = SecurityUtil.getInstance().removeOSCommandInjectionChars(request.getParameter(param));
                            methodName = (methodName == null || "".equals(methodName)) ? "unspecified" : methodName;
                        }
                        ActionForward forward = (ActionForward) actionClass.getMethod(methodName, execParams).invoke(acionInstance, mapping, formInstance, request, response);
                        // A null forward keeps the home page target and no redirect.
                        if (forward != null) {
                            returnJsp = forward.getPath(); //ActionForward Path
                            isRedirect = forward.getRedirect();
                        }

                        //setformInstance in any the scope
                        String scope = strutsConfig.optString("scope", "request");
                        String formName = strutsConfig.optString("formBeanName");
                        // optString returns "" when the key is missing, so the form is stored only
                        // when formBeanName is configured.
                        if(formName != null && !formName.equals("")){
                            associateFormBean(request, formInstance, formName, scope);
                        }

                        //config for taglib
                        request.setAttribute("sdp.taglib.MODULE", configObj);
                        // The config is also written to the ServletContext, so it is visible
                        // application-wide and not only to this request.
                        request.getServletContext().setAttribute("sdp.taglib.MODULE", configObj);
                    }
                    else if(moduleConfig.has("paths")) {
                        JSONObject pathConfig = moduleConfig.getJSONObject("paths");
                        String path;
                        // When the module is the last segment, the "default" entry is used.
                        // Otherwise the next segment picks the entry, with "default" as the
                        // fallback, and getString throws if that is missing too.
                        if(modIdx == modules.length -1) { path = "default"; }
                        else { modIdx++; path = modules[modIdx]; }

                        if (pathConfig.has(path))
                        {
                            returnJsp = pathConfig.getString(path);
                        }
                        else
                        {
                            returnJsp = pathConfig.getString("default");
                        }
                        Long page = null;
                        // A numeric path segment becomes the entityId; otherwise the segment after
                        // it is tried. For "/x/tickets/view/42", the module is "tickets", path is
                        // "view" and page is 42, so the target becomes the "view" entry plus
                        // "?entityId=42".
                        if(StringUtil.isNumeric(path))
                        {
                            page = Long.parseLong(path);
                        }
                        else if(modIdx != modules.length -1)
                        {
                            modIdx++;
                            if (StringUtil.isNumeric(modules[modIdx])) {
                                page = Long.parseLong(modules[modIdx]);
                            }
                        }
                        if (page != null) {
                            returnJsp += "?entityId=" + page;
                        }
                    }
                }
                else
                {
                    // A non-JSONObject config is cast to String and used as the target path
                    // directly.
                    returnJsp = (String) config;
                }
            }

            if(returnJsp != null)
            {
                // Records the chosen module key, for example "/tickets", before dispatching.
                request.setAttribute("ORIGINAL_URI", "/" + module);
                if (isRedirect)
                {
                    // Context-relative targets get the context path prepended before redirecting;
                    // other targets are sent unchanged.
                    if(returnJsp.startsWith("/"))
                    {
                        returnJsp = request.getContextPath() + returnJsp;
                    }
                    response.sendRedirect(response.encodeRedirectURL(returnJsp));
                }
                else
                {
                    ServletContext context = request.getServletContext();
                    // Forwarding is skipped when the action has already committed the response,
                    // for example by writing output itself.
                    if (!response.isCommitted())
                    {
                        context.getRequestDispatcher(returnJsp).forward(request, response);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including reflective and config errors, is rethrown wrapped in a
            // ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * The scope is matched case-insensitively, and an unknown scope throws
     * IllegalArgumentException, which process wraps. The bean name is also recorded under
     * sdp.taglib.MAPPING for the taglib.
     */
    private void associateFormBean(HttpServletRequest request, Object form, String name , String scope)
    {
        //same as struts
        switch (scope.toLowerCase())
        {
            case "application" : this.getServletContext().setAttribute(name, form);
                break;
            case "request" : request.setAttribute(name,form);
                break;
            case "session" : request.getSession().setAttribute(name,form);
                break;
            default:
                throw new IllegalArgumentException("jsp.error.page.invalid.scope");
        }
        request.setAttribute("sdp.taglib.MAPPING", name);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        process(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        process(request, response);
    }

    private JSONObject getWebclientJSPConfigJSON () throws Exception
    {
        // On a cache miss, the file is read from the conf folder beside the working directory and
        // then cached. If it is absent or unreadable, null is returned and nothing is cached, so
        // later requests try again.
        JSONObject configObj = (JSONObject) CacheUtil.getFromCache("UI_ROUTES"); // No I18N
        try {
            if (configObj == null) {
                String config_filepath = System.getProperty("user.dir") + File.separator+ ".." + File.separator + "conf" + File.separator + "ui_routes.json"; // No I18N
                File file = new File(config_filepath);

                if (file.exists()) {
                    configObj = CommonUtil.getInstance().readJSONFile(config_filepath);
                    ArrayList list = new ArrayList();
                    CacheUtil.addToCache("UI_ROUTES", configObj, list); //No I18N
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return configObj;
    }

    /**
     * Return the request URI of the requested page based on the given request.
     *
     * @param request HttpServletRequest to read the request URI
     * @return String representing the request path of the page requested.
     */
    private String getActionURL(HttpServletRequest request)  {
        // When this Tomcat dispatcher attribute names a path in requestDispatcherPaths, that path
        // drives routing; otherwise the security library's request URI does.
        String requestDispatcherURL = (String) request.getAttribute("org.apache.catalina.core.DISPATCHER_REQUEST_PATH"); //No I18N
        return Arrays.asList(requestDispatcherPaths).contains(requestDispatcherURL) ? requestDispatcherURL : com.adventnet.iam.security.SecurityUtil.getRequestURI(request);
    }
}
