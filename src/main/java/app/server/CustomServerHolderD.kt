package app.server

/**
 * An event without payload that MainActivity listens to (kind 3).
 */
class CustomServerHolderD
