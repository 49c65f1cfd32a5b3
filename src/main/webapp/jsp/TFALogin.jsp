<!DOCTYPE html>
<html><head><title>Two-factor authentication</title></head>
<body><h1>Verify it is you</h1>
<p id="message"></p>
<form id="verify">
<p><label>Verification code <input name="secretCode" autocomplete="one-time-code"></label></p>
<p><label><input name="TRUST_BROWSER" type="checkbox" value="true"> Trust this browser</label></p>
<p><button type="submit">Verify</button> <button type="button" id="resend">Send the code again</button> <button type="button" id="cancel">Cancel</button></p>
</form>
<script>
function call(mTCall, body) {
  return fetch("/RestAPI/TwoFactorAction", {method: "POST", body: new URLSearchParams(Object.assign({mTCall: mTCall}, body || {}))}).then(r => r.json());
}
function show(d) { document.getElementById("message").textContent = d.MESSAGE || ""; }
var mailId = "";
call("getEnrollmentDetails").then(d => { mailId = d.AUTH_SECRET_KEY || ""; show(d); });
document.getElementById("resend").onclick = () => call("sendSecretCode", {mailId: mailId}).then(show);
document.getElementById("cancel").onclick = () => call("sessionInvalidate").then(() => location.href = "/Login.jsp");
document.getElementById("verify").onsubmit = e => {
  e.preventDefault();
  call("verifySecretCode", Object.fromEntries(new FormData(e.target))).then(d => d.IS_SUCCESS ? location.href = d.REDIRECT_URL : show({MESSAGE: "The code is not right."}));
};
</script>
</body></html>
