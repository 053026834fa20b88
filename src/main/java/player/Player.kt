/*
 * Ties a player to its analytics: when an audio track is initialized, the listener stamps one time
 * and sends the config to the collector under flag 1031 as kind 1.
 */
package player

import analytics.AnalyticsCollector
import analytics.AnalyticsEvent
import runner.TrackConfig

/** A player, with the collector of its analytics. */
class Player(val analyticsCollector: AnalyticsCollector)

/** The player's listener for its renderers. */
class ComponentListener(val player: Player) {
    fun onAudioTrackInitialized(config: TrackConfig) {
        val collector = player.analyticsCollector
        val eventTime = collector.createEventTime()
        collector.sendEvent(eventTime, 1031, AnalyticsEvent(eventTime, config, 1))
    }
}
