/*
 * Implementers supply both callbacks; each answers one of the dialog's two buttons.
 */
package com.galvaren.iSupr8.util;

/**
 * The buttons of a Util.alert dialog.
 */
public interface AlertListener {
	public void okClicked();

	public void cancelClicked();
}
