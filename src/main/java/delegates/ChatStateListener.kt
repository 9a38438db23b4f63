package delegates

/**
 * The app's listener for chat state changes, kept by LiveChatHolder.
 */
interface ChatStateListener
