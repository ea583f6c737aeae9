/*
 * Shows recorded chat-game statistics in a scrolling panel. build takes snapshots of totals,
 * recent records and per-day counts from StatsManager. Each frame, drawExtra lays out the tiles,
 * summary lines, three bar charts and the round list in a single clipped pass. That pass also
 * stores contentHeight and each round's row offset in recordRows, which the later click, wheel and
 * key handlers read to hit-test rows and clamp scrolling. The chart series are rebuilt from the
 * daily map on every draw, so the week and month bars are sums of day counts.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_2.stats.StatsManager;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stats and history: totals, charts for the last 7 days / 8 weeks / 12 months, top servers,
 * the average answer time and a scrollable list of recent rounds. Clicking a round expands
 * it to show its question, answer and per-step timings.
 */
public final class StatsScreen extends ThemedScreen {
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);
    private static final DateTimeFormatter WEEK_LABEL = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH);
    /**
     * Record timestamps use the system zone, the same zone LocalDate.now uses for the chart
     * windows, so a round falls on the same local day in both places.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private static final int LINE = 10;
    private static final int TILE_H = 30;
    private static final int CHART_H = 64;
    /**
     * Height of one collapsed round row; drawing and click hit-testing both use it, so changing it
     * moves both together.
     */
    private static final int RECORD_H = 14;

    /** A labelled point on one of the activity charts. */
    private record Pt(String label, long count) {}

    private double scroll;       // content scroll offset in pixels
    /**
     * Total drawn height from the last frame; clampScroll and the scrollbar read it, and it stays
     * 0 until the first draw, which pins scroll at 0.
     */
    private int contentHeight;
    private int expandedIdx = -1; // which recent record is expanded (index into {@link #recent}), -1 = none
    /**
     * Index 0 is solves, 1 is rounds and 2 is errors, matching the tile labels.
     */
    private long[] totals;
    private List<StatsManager.SolveRecord> recent;
    /**
     * Keyed by ISO date text as produced by LocalDate.toString; index 0 of each value is read as
     * that day's solve count.
     */
    private LinkedHashMap<String, long[]> daily;
    /** Layout of the visible records, for hit-testing clicks: {y offset in content, index}. */
    private final List<int[]> recordRows = new ArrayList<>();

    public StatsScreen(Screen parent) {
        super("Stats & history", parent);
    }

    @Override
    protected int preferredWidth() {
        return 460;
    }

    @Override
    protected String subtitle() {
        return "Click a round to see its question, answer and timings.";
    }

    @Override
    protected void build() {
        // These snapshots are read only here, so the screen shows fixed data until build runs
        // again.
        totals = StatsManager.totals();
        recent = StatsManager.recentNewestFirst();
        daily = StatsManager.dailySnapshot();

        // "Clear all stats" sits in the fixed footer, next to Done.
        addRenderableWidget(Ui.button(left(), footerY(), 110, "Clear all stats", FlatButton.Kind.DANGER,
                "Wipes every recorded solve, the charts and all-time counters.", () -> {
                    StatsManager.clearAll();
                    // Scroll and expansion are reset because the old row offsets and indices refer
                    // to records that were just cleared.
                    scroll = 0;
                    expandedIdx = -1;
                    rebuildWidgets();
                }));
        addDone();
    }

    /** Top/bottom bounds of the scrolling region. */
    private int viewTop() {
        return top() - 3;
    }

    private int viewBottom() {
        return bottom() + 2;
    }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        int x = left();
        int w = innerWidth();
        int top = viewTop();
        // Everything drawn up to endScissor is clipped to the inner panel, so content scrolled
        // past the view is hidden.
        c.scissor(px + 1, top - 2, px + pw - 1, viewBottom());

        // Content is shifted up by the scroll offset; start keeps that origin so row offsets and
        // contentHeight are measured in content space.
        int y = top - (int) scroll;
        int start = y;

        // Stat tiles.
        long rounds = Math.max(1, totals[1]);
        String[][] tiles = {
                {"Solves", String.valueOf(totals[0])},
                {"Rounds", String.valueOf(totals[1])},
                {"Solve rate", Math.round(totals[0] * 100.0 / rounds) + "%"},
                {"Errors", String.valueOf(totals[2])}
        };
        // Four tiles share the width minus three 6-pixel gaps; at w = 418 each tile is 100 pixels
        // wide.
        int tw = (w - 18) / 4;
        for (int i = 0; i < tiles.length; i++) {
            int tx = x + i * (tw + 6);
            Theme.box(c, tx, y, tw, TILE_H, Theme.INSET, Theme.DIVIDER);
            c.text(tiles[i][0], tx + 6, y + 5, Theme.TEXT_MUTED);
            // Solves use the accent colour, and Errors turns red only when there is at least one
            // error.
            int color = i == 0 ? Theme.ACCENT : i == 3 && totals[2] > 0 ? Theme.DANGER : Theme.TEXT;
            c.text(tiles[i][1], tx + 6, y + 17, color);
        }
        y += TILE_H + 8;

        c.text(avgLine(), x, y, Theme.TEXT_DIM);
        y += LINE + 2;
        String top3 = topServers();
        if (!top3.isEmpty()) {
            c.text(Theme.trim(c.font(), top3, w), x, y, Theme.TEXT_DIM);
            y += LINE + 2;
        }
        y += 8;

        y = chart(c, "Last 7 days", dailySeries(), x, y, w);
        y = chart(c, "Last 8 weeks", weeklySeries(), x, y, w);
        y = chart(c, "Last 12 months", monthlySeries(), x, y, w);

        Theme.section(c, "Recent rounds", x, y, w);
        y += LINE + 4;
        // Rebuilt every frame so that click hit-testing matches what was last drawn.
        recordRows.clear();
        if (recent.isEmpty()) {
            c.text("No rounds yet. They appear here after the first detected chat game.", x, y, Theme.TEXT_MUTED);
            y += LINE;
        }
        for (int i = 0; i < recent.size(); i++) {
            StatsManager.SolveRecord r = recent.get(i);
            // The offset is relative to start, the same space mouseClicked reaches with my -
            // viewTop() + scroll.
            recordRows.add(new int[]{y - start, i});

            // The extra view-bound checks stop rows hidden by the scissor from lighting up under
            // the cursor.
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + RECORD_H && mouseY >= top && mouseY < viewBottom();
            if (expandedIdx == i) {
                c.fill(x - 2, y, x + w + 2, y + RECORD_H, Theme.ACCENT_SOFT);
            } else if (hover) {
                c.fill(x - 2, y, x + w + 2, y + RECORD_H, Theme.ROW_HOVER);
            }
            drawRecord(c, r, x, y + 3, w);
            y += RECORD_H;

            if (expandedIdx == i) {
                y += 2;
                for (String[] d : detailLines(r)) {
                    // Values wrap to the width left after the 70-pixel label column.
                    for (String line : Ui.wrap(c.font(), d[1], w - 70)) {
                        c.text(d[0], x + 12, y, Theme.TEXT_MUTED);
                        // parseUnsignedInt is needed because opaque ARGB colours have the top bit
                        // set, so text such as ffe4e6e9 exceeds Integer.MAX_VALUE and parseInt
                        // would throw.
                        c.text(line, x + 70, y, Integer.parseUnsignedInt(d[2], 16));
                        d[0] = ""; // label only on the first line
                        y += LINE;
                    }
                }
                y += 4;
            }
        }

        contentHeight = y - start;
        c.endScissor();

        // Scrollbar.
        int view = viewBottom() - top;
        if (contentHeight > view) {
            // The thumb is sized to the visible share, at least 12 pixels: view 200 and content
            // 800 give 50, and scroll 300 of the 600 maximum puts it 75 pixels down.
            int barH = Math.max(12, view * view / contentHeight);
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + w + 4, barY, x + w + 6, barY + barH, Theme.TEXT_MUTED);
        }
    }

    /** A simple vertical bar chart. Returns the y just below it. */
    private int chart(Canvas c, String title, List<Pt> series, int x, int y, int w) {
        Theme.section(c, title, x, y, w);
        y += LINE + 4;

        // Starting at 1 keeps the scale divisor nonzero when every point is 0.
        long max = 1;
        for (Pt p : series) {
            max = Math.max(max, p.count());
        }
        int barArea = CHART_H - 24;
        // Each point gets an equal slot, and bar width is slot minus 6, clamped to 3..22; at w =
        // 420 the 7-day chart gets 60-pixel slots and 22-pixel bars.
        int slot = w / series.size();
        int barW = Math.max(3, Math.min(22, slot - 6));
        c.fill(x, y + 10 + barArea, x + w, y + 11 + barArea, Theme.DIVIDER);

        for (int i = 0; i < series.size(); i++) {
            Pt p = series.get(i);
            int cx = x + i * slot + slot / 2;
            // Heights scale to the largest count, and any nonzero count gets at least 2 pixels;
            // with max 100, a count of 1 rounds to 0 but still shows.
            int h = p.count() == 0 ? 0 : Math.max(2, (int) Math.round((double) barArea * p.count() / max));
            int base = y + 10 + barArea;
            if (h > 0) {
                c.fill(cx - barW / 2, base - h, cx - barW / 2 + barW, base, Theme.ACCENT);
                Theme.centered(c, String.valueOf(p.count()), cx, base - h - 9, Theme.TEXT_DIM);
            }
            // Labels wider than their slot are skipped rather than allowed to overlap their
            // neighbours.
            if (c.font().width(p.label()) <= slot - 2) {
                Theme.centered(c, p.label(), cx, base + 4, Theme.TEXT_MUTED);
            }
        }
        // The block uses 14 pixels for the heading plus CHART_H and 8 pixels of spacing, 86 in
        // all.
        return y + CHART_H + 8;
    }

    private void drawRecord(Canvas c, StatsManager.SolveRecord r, int x, int y, int w) {
        String time = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(r.at), ZONE));
        c.text(time, x + 2, y, Theme.TEXT_MUTED);

        int outcomeColor = switch (r.outcome) {
            case "ANSWERED" -> Theme.ACCENT;
            case "ERROR" -> Theme.DANGER;
            default -> Theme.TEXT_DIM;
        };
        // The duration appears only when it is positive.
        String right = outcome(r.outcome) + (r.totalMs > 0 ? "  " + ms(r.totalMs) : "");
        Theme.right(c, right, x + w - 2, y, outcomeColor);

        String what = r.server + (r.gameType == null || r.gameType.isBlank() ? "" : "  ·  " + r.gameType);
        // The server and game text starts after a 74-pixel timestamp column and is trimmed to stop
        // 10 pixels short of the right-aligned outcome.
        int mid = x + 74;
        c.text(Theme.trim(c.font(), what, x + w - mid - c.font().width(right) - 10), mid, y, Theme.TEXT);
    }

    private static String outcome(String o) {
        return switch (o) {
            case "ANSWERED" -> "Answered";
            case "NOT_GAME" -> "Not a game";
            case "ERROR" -> "Error";
            case "STALE" -> "Too late";
            // Unlisted codes become sentence case; for example, TIMED_OUT becomes Timed out.
            default -> o.charAt(0) + o.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /** The full breakdown of one round, as {label, value, colorHex} lines. */
    private static List<String[]> detailLines(StatsManager.SolveRecord r) {
        // Optional lines are added only when present and nonblank, while Total is always included.
        List<String[]> out = new ArrayList<>();
        if (r.question != null && !r.question.isBlank()) {
            out.add(new String[]{"Question", oneLine(r.question, 300), hex(Theme.TEXT)});
        }
        if (r.answer != null && !r.answer.isBlank()) {
            out.add(new String[]{"Answer", r.answer, hex(Theme.ACCENT)});
        }
        if (r.steps != null && !r.steps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> e : r.steps.entrySet()) {
                // Null or negative timings are skipped, and if none remain, no Steps line is
                // added.
                if (e.getValue() == null || e.getValue() < 0) {
                    continue;
                }
                if (!sb.isEmpty()) {
                    sb.append("  ·  ");
                }
                sb.append(e.getKey()).append(' ').append(ms(e.getValue()));
            }
            if (!sb.isEmpty()) {
                out.add(new String[]{"Steps", sb.toString(), hex(Theme.TEXT_DIM)});
            }
        }
        out.add(new String[]{"Total", ms(r.totalMs), hex(Theme.TEXT_DIM)});
        if (r.error != null && !r.error.isBlank()) {
            out.add(new String[]{"Error", r.error, hex(Theme.DANGER)});
        }
        if (r.response != null && !r.response.isBlank()) {
            out.add(new String[]{"AI said", oneLine(r.response, 200), hex(Theme.TEXT_MUTED)});
        }
        return out;
    }

    /** Colors travel in the detail lines as hex strings and are parsed back when drawn. */
    private static String hex(int argb) {
        // toHexString gives the unsigned form, which parseUnsignedInt in drawExtra reads back to
        // the same int.
        return Integer.toHexString(argb);
    }

    private String avgLine() {
        // Averages only the answered rounds in the recent list, not all-time data; with none,
        // average() is empty and the fallback text is shown.
        double avg = recent.stream().filter(r -> "ANSWERED".equals(r.outcome)).mapToLong(r -> r.totalMs).average().orElse(0);
        return avg <= 0 ? "No answered rounds timed yet." : "Average answered round: " + ms(avg) + " from detection to typed answer";
    }

    private String topServers() {
        // LinkedHashMap keeps first-seen order from the newest-first list, and List.sort is
        // stable, so servers tied on count are listed by most recent answer.
        Map<String, Long> per = new LinkedHashMap<>();
        for (StatsManager.SolveRecord r : recent) {
            if ("ANSWERED".equals(r.outcome)) {
                per.merge(r.server, 1L, Long::sum);
            }
        }
        if (per.isEmpty()) {
            return "";
        }
        List<Map.Entry<String, Long>> top = new ArrayList<>(per.entrySet());
        top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("Top servers: ");
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(top.get(i).getKey()).append(" (").append(top.get(i).getValue()).append(')');
        }
        return sb.toString();
    }

    // ---- Time series ----

    private long solvesOn(String day) {
        // Days without an entry count as zero.
        long[] v = daily.get(day);
        return v == null ? 0 : v[0];
    }

    private List<Pt> dailySeries() {
        LocalDate today = LocalDate.now();
        List<Pt> out = new ArrayList<>();
        // Oldest first, so today is the rightmost bar.
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            out.add(new Pt(d.format(DAY_LABEL), solvesOn(d.toString())));
        }
        return out;
    }

    private List<Pt> weeklySeries() {
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week; each bucket sums
        // the seven day keys starting at its Monday.
        LocalDate weekStart = LocalDate.now().with(DayOfWeek.MONDAY);
        List<Pt> out = new ArrayList<>();
        for (int i = 7; i >= 0; i--) {
            LocalDate ws = weekStart.minusWeeks(i);
            long sum = 0;
            for (int j = 0; j < 7; j++) {
                sum += solvesOn(ws.plusDays(j).toString());
            }
            out.add(new Pt(ws.format(WEEK_LABEL), sum));
        }
        return out;
    }

    private List<Pt> monthlySeries() {
        // Starting on the first of the month keeps minusMonths on a valid day.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        List<Pt> out = new ArrayList<>();
        for (int i = 11; i >= 0; i--) {
            LocalDate m = month.minusMonths(i);
            // The month is zero-padded so the prefix matches the year-month start of an ISO date
            // key, such as the year followed by -03 for March; each month scans the whole map.
            String prefix = m.getYear() + "-" + (m.getMonthValue() < 10 ? "0" : "") + m.getMonthValue();
            long sum = 0;
            for (Map.Entry<String, long[]> e : daily.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    sum += e.getValue()[0];
                }
            }
            out.add(new Pt(m.format(MONTH_LABEL), sum));
        }
        return out;
    }

    private static String oneLine(String s, int max) {
        // Newlines become " | " so the text stays on one line before wrapping, and anything past
        // max characters is cut and ends with an ellipsis.
        String one = s.replace("\n", " | ").strip();
        return one.length() > max ? one.substring(0, max) + "…" : one;
    }

    private static String ms(double v) {
        // The value is rounded first and shown in seconds from 1000 up: 950 gives 950ms, 1234
        // gives 1.2s, and 999.6 rounds to 1000 and gives 1.0s.
        long ms = Math.round(v);
        return ms >= 1000 ? String.format(Locale.ROOT, "%.1fs", ms / 1000.0) : ms + "ms";
    }

    // ---- Interaction ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Footer buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        double mx = event.x();
        double my = event.y();
        // Clicks outside the scroll view are ignored, including clicks on rows clipped out of
        // sight.
        if (mx < left() || mx >= left() + innerWidth() || my < viewTop() || my >= viewBottom()) {
            return false;
        }
        // Converts the screen y into the content space used by recordRows, relying on the offsets
        // from the last draw.
        double contentY = my - viewTop() + scroll;
        for (int[] row : recordRows) {
            if (contentY >= row[0] && contentY < row[0] + RECORD_H) {
                // Clicking the expanded row again collapses it, and clicking another row moves the
                // expansion there.
                expandedIdx = expandedIdx == row[1] ? -1 : row[1];
                return true;
            }
        }
        return false;
    }

    private void clampScroll() {
        int view = viewBottom() - viewTop();
        // Keeps scroll between 0 and contentHeight minus the view height, or at 0 when everything
        // fits.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
        // Scrolls 30 pixels per wheel step; a positive yAmount moves toward the top.
        scroll -= yAmount * 30;
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = InputConstants.getKey(event).getValue();
        // Paging leaves 20 pixels of overlap so the last lines stay in view.
        int page = viewBottom() - viewTop() - 20;
        if (key == 266) {          // page up
            scroll -= page;
        } else if (key == 267) {   // page down
            scroll += page;
        } else if (key == 268) {   // home
            scroll = 0;
        } else if (key == 269) {   // end
            // clampScroll pulls this down to the true bottom.
            scroll = Double.MAX_VALUE;
        } else {
            return super.keyPressed(event);
        }
        clampScroll();
        return true;
    }
}
