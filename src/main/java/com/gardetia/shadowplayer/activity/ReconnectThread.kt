/*
 * Runs off the main thread: it restarts peer discovery, waits 1.5 s, then retries connecting to
 * the named peer.
 */
package com.gardetia.shadowplayer.activity

class ReconnectThread(private val activity: SendActivity) : Thread() {
    override fun run() {
        activity.searchfacility()
        sleep(1500)
        activity.initconnect()
    }
}
