<html>
<body>
<#if service.icon??><p><img src="cid:${service.icon.id}" alt="${service.name}"></p></#if>
<p><@i18n>Hello, ${user.name}!</@i18n></p>
<p><@i18n>Somebody asked to reset the password of your account <b>${user.login}</b> in <a href="${service.url}">${service.name}</a>.
To choose a new password, follow this link:</@i18n></p>
<p><a href="${restoreUrl}">${restoreUrl}</a></p>
<#if expiration??><p><@i18n>The link is valid until ${expiration?datetime}.</@i18n></p></#if>
<p><@i18n>If you did not ask for it, ignore this message: your password stays as it is.</@i18n></p>
</body>
</html>
