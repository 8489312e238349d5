/*
 * Holds a tab bar's state in static fields. setup must run first: it fixes the first tab, the
 * titles, the icons and the width. handleKey then moves the selection within those bounds, and
 * draw paints the panel and every tab from firstTab on, marking the selected one.
 */
import javax.microedition.lcdui.Graphics;

// The tab bar of the items screen: one tab a category, the list below it starts at y 32.
public final class ShopMenu {
    public static byte category;
    private static byte firstTab;
    private static String[] tabTitles;
    private static int[] tabIcons;
    private static int tabWidth;

    public static void setup(int first, String[] titles, int[] icons, int width) {
        firstTab = (byte) first;
        // The selection starts on the first shown tab, because tabs before firstTab are never
        // drawn or reachable.
        category = (byte) first;
        tabTitles = titles;
        tabIcons = icons;
        tabWidth = width;
    }

    // left (2) and right (5) move over the tabs; true when the tab changed
    public static boolean handleKey(int action) {
        if (action == 2 && category > firstTab) {
            category--;
            return true;
        }
        // The upper bound comes from tabTitles, so tabIcons needs at least as many entries; with
        // first 1 and four titles, category stays within 1 to 3.
        if (action == 5 && category < tabTitles.length - 1) {
            category++;
            return true;
        }
        return false;
    }

    public static void draw(Graphics g, boolean clear) {
        RpgCanvas.drawPanel(g, 0, 0, RpgCanvas.panelWidth, RpgCanvas.panelHeight, clear);
        for (int i = firstTab; i < tabTitles.length; i++) {
            // Each tab sits (i - firstTab) widths right of a 6-pixel margin; with first 1 and
            // width 40, tab 3 starts at 6 + 2 * 40 = 86.
            int x = 6 + (i - firstTab) * tabWidth;
            if (i == category) {
                g.setColor(6974058);
                g.fillRect(x, 4, tabWidth, 24);
                g.setColor(13421670);
                g.drawRect(x, 4, tabWidth - 1, 23);
            }
            // An empty title draws the icon frame centred in the tab instead of text; tabIcons is
            // read only in this case.
            if (tabTitles[i].length() == 0) {
                RpgCanvas.manSprites.drawFrame(g, tabIcons[i], x + (tabWidth >> 1), 16, Graphics.HCENTER | Graphics.VCENTER, false);
            } else {
                // The selected title takes the outline's colour so that it shows on the highlight
                // fill.
                g.setColor((i == category) ? 13421670 : 16777215);
                g.drawString(tabTitles[i], x + (tabWidth >> 1), 8, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
