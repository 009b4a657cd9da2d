/*
 * Serves the upgrade-source step. post has BundleUpgradeHelper validate the client's type and
 * location, which yields a prepared location and properties, then extract upgrade settings from
 * them. Only when both stages pass does it update the shared beans, switch to upgrade mode and
 * mark both upgrade steps changed. A refused request therefore leaves the earlier source and
 * settings as they were. get returns the shared source bean, and /old-data exposes the
 * OldUpgradeDataInfo bean.
 */
package com.jetbrains.installer.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.UpgradeSourceValidationResult;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for the upgrade-source step: the earlier installation an upgrade starts from. A
 * source that passes validation is stored in the shared "upgradeSource" bean, its settings are
 * read into the shared "upgradeSettings" bean, and the wizard switches to upgrade mode.
 */
@Controller
@RequestMapping(
    value = "/wizard/upgrade-source",
    produces = {"application/json"}
)
public class UpgradeSourceResource {

  public static final String ID = "upgrade-source";
  // FinishResource lists the same literal among the upgrade steps, so the two must stay equal.
  private static final String UPGRADE_SETTINGS_ID = "upgrade-settings";

  // Shared flag that FinishResource reads to choose between the install and upgrade step lists and
  // blocks.
  @Resource(name = "upgradeMode")
  private AtomicBoolean upgradeMode;

  @Resource(name = "upgradeSource")
  private UpgradeSource upgradeSource;

  @Resource(name = "upgradeSettings")
  private UpgradeSettings upgradeSettings;

  @Autowired
  private BundleUpgradeHelper upgradeHelper;

  @Autowired
  private StepsInfo stepsInfo;

  @Autowired
  private OldUpgradeDataInfo oldUpgradeDataInfo;

  @RequestMapping(method = RequestMethod.GET)
  public @ResponseBody UpgradeSource get() {
    return upgradeSource;
  }

  @RequestMapping(method = RequestMethod.POST)
  public synchronized @ResponseBody UpgradeSource post(@RequestBody UpgradeSource data) {
    final UpgradeSourceValidationResult sourceValidationResult = upgradeHelper.validate(data.getType(), data.getSourceLocation());
    final ValidationResult validationResult = sourceValidationResult.getValidationResult();
    // A missing prepared location is refused even when no error was recorded; the 400 answer then
    // carries no errors.
    if (validationResult.hasErrors() || sourceValidationResult.getPreparedSourceLocation() == null) {
      throw new ValidationException(validationResult);
    }
    final UpgradeSettings extracted = upgradeHelper.extractSettings(data.getType(), sourceValidationResult.getPreparedSourceLocation(),
                                                                     sourceValidationResult.getProperties(), validationResult);
    // Extraction records its problems into the same result, so all errors from both stages come
    // back in one 400 answer.
    if (extracted == null || validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }

    upgradeSource.setType(data.getType());
    upgradeSource.setSourceLocation(data.getSourceLocation());
    upgradeSource.setPreparedSourceLocation(sourceValidationResult.getPreparedSourceLocation());
    // The injected reference cannot be swapped, so the extracted values are copied into the shared
    // bean.
    upgradeSettings.copyFrom(extracted);
    upgradeMode.set(true);

    // The settings step is marked too, because its content was just replaced from the new source.
    stepsInfo.markChanged(ID);
    stepsInfo.markChanged(UPGRADE_SETTINGS_ID);
    return upgradeSource;
  }

  @RequestMapping(value = "/old-data", method = RequestMethod.GET)
  public @ResponseBody OldUpgradeDataInfo getOldUpgradeData() {
    return oldUpgradeDataInfo;
  }

  /**
   * The data a detected earlier upgrade left in the installation directory: completed once it has
   * been dealt with (or when no upgrade was detected), and the directory it is backed up to.
   */
  public static class OldUpgradeDataInfo {
    /**
     * Volatile, because request threads read and write these fields without locking.
     */
    @JsonProperty("completed")
    private volatile boolean completed;

    @JsonProperty("backupPath")
    private volatile String backupPath;

    public boolean getCompleted() {
      return completed;
    }

    public void setCompleted(boolean completed) {
      this.completed = completed;
    }

    public String getBackupPath() {
      return backupPath;
    }

    public void setBackupPath(String backupPath) {
      this.backupPath = backupPath;
    }
  }
}
