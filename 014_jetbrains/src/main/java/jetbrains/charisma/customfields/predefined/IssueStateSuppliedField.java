/*
 * Predefined state field backed by a states bundle, seeding a default bundle of states when no
 * matching bundle exists. State names are the localized presentations of the States keys in the
 * application locale, and each state carries an ordinal and a resolved flag. The default value for
 * new defaults is the Submitted state's localized name, which matches the first seeded state.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.state.StateImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.TranslatableEnum;

public class IssueStateSuppliedField extends BaseBundleSuppliedField {

  /**
   * Localization keys for built-in state names; presentation resolves a key in a given locale, or
   * in the application locale when none is given.
   */
  public enum States implements TranslatableEnum {

    SUBMITTED("youtrack.state.submitted"),
    OPEN("youtrack.state.open"),
    IN_PROGERESS("youtrack.state.in_progress"),
    CANT_REPRODUCE("youtrack.state.cant_reproduce"),
    DUPLICATE("youtrack.state.duplicate"),
    FIXED("youtrack.state.fixed"),
    WONT_FIX("youtrack.state.wont_fix"),
    TO_BE_DISCUSSED("youtrack.state.to_be_discussed"),
    REOPENED("youtrack.state.reopened"),
    INCOMPLETE("youtrack.state.incomplete"),
    OBSOLETE("youtrack.state.obsolete"),
    VERIFIED("youtrack.state.verified"),
    NEW("youtrack.state.new");

    private String localizationId;

    private States(String localizationId) {
      this.localizationId = localizationId;
    }

    public String presentation() {
      return presentation(ApplicationMetaDataImpl.getLocale());
    }

    @Override
    public String presentation(Locale locale) {
      return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(localizationId, locale, new Object[]{});
    }
  }

  public IssueStateSuppliedField() {
    super();
  }

  /**
   * Creates a state inside the given bundle at the given ordinal, then sets its resolved flag and
   * its description, which may be null.
   */
  protected Entity createState(Entity bundle, int ordinal, String name, boolean resolved, String description) {
    Entity state = StateImpl.constructor(bundle, name, ordinal);
    PrimitiveAssociationSemantics.set(state, "isResolved", resolved, Boolean.class);
    PrimitiveAssociationSemantics.set(state, "description", description, String.class);
    return state;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (BundleCustomFieldType)ServiceLocator.getBean("stateFieldType");
  }

  @Override
  public String getDefaultValueName() {
    return States.SUBMITTED.presentation();
  }

  @Override
  protected boolean bundleMatchesType(Entity field) {
    // Only states bundles are reused by the base lookup; any other bundle holding the same name
    // gets renamed.
    return DnqUtils._instanceOf(field, "StatesBundle");
  }

  @Override
  protected Entity createBundle(String bundleName) {
    Entity bundle = StatesBundleImpl.constructor(bundleName);

    // Ordinals 0 to 4 are unresolved and 5 to 11 are resolved, so an issue whose only state is one
    // at ordinal 5 or higher counts as resolved by the resolution provider.
    createState(bundle, 0, States.SUBMITTED.presentation(), false, null);
    createState(bundle, 1, States.OPEN.presentation(), false, null);
    createState(bundle, 2, States.IN_PROGERESS.presentation(), false, null);
    createState(bundle, 3, States.TO_BE_DISCUSSED.presentation(), false, null);
    createState(bundle, 4, States.REOPENED.presentation(), false, null);
    createState(bundle, 5, States.CANT_REPRODUCE.presentation(), true, null);
    createState(bundle, 6, States.DUPLICATE.presentation(), true, null);
    createState(bundle, 7, States.FIXED.presentation(), true, null);
    createState(bundle, 8, States.WONT_FIX.presentation(), true, null);
    // Only the incomplete and verified states get a description, each read through the localizer.
    createState(bundle, 9, States.INCOMPLETE.presentation(), true, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("yoturack.state.incomplete.description", new Object[]{}));
    createState(bundle, 10, States.OBSOLETE.presentation(), true, null);
    createState(bundle, 11, States.VERIFIED.presentation(), true, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("yoturack.state.verified.description", new Object[]{}));
    return bundle;
  }
}
