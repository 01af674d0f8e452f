/* Stand-in for AChartEngine's PointStyle (the library is not served here): the one style the app names. */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * AChartEngine also has CIRCLE, SQUARE and other styles.
     */
    POINT
}
