/*
 * Drives the /smoothgl command through Game.run, which takes either a command line or a "frames N"
 * step and returns the resulting output as one string. Chat output carries the "[chat]" tag and
 * rejected input starts with "[error] ". The tests cover usage, benchmark, diagnose, share, info,
 * roadmap, gc, network, set and argument checking. Modules hold static state, so tests that change
 * a setting put it back in finally.
 */
package ru.telvovel.smoothgl.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.benchmark.BenchmarkRunner;
import ru.telvovel.smoothgl.diagnostics.FrameTracker;
import ru.telvovel.smoothgl.pacing.FramePacer;

class SmoothGLCommandTest {

    @Test
    void bareCommandNamesEverySubcommand() throws Exception {
        // The bare command must print a usage text naming all nine subcommands.
        String usage = Game.run("/smoothgl");
        for (String sub : new String[] {"benchmark", "diagnose", "share", "info", "roadmap", "stutters", "gc", "network", "set"}) {
            assertTrue(usage.contains(sub), sub + " missing from " + usage);
        }
    }

    @Test
    void benchmarkReportsAtTheEndAndCancelStopsIt() throws Exception {
        // Starts a 5 s benchmark named run1; a second start while it runs must be refused.
        assertTrue(Game.run("/smoothgl benchmark 5 run1").contains("Benchmark 'run1' started for 5s"));
        assertTrue(Game.run("/smoothgl benchmark 5 other").contains("already running"));
        // One frame lets the benchmark overlay show up on the next screen output.
        Game.run("frames 1");
        assertTrue(Game.run("screen").contains("[BENCHMARK RUNNING]"));
        // 340 frames carry the run past its 5 s end, and the report comes out in the output of
        // this step.
        String report = Game.run("frames 340");
        assertTrue(report.contains("=== SmoothGL Frame Stats: run1 (5s) ==="), report);
        // The regex accepts 200 to 399 analyzed frames, which leaves room for variation in frame
        // timing.
        assertTrue(report.matches("(?s).*Frames analyzed : (2|3)\\d\\d\n.*"), report);
        assertFalse(BenchmarkRunner.get().isActive());

        // No duration given; after three frames the cancel message is expected to report two
        // counted frames.
        Game.run("/smoothgl benchmark");
        Game.run("frames 3");
        assertTrue(Game.run("/smoothgl benchmark cancel").contains("cancelled after 2 frames"));
        assertFalse(BenchmarkRunner.get().isActive());
        // Cancelling with nothing running prints nothing at all.
        assertEquals("", Game.run("/smoothgl benchmark cancel"));
    }

    @Test
    void diagnoseEnablesFirstThenReports() throws Exception {
        // The tracker is switched off so the first diagnose only enables it instead of reporting.
        FrameTracker.setEnabled(false);
        assertTrue(Game.run("/smoothgl diagnose 5").contains("FrameTracker enabled — play for ~5s"));
        // 40 frames give the second diagnose call data to report on.
        Game.run("frames 40");
        String report = Game.run("/smoothgl diagnose 5");
        assertTrue(report.contains("=== SmoothGL Frame Stats: last 5s ==="), report);
        assertTrue(report.contains("Use /smoothgl share"));
    }

    @Test
    void shareCopiesMarkdownReportToClipboard() throws Exception {
        // The tracker is enabled and fed 35 frames so share has a report to build.
        FrameTracker.setEnabled(true);
        Game.run("frames 35");
        assertTrue(Game.run("/smoothgl share").contains("Report copied to clipboard"));
        // The text placed by share is read back through class_310 for the checks below.
        String clip = class_310.method_1551().field_1774.method_1460();
        // The report must be one fenced block, opened with a 30 s title line and closed by the
        // final fence.
        assertTrue(clip.startsWith("```\nSmoothGL diagnose — last 30s\n") && clip.endsWith("```"), clip);
        assertTrue(clip.contains("Modules: FramePacer=on HashCache=off PacketPump=on Sodium=no"), clip);
    }

    @Test
    void infoShowsConfigAndLiveCacheLines() throws Exception {
        String info = Game.run("/smoothgl info");
        assertTrue(info.contains("enableEntityCull=true (64.0)"), info);
        assertTrue(info.contains("enableFramePacer=true (maxFrames=2)"), info);
        // The L3 observe line is expected only while the L3 cache is on.
        assertFalse(info.contains("L3 observe"));
        Game.run("/smoothgl set enableL3Cache true");
        try {
            info = Game.run("/smoothgl info");
            assertTrue(info.contains("L3 Cache: hits=0 misses=0"), info);
            assertTrue(info.contains("L3 observe: 0 entries | hits=0 misses=0"), info);
        } finally {
            Game.run("/smoothgl set enableL3Cache false");
        }
    }

    @Test
    void roadmapPrintsPlan() throws Exception {
        String roadmap = Game.run("/smoothgl roadmap");
        assertTrue(roadmap.contains("Roadmap") && roadmap.contains("[TBD ] 5. FSR Upscaling"), roadmap);
    }

    @Test
    void gcReportsPausesAndCanBeSwitched() throws Exception {
        // gc off and gc on switch the monitor, plain gc reports its state, and reset clears the
        // collected stats.
        assertTrue(Game.run("/smoothgl gc off").contains("GC monitor OFF"));
        assertTrue(Game.run("/smoothgl gc").contains("GC monitor is OFF"));
        assertTrue(Game.run("/smoothgl gc on").contains("GC monitor ON"));
        assertTrue(Game.run("/smoothgl gc reset").contains("GC stats cleared"));
        assertTrue(Game.run("/smoothgl gc").contains("No GC events observed yet"));
        String report = "";
        // Each pass forces a collection and waits 20 ms, for up to 100 passes, until the report
        // contains a recommendation.
        for (int i = 0; i < 100 && !report.contains("Recommendation"); i++) {
            System.gc();
            Thread.sleep(20);
            report = Game.run("/smoothgl gc");
        }
        assertTrue(report.matches("(?s).*GC report — heap \\d+ / \\d+ MiB used\n.*count=\\d+.*p99=\\d+ms.*"), report);
        assertTrue(report.contains("Recommendation:\n[chat]   • "), report);
    }

    @Test
    void networkPrintsEachModuleStats() throws Exception {
        Game.run("frames 2");
        String network = Game.run("/smoothgl network");
        // [1-9]\d* rejects a count of 0, so the two frames above must have been seen by both
        // PacketPump and InputPipeline.
        assertTrue(network.matches("(?s).*PacketPump: Packet drains: [1-9]\\d* .*"), network);
        assertTrue(network.matches("(?s).*InputPipeline: Input frames: [1-9]\\d* .*"), network);
        assertTrue(network.contains("Render distance: 12 chunks"), network);
        assertTrue(network.contains("Entity ticks:"), network);
    }

    @Test
    void setEchoesSavesAndPushesToLiveModule() throws Exception {
        try {
            // set must echo the value, push it to FramePacer and write it to the config file.
            assertEquals("[chat] [SmoothGL] maxFramesInFlight = 3", Game.run("/smoothgl set maxFramesInFlight 3"));
            assertEquals(3, FramePacer.getMaxFramesInFlight());
            assertTrue(Files.readString(Game.CONFIG).contains("\"maxFramesInFlight\": 3"));

            // A value that does not parse is rejected and the live value stays at 3.
            String bad = Game.run("/smoothgl set maxFramesInFlight abc");
            assertTrue(bad.startsWith("[chat] [SmoothGL] Bad value 'abc' for maxFramesInFlight"), bad);
            assertEquals(3, FramePacer.getMaxFramesInFlight());
            assertEquals("[chat] [SmoothGL] Unknown key: foo", Game.run("/smoothgl set foo 1"));
        } finally {
            // Restores 2, the default value checked in other tests.
            Game.run("/smoothgl set maxFramesInFlight 2");
        }
    }

    @Test
    void argumentRangesAreCheckedBeforeTheExecutors() throws Exception {
        // Each line is just outside an accepted range or not a number; an error with no chat
        // output shows the command was refused before any action ran.
        for (String line : new String[] {"/smoothgl benchmark 4", "/smoothgl benchmark 601", "/smoothgl diagnose 0",
                "/smoothgl diagnose 61", "/smoothgl stutters 0", "/smoothgl stutters 65", "/smoothgl benchmark x"}) {
            String out = Game.run(line);
            assertTrue(out.startsWith("[error] ") && !out.contains("[chat]"), line + " -> " + out);
        }
        // set with a key but no value must also be rejected.
        assertTrue(Game.run("/smoothgl set enableFSR").startsWith("[error] "));
        assertTrue(Game.run("/smoothgl nope").startsWith("[error] "));
        // None of the refused benchmark lines may have started a run.
        assertFalse(BenchmarkRunner.get().isActive());
    }
}
