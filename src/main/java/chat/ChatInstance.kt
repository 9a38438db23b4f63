package chat

/**
 * The app's chat instance, kept by LiveChatHolder.
 */
interface ChatInstance
