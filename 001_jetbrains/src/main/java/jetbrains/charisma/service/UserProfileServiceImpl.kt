/*
 * Resolves a user's profile objects and profile URLs, and checks whether the current user may act
 * on a profile. Users that are not guest, system or service users get persistent profile wrappers.
 * Everyone else gets in-memory profiles kept per HTTP session in guestProfiles, or one shared
 * fallback when there is no session. Each guest lookup may also start a background sweep that
 * drops and invalidates expired sessions, with nextCleanUp acting as the shared timer that lets
 * only one sweep run at a time.
 */
package jetbrains.charisma.service

import jetbrains.exodus.database.transactional
import com.jetbrains.teamsys.dnq.database.EntityOperations

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

import javax.servlet.http.HttpSession

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.user.ImmutableNotificationsUserProfile
import jetbrains.charisma.persistence.user.InMemoryGeneralUserProfile
import jetbrains.charisma.persistence.user.PersistentGeneralUserProfile
import jetbrains.charisma.persistence.user.PersistentNotificationsUserProfile
import jetbrains.charisma.persistence.user.UserProfileImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.plugins.DisplayUserProfile
import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.charisma.plugins.NotificationsUserProfile
import jetbrains.charisma.smartui.persistent.InMemoryUserSearchRequest
import jetbrains.charisma.smartui.persistent.PersistentSearchRequest
import jetbrains.charisma.smartui.persistent.UserSearchRequest
import jetbrains.charisma.user.InMemoryDisplayUserProfile
import jetbrains.charisma.user.PersistentDisplayUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@LocalScoped
@Service("userProfileService")
class UserProfileServiceImpl : UserProfileService {

    /**
     * Maps a session id to its guest data; entries are added on first lookup and removed only by
     * the cleanup sweep.
     */
    val guestProfiles = ConcurrentHashMap<String, GuestData>()
    /**
     * Time in milliseconds after which the next sweep may start, first set one minute after
     * construction; Long.MAX_VALUE while a sweep is scheduled or running.
     */
    val nextCleanUp = AtomicLong(System.currentTimeMillis() + 60 * 1000)

    /**
     * Every request without a session shares this single instance, so its in-memory profiles are
     * shared by all such callers.
     */
    private val NO_SESSION_DATA = GuestData()

    /**
     * Looked up from the ServiceLocator on each access rather than injected.
     */
    private val quartzThreadExecutor: Executor
        get() {
            val name = "quartzThreadExecutor"
            return ServiceLocator.getBean(name) as Executor
        }

    @Autowired
    private lateinit var locationService: YoutrackLocationService

    override fun isProfileAccessible(operation: Operation, user: Entity): Boolean {
        var targetOperation = operation
        // When the target user is not the current user, UPDATE, DELETE and READ become their
        // NOT_OWN variants; other operations are checked unchanged.
        if (!EntityOperations.equals(currentUser.get(), user)) {
            when (targetOperation) {
                Operation.UPDATE -> targetOperation = Operation.UPDATE_NOT_OWN
                Operation.DELETE -> targetOperation = Operation.DELETE_NOT_OWN
                Operation.READ -> targetOperation = Operation.READ_NOT_OWN
                else -> {}
            }
        }

        // With no current user, access is denied.
        if (currentUser.isPresent) {
            val currentUserEntity = currentUser.get()
            return currentUserEntity.toXd<XdUser>().hasPermission(XodusDatabase.getName(UserProfileImpl::class.java), targetOperation)
        }
        return false
    }


    override fun getProfileUrl(user: Entity): String {
        // Inside a request the link is relative to the request's context path; otherwise it uses
        // the configured base URL, e.g. context "/app" and login "jdoe" give "/app/users/jdoe".
        val contextPath = if (BaseApplication.isInsideRequestProcessing()) {
            val request = BaseApplication.getRequest()
            request.contextPath
        } else {
            notificationsConfig.toXd<XdNotificationsConfig>().baseUrl
        }
        return contextPath + getUrlOfProfile(user)
    }

    override fun getRelativeProfileUrl(user: Entity) = locationService.contextPath + getUrlOfProfile(user)

    override fun getAbsoluteProfileUrl(user: Entity) = locationService.getAbsolutePath() + getUrlOfProfile(user)

    private fun getUrlOfProfile(user: Entity) = "/users/" + user.toXd<XdUser>().login

    /**
     * Appends the query to the same URL, e.g. "/app/users/jdoe?tab=notifications".
     */
    override fun getNotificationProfileUrl(user: Entity) = getProfileUrl(user) + "?tab=notifications"


    override fun getGeneralUserProfile(user: Entity): GeneralUserProfile {
        if (hasPersistentProfile(user)) {
            return PersistentGeneralUserProfile(user)
        }
        return getGuestData().generalProfile
    }

    override fun getDisplayUserProfile(user: Entity): DisplayUserProfile {
        if (hasPersistentProfile(user)) {
            return PersistentDisplayUserProfile(user.toXd<XdUser>())
        }
        return getGuestData().displayProfile
    }

    override fun getNotificationsProfile(user: Entity): NotificationsUserProfile {
        // Non-persistent users all receive one shared immutable notifications profile instead of
        // per-session data.
        return if (hasPersistentProfile(user)) PersistentNotificationsUserProfile(user) else IMMUTABLE_NOTIFICATIONS_PROFILE
    }

    override fun getSearchRequest(user: Entity): UserSearchRequest {
        if (hasPersistentProfile(user)) {
            return PersistentSearchRequest(user, user.toXd<XdUser>().searchRequest?.entity)
        }
        return getGuestData().searchRequest
    }

    // Guest profiles are kept per HTTP session; expired sessions are cleaned up at most once a minute.
    private fun getGuestData(): GuestData {
        val request = BaseApplication.getRequest()
        val session = if (request != null) request.session else null

        // Returns the shared fallback when there is no request or no session.
        val sessionId = session?.id ?: return NO_SESSION_DATA

        val now = System.currentTimeMillis()
        // Creates the guest data once per session id and keeps the session so the sweep can check
        // its expiry later.
        val result: GuestData = guestProfiles.computeIfAbsent(sessionId) { GuestData(session) }
        val deadline = nextCleanUp.get()
        // The compare-and-set to Long.MAX_VALUE lets only one caller schedule the sweep; later
        // callers see a deadline that is never below now until the sweep resets it.
        if (deadline < now && nextCleanUp.compareAndSet(deadline, Long.MAX_VALUE)) {
            quartzThreadExecutor.execute {
                try {
                    DnqUtils.getTransientStore().transactional {
                        val time = System.currentTimeMillis()
                        val victims = ArrayList<GuestData>(10)
                        // Expired entries are collected and removed under the lock, and their
                        // sessions are invalidated afterwards, outside the lock.
                        synchronized(guestProfiles) {
                            val itr = guestProfiles.values.iterator()
                            while (itr.hasNext()) {
                                val victim = itr.next()
                                if (victim.isReadyToDie(time)) {
                                    victims.add(victim)
                                    itr.remove()
                                }
                            }
                        }
                        victims.forEach(GuestData::kill)
                        flush()
                    }
                } finally {
                    // Runs even if the sweep throws, so the timer is always rearmed for one minute
                    // later instead of staying blocked at Long.MAX_VALUE.
                    nextCleanUp.set(System.currentTimeMillis() + 60 * 1000)
                }
            }
        }
        return result
    }


    /**
     * Only users that are not guest, system or service users get persistent profiles.
     */
    private fun hasPersistentProfile(user: Entity): Boolean {
        val xdUser = user.toXd<XdUser>()
        return xdUser.isGuest.not() && xdUser.isSystem.not() && xdUser.isService.not()
    }

    /**
     * Holds the in-memory profiles for one session; with no session it is never treated as
     * expired.
     */
    inner class GuestData(val session: HttpSession? = null) {

        val generalProfile: GeneralUserProfile = InMemoryGeneralUserProfile()

        val displayProfile: DisplayUserProfile = InMemoryDisplayUserProfile()

        val searchRequest: UserSearchRequest = InMemoryUserSearchRequest()

        fun isReadyToDie(now: Long) = session?.run {
            try {
                // Example: last access at 1,000,000 ms with an interval of 1,800 s gives
                // 2,800,000, so the entry expires once now passes 2,800,000; if reading the
                // session throws, the entry is treated as expired.
                lastAccessedTime + maxInactiveInterval * 1000L < now
            } catch (e: Exception) {
                true
            }
        } ?: false

        /**
         * Invalidates the session and ignores any Throwable, so one failing session does not stop
         * the rest of the sweep.
         */
        fun kill() {
            session?.run {
                try {
                    invalidate()
                } catch (e: Throwable) {
                }
            }
        }
    }

    companion object {

        private val IMMUTABLE_NOTIFICATIONS_PROFILE = ImmutableNotificationsUserProfile()
    }
}
