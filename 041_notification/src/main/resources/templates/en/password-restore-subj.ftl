<@i18n>Password reset for ${service.name}</@i18n>
