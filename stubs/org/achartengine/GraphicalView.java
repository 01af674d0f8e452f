/*
 * Stand-in for AChartEngine's GraphicalView (the library is not served here): a plain line chart.
 * Inside the renderer's margins it draws the axes, the grid, the labels of the current X/Y range,
 * the X title, and each series as a line in its renderer's colour.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Locale;

/**
 * Unlike AChartEngine's view, this view does not handle touch pan or zoom, and it draws no legend,
 * chart title or point markers.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        float top = margins[0];
        float bottom = getHeight() - margins[1];
        float left = margins[2];
        float right = getWidth() - margins[3];
        double xMin = renderer.getXAxisMin();
        double xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin();
        double yMax = renderer.getYAxisMax();
        if (right <= left || bottom <= top || xMax <= xMin || yMax <= yMin) {
            return;
        }
        float xScale = (float) ((right - left) / (xMax - xMin));
        float yScale = (float) ((bottom - top) / (yMax - yMin));

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        // X labels under the axis, Y labels just inside the plot beside their grid lines.
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= renderer.getXLabels(); i++) {
            // Labels sit at count + 1 even steps across the range; for example, 0 to 10 with 5
            // labels gives 0, 2, 4, 6, 8 and 10. AChartEngine instead picks rounded values near
            // that count.
            double value = xMin + (xMax - xMin) * i / renderer.getXLabels();
            float x = left + (float) (value - xMin) * xScale;
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getAxesColor() & 0x60FFFFFF);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label(value), x, bottom + renderer.getLabelsTextSize(), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i <= renderer.getYLabels(); i++) {
            double value = yMin + (yMax - yMin) * i / renderer.getYLabels();
            float y = bottom - (float) (value - yMin) * yScale;
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getAxesColor() & 0x60FFFFFF);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label(value), left + 2, y - 2, paint);
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(renderer.getXTitle(), right, bottom - 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x < xMin || x > xMax) {
                    continue;
                }
                float px = left + (float) (x - xMin) * xScale;
                float py = bottom - (float) (series.getY(i) - yMin) * yScale;
                if (started) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    started = true;
                }
            }
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    private static String label(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }
}
