/*
 * Renders a scrolling page of solve statistics and round history. Each time build runs, it reads
 * totals, the recent records and a per-day snapshot from StatsManager, and drawExtra draws tiles,
 * three bar charts and the record list from those values every frame. Drawing and input share
 * state: drawExtra stores each row's content offset in recordRows and the total contentHeight.
 * mouseClicked uses those offsets to map a click back to a record, and clampScroll uses
 * contentHeight to bound the scroll offset. Clicking a row toggles expandedIdx, and the next frame
 * draws that record's detail lines beneath it.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_3.stats.StatsManager;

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
 * Solve statistics and round history. The whole body (overview tiles, charts and the
 * record list) shares one scroll offset; records expand to show the question, the
 * answer and the per-step timings.
 */
public final class StatsScreen extends ThemedScreen {

    /**
     * The labels are pinned to English so chart and timestamp text does not follow the system
     * locale.
     */
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("EEE", java.util.Locale.ENGLISH);
    private static final DateTimeFormatter WEEK_LABEL = DateTimeFormatter.ofPattern("d MMM", java.util.Locale.ENGLISH);
    private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMM", java.util.Locale.ENGLISH);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM HH:mm", java.util.Locale.ENGLISH);
    /**
     * Record timestamps convert through the system default zone, and the charts also bucket by the
     * default-zone LocalDate.now().
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final int LINE = 10;
    private static final int TILE_H = 30;
    private static final int CHART_H = 64;
    /**
     * The record row height is used both for drawing and for the click hit test in mouseClicked,
     * so the two always agree.
     */
    private static final int RECORD_H = 14;

    /**
     * One chart bar: its axis label and its count.
     */
    private record Pt(String label, long count) {}

    /**
     * Indices as read here: 0 is solves, 1 is rounds, 2 is errors.
     */
    private long[] totals;
    private List<StatsManager.SolveRecord> recent;
    /**
     * Keyed by ISO date text, because solvesOn looks days up by LocalDate.toString and
     * monthlySeries matches year-month prefixes; element 0 of each value is the day's solve count.
     */
    private LinkedHashMap<String, long[]> daily;

    // scrolled content
    private double scroll = 0;
    /**
     * Set at the end of each drawExtra. Before the first frame it is 0, so clampScroll pins scroll
     * to 0.
     */
    private int contentHeight = 0;
    /**
     * An index into recent, or -1 when nothing is expanded. It is reset when stats are cleared,
     * because the indices would otherwise point at stale rows.
     */
    private int expandedIdx = -1;
    /** Each record row: {offsetWithinContent, recordIndex}. Rebuilt every frame. */
    private final List<int[]> recordRows = new ArrayList<>();

    public StatsScreen(Screen parent) {
        super("Stats & history", parent);
    }

    @Override protected int preferredWidth() { return 460; }

    @Override protected String subtitle() {
        return "Click a round to see its question, answer and timings.";
    }

    @Override
    protected void build() {
        totals = StatsManager.totals();
        recent = StatsManager.recentNewestFirst();
        daily = StatsManager.dailySnapshot();

        addRenderableWidget(Ui.button(left(), footerY(), 110,
                "Clear all stats", FlatButton.Kind.DANGER,
                "Wipes every recorded solve, the charts and all-time counters.", () -> {
                    // The data is wiped first and the view state is reset; rebuildWidgets then
                    // runs build again, which reloads the now-empty data.
                    StatsManager.clearAll();
                    scroll = 0;
                    expandedIdx = -1;
                    rebuildWidgets();
                }));
        addDone();
    }

    private int viewTop() { return top() - 3; }
    private int viewBottom() { return bottom() + 2; }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        int x = left(), w = innerWidth();
        int top = viewTop();
        // Clips the scrolled body to the panel interior so rows scrolled past either edge are
        // hidden. It is paired with endScissor once the content is drawn.
        c.scissor(px + 1, top - 2, px + pw - 1, viewBottom());
        int y = top - (int) scroll;
        // start is the content origin. Row offsets are stored as y - start, so they do not depend
        // on the current scroll.
        int start = y;

        // overview tiles
        long rounds = Math.max(1, totals[1]);
        String[][] tiles = {
                {"Solves", String.valueOf(totals[0])},
                {"Rounds", String.valueOf(totals[1])},
                {"Solve rate", Math.round(totals[0] * 100.0 / rounds) + "%"},
                {"Errors", String.valueOf(totals[2])}
        };
        // Four tiles with three 6px gaps between them; for example, w = 436 gives (436 - 18) / 4 =
        // 104px per tile.
        int tw = (w - 18) / 4;
        for (int i = 0; i < tiles.length; i++) {
            int tx = x + i * (tw + 6);
            Theme.box(c, tx, y, tw, TILE_H, Theme.INSET, Theme.DIVIDER);
            c.text(tiles[i][0], tx + 6, y + 5, Theme.TEXT_MUTED);
            // Solves are highlighted, and Errors turns red only when the count is above zero.
            int color = i == 0 ? Theme.ACCENT : (i == 3 && totals[2] > 0 ? Theme.DANGER : Theme.TEXT);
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

        // charts
        y = chart(c, "Last 7 days", dailySeries(), x, y, w);
        y = chart(c, "Last 8 weeks", weeklySeries(), x, y, w);
        y = chart(c, "Last 12 months", monthlySeries(), x, y, w);

        // round history
        Theme.section(c, "Recent rounds", x, y, w);
        y += LINE + 4;
        // Rebuilt every frame so click hit tests always match the layout that was last drawn.
        recordRows.clear();
        if (recent.isEmpty()) {
            c.text("No rounds yet. They appear here after the first detected chat game.",
                    x, y, Theme.TEXT_MUTED);
            y += LINE;
        } else {
            for (int i = 0; i < recent.size(); i++) {
                StatsManager.SolveRecord r = recent.get(i);
                recordRows.add(new int[]{y - start, i});
                // The extra view-bounds check keeps rows that are clipped out of sight from
                // showing a hover highlight.
                boolean hover = mouseX >= x && mouseX < x + w
                        && mouseY >= y && mouseY < y + RECORD_H
                        && mouseY >= top && mouseY < viewBottom();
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
                        // Values wrap at w - 70 because the value column starts 70px in.
                        for (String line : Ui.wrap(c.font(), d[1], w - 70)) {
                            c.text(d[0], x + 12, y, Theme.TEXT_MUTED);
                            // d[2] holds the colour as unsigned hex. parseUnsignedInt restores
                            // colours whose alpha sets the sign bit: "ffe4e6e9" would overflow
                            // parseInt but maps back to the same int here.
                            c.text(line, x + 70, y, Integer.parseUnsignedInt(d[2], 16));
                            // The label is blanked after the first wrapped line, so it prints only
                            // once per entry.
                            d[0] = "";
                            y += LINE;
                        }
                    }
                    y += 4;
                }
            }
        }

        // Includes any expanded details, so clampScroll and the scrollbar account for them.
        contentHeight = y - start;
        c.endScissor();

        int view = viewBottom() - top;
        if (contentHeight > view) {
            // The thumb height scales as view² / content, with a 12px minimum. For view 200 and
            // content 400 the thumb is 100px; at scroll 100 of a possible 200 it sits 50px below
            // the top.
            int barH = Math.max(12, view * view / contentHeight);
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + w + 4, barY, x + w + 6, barY + barH, Theme.TEXT_MUTED);
        }
    }

    /** A bar chart: one bar per series point with its count above and label below. */
    private int chart(Canvas c, String title, List<Pt> series, int x, int y, int w) {
        Theme.section(c, title, x, y, w);
        y += LINE + 4;
        // Starting at 1 keeps the division below safe when every count is zero.
        long max = 1;
        for (Pt p : series) max = Math.max(max, p.count());
        int barArea = 40;
        // The series passed here always has 7, 8 or 12 points, so the divisor is never zero.
        int slot = w / series.size();
        // Bar width is clamped between 3 and 22px: a 436px chart with 7 points has 62px slots,
        // which clamps to 22.
        int barW = Math.max(3, Math.min(22, slot - 6));
        c.fill(x, y + 10 + barArea, x + w, y + 11 + barArea, Theme.DIVIDER);
        for (int i = 0; i < series.size(); i++) {
            Pt p = series.get(i);
            int cx = x + i * slot + slot / 2;
            // Any nonzero count gets at least 2px. With max 10, a count of 1 gives round(40 * 0.1)
            // = 4px, and a count of 0 draws no bar.
            int h = p.count() == 0 ? 0 : Math.max(2, (int) Math.round(barArea * (double) p.count() / max));
            int base = y + 10 + barArea;
            if (h > 0) {
                c.fill(cx - barW / 2, base - h, cx - barW / 2 + barW, base, Theme.ACCENT);
                Theme.centered(c, String.valueOf(p.count()), cx, base - h - 9, Theme.TEXT_DIM);
            }
            // A label is skipped when it is wider than its slot, which keeps neighbouring labels
            // from overlapping.
            if (c.font().width(p.label()) <= slot - 2) {
                Theme.centered(c, p.label(), cx, base + 4, Theme.TEXT_MUTED);
            }
        }
        // The chart takes a fixed height below its heading regardless of the bar values.
        return y + CHART_H + 8;
    }

    private void drawRecord(Canvas c, StatsManager.SolveRecord r, int x, int y, int w) {
        // r.at is epoch milliseconds.
        String time = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(r.at), ZONE));
        c.text(time, x + 2, y, Theme.TEXT_MUTED);
        int outcomeColor = switch (r.outcome) {
            case "ANSWERED" -> Theme.ACCENT;
            case "ERROR" -> Theme.DANGER;
            default -> Theme.TEXT_DIM;
        };
        // The duration is appended only when totalMs is positive.
        String right = outcome(r.outcome) + (r.totalMs > 0 ? "  " + ms(r.totalMs) : "");
        Theme.right(c, right, x + w - 2, y, outcomeColor);
        String what = r.server + (r.gameType == null || r.gameType.isBlank()
                ? "" : "  ·  " + r.gameType);
        // The server text starts after the timestamp column and is trimmed by the width of the
        // right-hand text plus a 10px gap, so the two never collide.
        int mid = x + 74;
        c.text(Theme.trim(c.font(), what, x + w - mid - c.font().width(right) - 10),
                mid, y, Theme.TEXT);
    }

    private static String outcome(String o) {
        return switch (o) {
            case "ANSWERED" -> "Answered";
            case "NOT_GAME" -> "Not a game";
            case "ERROR" -> "Error";
            case "STALE" -> "Too late";
            // Unknown outcomes keep their first character and lowercase the rest, with underscores
            // as spaces: "TIMED_OUT" becomes "Timed out".
            default -> o.charAt(0) + o.substring(1).toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        };
    }

    /**
     * Builds {label, text, colour hex} rows in display order: question, answer, steps, the total
     * (always present), error and the AI response. Blank optional fields are left out.
     */
    private static List<String[]> detailLines(StatsManager.SolveRecord r) {
        List<String[]> out = new ArrayList<>();
        if (r.question != null && !r.question.isBlank()) {
            out.add(new String[]{"Question", oneLine(r.question, 300), hex(Theme.TEXT)});
        }
        if (r.answer != null && !r.answer.isBlank()) {
            out.add(new String[]{"Answer", r.answer, hex(Theme.ACCENT)});
        }
        if (r.steps != null && !r.steps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (var e : r.steps.entrySet()) {
                // Steps with a null or negative duration are skipped, and the separator goes only
                // between kept steps.
                if (e.getValue() == null || e.getValue() < 0) continue;
                if (!sb.isEmpty()) sb.append("  ·  ");
                sb.append(e.getKey()).append(' ').append(ms(e.getValue()));
            }
            if (!sb.isEmpty()) out.add(new String[]{"Steps", sb.toString(), hex(Theme.TEXT_DIM)});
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

    private static String hex(int argb) { return Integer.toHexString(argb); }

    private String avgLine() {
        // The average covers only the loaded recent records, not all-time data. Answers of 1200ms
        // and 800ms give 1000, shown as "1.0s".
        double avg = recent.stream()
                .filter(r -> "ANSWERED".equals(r.outcome))
                .mapToLong(r -> r.totalMs)
                .average().orElse(0);
        return avg <= 0 ? "No answered rounds timed yet."
                : "Average answered round: " + ms(avg) + " from detection to typed answer";
    }

    private String topServers() {
        Map<String, Long> per = new LinkedHashMap<>();
        for (StatsManager.SolveRecord r : recent) {
            // The insertion-ordered map plus a stable sort means servers with tied counts keep
            // their first-seen order from the newest-first list.
            if ("ANSWERED".equals(r.outcome)) per.merge(r.server, 1L, Long::sum);
        }
        if (per.isEmpty()) return "";
        List<Map.Entry<String, Long>> top = new ArrayList<>(per.entrySet());
        top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("Top servers: ");
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(top.get(i).getKey()).append(" (").append(top.get(i).getValue()).append(')');
        }
        return sb.toString();
    }

    private long solvesOn(String day) {
        long[] v = daily.get(day);
        // Days with no entry count as zero solves.
        return v == null ? 0 : v[0];
    }

    private List<Pt> dailySeries() {
        LocalDate today = LocalDate.now();
        List<Pt> out = new ArrayList<>();
        // Points run oldest first, so today is the rightmost bar.
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            out.add(new Pt(d.format(DAY_LABEL), solvesOn(d.toString())));
        }
        return out;
    }

    private List<Pt> weeklySeries() {
        // Moves to the Monday of the current week; the current, possibly partial, week becomes the
        // last bar.
        LocalDate weekStart = LocalDate.now().with(DayOfWeek.MONDAY);
        List<Pt> out = new ArrayList<>();
        for (int i = 7; i >= 0; i--) {
            LocalDate ws = weekStart.minusWeeks(i);
            long sum = 0;
            for (int j = 0; j < 7; j++) sum += solvesOn(ws.plusDays(j).toString());
            out.add(new Pt(ws.format(WEEK_LABEL), sum));
        }
        return out;
    }

    private List<Pt> monthlySeries() {
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        List<Pt> out = new ArrayList<>();
        for (int i = 11; i >= 0; i--) {
            LocalDate m = month.minusMonths(i);
            // The month is zero-padded to match the ISO day keys, so month 3 becomes "-03".
            String prefix = m.getYear() + "-" + (m.getMonthValue() < 10 ? "0" : "") + m.getMonthValue();
            long sum = 0;
            // Each month scans the whole daily map, so there are twelve passes per call.
            for (var e : daily.entrySet()) if (e.getKey().startsWith(prefix)) sum += e.getValue()[0];
            out.add(new Pt(m.format(MONTH_LABEL), sum));
        }
        return out;
    }

    private static String oneLine(String s, int max) {
        String one = s.replace("\n", " | ").strip();
        // Truncation counts chars, and the ellipsis is added only when the text was cut.
        return one.length() > max ? one.substring(0, max) + "…" : one;
    }

    private static String ms(double v) {
        long ms = Math.round(v);
        // For example, 950 gives "950ms" and 1234 gives "1.2s"; 999.6 rounds to 1000 and so shows
        // "1.0s".
        return ms >= 1000 ? String.format(java.util.Locale.ROOT, "%.1fs", ms / 1000.0) : ms + "ms";
    }

    // ---- interaction: row clicks + scrolling ----------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the footer buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        double mx = event.x(), my = event.y();
        if (mx < left() || mx >= left() + innerWidth()
                || my < viewTop() || my >= viewBottom()) return false;
        // Converts the screen y into a content offset, the same coordinate as recordRows: with
        // viewTop 50 and scroll 40, a click at y 60 lands at 50.
        double cy = my - viewTop() + scroll;
        for (int[] row : recordRows) {
            if (cy >= row[0] && cy < row[0] + RECORD_H) {
                // Clicking the expanded row again collapses it; clicking any other row switches
                // the expansion to that row.
                expandedIdx = (expandedIdx == row[1]) ? -1 : row[1];
                return true;
            }
        }
        return false;
    }

    private void clampScroll() {
        int view = viewBottom() - viewTop();
        // Keeps scroll between 0 and the overflow height, which is 0 when the content fits in the
        // view.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
        // Each wheel notch moves 30px; a positive yAmount scrolls toward the top.
        scroll -= yAmount * 30;
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = InputConstants.getKey(event).getValue();
        // A page is 20px shorter than the view, so a little context stays visible after paging.
        int page = viewBottom() - viewTop() - 20;
        // K: page up, N: page down, J: top, M: bottom
        if (key == 75) scroll -= page;
        else if (key == 78) scroll += page;
        else if (key == 74) scroll = 0;
        else if (key == 77) scroll = Double.MAX_VALUE;
        else return super.keyPressed(event);
        // Also turns the MAX_VALUE used for jumping to the bottom into the real bottom offset.
        clampScroll();
        return true;
    }
}
