package com.jetbrains.installer.database;

/**
 * The wizard's explorer of Xodus databases (bean "exodusExplorer"). Nothing in the wizard calls
 * any member of it, so it has none yet.
 */
public class ExodusExplorer {
}
