/*
 * An OperationCallback under a reply-oriented name, adding no members.
 */
package handlers

import callbacks.OperationCallback

interface ReplyHandler : OperationCallback
