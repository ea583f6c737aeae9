/*
 * Builds a scrollable stats screen by re-running init on every scroll, key press or row click.
 * Init reads totals, recent records and daily buckets from StatsManager, turns them into
 * colour-coded text rows and three bar graphs, then stacks those rows and one button per recent
 * solve from the top down, adding widgets only for rows inside the visible band. Only the scroll
 * offset and the expanded row index survive a rebuild. mouseScrolled and keyPressed move the
 * offset, clamp it against the content height measured by the last init, and rebuild.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.stats.StatsManager;
import com.lanbenex.aichatgamesolver.stats.StatsManager.SolveRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Stats and recent solves with graphs (daily/weekly/monthly). Collapsible rows: click a solve
 * to expand/collapse its full details (times, question, answer, error). Reloads every open.
 */
public final class StatsScreen extends Screen {

    /**
     * Formatters are pinned to English so graph and timestamp labels do not change with the
     * player's locale; ZONE converts record epoch millis to local wall time.
     */
    private static final java.time.format.DateTimeFormatter DAY_LABEL =
            java.time.format.DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH);
    private static final java.time.format.DateTimeFormatter WEEK_LABEL =
            java.time.format.DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    private static final java.time.format.DateTimeFormatter MONTH_LABEL =
            java.time.format.DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
    private static final java.time.format.DateTimeFormatter STAMP =
            java.time.format.DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH);
    private static final java.time.ZoneId ZONE = java.time.ZoneId.systemDefault();

    /**
     * Y where the scrolling band starts, just below the title; clampScroll repeats the same band
     * geometry, so both must change together.
     */
    private static final int TOP = 38;

    private final Screen parent;
    /**
     * Pixel offset into the content, kept within 0 and totalHeight minus the band height by
     * clampScroll.
     */
    private double scroll;
    /**
     * Measured at the end of init and read by clampScroll on the next event, so clamping always
     * uses the previous layout's height.
     */
    private int totalHeight;
    /** Index (0 = newest) of the expanded solve row, -1 = all collapsed. */
    private int expandedIdx = -1;

    public StatsScreen(Screen parent) {
        super(Component.literal("AI ChatGame Solver — Stats & Solve History"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(0, 12, this.width, 20,
                Component.literal("§6§l📊 Stats & Solve History"), this.font));

        // Each button is half the width minus the margins, capped at 98, and the pair sits 4px
        // either side of the centre.
        int btnW = Math.min(98, (this.width - 12) / 2);
        addRenderableWidget(Button.builder(Component.literal("§cClear all stats"), b -> {
            // The scroll and expanded index are reset because after a wipe the old index would
            // point at a different or missing record; the rebuild reloads the emptied data.
            StatsManager.clearAll();
            this.scroll = 0;
            this.expandedIdx = -1;
            this.rebuildWidgets();
        }).bounds(this.width / 2 - btnW - 4, this.height - 28, btnW, 20)
                .tooltip(Ui.tip("Wipes every recorded solve, the graphs and all-time counters."))
                .build());
        addRenderableWidget(Ui.nav(this.width / 2 + 4, this.height - 28, btnW,
                "Done", null, this::onClose));

        int scrollTop = TOP;
        // Leaves 34px at the bottom for the buttons placed at height - 28.
        int scrollBottom = this.height - 34;
        int viewH = scrollBottom - scrollTop;
        int wrapW = this.width - 24;

        long[] totals = StatsManager.totals();
        List<SolveRecord> recent = StatsManager.recentNewestFirst();
        java.util.LinkedHashMap<String, long[]> daily = StatsManager.dailySnapshot();

        List<String> textRows = new ArrayList<>();
        textRows.add(summary(totals));
        textRows.add(avgLine(recent));
        String top = topServers(recent);
        if (!top.isEmpty()) textRows.add(top);
        textRows.add("");
        // Graphs.
        addGraph(textRows, "§e⏸ Last 7 days §7(solves per day)", dailySeries(daily));
        addGraph(textRows, "§e⏸ Last 8 weeks", weeklySeries(daily));
        addGraph(textRows, "§e⏸ Last 12 months", monthlySeries(daily));
        textRows.add("");
        if (recent.isEmpty()) {
            textRows.add("§8No solves yet — stats appear here after the first detected chat game.");
        } else {
            textRows.add("§b☷ Recent solves §7— click one for full details (newest first):");
        }

        // Materialise rows (text blocks + collapsible row descriptors placed by y).
        List<Object> layout = new ArrayList<>();
        layout.addAll(textRows);
        // Solve rows are queued as Integer indices into recent, and the loop below tells them
        // apart from text rows with instanceof.
        for (int i = 0; i < recent.size(); i++) layout.add(i);

        // Content starts above the band by the scroll offset, so rows scrolled past get negative y
        // and are skipped by the visibility checks.
        int y = scrollTop - (int) this.scroll;
        int contentHeight = 0;
        for (Object entry : layout) {
            if (entry instanceof String text) {
                // An empty string is a 6px spacer, not a wrapped line.
                if (text.isEmpty()) { y += 6; contentHeight += 6; continue; }
                List<String> lines = Ui.wrap(this.font, text, wrapW);
                // A block is added if any of its 10px lines overlaps the band; its height is still
                // counted when skipped, so contentHeight covers the whole content.
                if (y + lines.size() * 10 >= scrollTop && y <= scrollBottom) {
                    MultiLineTextWidget w = new MultiLineTextWidget(
                            Component.literal(String.join("\n", lines)), this.font).setMaxWidth(wrapW);
                    w.setPosition(12, y);
                    addRenderableWidget(w);
                }
                y += lines.size() * 10 + 2;
                contentHeight += lines.size() * 10 + 2;
            } else {
                int idx = (Integer) entry;
                SolveRecord r = recent.get(idx);
                // The header button is 18px tall but takes 20px, leaving a 2px gap.
                boolean headerVisible = y + 18 >= scrollTop && y <= scrollBottom;
                if (headerVisible) {
                    boolean open = this.expandedIdx == idx;
                    // The click handler captures open at build time: clicking the open row
                    // collapses it, any other row becomes the single expanded one, closing the
                    // previous.
                    Button row = Button.builder(
                                    Component.literal((open ? "§6▾ " : "§7▸ ") + recordLabel(r)),
                                    b -> { this.expandedIdx = open ? -1 : idx; this.rebuildWidgets(); })
                            .bounds(12, y, this.width - 24, 18).build();
                    row.setTooltip(Ui.tip(recordTooltip(r)));
                    addRenderableWidget(row);
                }
                y += 20;
                contentHeight += 20;
                if (this.expandedIdx == idx) {
                    for (String line : detailLines(r)) {
                        List<String> wrapped = Ui.wrap(this.font, line, wrapW - 8);
                        // Visibility is tested against the first line's height only, so a tall
                        // wrapped detail starting just above the band is dropped.
                        if (y + 10 >= scrollTop && y <= scrollBottom) {
                            MultiLineTextWidget w = new MultiLineTextWidget(
                                    Component.literal(String.join("\n", wrapped)), this.font)
                                    .setMaxWidth(wrapW - 8);
                            w.setPosition(16, y);
                            addRenderableWidget(w);
                        }
                        y += wrapped.size() * 10 + 1;
                        contentHeight += wrapped.size() * 10 + 1;
                    }
                    y += 4;
                    contentHeight += 4;
                }
            }
        }
        this.totalHeight = contentHeight;

        // The hint goes just under the band and only appears when the content is taller than the
        // band.
        if (this.totalHeight > viewH) {
            addRenderableWidget(new StringWidget(0, scrollBottom + 2, this.width, 10,
                    Component.literal("§8scroll with the mouse wheel"), this.font));
        }
    }

    // ---- data shaping ----

    private static String summary(long[] t) {
        // Rounds is floored at 1 to avoid dividing by zero; 3 solves in 4 rounds gives 75%.
        long rounds = Math.max(1, t[1]);
        long rate = Math.round((t[0] * 100.0) / rounds);
        return "§a✓ " + t[0] + " solves all-time §7· §f" + t[1] + " rounds §7· §a" + rate
                + "% solve rate §7· §c" + t[2] + " errors";
    }

    private static String avgLine(List<SolveRecord> recent) {
        // Averages only ANSWERED records in the recent list, not all-time, and any non-positive
        // result shows the placeholder.
        double avg = recent.stream().filter(r -> "ANSWERED".equals(r.outcome))
                .mapToLong(r -> r.totalMs).average().orElse(0);
        if (avg <= 0) return "§8No solved rounds timed yet.";
        return "§6⏱ Avg solved round: §f" + ms(avg) + " §7(flag → typed answer)";
    }

    /**
     * Counts ANSWERED solves per server in first-seen order; the sort is stable, so ties keep that
     * order before the top three are taken.
     */
    private static String topServers(List<SolveRecord> recent) {
        Map<String, Long> per = new java.util.LinkedHashMap<>();
        for (SolveRecord r : recent) {
            if ("ANSWERED".equals(r.outcome)) per.merge(r.server, 1L, Long::sum);
        }
        if (per.isEmpty()) return "";
        List<Map.Entry<String, Long>> top = new ArrayList<>(per.entrySet());
        top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("§b⚙ Top servers: ");
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            if (i > 0) sb.append("§7, ");
            sb.append("§f").append(top.get(i).getKey()).append(" §7(").append(top.get(i).getValue()).append(")");
        }
        return sb.toString();
    }

    /** Solves recorded on the given day ([0] of its daily bucket), 0 if none. */
    private static long solvesOn(java.util.LinkedHashMap<String, long[]> daily, String dateStr) {
        long[] day = daily.get(dateStr);
        return day == null ? 0 : day[0];
    }

    private record Pt(String label, long count) {}

    /**
     * Seven points, oldest first, ending today; days are looked up by LocalDate.toString, which
     * gives ISO yyyy-MM-dd keys.
     */
    private static List<Pt> dailySeries(java.util.LinkedHashMap<String, long[]> daily) {
        java.time.LocalDate today = java.time.LocalDate.now();
        List<Pt> out = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            java.time.LocalDate d = today.minusDays(i);
            out.add(new Pt(d.format(DAY_LABEL), solvesOn(daily, d.toString())));
        }
        return out;
    }

    private static List<Pt> weeklySeries(java.util.LinkedHashMap<String, long[]> daily) {
        // Monday of the current week, which may be today; the last of the eight buckets is the
        // current, partly elapsed week.
        java.time.LocalDate monday = java.time.LocalDate.now()
                .with(java.time.DayOfWeek.MONDAY);
        List<Pt> out = new ArrayList<>();
        for (int i = 7; i >= 0; i--) {
            java.time.LocalDate start = monday.minusWeeks(i);
            long sum = 0;
            for (int j = 0; j < 7; j++) sum += solvesOn(daily, start.plusDays(j).toString());
            out.add(new Pt(start.format(WEEK_LABEL), sum));
        }
        return out;
    }

    private static List<Pt> monthlySeries(java.util.LinkedHashMap<String, long[]> daily) {
        java.time.LocalDate month = java.time.LocalDate.now().withDayOfMonth(1);
        List<Pt> out = new ArrayList<>();
        for (int i = 11; i >= 0; i--) {
            java.time.LocalDate m = month.minusMonths(i);
            // Month values under 10 get a leading zero, so month 3 becomes "03" and the prefix
            // matches ISO day keys; every key is scanned for each of the 12 months.
            String prefix = m.getYear() + "-" + (m.getMonthValue() < 10 ? "0" : "") + m.getMonthValue();
            long sum = 0;
            for (var e : daily.entrySet()) {
                if (e.getKey().startsWith(prefix)) sum += e.getValue()[0];
            }
            out.add(new Pt(m.format(MONTH_LABEL), sum));
        }
        return out;
    }

    private static void addGraph(List<String> rows, String title, List<Pt> series) {
        rows.add(title);
        // Starting at 1 keeps an all-zero series from dividing by zero in barLine.
        long max = 1;
        for (Pt p : series) max = Math.max(max, p.count());
        for (Pt p : series) rows.add(barLine(p.label(), p.count(), max));
    }

    private static String barLine(String label, long count, long max) {
        final int width = 20;
        // Bars scale to 20 blocks against the series maximum: count 5 with max 12 gives 5 × 20 /
        // 12 ≈ 8.3, so 8 blocks.
        int filled = (int) Math.round((count * (double) width) / max);
        // A nonzero count that rounds to zero still shows one block, so it stays visibly distinct
        // from the "-" shown for zero.
        if (count > 0 && filled == 0) filled = 1;
        return "§7" + label + "  §a" + "█".repeat(filled) + (count > 0 ? " §f" + count : " §8-");
    }

    private static String recordLabel(SolveRecord r) {
        String color = switch (r.outcome) {
            case "ANSWERED" -> "§a";
            case "NOT_GAME" -> "§7";
            case "ERROR" -> "§c";
            default -> "§6";
        };
        String time = STAMP.format(java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(r.at), ZONE));
        // The game type segment is added only when it is non-blank.
        String type = (r.gameType == null || r.gameType.isBlank()) ? "" : " §7· §d" + r.gameType;
        return "§7" + time + "  §f" + r.server + type + "  " + color + r.outcome
                + (r.totalMs > 0 ? " §7· §e" + ms(r.totalMs) : "");
    }

    private static String recordTooltip(SolveRecord r) {
        // The hover text flattens the question and cuts it to 80 characters, then appends the
        // answer if there is one.
        String q = r.question == null ? "" : oneLine(r.question, 80);
        String a = (r.answer == null || r.answer.isBlank()) ? "" : "  §a→ " + r.answer;
        return q + a;
    }

    /** Expanded body lines for one solve. */
    private static List<String> detailLines(SolveRecord r) {
        List<String> out = new ArrayList<>();
        if (r.question != null && !r.question.isBlank()) {
            out.add("§7Q: §f" + oneLine(r.question, 220));
        }
        if (r.answer != null && !r.answer.isBlank()) {
            out.add("§7A: §a" + r.answer);
        }
        if (r.steps != null && !r.steps.isEmpty()) {
            StringBuilder sb = new StringBuilder("§7Steps: ");
            boolean first = true;
            for (var e : r.steps.entrySet()) {
                // Null or negative step timings are skipped; first stays true if every step was
                // skipped, and then no Steps line is added.
                if (e.getValue() == null || e.getValue() < 0) continue;
                if (!first) sb.append(" §7· ");
                sb.append("§b").append(e.getKey()).append(" §f").append(ms(e.getValue()));
                first = false;
            }
            if (!first) out.add(sb.toString());
        }
        out.add("§7Total: §e" + ms(r.totalMs));
        if (r.error != null && !r.error.isBlank()) {
            out.add("§cError: " + r.error);
        }
        if (r.response != null && !r.response.isBlank()) {
            out.add("§8AI said: " + oneLine(r.response, 150));
        }
        return out;
    }

    private static String oneLine(String s, int max) {
        // Newlines become a dim separator before truncation, so the separator characters count
        // toward max.
        String one = s.replace("\n", " §8| ").strip();
        return one.length() > max ? one.substring(0, max) + "…" : one;
    }

    private static String ms(double v) {
        // Rounds first, so 999.6 becomes 1000 and prints "1.0s", and 1540 prints "1.5s";
        // Locale.ROOT keeps the decimal point a dot.
        long ms = Math.round(v);
        return ms >= 1000 ? String.format(Locale.ROOT, "%.1fs", ms / 1000.0) : ms + "ms";
    }

    // ---- scrolling ----

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
        // One wheel notch up (yAmount 1) moves the content 40px toward the top.
        this.scroll -= yAmount * 40.0;
        clampScroll();
        this.rebuildWidgets();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            // Key codes 266 and 267 move 120px either way, clamped like the wheel.
            case 266 -> { this.scroll -= 120; clampScroll(); this.rebuildWidgets(); return true; }
            case 267 -> { this.scroll += 120; clampScroll(); this.rebuildWidgets(); return true; }
            // Zero is always in range, so no clamp is needed.
            case 268 -> { this.scroll = 0; this.rebuildWidgets(); return true; }
            // Jumps past any content height, and the clamp pulls it back to the last scrollable
            // position.
            case 269 -> { this.scroll = Integer.MAX_VALUE; clampScroll(); this.rebuildWidgets(); return true; }
            default -> { return super.keyPressed(event); }
        }
    }

    private void clampScroll() {
        // Must match the band computed in init: from TOP to height - 34.
        int viewH = (this.height - 34) - TOP;
        double max = Math.max(0, this.totalHeight - viewH);
        this.scroll = Math.max(0, Math.min(max, this.scroll));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one when a client is present, otherwise falls
        // back to the default close.
        if (this.minecraft != null) {
            ScreenCompat.open(this.minecraft, this.parent);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false lets the game keep running while this screen is open.
        return false;
    }
}
