/*
 * Sorts issues by the custom order kept for one folder, through the provider from IssueFolderUtil.
 * The callback for the number of ordered issues is passed only when this folder equals the first
 * folder in the context; for any other folder null is passed.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;

public class CustomOrderSort implements SortProperty {
    private Entity folder;

    public CustomOrderSort(Entity folder) {
        this.folder = folder;
    }

    @Override
    public Iterable<Entity> sort(Iterable<Entity> issues, IContext context) {
        return IssueFolderUtil.getOrderedIssuesProvider(folder).applyCustomOrder(issues, equal(folder, QueryOperations.getFirst(context.getContextFolders())) ? context.getNumberOfOrderedCallback() : null);
    }

    public Entity getFolder() {
        return folder;
    }

    private static boolean equal(final Object a, final Object b) {
        // Equality that tolerates null: two nulls are equal, and a null never equals a non-null
        // value.
        return a != null ? a.equals(b) : a == b;
    }
}
