package com.zoho.livechat.android.modules.jwt.domain.entities

/**
 * The JWT that identifies an authenticated visitor.
 */
data class JwtToken(val token: String)
