package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException

/** Fails the flush with a broken rule of the application; the message is shown to the user. */
fun throwUserConstraintValidationException(message: String): Nothing =
        throw ConstraintsValidationException(UserConstraintValidationException(message))
