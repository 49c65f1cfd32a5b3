<!DOCTYPE html>
<html><head><title>Log in</title></head>
<body><h1>Log in</h1>
<form id="login" method="post" action="/adsAuthenticator">
<p><label>Login name <input name="j_username" maxlength="250"></label></p>
<p><label>Password <input name="j_password" type="password"></label></p>
<p><label>Domain <select name="DOMAIN_NAME"><option value="-">Local</option></select></label></p>
<p><label><input name="rememberMe" type="checkbox" value="true"> Keep me signed in</label></p>
<input name="sdplogincsrfparam" type="hidden">
<p><button type="submit">Log in</button></p>
</form>
<script>
var form = document.getElementById("login");
var token = document.cookie.match(/(?:^|; )sdplogincsrfcookie=([^;]*)/);
form.sdplogincsrfparam.value = token ? token[1] : "";
// a remembered browser signs in by itself once; the cookie comes back with the renewed token
var remembered = document.cookie.match(/(?:^|; )mesdp=([^;]*)/);
if (remembered) {
  document.cookie = "mesdp=; Max-Age=0; path=/";
  form.j_username.value = decodeURIComponent(remembered[1].replace(/\+/g, " "));
  form.submit();
}
</script>
</body></html>
