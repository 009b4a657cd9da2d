/*
 * Runs every enabled LicenseUpdater from the injected collection, in its iteration order, inside
 * one transaction.
 */
package jetbrains.charisma.main;

import java.util.Collection;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class LicenseUpdaters {

  /**
   * Stays null until setUpdaters is called, so the collection must be injected before doUpdate
   * runs.
   */
  private Collection<LicenseUpdater> myUpdaters;

  public LicenseUpdaters() {
  }

  /**
   * Exceptions are not caught, so a failing updater stops the ones after it and propagates out of
   * the transaction call.
   */
  public void doUpdate() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (LicenseUpdater licenseUpdater : CollectionSequence.fromCollection(getUpdaters())) {
          if (licenseUpdater.isEnabled()) {
            licenseUpdater.doUpdate();
          }
        }
      }
    });

  }

  public Collection<LicenseUpdater> getUpdaters() {
    return myUpdaters;
  }

  public void setUpdaters(Collection<LicenseUpdater> value) {
    myUpdaters = value;
  }
}
