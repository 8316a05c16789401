// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit;

public final class Color {

    public static final Color RED = new Color(0xFF0000);
    public static final Color LIME = new Color(0x00FF00);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
