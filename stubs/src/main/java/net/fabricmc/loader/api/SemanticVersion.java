// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api;

/**
 * A semantic version: dot-separated numbers with an optional pre-release after '-'. A version
 * with a pre-release sorts before the same version without one (26.2-alpha &lt; 26.2).
 */
public final class SemanticVersion implements Version {
    private final String text;
    private final int[] numbers;
    private final String[] pre;

    private SemanticVersion(String text, int[] numbers, String[] pre) {
        this.text = text;
        this.numbers = numbers;
        this.pre = pre;
    }

    public static SemanticVersion parse(String s) throws VersionParsingException {
        if (s == null || s.isBlank()) throw new VersionParsingException("empty version");
        String core = s.split("\\+", 2)[0];
        int dash = core.indexOf('-');
        String[] parts = (dash < 0 ? core : core.substring(0, dash)).split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) numbers[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            throw new VersionParsingException("not a semantic version: " + s);
        }
        String[] pre = dash < 0 ? new String[0] : core.substring(dash + 1).split("\\.");
        return new SemanticVersion(s, numbers, pre);
    }

    static SemanticVersion parseOrThrow(String s) {
        try {
            return parse(s);
        } catch (VersionParsingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version o) {
        // Only another SemanticVersion is accepted, and any other Version throws
        // ClassCastException here, while Fabric Loader compares their friendly strings instead.
        SemanticVersion other = (SemanticVersion) o;
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int c = Integer.compare(i < numbers.length ? numbers[i] : 0, i < other.numbers.length ? other.numbers[i] : 0);
            if (c != 0) return c;
        }
        if (pre.length == 0 || other.pre.length == 0) return Integer.compare(other.pre.length, pre.length);
        for (int i = 0; i < Math.min(pre.length, other.pre.length); i++) {
            boolean n1 = pre[i].matches("\\d+"), n2 = other.pre[i].matches("\\d+");
            int c = n1 && n2 ? Long.compare(Long.parseLong(pre[i]), Long.parseLong(other.pre[i]))
                    : n1 != n2 ? (n1 ? -1 : 1) : pre[i].compareTo(other.pre[i]);
            if (c != 0) return c;
        }
        return Integer.compare(pre.length, other.pre.length);
    }
}
