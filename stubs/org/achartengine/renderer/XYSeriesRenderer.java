/* Stand-in for AChartEngine's XYSeriesRenderer (the library is not served here): one line's colour. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    /**
     * Starts at 0, which is fully transparent, whereas AChartEngine's series renderer defaults to
     * blue.
     */
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Points are not marked; the line alone is drawn. */
    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }
}
