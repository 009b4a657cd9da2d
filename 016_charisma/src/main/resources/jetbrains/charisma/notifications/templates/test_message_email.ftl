<html>
<body>
<p>Hello, ${userName?html}!</p>
<p>This is a test message from the issue tracker<#if siteUrl?has_content> at <a href="${siteUrl?html}">${siteUrl?html}</a></#if>. You received it because the e-mail settings were tested; they work.</p>
</body>
</html>
