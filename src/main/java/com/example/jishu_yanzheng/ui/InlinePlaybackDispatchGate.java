/*
 * Tracks at most one in-flight dispatch per scope string, recording the owning session object and
 * request string. tryStart claims a free scope. finish releases it only for the exact owner, while
 * abandonSession drops a scope's flight for a session whatever its request. Every method
 * synchronizes on the gate, so the check and the update happen together.
 */
package com.example.jishu_yanzheng.ui;

import java.util.HashMap;
import java.util.Map;

final class InlinePlaybackDispatchGate {
    public static final class Flight {
        final Object session;
        final String request;

        public Flight(Object s, String r) {
            session = s;
            request = r;
        }
    }

    private final Map<String, Flight> flights = new HashMap<>();

    public synchronized boolean tryStart(String scope, Object session, String request) {
        if (scope == null || session == null || request == null) {
            throw new IllegalArgumentException("Missing dispatch scope");
        }
        // An existing flight is left in place and the call reports failure.
        if (flights.containsKey(scope)) return false;
        flights.put(scope, new Flight(session, request));
        return true;
    }

    public synchronized boolean owns(String scope, Object session, String request) {
        Flight flight = flights.get(scope);
        // Sessions are compared by identity and requests by equals.
        return flight != null && flight.session == session && flight.request.equals(request);
    }

    public synchronized boolean finish(String scope, Object session, String request) {
        if (!owns(scope, session, request)) return false;
        flights.remove(scope);
        return true;
    }

    public synchronized void abandonSession(String scope, Object session) {
        Flight flight = flights.get(scope);
        if (flight != null && flight.session == session) flights.remove(scope);
    }

    public synchronized Object activeSession(String scope) {
        Flight flight = flights.get(scope);
        return flight == null ? null : flight.session;
    }
}
