package com.alsalio.invitation.models.enums

/**
 * Separates the old events from the current events.
 */
enum class FragmentType {
    OLD_EVENTS,
    CURRENT_EVENTS;
}
