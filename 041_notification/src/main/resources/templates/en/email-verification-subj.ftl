<@i18n>Verify your e-mail address for ${service.name}</@i18n>
