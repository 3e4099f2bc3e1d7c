/*
 * Looks up ids by scanning the shared OT maps, and classifies connection errors.
 */
package com.solvidor.video.solvidor_video

import com.opentok.android.OpentokError
import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

object Utils {
    /** The id the publisher is stored under in OT.instance.publishers; empty when it is not stored. */
    fun getPublisherId(publisherKit: PublisherKit): String {
        // A linear scan by identity: only the very object that was stored matches, and if it sits
        // under two keys, the first in HashMap order wins.
        return OT.instance.publishers.entries.firstOrNull { it.value === publisherKit }?.key ?: ""
    }

    /** The stream id the subscriber is stored under in OT.instance.subscribers; empty when it is not stored. */
    fun getStreamIdBySubscriber(subscriberKit: SubscriberKit): String {
        return OT.instance.subscribers.entries.firstOrNull { it.value === subscriberKit }?.key ?: ""
    }

    fun didConnectionFail(opentokError: OpentokError): Boolean {
        // True only for ConnectionFailed; every other code gives false.
        return opentokError.errorCode == OpentokError.ErrorCode.ConnectionFailed
    }
}
