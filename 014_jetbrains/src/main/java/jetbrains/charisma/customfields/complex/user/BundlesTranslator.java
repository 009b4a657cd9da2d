/*
 * Moves stored bundle data into a target locale when the interface language changes. toLocale runs
 * its steps in a fixed order. First it sets localizedName on localizable field values from the
 * injected value providers, then restores the no-subsystem field name in owned bundles, renames
 * the supplied bundles, renames per-project bundles whose names are the project name plus a
 * localized word, and finally rewrites the descriptions of two states. Each rename is skipped when
 * some Bundle already has the new name, so bundle names stay distinct.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.TranslatableBundleValuesProvider;
import jetbrains.youtrack.api.l10n.BaseTranslator;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.l10n.TranslatableEnum;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BundlesTranslator extends BaseTranslator implements ITranslator {

  protected static Log log = LogFactory.getLog(BundlesTranslator.class);

  public void toLocale(Locale fromLocale, final Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing bundles.");
    // Flattens the values of every injected provider into one sequence of prototypes, so
    // translateFieldValues handles them all in one pass.
    translateFieldValues(QueryOperations.queryGetAll("LocalizableField"), locale,
        ListSequence.fromList(this.getTranslatableValuesProvider()).translate(new ITranslator2<TranslatableBundleValuesProvider, TranslatableEnum>() {
          public Iterable<TranslatableEnum> translate(TranslatableBundleValuesProvider it) {
            return it.getValues();
          }
        })
    );
    for (final Entity subsystemBundle : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("OwnedFieldBundle")))) {
      final String noSubsystem = getInLocale("youtrack.supplied_field.no_subsystem", locale);
      // Only when the bundle has no child Field named with the target-locale text are children
      // renamed, and only those named with the localizer's own message for the same key. A bundle
      // that already has the target name is left alone, so no two children end up with that name.
      if (EntityOperations.equals(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(subsystemBundle, "children"), "Field", new PropertyEqual("name", noSubsystem))), null)) {
        Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(AssociationSemantics.getToMany(subsystemBundle, "children"), "Field", new PropertyEqual("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.no_subsystem"))))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "name", noSubsystem, String.class);
          }
        });
      }
    }

    // translate supplied fields names
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("EnumFieldsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.types.bundle_name"), getInLocale("youtrack.types.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("EnumFieldsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.priorities.bundle_name"), getInLocale("youtrack.priorities.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("OwnedFieldBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.subsystems.bundle_name"), getInLocale("youtrack.subsystems.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("StatesBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.states.bundle_name"), getInLocale("youtrack.states.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("ProjectVersionsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.vesions.bundle_name"), getInLocale("youtrack.vesions.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("BuildsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.builds.bundle_name"), getInLocale("youtrack.builds.bundle_name", locale));

    // Handles bundles named after a project; the exact-name matches above do not reach these.
    translateExistingProjectBundles(fromLocale, locale);

    final String incompleteDescription = getInLocale("yoturack.state.incomplete.description", locale);
    // Finds State entities by the default-locale name of the incomplete state and overwrites their
    // description with the target-locale text; a state with any other name keeps its description.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(((Iterable<Entity>) null), "State", new PropertyEqual("name", getInLocale("youtrack.state.incomplete", LocaleUtil.DEFAULT_LOCALE))))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "description", incompleteDescription, String.class);
      }
    });

    final String verifiedDescription = getInLocale("yoturack.state.verified.description", locale);
    // Same step for the verified state, again matched by its default-locale name.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(((Iterable<Entity>) null), "State", new PropertyEqual("name", getInLocale("youtrack.state.verified", LocaleUtil.DEFAULT_LOCALE))))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "description", verifiedDescription, String.class);
      }
    });
  }

  /**
   * Maps each bundle word as written in fromLocale to the same word in the target locale, then
   * renames bundles named "<project name> <old word>". Example: project "Core" with the entry
   * "Types" to "Typen" turns bundle "Core Types" into "Core Typen", unless a Bundle called "Core
   * Typen" already exists.
   */
  private void translateExistingProjectBundles(Locale fromLocale, final Locale locale) {
    Iterable<String> bundleNamesLocalizationIds = Sequence.fromArray(new String[]{"youtrack.priorities.bundle_name", "youtrack.types.bundle_name", "youtrack.states.bundle_name", "youtrack.subsystems.bundle_name", "youtrack.vesions.bundle_name", "youtrack.builds.bundle_name"});
    // If two keys give the same text in fromLocale, the later put wins, so that text keeps only
    // one target word.
    final Map<String, String> oldNameToNewName = MapSequence.fromMap(new HashMap<String, String>());
    Sequence.fromIterable(bundleNamesLocalizationIds).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        MapSequence.fromMap(oldNameToNewName).put(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(it, fromLocale), getInLocale(it, locale));
      }
    });

    // Only project custom fields that are linked to a bundle are visited.
    Sequence.fromIterable((Iterable<Entity>) QueryOperations.query(null, "BundleProjectCustomField", new UnaryNot(new LinkEqual("bundle", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity pcf) {
        final Entity bundle = AssociationSemantics.getToOne(pcf, "bundle");
        String oldName = null;
        // HashMap key order is unspecified; the first key whose name matches is used.
        for (String name : SetSequence.fromSet(MapSequence.fromMap(oldNameToNewName).keySet())) {
          if (((String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)).equals(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(pcf, "project"), "name", String.class, IssueFolderImpl.getNullName()) + " " + name)) {
            oldName = name;
            break;
          }
        }
        // A key whose fromLocale text is empty never triggers a rename.
        if (oldName != null && oldName.length() > 0) {
          String newName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(pcf, "project"), "name", String.class, IssueFolderImpl.getNullName()) + " " + MapSequence.fromMap(oldNameToNewName).get(oldName);
          // Renaming into a name that some Bundle already has is skipped, so two bundles never
          // share the name.
          if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
            PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
          }
        }
      }
    });
    Iterator<Entity> project_it = Sequence.fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("Project")).iterator();
    while (project_it.hasNext()) {
      final Entity project_var = project_it.next();

      final String oldAssigneeBundleName;
      // While the current locale is the default, the stored word is the first plural form of the
      // assignee message; otherwise it is the message as is. The same rule, applied to the target
      // locale, gives the new name.
      if (((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale()) {
        oldAssigneeBundleName = PrimitiveAssociationSemantics.get(project_var, "name", String.class, IssueFolderImpl.getNullName()) + " " + PluralUtil.getPlurals(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.assignee.name"))[0];
      } else {
        oldAssigneeBundleName = PrimitiveAssociationSemantics.get(project_var, "name", String.class, IssueFolderImpl.getNullName()) + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.assignee.name");
      }

      // Held in a wrapper so the visitor below can read a value chosen in either branch.
      final Wrappers._T<String> newAssigneeBundleName = new Wrappers._T<String>();
      if (((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale(locale)) {
        newAssigneeBundleName.value = PrimitiveAssociationSemantics.get(project_var, "name", String.class, IssueFolderImpl.getNullName()) + " " + PluralUtil.getPlurals(getInLocale("youtrack.supplied_field.assignee.name", locale))[0];
      } else {
        newAssigneeBundleName.value = PrimitiveAssociationSemantics.get(project_var, "name", String.class, IssueFolderImpl.getNullName()) + " " + getInLocale("youtrack.supplied_field.assignee.name", locale);
      }

      // Only UsersBundle entities with exactly the old name are renamed, and only while no Bundle
      // has the new name yet.
      if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newAssigneeBundleName.value)))) {
        Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(((Iterable<Entity>) null), "UsersBundle", new PropertyEqual("name", oldAssigneeBundleName)))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "name", newAssigneeBundleName.value, String.class);
          }
        });
      }
    }
  }

  /**
   * Renames the FieldBundle entities among bundles whose name equals oldName. The whole store is
   * checked for newName first, and if any Bundle has it, nothing is renamed. This makes the call a
   * no-op when oldName equals newName and such a bundle exists.
   */
  private void translateSuppliedFiledBundleName(Iterable<Entity> bundles, final String oldName, final String newName) {
    if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
      Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(bundles, "FieldBundle", new PropertyEqual("name", oldName)))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "name", newName, String.class);
        }
      });
    }
  }


  /**
   * Returns the elements of the first EnumFieldsBundle with this exact name, read through its
   * persistent class. With no match it returns an empty EnumField query rather than null.
   */
  public Iterable<Entity> findEnumFieldBundleByName(String name) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>) null), "EnumFieldsBundle", new PropertyEqual("name", name)));
    if (!EntityOperations.equals(bundle, null)) {
      return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getElements(bundle);
    }
    return QueryOperations.empty("EnumField");
  }
  
  /**
   * Fixed value 50, the same value EmptyCustomFieldValuesTranslator returns.
   */
  public int getOrdinal() {
      return 50;
  }

  /**
   * Injected through the setter; toLocale reads it to collect the prototypes, so it must be set
   * before toLocale runs.
   */
  private List<TranslatableBundleValuesProvider> myTranslatableValuesProvider;

  public List<TranslatableBundleValuesProvider> getTranslatableValuesProvider() {
    return myTranslatableValuesProvider;
  }

  public void setTranslatableValuesProvider(List<TranslatableBundleValuesProvider> value) {
    myTranslatableValuesProvider = value;
  }
  
  /**
   * For the default locale, every value's localizedName is cleared. For any other locale, each
   * prototype's translation is written to the values whose name equals the prototype's
   * default-locale text. A prototype is skipped, and an error logged, if any value already has
   * that translation as its localizedName, including a value translated on an earlier run.
   */
  public static void translateFieldValues(Iterable<Entity> values, final Locale locale, Iterable<TranslatableEnum> prototypes) {
    if (LocaleUtil.DEFAULT_LOCALE.equals(locale)) {
      Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "localizedName", null, String.class);
        }
      });
    } else {
      for (final TranslatableEnum prototype : Sequence.fromIterable(prototypes)) {
        final String translaton = prototype.presentation(locale);
        if (!QueryOperations.isEmpty(QueryOperations.query(values, "LocalizableField", new PropertyEqual("localizedName", translaton)))) {
          if (log.isErrorEnabled()) {
            log.error("Cannot translate enum with name '" + translaton + "' because enum with that name exists");
          }
          continue;
        }
        Sequence.fromIterable(QueryOperations.query(values, "LocalizableField", new PropertyEqual("name", prototype.presentation(LocaleUtil.DEFAULT_LOCALE)))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "localizedName", translaton, String.class);
          }
        });
      }
    }
  }
}
