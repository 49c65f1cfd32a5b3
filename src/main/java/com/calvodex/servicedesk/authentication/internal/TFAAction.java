/*
 * Routes two-factor authentication web actions to ADSTwoFactorAPI. Each method takes the API
 * singleton, passes it the request and response, and looks up the string it returns as a forward
 * name in the ActionMapping. execute picks one of four API calls from the mTCall request
 * parameter, and any other value, including a missing one, gives a null forward. The two methods
 * that change configuration refuse to act in a demo build, writing a JSON status to the response
 * and returning null. The class keeps no state of its own, so each call stands alone.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TFAAction {

	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The API result is a forward name, so the page or response shown afterwards is chosen by
		// the API, not by this class.
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.unspecified(request, response));
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		// Comparing against the literal with equals keeps a null mTCall out of a
		// NullPointerException; it simply falls through to the null return.
		String method = request.getParameter("mTCall");
		if ("sessionInvalidate".equals(method)) {
			return mapping.findForward(servletAPI.sessionInvalidate(request,
					response));
		} else if ("getEnrollmentDetails".equals(method)) {
			return mapping.findForward(servletAPI.getEnrollmentDetails(request,
					response));
		} else if ("sendSecretCode".equals(method)) {
			return mapping.findForward(servletAPI.sendSecretCode(request,
					response));
		} else if ("verifySecretCode".equals(method)) {
			return mapping.findForward(servletAPI.verifySecretCode(request,
					response));
		} else {
			return null;
		}
	}

	public ActionForward getTwoFactorAuthConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getTwoFactorAuthConfig(request,
				response));
	}

	public ActionForward getUserEnrollmentConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserEnrollmentConfig(request,
				response));
	}

	public ActionForward deleteEnrolledUsers(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteEnrolledUsers(request,
				response));
	}

	public ActionForward saveTwoFactorModeConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws JSONException {
		// The demo check runs before any parsing, so in a demo build the API is never called and
		// the response body is the single wSTATUS value written as text/plain.
		if (SDDataManager.getInstance().isDemoBuild()) {
			JSONObject result = new JSONObject();
			result.put("wSTATUS", "sdp.setup.orgdef.demoonline.jserror");
			ServiceDeskUtil.writeResponse(response, result.toString(),
					"text/plain", null);
			return null;
		}
		JSONObject requestParams = null;
		// If parsing fails, the stack trace is printed and requestParams stays null, and the API
		// call still goes ahead with that null; the last argument is always null here.
		try {
			requestParams = ServletRequestHandler.getRequestParameters(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.saveTwoFactorModeConfig(request,
				response, requestParams, null));
	}

	public ActionForward enableDisableTwoFactorAuthConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Same demo guard as saveTwoFactorModeConfig, but no parameters are parsed first; the API
		// reads whatever it needs from the request itself.
		if (SDDataManager.getInstance().isDemoBuild()) {
			JSONObject result = new JSONObject();
			result.put("wSTATUS", "sdp.setup.orgdef.demoonline.jserror");
			ServiceDeskUtil.writeResponse(response, result.toString(), "text/plain", null);
			return null;
		}
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.enableDisableTwoFactorAuthConfig(
				request, response));
	}

	/**
	 * The self-enrollment methods from here down pass straight through, and any exception the API
	 * throws in the two declaring throws Exception leaves this class unhandled.
	 */
	public ActionForward getSelfEnrollmentConfiguration(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getSelfEnrollmentConfiguration(
				request, response));
	}

	public ActionForward getSelfEnrollmentDetails(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getSelfEnrollmentDetails(request,
				response));
	}

	public ActionForward verifySelfEnrollmentSecretCode(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.verifySelfEnrollmentSecretCode(
				request, response));
	}

	public ActionForward sendSelfEnrollmentSecretCode(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.sendSelfEnrollmentSecretCode(
				request, response));
	}

	/**
	 * The trusted-browser methods and the backup-verification-code methods after them follow the
	 * same pattern: no checks of their own, only the API call and the forward lookup on the name
	 * it returns.
	 */
	public ActionForward getUserTrustedBrowsers(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserTrustedBrowsers(request,
				response));
	}

	public ActionForward deleteUserTrustedBrowser(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteUserTrustedBrowser(request,
				response));
	}

	public ActionForward getBackupVerificationCode(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupVerificationCode(request,
				response));
	}

	public ActionForward generateBackupVerificationCode(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.generateBackupVerificationCode(
				request, response));
	}

	public ActionForward exportBackupVerificationCode(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.exportBackupVerificationCode(
				request, response));
	}
}
