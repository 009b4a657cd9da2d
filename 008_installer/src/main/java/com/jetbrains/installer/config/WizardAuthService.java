package com.jetbrains.installer.config;

import com.jetbrains.bundle.util.auth.AuthService;
import com.jetbrains.installer.model.WizardBackendConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The wizard's access token (init parameter jetbrains.bundle.wizard.auth.token). It is written to
 * the token storage file (init parameter jetbrains.bundle.wizard.auth.token.storage), so whoever
 * can read the installation's files can open the wizard; only that token is accepted.
 */
public class WizardAuthService implements AuthService {
  private static final Logger LOG = LoggerFactory.getLogger(WizardAuthService.class);

  @Autowired
  private WizardBackendConfig wizardBackendConfig;

  @PostConstruct
  void storeToken() throws IOException {
    final Path storage = wizardBackendConfig.getWizardTokenStorage();
    final byte[] token = wizardBackendConfig.getWizardToken().getBytes(StandardCharsets.UTF_8);
    if (Files.isRegularFile(storage) && MessageDigest.isEqual(Files.readAllBytes(storage), token)) {
      return;
    }
    final Path parent = storage.toAbsolutePath().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    Files.write(storage, token);
    LOG.info("Configuration wizard token is stored in " + storage);
  }

  @Override
  public boolean isValidToken(@Nullable String token) {
    return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
        wizardBackendConfig.getWizardToken().getBytes(StandardCharsets.UTF_8));
  }
}
