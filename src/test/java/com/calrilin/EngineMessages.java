package com.calrilin;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Reads the messages that the plug-ins sent to the engine stand-in in this test. */
public final class EngineMessages {
    private static final String PREFIX = "UnitySendMessage ";

    /** Each message as "object.method(message)", in the order sent. */
    public static List<String> sent() {
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.startsWith(PREFIX))
                .map(l -> l.msg.substring(PREFIX.length())).collect(Collectors.toList());
    }
}
