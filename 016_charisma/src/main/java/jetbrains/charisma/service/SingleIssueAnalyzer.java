/*
 * Contract for picking the one issue requested by a query string within a context.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;

public interface SingleIssueAnalyzer {
  Entity getSingleRequestedIssue(Context context, String query);
}
