package kc

/**
 * What a long press on a message can do with it.
 */
enum class MessageActionType {
    Copy,
    Reply,
    Edit,
    Delete,
    Retry
}
