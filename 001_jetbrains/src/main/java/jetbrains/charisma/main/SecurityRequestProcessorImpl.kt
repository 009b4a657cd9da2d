/*
 * Answers the web framework's security questions: there is no guest principal, REST requests are
 * always allowed, basic login is handed to the authentication manager, and access to persistent
 * files is decided per request.
 */
package jetbrains.charisma.main

import jetbrains.exodus.database.transactional
import com.jetbrains.teamsys.dnq.association.AssociationSemantics

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.url.RequestUri
import jetbrains.mps.webr.userManagement.runtime.SecurityRequestProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation

import mu.KLogging

import webr.framework.controller.ControllerOperations

class SecurityRequestProcessorImpl : SecurityRequestProcessor() {

  override fun doGetGuestPrincipal(): Nothing? = null

  override fun isRestAllowed(requestUri: RequestUri?): Boolean {
    return true
  }

  override fun doBasicAuthentication(username: String, password: String): Any? {
    val context = LoginContext(username, password)
    // Whatever authorize returns for the LoginContext built from this username and password is
    // passed back as the result.
    return authenticationManager.authorize(context)
  }

  override fun allowPersistentFileAccess(requestUri: RequestUri?): Boolean {
    // The file lookup and the permission check run together inside one transaction on the
    // transient store, and the block's Boolean result is the answer.
    return DnqUtils.getTransientStore().transactional {
      val fileName = "file"
      val file: Entity = ControllerOperations.getEventParameter(fileName, Entity::class.java) as Entity
      // Entities that are not a PersistentFile are refused, with a warning in the log.
      if (!DnqUtils._instanceOf(file, "PersistentFile")) {
        logger.warn("Unexpected entity type requested for an attachment: " + fileName)
        false
      } else if (DnqUtils._instanceOf(file, "AttachmentThumbnail")) {
        // a thumbnail is as accessible as the image file it was made from
        canAccessAttachment(AssociationSemantics.getToOne(DnqUtils.cast<Entity>(file, "AttachmentThumbnail"), "imageFile")!!)
      } else {
        canAccessAttachment(file)
      }
    }
  }

  /**
   * Only IssueAttachment entities are checked, for READ by the current user, and any other
   * persistent file passes.
   */
  private fun canAccessAttachment(file: Entity): Boolean {
    if (DnqUtils._instanceOf(file, "IssueAttachment")) {
      val attachment = DnqUtils.getPersistentClassInstance(DnqUtils.cast(file, "IssueAttachment"), "IssueAttachment") as IssueAttachmentImpl
      if (!attachment.isAccessible(currentUser.get(), Operation.READ, DnqUtils.cast(file, "IssueAttachment"))) {
        return false
      }
    }
    return true
  }

  companion object : KLogging()

}
