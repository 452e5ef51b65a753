package app.server

/**
 * "StartSMDAction": a connection could not be made with AUTO_CONNECT on, so the auto-connect
 * starts again.
 */
class StartSMDAction
