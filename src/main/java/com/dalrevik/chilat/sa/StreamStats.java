package com.dalrevik.chilat.sa;

/**
 * The listener stats StreamStatsLoader reads from a stream server's status page.
 */
class StreamStats extends ListenerStats {
}
