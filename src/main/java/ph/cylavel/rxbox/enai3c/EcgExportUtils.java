/*
 * Renders a captured 12-lead ECG onto an Android Canvas as a printable sheet. The sheet has a red
 * grid, lead labels and separator ticks, twelve short traces, a long lead II strip, calibration
 * pulses and an ID in the top-right corner. Every drawing pass rescales the canvas into a page of
 * 280 by 140 units, so the same layout fits any bitmap size. drawForPrinting is the only public
 * entry point: it paints the page white, then runs the private passes in a fixed order, each
 * taking and returning the same Canvas. The lead data, gain setting and paints are set in the
 * constructor and only read while drawing.
 */
package ph.cylavel.rxbox.enai3c;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

public class EcgExportUtils {
    private static final long DRAW_TIME_INTERVAL = 33;  // 30 Hz // in milliseconds
    /**
     * Number of samples shown across one short-lead cell. Traces are right-aligned, so the newest
     * sample lands at the cell's right edge.
     */
    private static final int ECG_SAMPLE_LIMIT = 635 * 2;
    /**
     * Long lead II spans four cells, so it holds four times as many samples and keeps the same
     * pixels per sample as the short leads.
     */
    private static final int ECGII_SAMPLE_LIMIT = ECG_SAMPLE_LIMIT * 4;
    /**
     * Text size before it is multiplied by display density in the constructor.
     */
    private static final float TEXT_SIZE = 16.0f;

    /**
     * Limb leads I, II and III at indices 0 to 2; index 1 also feeds the long lead II strip. The
     * constructor replaces these empty initial lists.
     */
    ArrayList<ArrayList<Float> > ecg = new ArrayList<ArrayList<Float> >(3);
    /**
     * Chest leads: indices 0 to 2 are drawn in the third column (labelled V1 to V3) and indices 3
     * to 5 in the fourth (V4 to V6), so six lists are needed.
     */
    ArrayList<ArrayList<Float> > ecgV = new ArrayList<ArrayList<Float> >(6);
    ArrayList<Float> ecgaVR = new ArrayList<Float>();
    ArrayList<Float> ecgaVL = new ArrayList<Float>();
    ArrayList<Float> ecgaVF = new ArrayList<Float>();
    /**
     * Gain index chosen at capture. drawCalibratingPulseOnPaper maps 0, 1 and 3 to factors of
     * 0.25, 0.5 and 2.0, and any other value to 1.0.
     */
    int captured_gain_setting = 0;

    private Paint paint_line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint_divisions;
    private Paint paint_grid_major;
    private Paint paint_grid_minor;
    private Paint paint_text;

    /**
     * Text printed in the top-right corner. It must not be null, because its length is read when
     * it is measured.
     */
    private String customID;


    /**
     * Stores the given lists as references rather than copies, so whatever they hold at drawing
     * time is what gets printed. Stroke widths and text size are multiplied by density, so lines
     * keep the same physical thickness across screens.
     */
    public EcgExportUtils(ArrayList<ArrayList<Float> > ecgArray,
                        ArrayList<ArrayList<Float> > ecgVarray,
                        ArrayList<Float> ecgaVRarray,
                        ArrayList<Float> ecgaVLarray,
                        ArrayList<Float> ecgaVFarray,
                        Typeface face,
                        int gain,
                        float density,
                        String custom_id) {

        paint_line.setStyle(Paint.Style.STROKE);
        paint_line.setStrokeWidth(0.5f*density);
        paint_line.setColor(Color.BLACK);

        paint_divisions = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_divisions.setStyle(Paint.Style.STROKE);
        paint_divisions.setStrokeWidth(0.5f*density);
        paint_divisions.setColor(Color.BLUE);

        paint_grid_major = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_grid_major.setStyle(Paint.Style.STROKE);
        paint_grid_major.setStrokeWidth(0.5f*density);
        paint_grid_major.setColor(Color.RED);

        paint_grid_minor = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_grid_minor.setStyle(Paint.Style.STROKE);
        paint_grid_minor.setStrokeWidth(0.3f*density);
        paint_grid_minor.setColor(Color.RED);

        paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(Color.BLACK);
        paint_text.setTextSize(TEXT_SIZE * density);

        // A null typeface leaves the paint's default font in place.
        if (face != null)
            paint_text.setTypeface(face);

        ecg = ecgArray;
        ecgV = ecgVarray;
        ecgaVR = ecgaVRarray;
        ecgaVF = ecgaVFarray;
        ecgaVL = ecgaVLarray;

        captured_gain_setting = gain;
        customID = custom_id;
    }


    public Canvas drawForPrinting(Canvas canvas) {
        canvas.drawRGB(255, 255, 255);
        return drawPatientDetailsOnPaper(
                drawCalibratingPulseOnPaper(
                        drawLeadIILongOnPaper(
                                drawLeadOneTwoThreeOnPaper(
                                        drawLeadAVOnPaper(
                                                drawLeadVnOnPaper(
                                                        drawMarkingsOnPaper(
                                                                drawGridOnPaper(
                                                                        canvas)))))))
        );
    }

    private Canvas drawPatientDetailsOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 5 * vertical_scaler;
        final float margin_left = 5 * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        Rect bounds = new Rect();
        paint_text.getTextBounds(customID, 0, customID.length(), bounds);

        float text_offset_x = w - margin_left - bounds.width();

        Paint paint_bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_bg.setStyle(Paint.Style.FILL_AND_STROKE);
        paint_bg.setColor(Color.WHITE);
        // The white box is drawn before the text so grid lines don't run through the ID. Its
        // stroke, slightly wider than the trace stroke, makes the box grow a little beyond the
        // text bounds.
        paint_bg.setStrokeWidth(1.1f * paint_line.getStrokeWidth());
        canvas.drawRect(text_offset_x,margin_top - bounds.height()/2, text_offset_x + bounds.width(),margin_top + bounds.height()/2, paint_bg);

        // The baseline sits half the text height below the centre line, which keeps the glyphs
        // inside the white box.
        canvas.drawText(customID, text_offset_x, margin_top + bounds.height()/2, paint_text);

        return canvas;
    }


    /**
     * Draws the separator ticks between cells, the twelve lead names and the label for the long
     * strip. Page layout in units: cells are 63.5 wide and 32 tall, starting 10 units from the top
     * and 0.5 from the left, so column 4 begins at 254.5 and holds the calibration pulses.
     */
    private Canvas drawMarkingsOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        // Vertical lines
        float x = margin_left + cell_width;
        float y;
        // Steps across each column boundary, starting with the first, while it stays on the page.
        // At a width of 2800 px the unit is 10 px, so boundaries fall at 640, 1275, 1910 and 2545;
        // the next one, 3180, ends the loop.
        do {
            // Each row gets two 3.5-unit ticks: one ends 1.5 units above the row's baseline and
            // the other starts 1.5 units below it, leaving a gap where the trace crosses.
            for (int i = 0; i < 3; i++) {
                // Upper half
                y = (i + 0.5f) * cell_height + margin_top - 5.0f*vertical_scaler;
                canvas.drawLine(x, y, x, y + 3.5f * vertical_scaler, paint_line);
                // Lower half
                y = (i + 0.5f) * cell_height + margin_top + 5.0f*vertical_scaler;
                canvas.drawLine(x, y, x, y - 3.5f * vertical_scaler, paint_line);
            }
            x += cell_width;
        } while (x <= w);

        // The long lead II row only gets ticks at the start of column 4, where its four-cell strip
        // ends and the calibration pulse begins.
        x = margin_left + 4.0f * cell_width;
        // Upper half
        y = 3.5f * cell_height + margin_top - 5.0f*vertical_scaler;
        canvas.drawLine(x, y, x, y + 3.5f * vertical_scaler, paint_line);
        // Lower half
        y = 3.5f * cell_height + margin_top + 5.0f*vertical_scaler;
        canvas.drawLine(x, y, x, y - 3.5f * vertical_scaler, paint_line);

        Rect bounds = new Rect();
        String label;
        // Labels sit 20 units in from each column's left edge. Each baseline is placed one text
        // height below the row's top, so the text hangs just inside the cell.
        float text_offset_x = margin_left + 20.0f*horizontal_scaler;

        label = "I";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x, margin_top + bounds.height(), paint_text);
        label = "aVR";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 1 * cell_width, margin_top + bounds.height(), paint_text);
        label = "V1";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 2 * cell_width, margin_top + bounds.height(), paint_text);
        label = "V4";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 3 * cell_width, margin_top + bounds.height(), paint_text);

        label = "II";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x, margin_top + cell_height + bounds.height(), paint_text);
        label = "aVL";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 1 * cell_width, margin_top + cell_height + bounds.height(), paint_text);
        label = "V2";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 2 * cell_width, margin_top + cell_height + bounds.height(), paint_text);
        label = "V5";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 3 * cell_width, margin_top + cell_height + bounds.height(), paint_text);

        label = "III";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x, margin_top + 2 * cell_height + bounds.height(), paint_text);
        label = "aVF";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 1 * cell_width, margin_top + 2 * cell_height + bounds.height(), paint_text);
        label = "V3";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 2 * cell_width, margin_top + 2 * cell_height + bounds.height(), paint_text);
        label = "V6";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x + 3 * cell_width, margin_top + 2 * cell_height + bounds.height(), paint_text);

        // The fourth row holds the long lead II strip, so it gets only one label.
        label = "II";
        paint_text.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, text_offset_x, margin_top + 3 * cell_height + bounds.height(), paint_text);

        return canvas;
    }

    /**
     * Draws the six chest leads in columns 2 and 3. Each row's baseline is the vertical middle of
     * its cell, and a raw value of 254 maps to 60 units. For example, a raw value of 127 lifts the
     * trace 30 units, subtracted because canvas y grows downward.
     */
    private Canvas drawLeadVnOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        // One cell width covers ECG_SAMPLE_LIMIT samples.
        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;
        float ecg_raw_to_pixel = 60.0f / 254.0f * vertical_scaler;

        // two columns (V1-V3, V4-V6) of three leads each
        for (int k = 0; k < 2; k++) {

            for (int j = 0; j < 3; j++) {
                final float offset_from_top = margin_top + (j + 0.5f) * cell_height;
                final float offset_from_left = margin_left + (k + 2) * cell_width;

                // Joins each sample to the next one. The bound is size minus one, so a list with
                // fewer than two samples draws nothing.
                for (int i = 0; i < ecgV.get(k * 3 + j).size() - 1; i++) {

                    // Right-aligns the data so the last segment ends one sample slot short of the
                    // cell's right edge. A shorter list starts part-way in: 1000 samples begin at
                    // slot 270 of 1270.
                    final float x1 = offset_from_left +
                            (ECG_SAMPLE_LIMIT - ecgV.get(k * 3 + j).size() + i) * pixels_per_sample;
                    final float y1 = offset_from_top - ecgV.get(k * 3 + j).get(i) * ecg_raw_to_pixel;
                    final float x2 = x1 + pixels_per_sample;
                    final float y2 = offset_from_top - ecgV.get(k * 3 + j).get(i + 1) * ecg_raw_to_pixel;
                    canvas.drawLine(x1, y1, x2, y2, paint_line);
                }
            }

        }

        return canvas;
    }

    /**
     * Draws aVR, aVL and aVF down column 1, one per row, using the same right-aligned scaling as
     * the chest leads.
     */
    private Canvas drawLeadAVOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;
        float ecg_raw_to_pixel = 60.0f / 254.0f * vertical_scaler;

        // aVR
        float offset_from_top = margin_top + 0.5f * cell_height;
        float offset_from_left = margin_left + (1) * cell_width;
        for (int i = 0; i < ecgaVR.size() - 1; i++) {

            final float x1 = offset_from_left +
                    (ECG_SAMPLE_LIMIT - ecgaVR.size() + i) * pixels_per_sample;
            final float y1 = offset_from_top - ecgaVR.get(i) * ecg_raw_to_pixel;
            final float x2 = x1 + pixels_per_sample;
            final float y2 = offset_from_top - ecgaVR.get(i + 1) * ecg_raw_to_pixel;
            canvas.drawLine(x1, y1, x2, y2, paint_line);

        }

        // aVL
        offset_from_top = margin_top + 1.5f * cell_height;
        // offset_from_left is reused from aVR, so all three leads stay in column 1; only the row
        // baseline changes.
        for (int i = 0; i < ecgaVL.size() - 1; i++) {

            final float x1 = offset_from_left +
                    (ECG_SAMPLE_LIMIT - ecgaVL.size() + i) * pixels_per_sample;
            final float y1 = offset_from_top - ecgaVL.get(i) * ecg_raw_to_pixel;
            final float x2 = x1 + pixels_per_sample;
            final float y2 = offset_from_top - ecgaVL.get(i + 1) * ecg_raw_to_pixel;
            canvas.drawLine(x1, y1, x2, y2, paint_line);

        }

        // aVF
        offset_from_top = margin_top + 2.5f * cell_height;
        for (int i = 0; i < ecgaVF.size() - 1; i++) {

            final float x1 = offset_from_left +
                    (ECG_SAMPLE_LIMIT - ecgaVF.size() + i) * pixels_per_sample;
            final float y1 = offset_from_top - ecgaVF.get(i) * ecg_raw_to_pixel;
            final float x2 = x1 + pixels_per_sample;
            final float y2 = offset_from_top - ecgaVF.get(i + 1) * ecg_raw_to_pixel;
            canvas.drawLine(x1, y1, x2, y2, paint_line);

        }

        return canvas;
    }

    /**
     * Draws leads I, II and III down column 0, which starts at the page's left margin.
     */
    private Canvas drawLeadOneTwoThreeOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;
        float ecg_raw_to_pixel = 60.0f / 254.0f * vertical_scaler;

        for (int j = 0; j < 3; j++) {
            final float offset_from_top = margin_top + (j + 0.5f) * cell_height;
            final float offset_from_left = margin_left;

            for (int i = 0; i < ecg.get(j).size() - 1; i++) {

                final float x1 = offset_from_left +
                        (ECG_SAMPLE_LIMIT - ecg.get(j).size() + i) * pixels_per_sample;

                // Skips segments that would start left of the cell. A list longer than 1270
                // samples therefore shows only its newest 1269 segments.
                if (x1 < offset_from_left) continue;

                final float y1 = offset_from_top - ecg.get(j).get(i) * ecg_raw_to_pixel;
                final float x2 = x1 + pixels_per_sample;
                final float y2 = offset_from_top - ecg.get(j).get(i + 1) * ecg_raw_to_pixel;
                canvas.drawLine(x1, y1, x2, y2, paint_line);
            }

        }

        return canvas;
    }

    /**
     * Draws lead II (ecg index 1) as one strip four cells wide across the bottom row. That row's
     * baseline sits 3.5 cell heights below the top margin.
     */
    private Canvas drawLeadIILongOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;

        // Four cell widths over four times the samples gives the same pixels per sample as the
        // short traces; 5080 samples fill the strip.
        float pixels_per_sample = 4 * cell_width / ECGII_SAMPLE_LIMIT;
        float ecg_raw_to_pixel = 60.0f / 254.0f * vertical_scaler;

        float offset_from_top = margin_top;
        float offset_from_left = margin_left;
        for (int i = 0; i < ecg.get(1).size() - 1; i++) {

            final float x1 = offset_from_left +
                    (ECGII_SAMPLE_LIMIT - ecg.get(1).size() + i) * pixels_per_sample;
            final float y1 = offset_from_top + 3.5f * cell_height 
                    - ecg.get(1).get(i) * ecg_raw_to_pixel;
            final float x2 = x1 + pixels_per_sample;
            final float y2 = offset_from_top + 3.5f * cell_height 
                    - ecg.get(1).get(i + 1) * ecg_raw_to_pixel;
            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        return canvas;
    }

    /**
     * Draws a square calibration pulse at the start of column 4 in each of the four rows: 1 unit
     * of baseline, a rise of 10 units times the gain factor, 5 units across the top, then a drop
     * back. With setting 1 the factor is 0.5, so the pulse is 5 units tall.
     */
    private Canvas drawCalibratingPulseOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float vertical_scaler = h / 140.0f;
        final float horizontal_scaler = w / 280.0f;
        final float margin_top = 10 * vertical_scaler;
        final float margin_left = 0.5f * horizontal_scaler;
        final float cell_height = 32.0f * vertical_scaler;
        final float cell_width = 63.5f * horizontal_scaler;
        float gain = 1.0f;
        if (captured_gain_setting == 0) gain = 0.25f;
        else if (captured_gain_setting == 1) gain = 0.5f;
        else if (captured_gain_setting == 3) gain = 2.0f;
                
        // Each line starts where the previous one ended, so the four lines form one connected
        // outline.
        for (int i = 0; i < 4; i++) {
            float x1 = margin_left + 4 * cell_width;
            float y1 = margin_top + (i + 0.5f) * cell_height;
            float x2 = x1 + 1*horizontal_scaler;
            float y2 = y1;
            canvas.drawLine(x1, y1, x2, y2, paint_line);
            x1 = x2;
            y1 -= 10*gain*vertical_scaler;
            canvas.drawLine(x1, y1, x2, y2, paint_line);
            x2 = x1 + 5*horizontal_scaler;
            y2 = y1;
            canvas.drawLine(x1, y1, x2, y2, paint_line);
            x1 = x2;
            y1 = margin_top + (i + 0.5f) * cell_height;
            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        return canvas;
    }

    /**
     * Draws the background grid with one minor line per unit of width, and uses the heavier major
     * paint for every fifth line counted from the top and left edges. Both directions use the
     * width-based spacing, so the squares stay square.
     */
    private Canvas drawGridOnPaper(Canvas canvas) {
        final int h = canvas.getHeight();
        final int w = canvas.getWidth();
        final float minor_spacing = w / 280.0f;
        final int major_period = 5;
        
        {
            float position = 0;
            int count = 0;
            // Lines are drawn from 0 until position reaches h. At 2800 by 1400 px the spacing is
            // 10 px, so horizontal lines fall at 0 through 1390, with majors every 50 px.
            do {
                if (count % major_period == 0) {
                    canvas.drawLine(0, position, w, position, paint_grid_major);
                } else {
                    canvas.drawLine(0, position, w, position, paint_grid_minor);
                }
                
                position += minor_spacing;
                count += 1;
                
            } while (position < h);
        }

        {
            float position = 0;
            int count = 0;
            // Same pattern for the vertical lines, running until position reaches the width.
            do {
                if (count % major_period == 0) {
                    canvas.drawLine(position, 0, position, h, paint_grid_major);
                } else {
                    canvas.drawLine(position, 0, position, h, paint_grid_minor);
                }
                
                position += minor_spacing;
                count += 1;
                
            } while (position < w);
        }

        return canvas;
    }
}
