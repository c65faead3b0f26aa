/*
 * Names the error dialogs that a purchase view can be asked to show.
 */
package com.norratro.purchase.billing;

public enum ErrorDialogId {

  DIALOG_ID_OTHER_ERROR,

  DIALOG_ID_CONNECTION_ERROR,

  DIALOG_ID_OTHER_ERROR_ALL_FINISH,

  DIALOG_ID_COMMNICATION_ERROR;

}
