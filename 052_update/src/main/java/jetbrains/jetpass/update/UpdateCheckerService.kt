/*
 * Derives the channel and build from the application's version strings and runs the update checker
 * with the instance UUID and license, caching the latest status. A read-write lock guards the
 * cache, and getRecentStatus runs a check only when nothing is cached and checks are enabled.
 */
package jetbrains.jetpass.update

import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.ring.license.License

abstract class UpdateCheckerService(var jetpass: JetPassMainApp, var applicationVersion: String, var applicationBuild: String) {

    var updateChecker: UpdateChecker = UpdateChecker("HUB")

    /**
     * Matching ignores case, and "eap" is tested first, so a version containing both words maps to
     * EAP.
     */
    private fun getChannel(): Channel = when {
        applicationVersion.contains("eap", true) -> Channel.EAP
        applicationVersion.contains("beta", true) -> Channel.BETA
        else -> Channel.RELEASE
    }

    private fun getBuild(): Build = Build(applicationBuild)

    protected abstract fun getLicense(): License

    private var _recentStatus: UpdateStatus? = null

    fun isUpdateCheckRequired(): Boolean = !jetpass.isUpdateCheckDisabled

    fun check(): UpdateStatus {
        val updateStatus = updateChecker.check(jetpass.instanceUUID, getChannel(), getBuild(), getLicense())
        setRecentStatus(updateStatus)
        return updateStatus
    }

    fun getRecentStatus(): UpdateStatus {
        // check() writes the cache through setRecentStatus while this write lock is held, which
        // works because the write lock of ReentrantReadWriteLock is reentrant. When checks are
        // disabled, the no-update status is returned but not cached.
        return read(resultLock, { _recentStatus }) ?: if (isUpdateCheckRequired()) {
            write(resultLock, { check() })
        } else updateChecker.nothingFoundToUpdate()
    }

    fun setRecentStatus(value: UpdateStatus){
        write(resultLock, {_recentStatus = value})
    }

    private val resultLock: ReadWriteLock = ReentrantReadWriteLock()

    private fun <T> read(lock: ReadWriteLock, fn: () -> T): T {
        val r = lock.readLock()
        r.lock()
        try {
            return fn()
        } finally {
            r.unlock()
        }
    }

    private fun <T> write(lock: ReadWriteLock, fn: () -> T): T {
        val w = lock.writeLock()
        w.lock()
        try {
            return fn()
        } finally {
            w.unlock()
        }
    }
}
