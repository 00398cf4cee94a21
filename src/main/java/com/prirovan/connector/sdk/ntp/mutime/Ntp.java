/*
 * Runs an NTP sync in two blocking phases, each on its own short-lived thread pool: it resolves
 * the host names to addresses, then queries every address and stores the answer with the smallest
 * round trip in MuTime. Both methods block the calling thread for up to their timeouts.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Asks several NTP servers at once and keeps the answer with the shortest round trip.
 */
public final class Ntp {

    /**
     * The servers' UDP port; a setting may point the sync at another one.
     */
    static volatile int port = 123;

    private Ntp() {
    }

    /**
     * The field is volatile, so a port set here is seen by other threads without locking.
     */
    public static void setPort(int ntpPort) {
        port = ntpPort;
    }

    /**
     * Resolves all hosts in parallel; hosts not resolved within the timeout are left out.
     *
     * @throws UnknownHostException if no host resolved
     */
    public static InetAddress[] resolveMultipleNtpHosts(int timeoutMs, String[] hosts) throws InterruptedException, UnknownHostException {
        // One thread per host; an empty hosts array makes the pool constructor throw
        // IllegalArgumentException. Names are trimmed, so entries with surrounding spaces still
        // resolve.
        ExecutorService executor = Executors.newFixedThreadPool(hosts.length);
        List<Future<InetAddress[]>> lookups = new ArrayList<>();
        for (final String host : hosts) {
            lookups.add(executor.submit(() -> InetAddress.getAllByName(host.trim())));
        }
        // Waits at most timeoutMs for all lookups, then interrupts the rest; lookups not finished
        // by then are dropped by the isDone check below.
        executor.shutdown();
        executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
        executor.shutdownNow();

        List<InetAddress> addresses = new ArrayList<>();
        for (Future<InetAddress[]> lookup : lookups) {
            try {
                if (lookup.isDone()) {
                    // A finished lookup that threw makes get throw, and the catch swallows it.
                    // Example: three hosts, where one yields two addresses, one times out and one
                    // is unknown, give two addresses.
                    addresses.addAll(Arrays.asList(lookup.get()));
                }
            } catch (Exception e) {
                // an unresolved host adds no address
            }
        }
        if (addresses.isEmpty()) {
            throw new UnknownHostException("no NTP host resolved: " + Arrays.toString(hosts));
        }
        return addresses.toArray(new InetAddress[0]);
    }

    /**
     * Requests the time from every address in parallel and hands the answer with the shortest
     * round trip, the least distorted by the network, to MuTime.
     *
     * @return true if any server gave a valid answer
     */
    public static boolean performNtpAlgorithm(int timeoutMs, InetAddress[] addresses) throws InterruptedException {
        // Shared with every request task, which run on the pool threads, so the set is concurrent;
        // TimeData defines no equals, so each answer stays its own entry.
        Set<TimeData> results = Collections.newSetFromMap(new ConcurrentHashMap<TimeData, Boolean>());
        // Math.max keeps the pool valid for an empty address list, which then yields no results
        // and returns false.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, addresses.length));
        for (InetAddress address : addresses) {
            executor.execute(new SntpRequestTask(new SntpRequest(address.getHostAddress(), timeoutMs), results));
        }
        executor.shutdown();
        // Twice the per-request timeout gives every request room to end on its own before the pool
        // is cut off.
        executor.awaitTermination(2L * timeoutMs, TimeUnit.MILLISECONDS);
        executor.shutdownNow();

        TimeData best = null;
        for (TimeData data : results) {
            // Compares absolute values: delays 40, -12 and 25 pick the answer with -12. On a tie,
            // whichever answer the set iterates first is kept.
            if (best == null || Math.abs(data.getRoundTripDelay()) < Math.abs(best.getRoundTripDelay())) {
                best = data;
            }
        }
        if (best == null) {
            return false;
        }
        MuTime.setTimeData(best);
        return true;
    }
}
