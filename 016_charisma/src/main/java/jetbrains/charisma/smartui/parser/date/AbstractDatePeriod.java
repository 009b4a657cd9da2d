/*
 * Decides whether a millisecond timestamp falls inside a period whose bounds subclasses supply
 * through getFrom and getTo, and provides the time-zone helpers those subclasses build their
 * bounds with. The zone comes from the current user's general profile when a user is present, and
 * otherwise from the application metadata entity.
 */
package jetbrains.charisma.smartui.parser.date;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public abstract class AbstractDatePeriod implements DatePeriod {

    /**
     * A date the compare helper reports as equal to null never matches. A null bound leaves that
     * side open, and both bounds are inclusive. With from 100 and to 200, the date 150 matches but
     * 250 does not. With from null and to 200, any date up to 200 matches.
     */
    @Override
    public boolean matches(Long date) {
        boolean result = false;

        if (DateTimeOperations.compare(date, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
            result = true;

            Long to = getTo();
            Long from = getFrom();

            // The lower bound sets result directly, so the upper-bound check below must AND with
            // it rather than replace it.
            if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
                result = DateTimeOperations.compare(from, CompareType.LE, date, DateTimeFieldType.millisOfSecond());
            }

            if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
                result = result && DateTimeOperations.compare(date, CompareType.LE, to, DateTimeFieldType.millisOfSecond());
            }
        }

        return result;
    }

    protected static DateTime getNowInCurrentUserTimeZone() {
        return new DateTime(getCurrentTimeZone());
    }

    /**
     * Keeps the wall-clock fields of the user's midnight but moves them into UTC. Midnight of a
     * day in a UTC+3 zone becomes midnight of that same calendar day in UTC, which is an instant
     * three hours later.
     */
    protected static DateTime getTodayStartInUtcTimeZone() {
        DateTimeZone currentTimeZone = getCurrentTimeZone();
        DateTime todayStartInUserTimeZone = new DateTime(currentTimeZone).withTimeAtStartOfDay();
        DateTime sameDayStartInUtc = todayStartInUserTimeZone.withZoneRetainFields(DateTimeZone.UTC);
        return sameDayStartInUtc;
    }

    /**
     * The service beans are looked up again on every call, so each call reflects whichever user
     * and metadata the locator holds at that moment.
     */
    protected static DateTimeZone getCurrentTimeZone() {
        return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone() : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getTimeZone((Entity) ServiceLocator.getBean("applicationMetaData"));
    }

}
