package jetbrains.charisma.importConfig;

import jetbrains.exodus.database.TransientStoreSessionListener;

/**
 * Takes part in the flushes of the sessions that import data (bean "importTransactionListener"),
 * so that what an import script changed is complete before the constraints are checked.
 */
public interface ImportTransactionListener extends TransientStoreSessionListener {
}
