/*
 * Renders a scrollable statistics panel from the totals, recent rounds and per-day map fetched
 * from StatsManager in build(): four total tiles, an average line and a top-server line, three bar
 * charts of daily solve counts, and a list of recent rounds. Each draw lays everything out at a y
 * shifted by scroll, then stores the content height and the content-relative y of each round row.
 * The click, wheel and key handlers read those stored values. A click maps screen y back to
 * content y to toggle expandedIdx, and scrolling is clamped against the height measured by the
 * last draw.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.stats.StatsManager;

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

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/** History dashboard: headline tiles, charts, and an expandable per-round timeline
 *  (every detected game's timing, outcome and details). Click-to-expand rows keep
 *  the long question/response text inside the panel instead of word-wrapping across the screen. */
public final class StatsScreen extends ThemedScreen {

    // Buckets are labelled in the player's own zone.
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);
    private static final DateTimeFormatter WEEK_LABEL = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH);
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final int LINE = 10;
    private static final int TILE_H = 30;
    private static final int CHART_H = 64;
    /**
     * RECORD_H is both the drawn height of a round's header row and the height of its click
     * target.
     */
    private static final int RECORD_H = 14;

    /**
     * One chart bar: the label drawn under it and the count that sets its height.
     */
    private record Pt(String label, long count) {}

    /**
     * Pixels scrolled down from the top of the content; clampScroll keeps it between 0 and
     * contentHeight minus the view height.
     */
    private double scroll;
    /**
     * Written at the end of each drawExtra, so the handlers work with the height from the previous
     * frame; before any draw it is 0, and clamping then pins scroll to 0.
     */
    private int contentHeight;
    /**
     * Index into recent of the one open round, or -1 when none is open.
     */
    private int expandedIdx = -1;
    /**
     * Read by the tiles as index 0 solves, 1 rounds, 2 errors.
     */
    private long[] totals;
    private List<StatsManager.SolveRecord> recent;
    /**
     * Keyed by ISO date strings in the LocalDate.toString form; solvesOn and monthlySeries read
     * index 0 of each value as solves.
     */
    private LinkedHashMap<String, long[]> daily;
    /** (yInContent, recordIndex) hit boxes refreshed each draw, for click-to-expand. */
    private final List<int[]> recordRows = new ArrayList<>();

    public StatsScreen(class_437 parent) {
        super("Stats & history", parent);
    }

    @Override protected int preferredWidth() {
        return 460;
    }

    @Override protected String subtitle() {
        return "Click a round to see its question, answer and timings.";
    }

    @Override
    protected void build() {
        // Fetched once per build, so every frame draws the same snapshot.
        totals = StatsManager.totals();
        recent = StatsManager.recentNewestFirst();
        daily = StatsManager.dailySnapshot();
        method_37063(Ui.button(left(), footerY(), 110, "Clear all stats", FlatButton.Kind.DANGER,
                "Wipes every recorded solve, the charts and all-time counters.", () -> {
            StatsManager.clearAll();
            // Both are reset because an old scroll offset or open index would refer to rows of the
            // list that was just wiped.
            scroll = 0;
            expandedIdx = -1;
            method_41843();
        }));
        addDone();
    }

    // Scroll viewport bounds.
    private int viewTop() {
        // The scissor, the hover test, the click test and clampScroll all use these same bounds,
        // so what can be clicked matches what is visible.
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
        c.scissor(px + 1, top - 2, px + pw - 1, viewBottom());
        // Content starts scroll pixels above the view; start keeps that origin, so y - start is a
        // scroll-independent content coordinate.
        int y = top - (int) scroll;
        int start = y;

        // Flooring at 1 prevents division by zero: with 7 solves of 10 rounds the tile shows 70%,
        // and with 0 rounds it shows 0%.
        long rounds = Math.max(1, totals[1]);
        String[][] tiles = {
                {"Solves", String.valueOf(totals[0])},
                {"Rounds", String.valueOf(totals[1])},
                {"Solve rate", Math.round(totals[0] * 100.0 / rounds) + "%"},
                {"Errors", String.valueOf(totals[2])}
        };
        // Four tiles plus three 6px gaps fill w. For example, w = 418 gives tw = 100, and 4·100 +
        // 3·6 = 418.
        int tw = (w - 18) / 4;
        for (int i = 0; i < tiles.length; i++) {
            int tx = x + i * (tw + 6);
            Theme.box(c, tx, y, tw, TILE_H, 0xFF0D0F11, 0xFF23272C);
            c.text(tiles[i][0], tx + 6, y + 5, 0xFF6B7179);
            // Solves use the accent colour, and Errors turns red only when the count is non-zero.
            int color = i == 0 ? 0xFF5B8DEF : (i == 3 && totals[2] > 0 ? 0xFFE0706A : 0xFFE4E6E9);
            c.text(tiles[i][1], tx + 6, y + 17, color);
        }
        y += TILE_H + 8;
        c.text(avgLine(), x, y, 0xFFA0A6AD);
        y += LINE + 2;
        String top3 = topServers();
        // The server line and its spacing appear only when at least one answered round exists.
        if (!top3.isEmpty()) {
            c.text(Theme.trim(c.font(), top3, w), x, y, 0xFFA0A6AD);
            y += LINE + 2;
        }
        y += 8;

        y = chart(c, "Last 7 days", dailySeries(), x, y, w);
        y = chart(c, "Last 8 weeks", weeklySeries(), x, y, w);
        y = chart(c, "Last 12 months", monthlySeries(), x, y, w);

        Theme.section(c, "Recent rounds", x, y, w);
        y += LINE + 4;
        // Hit boxes are rebuilt every frame because an expanded row pushes every later row down.
        recordRows.clear();
        if (recent.isEmpty()) {
            c.text("No rounds yet. They appear here after the first detected chat game.", x, y, 0xFF6B7179);
            y += LINE;
        }
        for (int i = 0; i < recent.size(); i++) {
            StatsManager.SolveRecord r = recent.get(i);
            recordRows.add(new int[]{y - start, i});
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
                    // Values wrap at w - 70 because the value column starts 70px in from the label
                    // column.
                    for (String line : Ui.wrap(c.font(), d[1], w - 70)) {
                        c.text(d[0], x + 12, y, 0xFF6B7179);
                        // The colour travels as an unsigned hex string such as ffe4e6e9. That
                        // string is too large for Integer.parseInt, so it is parsed as a long and
                        // narrowed back to the ARGB int.
                        c.text(line, x + 70, y, (int) Long.parseUnsignedLong(d[2], 16));
                        // Blanking the label after the first wrapped line prints it only once per
                        // detail. The array is rebuilt by detailLines on every draw, so nothing
                        // persists.
                        d[0] = "";
                        y += LINE;
                    }
                }
                y += 4;
            }
        }
        contentHeight = y - start;
        c.endScissor();

        int view = viewBottom() - top;
        if (contentHeight > view) {
            // The thumb is sized in proportion to the visible share: view 200 and content 800 give
            // barH 50. At scroll 300 of a possible 600, it sits 75px below the view top.
            int barH = Math.max(12, view * view / contentHeight);
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + w + 4, barY, x + w + 6, barY + barH, 0xFF6B7179);
        }
    }

    private int chart(Canvas c, String title, List<Pt> series, int x, int y, int w) {
        Theme.section(c, title, x, y, w);
        y += LINE + 4;
        // Starting at 1 keeps the division safe when every count is zero.
        long max = 1;
        for (Pt p : series) {
            max = Math.max(max, p.count());
        }
        int barArea = CHART_H - 24;
        // The callers pass 7, 8 or 12 points, so slot is never a division by zero.
        int slot = w / series.size();
        int barW = Math.max(3, Math.min(22, slot - 6));
        c.fill(x, y + 10 + barArea, x + w, y + 11 + barArea, 0xFF23272C);
        for (int i = 0; i < series.size(); i++) {
            Pt p = series.get(i);
            int cx = x + i * slot + slot / 2;
            // barArea is 40. A count of 5 against a max of 20 gives 10px. A count of 1 against 100
            // rounds to 0, so it is raised to 2 to stay visible, while a true zero draws nothing.
            int h = p.count() == 0 ? 0 : Math.max(2, (int) Math.round((double) barArea * p.count() / max));
            int base = y + 10 + barArea;
            if (h > 0) {
                c.fill(cx - barW / 2, base - h, cx - barW / 2 + barW, base, 0xFF5B8DEF);
                Theme.centered(c, String.valueOf(p.count()), cx, base - h - 9, 0xFFA0A6AD);
            }
            // A label is skipped when it is wider than its slot, so narrow slots never overlap.
            if (c.font().method_1727(p.label()) <= slot - 2) {
                Theme.centered(c, p.label(), cx, base + 4, 0xFF6B7179);
            }
        }
        // Returns the y where the next section starts.
        return y + CHART_H + 8;
    }

    private void drawRecord(Canvas c, StatsManager.SolveRecord r, int x, int y, int w) {
        String time = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(r.at), ZONE));
        c.text(time, x + 2, y, 0xFF6B7179);
        int outcomeColor = switch (r.outcome) {
            case "ANSWERED" -> 0xFF5B8DEF;
            case "ERROR" -> 0xFFE0706A;
            default -> 0xFFA0A6AD;
        };
        // A total of 0ms leaves the time off and shows only the outcome.
        String right = outcome(r.outcome) + (r.totalMs > 0 ? "  " + ms(r.totalMs) : "");
        Theme.right(c, right, x + w - 2, y, outcomeColor);
        String what = r.server + (r.gameType == null || r.gameType.isBlank() ? "" : "  ·  " + r.gameType);
        int mid = x + 74;
        // The server/game text runs from a fixed 74px time column up to 10px before the
        // right-aligned outcome, and is truncated to fit.
        c.text(Theme.trim(c.font(), what, x + w - mid - c.font().method_1727(right) - 10), mid, y, 0xFFE4E6E9);
    }

    private static String outcome(String o) {
        return switch (o) {
            case "ANSWERED" -> "Answered";
            case "NOT_GAME" -> "Not a game";
            case "ERROR" -> "Error";
            case "STALE" -> "Too late";
            // Unknown outcomes are title-cased with underscores turned into spaces, so TIMED_OUT
            // becomes "Timed out".
            default -> o.charAt(0) + o.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /** The expanded body: label, value, ARGB hex colour. */
    private static List<String[]> detailLines(StatsManager.SolveRecord r) {
        List<String[]> out = new ArrayList<>();
        if (r.question != null && !r.question.isBlank()) {
            out.add(new String[]{"Question", oneLine(r.question, 300), hex(0xFFE4E6E9)});
        }
        if (r.answer != null && !r.answer.isBlank()) {
            out.add(new String[]{"Answer", r.answer, hex(0xFF5B8DEF)});
        }
        // Null or negative step timings are skipped. If every step is skipped, the Steps line is
        // omitted entirely rather than shown empty.
        if (r.steps != null && !r.steps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> e : r.steps.entrySet()) {
                if (e.getValue() == null || e.getValue() < 0) continue;
                if (!sb.isEmpty()) sb.append("  ·  ");
                sb.append(e.getKey()).append(' ').append(ms(e.getValue()));
            }
            if (!sb.isEmpty()) {
                out.add(new String[]{"Steps", sb.toString(), hex(0xFFA0A6AD)});
            }
        }
        // Total is always listed, even when the other details are absent.
        out.add(new String[]{"Total", ms(r.totalMs), hex(0xFFA0A6AD)});
        if (r.error != null && !r.error.isBlank()) {
            out.add(new String[]{"Error", r.error, hex(0xFFE0706A)});
        }
        if (r.response != null && !r.response.isBlank()) {
            out.add(new String[]{"AI said", oneLine(r.response, 200), hex(0xFF6B7179)});
        }
        return out;
    }

    private static String hex(int argb) {
        return Integer.toHexString(argb);
    }

    private String avgLine() {
        // Averages only answered rounds in the recent list. With none, the average defaults to 0
        // and the placeholder message is shown.
        double avg = recent.stream().filter(r -> "ANSWERED".equals(r.outcome))
                .mapToLong(r -> r.totalMs).average().orElse(0);
        return avg <= 0 ? "No answered rounds timed yet."
                : "Average answered round: " + ms(avg) + " from detection to typed answer";
    }

    private String topServers() {
        Map<String, Long> per = new LinkedHashMap<>();
        for (StatsManager.SolveRecord r : recent) {
            if ("ANSWERED".equals(r.outcome)) {
                per.merge(r.server, 1L, Long::sum);
            }
        }
        if (per.isEmpty()) return "";
        List<Map.Entry<String, Long>> top = new ArrayList<>(per.entrySet());
        // List.sort is stable and recent is newest-first, so servers with tied counts keep the
        // order in which they were first seen.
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
        return v == null ? 0 : v[0];    // index 0 = solves
    }

    private List<Pt> dailySeries() {
        // Oldest first: six days ago through today, labelled by weekday.
        LocalDate today = LocalDate.now();
        List<Pt> out = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            out.add(new Pt(d.format(DAY_LABEL), solvesOn(d.toString())));
        }
        return out;
    }

    private List<Pt> weeklySeries() {
        // Moves to the Monday of the current week. The loop then covers the current week and the
        // seven before it, summing seven days each.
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
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        List<Pt> out = new ArrayList<>();
        for (int i = 11; i >= 0; i--) {
            LocalDate m = month.minusMonths(i);
            // Zero-pads the month, so month 3 yields -03 and the prefix matches the year-month
            // part of the ISO keys.
            String prefix = m.getYear() + "-" + (m.getMonthValue() < 10 ? "0" : "") + m.getMonthValue();
            long sum = 0;
            // Each of the 12 months scans the whole daily map.
            for (Map.Entry<String, long[]> e : daily.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    sum += e.getValue()[0];
                }
            }
            out.add(new Pt(m.format(MONTH_LABEL), sum));
        }
        return out;
    }

    /** Flattens a multi-line detail onto one row and caps its length. */
    private static String oneLine(String s, int max) {
        // For example, "a\nb" becomes "a | b". The cap counts characters, and the ellipsis is
        // appended after the cut.
        String one = s.replace("\n", " | ").strip();
        return one.length() > max ? one.substring(0, max) + "…" : one;
    }

    private static String ms(double v) {
        long ms = Math.round(v);
        // 999 gives "999ms" and 1234 gives "1.2s". Rounding comes first, so 999.6 becomes 1000 and
        // shows as "1.0s".
        return ms >= 1000 ? String.format(Locale.ROOT, "%.1fs", ms / 1000.0) : ms + "ms";
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The inherited widgets, such as the footer buttons, get the click before the list does.
        if (super.method_25402(event, doubleClick)) {
            return true;
        }
        double mx = event.comp_4798();
        double my = event.comp_4799();
        // A click outside the list viewport must not toggle whatever row happens to be under
        // that scissored-out y position.
        if (mx < left() || mx >= left() + innerWidth()
                || my < viewTop() || my >= viewBottom()) {
            return false;
        }
        // This reverses the draw mapping: the view top plus scroll is content y 0, the same origin
        // as the stored row positions.
        double contentY = my - viewTop() + scroll;
        for (int[] row : recordRows) {
            // Only the header band of a row toggles it. Clicks on expanded detail lines match no
            // row and return false.
            if (contentY >= row[0] && contentY < row[0] + RECORD_H) {
                // Clicking the open row closes it, and clicking any other row opens that one
                // instead.
                expandedIdx = expandedIdx == row[1] ? -1 : row[1];
                return true;
            }
        }
        return false;
    }

    private void clampScroll() {
        int view = viewBottom() - viewTop();
        // The upper bound is floored at 0, so content shorter than the view never scrolls.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double xAmount, double yAmount) {
        // Moves 30px per unit of wheel delta; a positive yAmount scrolls toward the top.
        scroll -= yAmount * 30;
        clampScroll();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = class_3675.method_15985(event).method_1444();
        // A page is the view height less 20px, so consecutive pages overlap slightly.
        int page = viewBottom() - viewTop() - 20;
        if (key == 266) {
            scroll -= page;
        } else if (key == 267) {
            scroll += page;
        } else if (key == 268) {
            scroll = 0;
        } else if (key == 269) {
            // An oversized value that clampScroll reduces to the last scrollable position.
            scroll = Double.MAX_VALUE;
        } else {
            // Every other key goes to the superclass unchanged.
            return super.method_25404(event);
        }
        clampScroll();
        return true;
    }
}
