/*
 * Draws a labour partograph onto a TextureView: a dilation grid of six one-centimetre rows by
 * twelve hour columns with three shaded zones, a fourteen-row findings table beneath it, one
 * column of recorded values per observation, and patient header text in the left margin. Callers
 * fill the patient fields and the observation list through the synchronized setters and set
 * screenDensity. Drawing starts when the surface becomes available or when update() is called.
 * update() works on a background thread, locks the view's canvas and hands it to drawChart, which
 * holds the object's monitor so setters cannot change fields halfway through a draw. All geometry
 * derives from cell_side, which is 50 density-scaled pixels.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.partograph.RapidAssessmentsFormat;

import rxbox.cylavel.ph.enai3c.R;

/**
 * Acts as its own SurfaceTextureListener, so the surface lifecycle callbacks below trigger the
 * first draw.
 */
public class PartographChart extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = PartographChart.class.getSimpleName();
    /**
     * drawChart only reads this flag; while it is false the layout values below are recomputed
     * from the density on every draw.
     */
    private boolean definedScalers = false;
    /**
     * Drawn in a findings cell when the observation's value is null; the dilation parse also
     * checks for it so "-" is never handed to Integer.valueOf.
     */
    private static final String NULL_FIELD = "-";
    /**
     * One-pixel black stroke shared by every grid line; the cross paint is copied from it and then
     * widened.
     */
    private Paint paint_cell_border = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawn one per column in list order; the dilation line joins each entry to the next entry in
     * the list, not to the next hour.
     */
    private List<LaborMonitoringObservation> laborMonitoringObservations;
    private String patientId;
    private String patientName;
    private String patientAge;
    private String patientSex;
    private String pageId;
    private String recordDate;
    private String patientNote;
    /**
     * Passed to drawChart by update() and multiplied into every margin, cell and text size, so if
     * it is left at its default of 0 the whole chart collapses to a point.
     */
    public float screenDensity;
    private int canvasWidth, canvasHeight;
    /**
     * Y of the top grid line, which is the 10 cm line.
     */
    private float graph_margin_from_top;
    /**
     * Y of the 4 cm line at the bottom of the dilation grid (top margin plus six cells); findings
     * rows are measured down from here and dilation marks up from it.
     */
    private float graph_offset_from_top;
    /**
     * X of the left edge of hour column 1; the cm labels sit in an extra cell to the left of it.
     */
    private float graph_margin_from_left;
    private float text_margin_from_left;
    /**
     * Side of one square: one hour across, one centimetre up the dilation grid, one row in the
     * findings table; 50 px at density 1.
     */
    private float cell_side;
    /**
     * Size of the dilation cross, one third of a cell.
     */
    private float tick_side;

    public PartographChart(Context context) {
        super(context);
        // Without this registration onSurfaceTextureAvailable would never run and nothing would be
        // drawn until update() is called by hand.
        setSurfaceTextureListener(this);
        paint_cell_border.setStyle(Paint.Style.STROKE);
        paint_cell_border.setStrokeWidth(1);
        paint_cell_border.setColor(Color.BLACK);
        // Gives every text field a non-null value, which drawChart relies on when it calls isEmpty
        // on patientName and patientNote.
        clear();
    }

    /**
     * Resets the data to empty values with sex "F"; it does not redraw, so update() must follow
     * for the change to show.
     */
    public synchronized void clear(){
        laborMonitoringObservations = new ArrayList<LaborMonitoringObservation>();
        this.patientId = "";
        this.patientName = "";
        this.patientAge = "";
        this.patientSex = "F";
        this.pageId = "";
        this.recordDate = "";
        this.patientNote = "";
    }

    /**
     * Setters only store values and the chart shows them on the next update(); sharing the monitor
     * with drawChart keeps a draw in progress from seeing half-set data.
     */
    public synchronized void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public synchronized String getPatientId() {
        return this.patientId;
    }

    public synchronized void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public synchronized String getPatientName() {
        return this.patientName;
    }

    public synchronized void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public synchronized String getPatientAge() {
        return this.patientAge;
    }

    public synchronized void setPatientSex(String patientSex) {
        this.patientSex= patientSex;
    }

    public synchronized String getPatientSex() {
        return this.patientSex;
    }

    public synchronized void setPageId(String pageId){
        this.pageId = pageId;
    }

    public synchronized String getPageId(){
        return this.pageId;
    }

    public synchronized void setRecordDate(String recordDate){
        this.recordDate = recordDate;
    }

    public synchronized String getRecordDate(){
        return this.recordDate;
    }

    /**
     * drawChart splits this on newlines into header rows, and a line containing "Date" is broken
     * at its first colon onto two rows.
     */
    public synchronized void setPatientNote(String patientNote){
        this.patientNote = patientNote;
    }

    public synchronized String getPatientNote(){
        return this.patientNote;
    }

    /**
     * Stores the caller's list itself, so later changes to it appear on the next draw; a null list
     * is replaced by an empty one in update().
     */
    public synchronized void setLaborMonitoringObservations(List<LaborMonitoringObservation> laborMonitoringObservations){
        this.laborMonitoringObservations = laborMonitoringObservations;
    }

    /**
     * Returns the same list object the chart draws from.
     */
    public synchronized List<LaborMonitoringObservation> getLaborMonitoringObservations(){
        return this.laborMonitoringObservations;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        update();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the view release the SurfaceTexture; nothing else would.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Each call starts a new thread; lockCanvas returns null while no surface is available, and
     * then the thread ends without drawing.
     */
    public void update(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "drawing background");
                Canvas canvas = lockCanvas();
                if (canvas != null) {
                    // Keeps the observation loop in drawChart from calling size() on null; this
                    // check runs before the monitor is taken.
                    if (laborMonitoringObservations == null) laborMonitoringObservations = new ArrayList<LaborMonitoringObservation>();
                    canvas = drawChart(canvas, screenDensity);
                    // Posting is what puts the drawn frame on screen and releases the locked
                    // canvas.
                    unlockCanvasAndPost(canvas);
                }
            }
        }).start();
    }

    /**
     * Paints the whole chart in a fixed order—zones, grid lines, labels, observation values,
     * header—and returns the same canvas for posting.
     */
    public synchronized Canvas drawChart(Canvas canvas, float density){
        // Every draw repaints the full chart, so filling white first wipes the previous frame.
        canvas.drawRGB(255, 255, 255);

        if (!definedScalers){
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            graph_margin_from_left = 300 * density;
            graph_margin_from_top =  25 * density;
            cell_side = 50 * density;
            tick_side = cell_side / 3;
            // At density 1: left margin 300, top margin 25, cell 50, tick about 16.7 and
            // graph_offset_from_top 25 + 300 = 325.
            graph_offset_from_top = graph_margin_from_top + 6 * cell_side;
            text_margin_from_left = 1 + 8 * density;
        }

        // x0..x1 spans the first six hour columns and y0..y1 the full dilation grid, 10 cm at y0
        // down to 4 cm at y1.
        float x0 = graph_margin_from_left, y0 = graph_margin_from_top, x1 = x0 + 6 * cell_side, y1 = y0 + 6 * cell_side;
        
        Paint paint_bg_color = new Paint(Paint.ANTI_ALIAS_FLAG); 
        paint_bg_color.setStyle(Paint.Style.FILL);
        paint_bg_color.setColor(0xffbdd9c0); 
        // First zone is the triangle (x0,y0),(x0,y1),(x1,y0) above the diagonal from 4 cm at
        // column start 0 to 10 cm at column 6; the fill closes the path itself, and the second
        // subpath is a single segment that encloses no area.
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x0, y1);
        path.lineTo(x1, y0);
        path.moveTo(x0, y1); 
        path.lineTo(x1, y0);
        canvas.drawPath(path, paint_bg_color);
        
        paint_bg_color.setColor(0xfff9e397); 
        // Second zone is two triangles sharing the edge from (x1,y0) to (x0+4 cells,y1); together
        // they form the band between the first diagonal and a parallel one four cells to the
        // right, at density 1 the corners (300,325),(600,25),(800,25),(500,325).
        path = new Path();
        path.moveTo(x0, y1);
        path.lineTo(x1, y0);
        path.lineTo(x0 + 4 * cell_side, y1); 
        path.moveTo(x1 + 4 * cell_side, y0); 
        path.lineTo(x1, y0);
        path.lineTo(x0 + 4 * cell_side, y1); 
        canvas.drawPath(path, paint_bg_color);
        
        paint_bg_color.setColor(0xffe9bfd7); 
        // Third zone is two triangles that together fill everything right of the shifted diagonal
        // up to the end of column 12.
        path = new Path();
        path.moveTo(x1 + 4 * cell_side, y0);
        path.lineTo(x0 + 4 * cell_side, y1);
        path.lineTo(x0 + 12 * cell_side, y0); 
        path.moveTo(x0 + 12 * cell_side, y1); 
        path.lineTo(x0 + 12 * cell_side, y0); 
        path.lineTo(x0 + 4 * cell_side, y1); 
        canvas.drawPath(path, paint_bg_color);
        
        // Seven lines, one per centimetre from 10 down to 4, begin one cell left of the grid so
        // the cm label column is ruled too.
        x0 = graph_margin_from_left - cell_side;
        y0 = graph_margin_from_top;
        x1 = x0 + 13 * cell_side;
        for (int i = 0; i < 6 + 1; i += 1) 
        { 
            canvas.drawLine(x0, y0, x1, y0, paint_cell_border);
            y0 += cell_side;
        }
        
        // From x=1 to column 12: a line half a cell below the grid splits the header band into a
        // time strip above and an hour-number strip below, then fifteen lines bound the fourteen
        // findings rows.
        x0 = 1;
        x1 = graph_margin_from_left + 12 * cell_side;
        y0 = graph_offset_from_top + cell_side;
        y1 = y0 - cell_side / 2;
        canvas.drawLine(x0, y1, x1, y1, paint_cell_border);
        for (int i = 0; i < 14 + 1; i += 1) 
        { 
            canvas.drawLine(x0, y0, x1, y0, paint_cell_border);
            y0 += cell_side;
        }
        // After the loop y0 is one cell below the last ruled line; this vertical line forms the
        // table's left edge up to the half-cell line.
        canvas.drawLine(x0, y0, x0, y1, paint_cell_border);
        
        // Thirteen lines bound the twelve hour columns and run 21 cells: six dilation rows, one
        // header band and fourteen findings rows.
        x0 = graph_margin_from_left;
        y0 = graph_margin_from_top;
        y1 = y0 + 21 * cell_side;
        for (int i = 0; i < 12 + 1; i += 1) 
        { 
            canvas.drawLine(x0, y0, x0, y1, paint_cell_border);
            x0 += cell_side;
        }
        
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(Color.BLACK);
        paint_text.setTextSize(14 * density);
        // i = 0 puts "4 cm" just above the bottom line and each next label one cell higher, so "10
        // cm" sits just above the top line, a tenth of a cell inside the extra column.
        x0 = graph_margin_from_left - cell_side + cell_side/10;
        y0 = graph_offset_from_top - cell_side/10;
        for (int i = 0; i < 6 + 1; i += 1) 
        {
            canvas.drawText((i + 4) + " cm", x0, y0, paint_text); 
            y0 -= cell_side;
        }
        Rect bounds = new Rect();
        // Baseline at 0.4 cell keeps "FINDINGS" inside the upper half of the header band.
        y0 = graph_offset_from_top + cell_side * .4f;
        canvas.drawText("FINDINGS", text_margin_from_left, y0, paint_text);
        String str = "Hours in active labor";
        paint_text.getTextBounds(str, 0, str.length(), bounds);
        // Right-aligned to end 0.2 cell left of column 1 and centred on the lower half strip at
        // 0.75 cell; the hour numbers below reuse this y0.
        y0 = graph_offset_from_top + .75f * cell_side + bounds.height() / 2;
        x0 = graph_margin_from_left - cell_side * .2f - bounds.width();
        canvas.drawText(str, x0, y0, paint_text);
        
        // Numbers are centred in their columns: at density 1 the label "5" of width w starts at
        // 300 + 25 - w/2 + 200; Rect sizes are ints, so the halving is integer division.
        for (int i = 1; i <= 12; i++) 
        {
            str = String.valueOf(i);
            paint_text.getTextBounds(str, 0, str.length(), bounds);
            x0 = graph_margin_from_left + cell_side / 2 - bounds.width() / 2 + ((i - 1) * cell_side);
            canvas.drawText(str, x0, y0, paint_text);
        }
        
        // The array must hold at least fourteen entries; row i is centred at graph_offset_from_top
        // + (i + 1.5) cells, with the baseline lowered by half the text height.
        String[] findings = getResources().getStringArray(R.array.partograph_findings);
        for (int i = 0; i < 14; i += 1) 
        {
            x0 = text_margin_from_left;
            str = findings[i];
            paint_text.getTextBounds(str, 0, str.length(), bounds);
            y0 = graph_offset_from_top + (i + 1.5f) * cell_side + bounds.height() / 2; 
            canvas.drawText(str, x0, y0, paint_text);
        }

        // Record values use a copy of the label paint set to italic monospace, so the labels keep
        // their own typeface.
        Paint paint_record_text = new Paint(paint_text);
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        paint_record_text.setTypeface(typeface);
        // The white fill is used only for the background boxes drawn in the show_on_line branches.
        paint_bg_color.setColor(Color.WHITE);

        // The dilation crosses and the lines between them are two density-pixels wide.
        Paint paint_tick = new Paint(paint_cell_border);
        paint_tick.setStrokeWidth(2*density);

        String text;
        int cervical_dilation_value;
        boolean show_on_line = false; //center values on the hour line over a white background
        // Each observation fills the column for its hour c; x0 = left margin + (c - 1) cells, so
        // at density 1 hour 3 starts at x = 400. r counts rows from the header band, and a row's
        // centre is graph_offset_from_top + (r - 0.5) cells, so r = 2 is findings row 0.
        for (int i = 0; i < laborMonitoringObservations.size(); i++) {
            LaborMonitoringObservation lmo = laborMonitoringObservations.get(i);
            Log.i(TAG, "drawing hour " + lmo.getHoursInActiveLabor());

            int r = 2;
            int c = lmo.getHoursInActiveLabor();

            // The observation time goes in the upper header strip, centred a quarter cell below
            // the 4 cm line.
            text = CylavelInterfaceHelperOne.getTimeFormat().format(lmo.getDateTime());
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            x0 = graph_margin_from_left + (c - 1) * cell_side;
            y0 = graph_offset_from_top + cell_side / 4 + bounds.height() / 2;
            // With show_on_line false these branches never run and every value starts at x0; when
            // run, each one moves x0 left by half the text width and paints a white box behind it,
            // and that x0 stays moved for the rest of the observation.
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x;
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getHoursSinceRupturedMembranes() != null){
                text = lmo.getHoursSinceRupturedMembranes().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            // Post-increment uses the current row and then moves on, so this value lands in
            // findings row 0 at 1.5 cells below the grid.
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                x0 = x;
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            // An empty list is treated like null and shows the placeholder.
            if (lmo.getRapidAssessments() != null && lmo.getRapidAssessments().size() > 0 ){
                text = RapidAssessmentsFormat.formatNoSpace(lmo.getRapidAssessments());
            }

            String rapid_assessment_row = text;
            // The split is used only to count items; the text drawn comes from fixed character
            // slices of the whole string.
            String[] rapid_assessment_list = rapid_assessment_row.split(",");

            // long rapid assessment lists are split over several lines within the same row
            if (rapid_assessment_list.length > 4){
                // More than four items become three lines in one row, cut at characters 0-5, 6-11
                // and 12 onward with characters 5 and 11 left out; for example "AB,CD,EF,GH,IJ"
                // gives "AB,CD", "EF,GH" and "IJ".
                String first = rapid_assessment_row.substring(0, 5);
                paint_record_text.getTextBounds(rapid_assessment_row, 0, first.length(), bounds);
                // Baselines at half a text height above the centre, then half and one and a half
                // heights below it stack the three lines around the row centre; only the third
                // advances r.
                y0 = graph_offset_from_top + (r - .5f) * cell_side - bounds.height() / 2;
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(first, x0, y0, paint_record_text);

                String second = rapid_assessment_row.substring(6, 11);
                paint_record_text.getTextBounds(rapid_assessment_row, 0, second.length(), bounds);
                y0 = graph_offset_from_top + (r - .5f) * cell_side + bounds.height() / 2;
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(second, x0, y0, paint_record_text);

                String third = rapid_assessment_row.substring(12);
                paint_record_text.getTextBounds(rapid_assessment_row, 0, third.length(), bounds);
                y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() * 3 / 2;
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(third, x0, y0, paint_record_text);
            }else if (rapid_assessment_list.length > 2) {
                // Three or four items become two lines, cut at characters 0-5 and 6 onward, with
                // baselines at the row centre and one text height below it.
                String first = rapid_assessment_row.substring(0, 5);

                paint_record_text.getTextBounds(rapid_assessment_row, 0, first.length(), bounds);
                y0 = graph_offset_from_top + (r - .5f) * cell_side;
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(first, x0, y0, paint_record_text);

                String second = rapid_assessment_row.substring(6);
                paint_record_text.getTextBounds(rapid_assessment_row, 0, second.length(), bounds);
                y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height();
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(second, x0, y0, paint_record_text);
            }else{
                // One or two items, or the placeholder, fit on a single line centred in the row.
                paint_record_text.getTextBounds(rapid_assessment_row, 0, rapid_assessment_row.length(), bounds);
                y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
                if(show_on_line){
                    float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                    canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color);
                    x0 = x;
                }
                canvas.drawText(text, x0, y0, paint_record_text);
            }

            text = NULL_FIELD;
            // Each following value takes the next row down, so r reaches 15 for the problem note,
            // which is row 13, the last label row.
            if (lmo.getVaginalBleeding() != null){
                text = lmo.getVaginalBleeding().getShortName();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x;
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getAmnioticFluid() != null){
                text = lmo.getAmnioticFluid().getShortName();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x;
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getContractionsInTenMinutes() != null){
                text = lmo.getContractionsInTenMinutes().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);
            
            text = NULL_FIELD;
            if (lmo.getFetalHeartRate() != null){
                text = lmo.getFetalHeartRate().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);
            
            text = NULL_FIELD;
            if (lmo.getUrineVoided() != null){
                text = lmo.getUrineVoided().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getTemperature() != null){
                text = lmo.getTemperature().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getPulseRate() != null){
                text = lmo.getPulseRate().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getBloodPressure() != null){
                text = lmo.getBloodPressure().toString();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getCervicalDilation() != null){
                text = lmo.getCervicalDilation().toString();
            }
            // The value's string form is parsed back to an int; it stays 0 for the placeholder, so
            // no cross is drawn.
            cervical_dilation_value = 0;
            if (!text.isEmpty() && !text.equals(NULL_FIELD)){
                cervical_dilation_value = Integer.valueOf(text);
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getDeliveryOfPlacenta() != null){
                // Placenta delivery and oxytocin times use the same time format as the observation
                // time in the header strip.
                text = CylavelInterfaceHelperOne.getTimeFormat().format(lmo.getDeliveryOfPlacenta());
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getOxytocinGiven() != null){
                text = CylavelInterfaceHelperOne.getTimeFormat().format(lmo.getOxytocinGiven());
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            text = NULL_FIELD;
            if (lmo.getProblemNote() != null){
                text = lmo.getProblemNote();
            }
            paint_record_text.getTextBounds(text, 0, text.length(), bounds);
            y0 = graph_offset_from_top + (r++ - .5f) * cell_side + bounds.height() / 2;
            if(show_on_line){
                float x = x0 - bounds.width()/2, y = y0 - bounds.height();
                canvas.drawRect(x, y, (x+bounds.width()), y0, paint_bg_color); 
                x0 = x; 
            }
            canvas.drawText(text, x0, y0, paint_record_text);

            // mark the cervical dilation with a cross and connect it to the next observation's mark
            if (cervical_dilation_value >= 4) {
                // 4 cm maps to the bottom line and each further centimetre one cell higher; at
                // density 1 a dilation of 7 gives 325 - 150 = 175. Values below 4 draw no cross.
                float base = graph_offset_from_top - ((cervical_dilation_value - 4) * cell_side);

                // x0 still holds the column's left edge here, and the cross is the two diagonals
                // of a tick_side square centred on (x0, base); x1 and y1 are reused for its
                // corners.
                float x = x0 - tick_side/2;
                y0 = base - tick_side/2;
                x1 = x0 + tick_side/2;
                y1 = y0 + tick_side;
                canvas.drawLine(x, y0, x1, y1, paint_tick);
                canvas.drawLine(x, y1, x1, y0, paint_tick);

                // The last observation has no successor; a null dilation on the next entry becomes
                // -1, so the line is drawn only when both ends are at 4 cm or more, and the next
                // end uses that entry's own hour.
                if (i < laborMonitoringObservations.size() - 1) {
                    LaborMonitoringObservation lmo_next = laborMonitoringObservations.get(i+1);
                    int column_next = lmo_next.getHoursInActiveLabor();
                    int cervical_dilation_value_next = -1;
                    if (lmo_next.getCervicalDilation() != null){
                        cervical_dilation_value_next = lmo_next.getCervicalDilation();
                    }
                    if (cervical_dilation_value_next >= 4) {
                        float base_next = graph_offset_from_top - ((cervical_dilation_value_next - 4) * cell_side);
                        float x_next = graph_margin_from_left + (column_next - 1) * cell_side;
                        canvas.drawLine(x_next, base_next, x0, base, paint_tick);
                    }
                }
            }
        }

        // Header rows are 1.1 times the height of a sample word in the label paint, and the first
        // row starts one such step below the top margin.
        paint_text.getTextBounds("String", 0, "String".length(),bounds);
        float space_height = bounds.height()*1.1f;
        int next_row_to_draw = 1;
        // Name and age are drawn only when the name is non-empty, and then the age line appears
        // even if the age is empty.
        if (!patientName.isEmpty()) {
            canvas.drawText(patientName, text_margin_from_left, graph_margin_from_top +
                    (next_row_to_draw++) * space_height, paint_record_text);
            canvas.drawText("Age: " + patientAge, text_margin_from_left, graph_margin_from_top +
                    (next_row_to_draw++) * space_height, paint_record_text);
        }
        if (!patientNote.isEmpty()) {
            String[] lines = patientNote.split("\n");
            for (String line : lines) {
                // A "Date" line takes two rows: the text before its first colon plus ":" on one,
                // and the text after that colon on the next; a "Date" line with no colon shows the
                // whole line on both rows.
                if (line.contains("Date")) {
                    canvas.drawText(line.split(":")[0]+":", text_margin_from_left, graph_margin_from_top +
                            (next_row_to_draw++ ) * space_height, paint_record_text);
                    canvas.drawText(line.substring(line.indexOf(":")+1),
                            text_margin_from_left, graph_margin_from_top + (next_row_to_draw++) * space_height, paint_record_text);
                }else {
                    canvas.drawText(line, text_margin_from_left, graph_margin_from_top +
                            (next_row_to_draw++) * space_height, paint_record_text);
                }
            }
        }
        // Hands back the canvas it was given so update() can post it.
        return canvas;
    }
}
