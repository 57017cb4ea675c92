package dev.bridelor.mods.tubes.client;

import static dev.bridelor.mods.tubes.client.BusyTube.frame;
import static dev.bridelor.mods.tubes.client.BusyTube.southOfMiddle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** J19: /tubes profile start, stop, report and clear; frames rendered while profiling is on show in the report. */
class ProfileReportTest {

    @Test
    void framesRenderedWhileProfilingShowInTheReport() {
        TestGame game = BusyTube.start();
        game.tick(40);
        assertFalse(run(game, "tubes profile start").getFailures().isEmpty());
        game.player.setPermissionLevel(2);
        run(game, "tubes profile start");
        frame(southOfMiddle(3));   // all three payloads at high detail
        frame(southOfMiddle(40));  // beyond the low-detail distance: none drawn
        run(game, "tubes profile stop");
        frame(southOfMiddle(3));   // not recorded

        Map<String, Long> report = report(game);
        // Timing sections by calls: each of the 3 tubes is extracted in both frames.
        assertEquals(6L, report.get("extract_transfer_state"));
        assertEquals(2L, report.get("submit_transfer_rendering"));
        assertEquals(1L, report.get("item_payload_render"));
        assertEquals(1L, report.get("fluid_payload_render"));
        assertEquals(1L, report.get("energy_payload_render"));
        // Counters by total.
        assertEquals(6L, report.get("transfers_submitted"));
        assertEquals(3L, report.get("lod_high"));
        assertEquals(0L, report.get("lod_medium"));
        assertEquals(3L, report.get("lod_culled"));

        run(game, "tubes profile clear");
        assertEquals(Map.of(), report(game));
    }

    private static CommandSourceStack run(TestGame game, String command) {
        CommandSourceStack source = game.player.createCommandSourceStack();
        game.server.getCommands().performCommand(source, command);
        return source;
    }

    /** Runs /tubes profile report and reads its table rows from the log: name to the first number. */
    private static Map<String, Long> report(TestGame game) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertTrue(run(game, "tubes profile report").getFailures().isEmpty());
        } finally {
            System.setErr(err);
        }
        Map<String, Long> rows = new TreeMap<>();
        for (String line : log.toString(StandardCharsets.UTF_8).split("\\R")) {
            String[] columns = line.substring(line.indexOf(" - ") + 3).split("\\|");
            if (columns.length > 2 && columns[1].trim().matches("\\d+")) {
                rows.put(columns[0].trim(), Long.parseLong(columns[1].trim()));
            }
        }
        return rows;
    }
}
