package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.blocks.BlockService;
import com.jetbrains.installer.validation.ValidationError;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The wizard's last step. Once every step of the current mode is completed (a fresh installation:
 * basic settings, user service and licence keys; an upgrade: its source and settings), it writes
 * the settings blocks of that mode (the @DumpOnInstall or @DumpOnUpgrade beans) through
 * {@link BlockService#persist}, which also marks the configuration finished, and sets the
 * "isFinished" flag. The bundle then starts the product in place of the wizard. A second call
 * writes nothing.
 */
@Controller
@RequestMapping(
    value = "/wizard/finish",
    produces = {"application/json"}
)
public class FinishResource {
  private static final List<String> INSTALL_STEPS = Arrays.asList(
      BasicSettingsResource.ID, HubSettingsResource.ID, LicenseKeysResource.ID);
  private static final List<String> UPGRADE_STEPS = Arrays.asList(
      UpgradeSourceResource.ID, "upgrade-settings");

  @Resource(name = "isFinished")
  private AtomicBoolean isFinished;

  @Resource(name = "upgradeMode")
  private AtomicBoolean upgradeMode;

  @Autowired
  private BlockService blockService;

  @Autowired
  private StepsInfo stepsInfo;

  @RequestMapping(method = RequestMethod.POST)
  public synchronized @ResponseBody StepsInfo post() {
    if (isFinished.get()) {
      return stepsInfo;
    }
    final boolean upgrade = upgradeMode.get();
    final ValidationResult validationResult = new ValidationResult();
    for (String stepId : upgrade ? UPGRADE_STEPS : INSTALL_STEPS) {
      if (!stepsInfo.isCompleted(stepId)) {
        validationResult.addError(ValidationError.STEP_IS_NOT_COMPLETED.toErrorInfo(stepId));
      }
    }
    if (validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }
    blockService.persist(blockService.getBlocks(upgrade));
    isFinished.set(true);
    return stepsInfo;
  }
}
