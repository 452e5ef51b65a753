package app.server

/**
 * "stopProxyService": asks MainActivity to stop the tunnel.
 */
class StopProxyService
