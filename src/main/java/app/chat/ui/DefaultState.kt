package app.chat.ui

/**
 * The chat screen's state before anything is loaded.
 */
class DefaultState
