/*
 * Kinds of command that a BaseCommandEvent carries for observers to act on.
 */
package com.dravemex.book2.dispatcher.command

enum class CommandAction {
    SHOW_ALERT,
    SHOW_TOAST,
    SHOW_ERROR,
    SUCCESS,
    SHOW_ALERT_PROMPT_CONTINUE_DOWNLOAD,
    SHOW_ALERT_PROMPT_SYNC_BOOKMARKED
}
