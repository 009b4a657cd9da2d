/*
 * Declares the service through which time tracking is reached. It covers conversion between
 * minutes, Period values and text through parse and the formatters, and workday rules set by hours
 * per day and days per week. It also covers per-project enablement and access checks, creating and
 * copying work items through command executors, and turning stored entities into EventDto views.
 * The two string constants are fixed tree keys for work item types and periods.
 */
package jetbrains.charisma.timeTracking;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

public interface TimeTrackingProvider {
    public static final String WORK_ITEM_TYPES_TREE_KEY = "WORK_ITEM_TYPES";
    public static final String PERIOD_TREE_KEY = "PERIODS";

    Period getPeriod(int minutes);

    int getHoursADay();

    int getDaysAWeek();

    boolean isWorkDay(Long date, DateTimeZone timeZone);

    Period parse(String time);

    int getMinutes(Period period);

    boolean isPeriodField(Entity field);

    PeriodFormatter getPeriodFormatter();

    PeriodFormatter getPeriodFormatter(Locale locale);

    ICommandExecutor createWorkItemCommandExecutor(Entity issue, Long timestamp,
                                                   int workItemAttributes, String workItemComment);

    void copyWorkItems(Entity sourceIssue, Entity targetIssue);

    boolean isWorkItemCommandExecutorFactory(ICommandExecutorFactory factory);

    IPredicate createWorkTypeFieldValuePredicate(IContext context);

    boolean isTimeTrackingEnabled(Entity project);

    boolean isTimeTrackingReadAccessible(Entity project);

    boolean isTimeTrackingWriteAccessible(Entity project);

    boolean isTimeTrackingSpentTime(@NotNull Entity ccfEntity, @NotNull Entity originalUser);

    Iterable<Entity> getWorkItems();

    EventDto convert(Entity entity);

    /**
     * A read-only view of an event returned by convert, giving its creation time, its author, its
     * target and the issue it belongs to.
     */
    interface EventDto {
        Long getCreated();
        Entity getAuthor();
        Entity getTarget();
        Entity getIssue();
    }
}
