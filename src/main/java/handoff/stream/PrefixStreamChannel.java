/*
 * Uses a static prefix set, shared by every instance, to decide which inbound payloads reach
 * sinks, and sends outbound bytes as a full copy.
 */
package handoff.stream;

import app.intent.FilterPredicate;

import java.util.HashSet;

import stream.ByteChannel;

public final class PrefixStreamChannel extends AbstractStreamChannel {
    public static HashSet knownPrefixes = new HashSet();

    public PrefixStreamChannel(ByteChannel byteChannel) {
        super(byteChannel);
    }

    @Override
    public final byte[] copyBytes(byte[] data) {
        byte[] theData = new byte[data.length];
        System.arraycopy(data, 0, theData, 0, data.length);
        return theData;
    }

    @Override
    public final boolean isStreamPacket(byte[] prefix) {
        // Null entries are skipped, and an empty set matches nothing, so every inbound payload is
        // dropped.
        return knownPrefixes.stream().filter(FilterPredicate.STRING_NON_NULL).anyMatch(new handoff8.FilterPredicate(prefix, 2));
    }
}
