/*
 * Runs one update check: the loader fetches raw bytes, the parser turns them into products, the
 * product whose code equals this checker's code picks a newer update, and the result becomes an
 * UpdateStatus. A missing message, date or URL, or an unparsable date, raises
 * UpdateCheckException, which check logs as a warning and turns into a failed status; other
 * exception types are not caught here. The three status factories return anonymous objects with no
 * shared state.
 */
package jetbrains.jetpass.update

import java.text.SimpleDateFormat
import java.util.Calendar
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.ring.license.License
import mu.KLogging

class UpdateChecker(val code: String,
                    val loader: UpdateJsonLoader = UpdateJsonLoader(),
                    val parser: UpdateJsonParser = UpdateJsonParser()) {

    private var buildDateFormatPattern: String = "dd-MM-yyyy"

    fun check(uuid: String, currentChannel: Channel, currentBuild: Build, license: License): UpdateStatus {
        try {
            val responseBytes = loader.load(uuid, currentBuild, license)
            // With no matching product, update stays null and the result is a successful status
            // with no update.
            val product = parser.parse(responseBytes).firstOrNull { it.code == code }

            val update = product?.findNewerUpdate(currentChannel, currentBuild)
            if (update != null) {
                val message = update.message ?: throw UpdateCheckException("Cannot parser information about update build. Message is missing from update $update")
                val date = update.date ?: throw UpdateCheckException("Cannot parser information about update build. Date is missing from update $update")
                val url = update.url ?: throw UpdateCheckException("Cannot parser information about update build. URL is missing from update $update")
                val calendar = parseDate(date)
                // The update counts as free when the license's upgrade expiration is strictly
                // later than the update date in milliseconds; equal times mean not free.
                return available(message, calendar, url, license.upgradeExpirationTime > calendar.timeInMillis)
            }

            return nothingFoundToUpdate()
        } catch(e: UpdateCheckException) {
            if (logger.isWarnEnabled) {
                logger.warn(e.message, e)
            }
            return fail()
        }
    }

    fun nothingFoundToUpdate(): UpdateStatus {
        return object : UpdateStatus {
            override fun isSucceed(): Boolean = true
            override fun getUpdate() : UpdateStatus.Update? = null
        }
    }

    fun available(message: String, date: Calendar, downloadUrl: String, free: Boolean): UpdateStatus {
        return object : UpdateStatus {
            override fun isSucceed(): Boolean = true

            override fun getUpdate(): UpdateStatus.Update? {
                return object : UpdateStatus.Update {
                    override fun getMessage(): String = message
                    override fun isFree(): Boolean = free
                    override fun getDownloadUrl(): String = downloadUrl
                    override fun getDate(): Calendar = date
                }
            }
        }
    }

    fun fail(): UpdateStatus {
        return object : UpdateStatus {
            override fun isSucceed(): Boolean = false
            override fun getUpdate() : UpdateStatus.Update? = null
        }
    }

    fun parseDate(text: String): Calendar = try {
        val calendar = Calendar.getInstance()
        // The pattern expects day, month and year separated by dashes; any exception from parsing
        // is rewrapped as UpdateCheckException, so check reports a failure instead of letting it
        // propagate.
        calendar.timeInMillis = SimpleDateFormat(buildDateFormatPattern).parse(text).time
        calendar
    } catch(e: Exception){
        throw UpdateCheckException("Cannot parse information about update build date. Was trying to parse $text against format $buildDateFormatPattern", e)
    }

    companion object : KLogging()
}
