/*
 * Sends a chat message to a Jabber address over a new XMPP connection opened for each call,
 * reading host, port, credentials and service name from the API's settings on every access. `send`
 * rejects the call when Jabber is disabled and silently skips addresses outside the debug
 * allow-list. Otherwise it runs its work inside `openConnection`, which connects, logs in, runs
 * the body and always disconnects. The body makes sure the address is in the roster and re-sends a
 * subscription request, throttled by a shared time map, before sending the message; `api` must be
 * set first.
 */
package jetbrains.jetpass.notification

import java.util.UUID

import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.dao.api.API

import mu.KLogging

import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.chat.ChatManager
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.packet.RosterPacket
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

open class JabberNotificatorImpl : JabberNotificator {

  init {
    // Sets Smack's process-wide default reply timeout each time an instance is built, so it
    // affects every connection in the process.
    SmackConfiguration.setDefaultPacketReplyTimeout(PACKET_REPLY_TIMEOUT)
  }

  companion object : KLogging() {
    /**
     * Minimum gap in milliseconds between two subscription requests to the same address.
     */
    private val RE_REQUEST_AUTH_TIMEOUT: Long = 60000
    private val PACKET_REPLY_TIMEOUT = 30000
  }

  private var _debugMode: Boolean = false
  var debugMode: String by DebugModeProperty(JabberNotificatorImpl::_debugMode)

  /**
   * Matched with exact, case-sensitive `contains`, unlike the lowercased keys of the time map.
   */
  var debugModeJabber = emptySet<String>()

  lateinit var api: API

  val jabberSettings: JabberSettings
    get() = api.settingsDAO.jabberSettings

  /**
   * Maps a lowercased address to the millisecond time of its last roster entry creation or
   * subscription request.
   */
  private val rosterEntryRegistrationTime = hashMapOf<String, Long>()

  override fun send(jabber: String, message: String) {
    if(!jabberSettings.isEnabled) {
      logger.info { "Jabber notifications are disabled." }
      throw NotificationException.jabberDisabled()
    }
    // In debug mode an address outside the list returns without sending and without an error.
    if (_debugMode && !debugModeJabber.contains(jabber)) {
      val errMsg = "Jabber $jabber is not in the list of allowed jabbers $debugModeJabber."
      logger.info { "$errMsg Skip notification \"$message\"" }
      return
    }
    openConnection { connection ->
      try {
        val roster = Roster.getInstanceFor(connection)
        var entry = roster.getEntry(jabber)
        if (entry == null) {
          roster.createEntry(jabber, jabber, emptyArray())
          rosterEntryRegistrationTime.put(jabber.toLowerCase(), System.currentTimeMillis())
        } else {
          // Re-asks only when the entry has no presence status and the subscription is not mutual
          // (`both`).
          if (entry.status == null && RosterPacket.ItemType.both !=  entry.type) {
            reRequestAuth(connection, jabber)
          }
        }
        val chat = ChatManager.getInstanceFor(connection).createChat(jabber, null)
        chat.sendMessage(message)
      } catch (e: Exception) {
        // Wraps only failures inside the body; connect and login errors from `openConnection`
        // propagate unchanged.
        throw NotificationException.jabberSendFailed(e)
      }
    }
  }

  private fun reRequestAuth(connection: XMPPConnection, jabber: String) {
    val entryCreationTime = rosterEntryRegistrationTime.get(jabber.toLowerCase())
    // With an entry recorded at 0 ms, a send at 30000 ms skips the request, while one at 61000 ms
    // resends it and resets the time.
    if (entryCreationTime == null || System.currentTimeMillis() - entryCreationTime > RE_REQUEST_AUTH_TIMEOUT) {
      logger.info { "Resending auth request to user $jabber" }
      rosterEntryRegistrationTime.put(jabber.toLowerCase(), System.currentTimeMillis())
      val presencePacket = Presence(Presence.Type.subscribe)
      presencePacket.to = jabber
      connection.sendPacket(presencePacket)
    }
  }

  private fun openConnection(body: (XMPPConnection) -> Unit) {
    val host = jabberSettings.host
    val port = jabberSettings.port
    // Smack 4.1 always authenticates with SASL; it has no switch for the isSASLEnabled setting.
    val config = XMPPTCPConnectionConfiguration.builder().setHost(host).setPort(port).setServiceName(service).build()

    val connection = XMPPTCPConnection(config)
    connection.connect()
    try {
      // A random resource name gives each login its own session.
      connection.login(jabberSettings.login, jabberSettings.password, "Hub-" + UUID.randomUUID().toString())
      body(connection)
    } finally {
      // Disconnects even when login or the body throws.
      connection.disconnect()
    }
  }

  /**
   * Falls back to the host when no service name is configured.
   */
  private val service: String
    get() = jabberSettings.serviceName ?: jabberSettings.host
}
