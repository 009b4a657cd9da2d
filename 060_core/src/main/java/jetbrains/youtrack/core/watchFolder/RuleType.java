/*
 * Defines kinds of saved-search and tag rules, each owning one bit of an int rule mask plus
 * localization keys for its name and description. Instance methods set, clear, toggle and test
 * that bit in a mask the caller passes in. Static helpers list the notifying types for saved
 * searches or for tags, and combine the tag ones into a mask cached in TAGS_RULE_MASK.
 */
package jetbrains.youtrack.core.watchFolder;

import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum RuleType {
  NOTIFY_ON_NEW_ISSUE(1, "rule_type.on_issue_created", "Rule.Notify_me_on_new_issue_creation",
      true),
  NOTIFY_ON_ISSUE_UPDATE(2, "rule_type.on_issue_updated", "Rule.Notify_me_on_issue_update_includes_issue_resolution", true),
  NOTIFY_ON_ISSUE_RESOLVE(3, "rule_type.on_issue_resolved", "Rule.Notify_me_on_issue_resolve", true),
  NOTIFY_ON_COMMENT_POST(4, "rule_type.on_comment_posted", "Rule.Notify_me_on_comment_post", true),
  NOTIFY_ON_VOTE(5, "rule_type.on_issue_voted", "Rule.Notify_me_on_issue_vote_unvote", true),
  UNTAG_ON_RESOLVE(6, "rule_type.Untag_on_resolve", "Rule.Remove_tag_from_the_issue_when_issue_is_resolved", false),
  NOTIFY_ON_TAG(7, "rule_type.on_issue_tagged", "Rule.Notify_me_on_issue_tagged_with_this_tag", true),
  NOTIFY_ON_UNTAG(8, "rule_type.on_issue_untagged", "Rule.Notify_me_on_issue_untagged_with_this_tag", true),
  PINNED(9, "rule_type.Pinned", "Rule.Show_tag_saved_search", false),
  UNPINNED(10, "rule_type.Unpinned", "Rule.Show_tag_saved_search", false),  // not included into masks
  NOTIFY_ON_TIME_TRACKING(11, "rule_type.on_issue_untagged", "Rule.Notify_me_on_time_tracking_changes", true);

  /**
   * -1 marks the cached tag mask as not yet computed; getTagsRuleMask replaces it on first call.
   */
  private static int TAGS_RULE_MASK = -1;

  public final int mask; // should not be changed
  private String nameLocalizationId;
  private String descriptionLocalizationId;
  private boolean notify;

  RuleType(int i,
      String name,
      final String descriptionLocalizaionId, boolean notify) {
    // The constant's number picks the single bit it owns, so no two constants share a bit while
    // their numbers differ.
    mask = ByteUtil.shiftLeft(1, i);
    nameLocalizationId = name;
    descriptionLocalizationId = descriptionLocalizaionId;
    this.notify = notify;
  }

  public int set(int ruleMask, boolean value) {
    final int result;
    if (value) {
      result = ByteUtil.or(ruleMask, mask);
    } else {
      // XOR with all ones gives the complement of mask, so the AND clears only this bit; e.g.
      // clearing a bit worth 2 from 6 leaves 4.
      result = ByteUtil.and(ruleMask, ByteUtil.xor(mask, 0xFFFFFFFF));
    }
    return result;
  }

  /**
   * Flips only this bit, so calling it twice restores the original mask.
   */
  public int toggle(int ruleMask) {
    return ByteUtil.xor(ruleMask, mask);
  }

  public boolean is(int ruleMask) {
    return is(ruleMask, this.mask);
  }

  public String getName() {
    // The localizer bean is looked up on every call rather than kept in a field.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(nameLocalizationId);
  }

  public String getDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(descriptionLocalizationId);
  }

  public boolean isNotify() {
    return notify;
  }

  public static Iterable<RuleType> getRuleTypes() {
    return Arrays.<RuleType>asList(RuleType.values());
  }

  public static Iterable<RuleType> getSavedSearchesRuleTypes() {
    // notifying rule types except the tag-specific ones
    return Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<RuleType>(), NOTIFY_ON_TAG, NOTIFY_ON_UNTAG)));
  }

  public static Iterable<RuleType> getTagsRuleTypes() {
    return Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(Sequence.singleton(NOTIFY_ON_NEW_ISSUE));
  }

  // false == 0
  public static boolean is(int ruleMask, int mask) {
    // True when the masks share any bit, so a multi-bit mask matches even if only one of its bits
    // is set in ruleMask.
    return ByteUtil.and(ruleMask, mask) != 0;
  }

  public static int getTagsRuleMask() {
    int mask = TAGS_RULE_MASK;
    if (mask != -1) {
      return mask;
    }
    mask = 0;
    // ORs the bits of the seven tag rule types; PINNED and UNPINNED are not notifying types, so
    // neither bit is included.
    for (RuleType t : Sequence.fromIterable(RuleType.getTagsRuleTypes())) {
      mask |= t.mask;
    }
    TAGS_RULE_MASK = mask;
    return mask;
  }

  public static int getTagsRuleMaskWithPin() {
    // Same cached tag mask with PINNED's bit also set; UNPINNED's bit stays out.
    return PINNED.set(getTagsRuleMask(), true);
  }

  public static int getMaskWithPin() {
    return PINNED.mask;
  }
}
