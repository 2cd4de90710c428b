/*
 * Pairs a list of notification rows with an unread count.
 */
package com.renvonia.monitor.data

data class NotificationsResponse(
    val rows: List<NotificationItem>,
    val unread: Int
)
