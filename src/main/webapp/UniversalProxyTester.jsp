<%@ page contentType="text/html;charset=UTF-8" %>
<% response.addCookie(new javax.servlet.http.Cookie("tester", "1")); %>
<html>
<head><title>UniversalProxyTester</title></head>
<body>
<h1>UniversalProxyTester</h1>
<p>Both forms send the parameter x and the cookie tester; the answer is the summary of the request.</p>
<form method="get" action="UniversalProxyTester">
<input name="x" value="1"/> <input type="submit" value="GET"/>
</form>
<form method="post" action="UniversalProxyTester">
<input name="x" value="1"/> <input type="submit" value="POST"/>
</form>
</body>
</html>
