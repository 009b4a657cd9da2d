<html>
<body>
<#if service.icon??><p><img src="cid:${service.icon.id}" alt="${service.name}"></p></#if>
<p><@i18n>Hello, ${user.name}!</@i18n></p>
<p><@i18n>To confirm that ${user.email} is the e-mail address of your account <b>${user.login}</b> in
<a href="${service.url}">${service.name}</a>, follow this link:</@i18n></p>
<p><a href="${verifyContactURL}">${verifyContactURL}</a></p>
</body>
</html>
