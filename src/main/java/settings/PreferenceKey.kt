package settings

/**
 * The library's stored settings and visitor values.
 */
enum class PreferenceKey {
    IsLoggerEnabled,
    ScreenName,
    AppId,
    VisitorWmsId,
    SessionId,
    VisitId,
    VisitorName,
    VisitorEmail,
    VisitorPhone,
    Gclid,
    Msclkid,
    LastSyncTime,
    CurrentChatId,
    EmbedSettings,
    FormConfiguration
}
