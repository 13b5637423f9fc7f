/*
 * Renders a twelve-lead ECG printout on a TextureView. The layout is a red grid with black traces
 * in three rows of four short leads, plus a full-width lead II strip in a fourth row. Callers push
 * samples through addECGP1 (I, II and V1, from which III, aVR, aVL and aVF are derived) and
 * addECGP2 (V2 to V6). Each list is a sliding window that drops its oldest sample once it passes
 * its cap. continueDrawing starts a background loop that repaints from a cached grid-and-label
 * bitmap, while updateOnce, run when the surface appears, paints a single frame without labels.
 * Both drawing paths copy the sample lists while holding this object's monitor, the same lock the
 * add methods take, so a frame never shows a partly added set of samples.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;

public class ECGtwelveLeadTrace extends TextureView implements TextureView.SurfaceTextureListener, Runnable {

    private static final String TAG = ECGtwelveLeadTrace.class.getSimpleName();
    private static final long DRAW_TIME_INTERVAL = 33l;
    /**
     * Cap for lead II only, four times the short-lead cap, so its strip spans all four cells of
     * the bottom row at the same horizontal scale as the short traces.
     */
    private static final int ECGII_SAMPLE_LIMIT = 5080;
    /**
     * Cap for every other lead; this many samples exactly fill one cell width, so a full window
     * reaches from the cell's left edge to its right edge.
     */
    private static final int ECG_SAMPLE_LIMIT = 1270;

    private static final float CELL_HEIGHT_MM = 32.0f;
    private static final float CELL_WIDTH_MM = 63.5f;
    private static final float TEXT_SIZE = 12f;

    private Thread thread;
    /**
     * Condition of the loop in run; clearing it ends that loop after its current pass.
     */
    private boolean looping = false;
    /**
     * Starts true and is set false by each add call; clearAll or a caller's setWasSaved(true) sets
     * it back.
     */
    private boolean wasSaved = true;

    /**
     * Index 0 is lead I, 1 is lead II, 2 is lead III; lead II here also feeds the long strip.
     */
    private ArrayList<ArrayList<Float>> ecg;
    /**
     * Index 0 is V1, filled by addECGP1; indices 1 to 5 are V2 to V6, filled by addECGP2.
     */
    private ArrayList<ArrayList<Float>> ecgV;
    private ArrayList<Float> ecgaVR;
    private ArrayList<Float> ecgaVL;
    private ArrayList<Float> ecgaVF;

    private Paint paint_grid_major;
    private Paint paint_grid_minor;
    private Paint paint_line;
    private Paint paint_divisions;
    private Paint paint_text;

    private int gain;
    private int filter;
    private int notch;

    /**
     * Patient fields are only stored, returned and cleared by this class; no drawing method reads
     * them.
     */
    private String patientId;
    private String patientName;
    private String patientAge;
    private String patientSex;
    private String recordDate;

    /**
     * Canvas size written by the drawing threads from the locked canvas; drawGrid reads these
     * fields rather than the canvas size, so they must be set before it runs.
     */
    private int w;
    private int h;



    /**
     * Builds the paints, default settings and one empty list per lead; drawing waits until the
     * surface texture becomes available.
     */
    public ECGtwelveLeadTrace(Context context) {
        super(context);

        setSurfaceTextureListener(this);//set surface listener

        paint_grid_major = new Paint(Paint.ANTI_ALIAS_FLAG);//grid paint
        paint_grid_major.setStyle(Paint.Style.STROKE);
        paint_grid_major.setStrokeWidth(0.5f);
        paint_grid_major.setColor(Color.RED);


        // Copy constructor keeps the major paint's style and colour, so minor lines differ only in
        // being thinner.
        paint_grid_minor = new Paint(paint_grid_major);
        paint_grid_minor.setStrokeWidth(0.3f);

        paint_line = new Paint(Paint.ANTI_ALIAS_FLAG);//line paint
        paint_line.setStyle(Paint.Style.STROKE);
        paint_line.setStrokeWidth(0.5f);
        paint_line.setColor(Color.BLACK);

        paint_divisions = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_divisions.setStyle(Paint.Style.STROKE);
        paint_divisions.setStrokeWidth(0.5f);
        paint_divisions.setColor(Color.BLUE);

        paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(Color.BLACK);
        paint_text.setTextSize(TEXT_SIZE);

        gain = 2;
        filter = 0;
        notch = 1;

        //initialize arrays to each lead
        ecg = new ArrayList<>(3);
        ecgV = new ArrayList<>(6);
        ecgaVR = new ArrayList<>();
        ecgaVL = new ArrayList<>();
        ecgaVF = new ArrayList<>();

        // Lists are created up front so that get(i) in the add, clear and draw methods always
        // finds a list for each lead index.
        for (int i = 0; i < 3; i++) {
            ecg.add(new ArrayList<Float>());
        }

        for (int i = 0; i < 6; i++) {
            ecgV.add(new ArrayList<Float>());
        }

        //initialize patient details
        patientId = "";
        patientName = "";
        patientAge = "";
        patientSex = "";
        recordDate = "";
    }


    //setters and getters for patient details
    public synchronized void setPatientId(String x) {
        patientId = x;
    }
    public synchronized String getPatientId() {
        return patientId;
    }
    public synchronized void setPatientName(String x) {
        patientName = x;
    }
    public synchronized String getPatientName() {
        return patientName;
    }
    public synchronized void setPatientAge(String x) {
        patientAge = x;
    }
    public synchronized String getPatientAge() {
        return patientAge;
    }
    public synchronized void setPatientSex(String x) {
        patientSex = x;
    }
    public synchronized String getPatientSex() {
        return patientSex;
    }
    public synchronized void setRecordDate(String x) {recordDate = x;}
    public synchronized String getRecordDate() { return recordDate; }

    //setter and getter for typeface, affects Typeface of markings
    public synchronized void setMarkingTypeFace(Typeface typeFace) {
        // The marking text paint is also drawn into the cached background in run, so a new
        // typeface shows up in the labels only when that bitmap is rebuilt, though the FPS label
        // picks it up on the next frame.
        if (paint_text != null) {
            paint_text.setTypeface(typeFace);
        }
    }
    public synchronized Typeface getMarkingTypeFace() {
        return paint_text != null ?
                paint_text.getTypeface() : null;
    }

    //clear patient details and all ECG samples
    public synchronized void clearAll() {
        // Resets patient fields to empty strings and empties every sample list, then marks the
        // state as saved.
        patientName = "";
        patientId = "";
        patientAge = "";
        patientSex = "";
        recordDate = "";

        // Lists are emptied in place, not replaced, so references already handed out by the
        // getters stay tied to the live data.
        for (int i = 0; i < 3; i++) {
            ecg.get(i).clear();
        }
        for (int i = 0; i < 6; i++) {
            ecgV.get(i).clear();
        }
        ecgaVR.clear();
        ecgaVF.clear();
        ecgaVL.clear();
        wasSaved = true;
    }

    //setter and getter for the saved flag
    public synchronized void setWasSaved(boolean x){ wasSaved = x; }
    public synchronized boolean getWasSaved(){ return wasSaved; }

    //filter settings
    public synchronized void setGain(int x) { gain = x; }
    public synchronized int getGain() { return gain; }

    public synchronized void setFilter(int x) { filter = x; }
    public synchronized int getFilter() { return filter; }

    public synchronized void setNotch(int x) {
        notch = x;}
    public synchronized int getNotch() { return notch; }

    //looper boolean
    public synchronized void setLooping(boolean x) { looping = x; }
    public synchronized boolean isLooping() { return looping; }

    //adding the ecg samples to the respective arrays
    public synchronized void addECGP1(float I, float II, float V1){
        // Each list grows by one sample per call, and remove(0) trims the head once the cap is
        // passed. A full list therefore keeps its length while sliding forward by one.
        ArrayList<Float> array_I = ecg.get(0);
        array_I.add(I);
        if (array_I.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            array_I.remove(0);
        }

        ArrayList<Float> array_II = ecg.get(1);
        array_II.add(II);
        // Lead II keeps the longer window; the short lead II trace in the first column still shows
        // only its last 1270 samples.
        if (array_II.size() > ECGII_SAMPLE_LIMIT) {
            // Remove the first data point
            array_II.remove(0);
        }

        ArrayList<Float> array_III = ecg.get(2);
        // Lead III is derived as II minus I; for example, I = 2 and II = 4 give III = 2.
        array_III.add(II - I);
        if (array_III.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            array_III.remove(0);
        }

        ecgaVR.add(-(I + II) / 2.0f);
        if (ecgaVR.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            ecgaVR.remove(0);
        }

        ecgaVL.add( I - II / 2.0f);
        if (ecgaVL.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            ecgaVL.remove(0);
        }

        // Likewise II minus half of I; with I = 2 and II = 4 it gives 3.
        ecgaVF.add( II - I / 2.0f);
        if (ecgaVF.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            ecgaVF.remove(0);
        }

        ArrayList<Float> array_V1 = ecgV.get(0);
        array_V1.add(V1);
        if (array_V1.size() > ECG_SAMPLE_LIMIT) {
            // Remove the first data point
            array_V1.remove(0);
        }

        // Any new sample marks the held data as not yet saved.
        wasSaved = false;
    }

    //add extracted ECG samples here, after they are obtained
    public synchronized void addECGP2(Float... V){
        // Reads exactly V[0] to V[4] into V2 to V6. Fewer than five arguments throws
        // ArrayIndexOutOfBoundsException, and extra arguments are ignored. V1 comes from addECGP1
        // instead, so the V lists can differ in length; each trace is right-aligned on its own.
        for (int i = 0; i < 5; i++) {
            ArrayList<Float> array_V = ecgV.get(i + 1);
            array_V.add(V[i]);
            if (array_V.size() > ECG_SAMPLE_LIMIT) {
                // Remove the first data point
                array_V.remove(0);
            }
        }
        wasSaved = false;
    }

    //method to get neccessary sample arrays
    public synchronized ArrayList<ArrayList<Float>> getEcg() {
        // Getters return the live lists themselves, not copies, so the drawing methods copy them
        // before iterating.
        return ecg;
    }

    public synchronized ArrayList<ArrayList<Float>> getEcgV() {
        return ecgV;
    }

    public synchronized ArrayList<Float> getEcgaVR() {
        return ecgaVR;
    }

    public synchronized ArrayList<Float> getEcgaVL() {
        return ecgaVL;
    }

    public synchronized ArrayList<Float> getEcgaVF() {
        return ecgaVF;
    }

    //start the thread
    public void continueDrawing() {
        // Each call starts a new thread, while thread keeps only the latest one. Clearing looping
        // still stops every loop, because they all check the same flag.
        setLooping(true);
        thread = new Thread(this);
        thread.start();
    }

    //to stop drawing and join the thread
    public void stopDrawing() {
        // Clears the flag first so the loop can exit, then blocks until the latest drawing thread
        // finishes its current pass.
        setLooping(false);
        if (thread != null) {
            try {
                thread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the loop before the surface goes away; returning true lets the TextureView release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "surface destroyed");
        stopDrawing();
        return true;
    }

    /**
     * A single frame is painted as soon as the surface exists, so the grid and any held samples
     * appear before continueDrawing is called.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "surface available");
        updateOnce();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void run() {
        //runnable implementations for each draw method
        class Run1 implements Runnable {
            Canvas canvas;
            public Run1(Canvas c){
                this.canvas = c;
            }
            public void run(){
                drawLeadOneTwoThree(canvas);
            }
        }
        class Run2 implements Runnable {
            Canvas canvas;
            public Run2(Canvas c){
                this.canvas = c;
            }
            public void run(){
                drawLeadAV(canvas);
            }
        }
        class Run3 implements Runnable {
            Canvas canvas;
            public Run3(Canvas c){
                this.canvas = c;
            }
            public void run(){
                drawLeadVn(canvas);
            }
        }
        class Run4 implements Runnable {
            Canvas canvas;
            public  Run4(Canvas c){
                this.canvas = c;
            }

            public void run(){
                ECGtwelveLeadTrace.this.drawLeadOneTwoThree(canvas);
            }
        }

        // Start of the frame timer; drawing is gated on the time since the last frame, not on the
        // sleep below.
        long lastDraw = System.currentTimeMillis();
        // Holds the white background, grid and lead markings so they are not redrawn on every
        // frame.
        Bitmap bg_cache = null;
        Paint bg_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        while(isLooping()) {
            long now = System.currentTimeMillis();
            long diff = now - lastDraw;

            // A frame is drawn only once at least 700 ms have passed since the last one; otherwise
            // the loop just checks the time and the flag again.
            if (diff >= 700l) {
                lastDraw = System.currentTimeMillis();
                // Since diff is at least 700, this is at most about 1.43; for example, diff = 750
                // gives 1.33.
                float fps = 1000.0f / diff;

                Canvas canvas = lockCanvas();

                // Set from the locked canvas before drawGrid, which reads the w and h fields.
                h = canvas.getHeight();
                w = canvas.getWidth();

                // First frame: paint the background into the bitmap once; later frames only copy
                // it.
                if (bg_cache == null) {
                    bg_cache = Bitmap.createBitmap(
                            w, h, Bitmap.Config.RGB_565);

                    Canvas temp_canvas = new Canvas(bg_cache);
                    temp_canvas.drawRGB(255, 255 ,255);
                    temp_canvas = drawGrid(temp_canvas);

                    //draw the markings to temp_canvas
                    drawMarkings(temp_canvas);

                } else if (bg_cache.getHeight() != h) {
                    // Rebuilt only when the height differs from the cached bitmap's height; a
                    // change of width alone keeps the old bitmap.
                    bg_cache = Bitmap.createBitmap(
                            w, h, Bitmap.Config.RGB_565);

                    Canvas temp_canvas = new Canvas(bg_cache);
                    temp_canvas.drawRGB(255, 255 ,255);
                    temp_canvas = drawGrid(temp_canvas);

                    //draw the markings to temp_canvas
                    drawMarkings(temp_canvas);
                }

                //draw the bitmap
                canvas.drawBitmap(bg_cache, 0, 0, bg_paint);
                // Time spent up to the background copy, logged with the total below to compare the
                // two costs.
                long diff_bit = System.currentTimeMillis() - lastDraw;


                // Holding the monitor for all four draw calls means no add call can run between
                // their copies, so all leads come from the same moment.
                synchronized (this){
                    //draw the 12 lead ecg trace to the canvas
                    canvas = drawLeadOneTwoThree(canvas);
                    canvas = drawLeadAV(canvas);
                    canvas = drawLeadVn(canvas);
                    canvas = drawLeadIILong(canvas);
                }

                long diff_canvas = System.currentTimeMillis() - lastDraw;
                Log.d(TAG, "drawing latency " + diff_bit + "," + diff_canvas);
                // Drawn last so the rate label sits on top of the traces at the bottom-left
                // corner.
                canvas = drawFPS(canvas , fps);
                // Posts the finished frame; the canvas must not be used after this.
                unlockCanvasAndPost(canvas);

                try {
                    Thread.sleep(30l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Paints one frame on a new thread: white fill, grid and traces, without the lead labels and
     * ticks, and bypassing the cached bitmap in run.
     */
    public void updateOnce() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "drawing once");
                Canvas canvas = lockCanvas();
                h = canvas.getHeight();
                w = canvas.getWidth();

                // Full repaint straight onto the locked canvas, because this frame has no cached
                // background to copy.
                canvas.drawRGB(255, 255 ,255);
                canvas = drawGrid(canvas);

                // Under the monitor, as in run, so no sample is added while the lists are copied.
                synchronized (ECGtwelveLeadTrace.this) {
                    canvas = drawLeadOneTwoThree(canvas);
                    canvas = drawLeadAV(canvas);
                    canvas = drawLeadVn(canvas);
                    canvas = drawLeadIILong(canvas);
                }

                unlockCanvasAndPost(canvas);
            }
        }).start();
    }


    //canvas to display the fps
    private Canvas drawFPS(Canvas canvas, float fps) {
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        String label = fps + " FPS";

        // The y coordinate is the text baseline, so passing the canvas height puts the label on
        // the bottom edge.
        canvas.drawText(label, 0, h, paint_text);

        return canvas;
    }

    //canvas to display the leads and various markings
    private Canvas drawMarkings(Canvas canvas){
        // Draws the separator ticks between the cells of the three short rows and the lead names
        // in each cell's top-left corner.
        int h = canvas.getHeight();
        int w = canvas.getWidth();

        // Integer division happens before the float conversion, so leftover pixels are dropped; h
        // = 642 gives 160, not 160.5.
        float cell_height = h / 4;
        float cell_width = w / 4;

        float x = cell_width;
        //3 small dashes

        float vertical_scaler = h / 127f;//scale of the dimensions depending on the values of screen width and height
        // Text scales with width relative to 1024 px, so 1024 px gives size 12 and 2048 px gives
        // 24. The same paint draws the FPS label, so that label is resized too.
        paint_text.setTextSize(TEXT_SIZE * (w / 1024f));//scale text
        // For a width of four pixels or more, this runs for x at one, two, three and four cell
        // widths, one tick pair per column boundary and row.
        do{
            for(int i = 0;i < 3; i++){ //3 dashes to be drawn for each lead (LEAD I)
                // Ticks run from 5 to 1.5 scaler units above the row baseline, and mirrored below
                // it; with h = 600 the scaler is about 4.72, so each tick is about 16.5 px long.
                float y = ((i + 0.5f) * cell_height) - 5.0f * vertical_scaler;
                canvas.drawLine(x , y, x, y + 3.5f * vertical_scaler, paint_line);

                y = ((i + 0.5f) * cell_height) + 5.0f * vertical_scaler;
                canvas.drawLine(x , y, x, y - 3.5f * vertical_scaler, paint_line);
            }
            x += cell_width;
        }while(x <= w);//small dash for lead I

        // The bottom row is a single strip, so it gets a tick pair only at its right end.
        x = cell_width * 4.0f;
        float y = (3.5f * cell_height) - 5.0f * vertical_scaler;
        canvas.drawLine(x, y, x, y + 3.5f * vertical_scaler, paint_line);

        y = (3.5f * cell_height) + 5.0f * vertical_scaler;
        canvas.drawLine(x, y, x, y - 3.5f  * vertical_scaler, paint_line);

        //drawing the labels of each lead
        Rect bounds = new Rect();
        // w / 254 is integer division: 1024 px gives 4 * 20 = 80 px of left inset, and any width
        // below 254 gives 0.
        float text_offset_x = (w / 254) * 20;
        String label;

        //outside offset when drawing text, to be adjusted depending on text size, typeface and type of label

        label = "I";
        // Using the text height as the baseline puts the top of each label near the top edge of
        // its row.
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , text_offset_x, bounds.height(), paint_text);

        label = "aVR";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , cell_width + text_offset_x , bounds.height(), paint_text);

        label = "V1";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 2.0f * cell_width + text_offset_x , bounds.height(), paint_text);

        label = "V4";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 3.0f * cell_width + text_offset_x , bounds.height(), paint_text);

        label = "II";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , text_offset_x, bounds.height() + cell_height, paint_text);

        label = "aVL";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , cell_width + text_offset_x , bounds.height() + cell_height, paint_text);

        label = "V2";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 2.0f * cell_width + text_offset_x , bounds.height() + cell_height, paint_text);

        label = "V5";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 3.0f * cell_width + text_offset_x , bounds.height() + cell_height, paint_text);

        label = "III";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , text_offset_x, (2 * cell_height) + bounds.height(), paint_text);

        label = "aVF";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , cell_width + text_offset_x, (2 * cell_height) + bounds.height(), paint_text);

        label = "V3";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 2.0f * cell_width + text_offset_x, (2 * cell_height) + bounds.height(), paint_text);

        label = "V6";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , 3.0f * cell_width + text_offset_x, (2 * cell_height) + bounds.height(), paint_text);

        label = "II";
        paint_text.getTextBounds(label , 0 , label.length() , bounds);
        canvas.drawText(label , text_offset_x , (3 * cell_height) + bounds.height() , paint_text);

        return canvas;
    }


    /**
     * Draws V1 to V3 in the third column and V4 to V6 in the fourth column, one per short row.
     */
    private Canvas drawLeadVn(Canvas canvas){
        int h = canvas.getHeight();
        int w = canvas.getWidth();

        float cell_height = h / 4;
        float cell_width = w / 4;
        // With w = 1024, a 256 px cell divided by 1270 samples gives about 0.2016 px per sample.
        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;

        // Raw value to pixels is this factor times h / 12.8. With h = 600 that is 46.875 *
        // 0.023622 ≈ 1.107, so a sample of 100 plots about 111 px above the row baseline.
        float v_per_ADC = 0.023622047f;
        float mm_per_volt = h / 12.8f;
        float ecg_raw_to_pixel = (v_per_ADC * mm_per_volt);

        // Copies are taken through the synchronized getters; the caller also holds the monitor, so
        // the lists cannot change during the copy.
        ArrayList<ArrayList<Float>> sampleV = new ArrayList<>(3);
        for(int i = 0;i < 6;i++){
            sampleV.add(new ArrayList<Float>());
            sampleV.get(i).addAll(getEcgV().get(i));
        }

        for(int k = 0; k < 2;k++){
            for (int j = 0; j < 3; j++) {
                float offset_from_top = (j + 0.5f) * cell_height;
                // k = 0 selects column 2 (V1 to V3) and k = 1 selects column 3 (V4 to V6), while j
                // picks the row.
                float offset_from_left = (k + 2) * cell_width;

                // Lists are indexed as j + 3k, so row j of column k shows V(j + 3k + 1). An empty
                // or single-sample list draws no segment, because size - 1 is at most 0.
                for (int i = 0; i < sampleV.get(j + (k * 3)).size() - 1; i++) {
                    //draw line between i and i + 1
                    float x1 = offset_from_left + ((ECG_SAMPLE_LIMIT - sampleV.get(j + (k * 3)).size() + i) * pixels_per_sample);
                    // Baseline minus the scaled value: positive samples go up, since canvas y
                    // grows downward.
                    float y1 = offset_from_top - (sampleV.get(j + (k * 3)).get(i) * ecg_raw_to_pixel);
                    float x2 = x1 + pixels_per_sample;
                    float y2 = offset_from_top - (sampleV.get(j + (k * 3)).get(i + 1) * ecg_raw_to_pixel);

                    canvas.drawLine(x1, y1, x2, y2, paint_line);
                }
            }
        }
        return canvas;
    }


    /**
     * Draws aVR, aVL and aVF down the second column, one per row, with the same scaling as the
     * other short leads.
     */
    private Canvas drawLeadAV(Canvas canvas){
        int h = canvas.getHeight();
        int w = canvas.getWidth();

        float cell_height = h / 4;
        float cell_width = w / 4;

        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;

        float v_per_ADC = 0.023622047f;
        float mm_per_volt = h / 12.8f;
        float ecg_raw_to_pixel = (v_per_ADC * mm_per_volt);

        // Baseline of the first row is its vertical middle; the later blocks move it to 1.5 and
        // 2.5 cell heights.
        float offset_from_top = 0.5f * cell_height;
        float offset_from_left = 1 * cell_width;

        // Each lead is copied separately; the caller's lock keeps the three copies consistent with
        // each other.
        ArrayList<Float> sampleAVR = new ArrayList<Float>();
        sampleAVR.addAll(getEcgaVR());

        ArrayList<Float> sampleAVL = new ArrayList<Float>();
        sampleAVL.addAll(getEcgaVL());

        ArrayList<Float> sampleAVF = new ArrayList<Float>();
        sampleAVF.addAll(getEcgaVF());

        //draw aVR
        for (int i = 0; i < sampleAVR.size() - 1; i++) {

            //draw line between i and i + 1
            float x1 = offset_from_left + ((ECG_SAMPLE_LIMIT - sampleAVR.size() + i) * pixels_per_sample);
            float y1 = offset_from_top - (sampleAVR.get(i) * ecg_raw_to_pixel);
            float x2 = x1 + pixels_per_sample;
            float y2 = offset_from_top - (sampleAVR.get(i+1) * ecg_raw_to_pixel);

            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        //draw aVL
        offset_from_top = 1.5f * cell_height;
        for (int i = 0; i < sampleAVL.size() - 1; i++) {

            //draw line between i and i + 1
            float x1 = offset_from_left + ((ECG_SAMPLE_LIMIT - sampleAVL.size() + i) * pixels_per_sample);
            float y1 = offset_from_top - (sampleAVL.get(i) * ecg_raw_to_pixel);
            float x2 = x1 + pixels_per_sample;
            float y2 = offset_from_top - (sampleAVL.get(i+1) * ecg_raw_to_pixel);

            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        //draw aVF
        offset_from_top = 2.5f * cell_height;
        for (int i = 0; i < sampleAVF.size() - 1; i++) {

            //draw line between i and i + 1
            float x1 = offset_from_left + ((ECG_SAMPLE_LIMIT - sampleAVF.size() + i) * pixels_per_sample);
            float y1 = offset_from_top - (sampleAVF.get(i) * ecg_raw_to_pixel);
            float x2 = x1 + pixels_per_sample;
            float y2 = offset_from_top - (sampleAVF.get(i + 1) * ecg_raw_to_pixel);

            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        return canvas;
    }

    /**
     * Draws leads I, II and III down the first column, each from the last 1270 samples its list
     * holds.
     */
    private Canvas drawLeadOneTwoThree(Canvas canvas) {
        int h = canvas.getHeight();
        int w = canvas.getWidth();

        float cell_height = h / 4;
        float cell_width = (w / 4);

        float pixels_per_sample = cell_width / ECG_SAMPLE_LIMIT;

        float v_per_ADC = 0.023622047f;
        float mm_per_volt = h / 12.8f;
        float ecg_raw_to_pixel = (v_per_ADC * mm_per_volt);
        float offset_from_left;
        float offset_from_top;
        ArrayList<ArrayList<Float>> sampleECG = new ArrayList<>(3);

        for(int i = 0;i < 3;i++){
            sampleECG.add(new ArrayList<Float>());
            sampleECG.get(i).addAll(getEcg().get(i));
        }

        for (int j = 0; j < 3; j++) {
            offset_from_top = (j + 0.5f) * cell_height;
            offset_from_left = 0;

            // Traces are right-aligned: the newest sample sits at sample slot 1269, the right edge
            // of the cell. With 1000 samples, the first segment starts 270 slots (about 54 px at w
            // = 1024) into the cell.
            for (int i = 0; i < sampleECG.get(j).size() - 1; i++) {
                //draw line between i and i + 1
                float x1 = offset_from_left + ((ECG_SAMPLE_LIMIT - sampleECG.get(j).size() + i) * pixels_per_sample);
                float y1 = offset_from_top - (sampleECG.get(j).get(i) * ecg_raw_to_pixel);
                float x2 = x1 + pixels_per_sample;
                float y2 = offset_from_top - (sampleECG.get(j).get(i + 1) * ecg_raw_to_pixel);
                canvas.drawLine(x1, y1, x2, y2, paint_line);
            }
        }

        return canvas;
    }

    /**
     * Draws the lead II rhythm strip across the whole bottom row from its longer window,
     * right-aligned like the short traces.
     */
    private Canvas drawLeadIILong(Canvas canvas){
        int h = canvas.getHeight();
        int w = canvas.getWidth();

        float cell_height = h / 4;
        float cell_width = w / 4;

        float offset_from_left = 0;
        float offset_from_top = 0;

        // Width over 5080 matches the short traces' scale: at w = 1024 both give about 0.2016 px
        // per sample, so the strip covers four cells' worth of time.
        float pixels_per_sample = (w / (float) ECGII_SAMPLE_LIMIT);

        float v_per_ADC = 0.023622047f;
        float mm_per_volt = h / 12.8f;
        float ecg_raw_to_pixel = (v_per_ADC * mm_per_volt);

        ArrayList<Float> sampleECGII = new ArrayList<>();
        sampleECGII.addAll(getEcg().get(1));

        for (int i = 0; i < sampleECGII.size() - 1; i++) {
            float x1 = offset_from_left + ((ECGII_SAMPLE_LIMIT - sampleECGII.size() + i) * pixels_per_sample);
            // Baseline is the middle of the fourth row, 3.5 cell heights from the top.
            float y1 = offset_from_top + (3.5f * cell_height) - (sampleECGII.get(i) * ecg_raw_to_pixel);
            float x2 = x1 + pixels_per_sample;
            float y2 = offset_from_top + (3.5f * cell_height) - (sampleECGII.get(i + 1) * ecg_raw_to_pixel);

            canvas.drawLine(x1, y1, x2, y2, paint_line);
        }

        return canvas;
    }


    /**
     * Draws horizontal then vertical grid lines from the w and h fields, each loop stopping once
     * the next line would fall at or past the edge.
     */
    private Canvas drawGrid(Canvas canvas){

        // The width is split into 254 minor divisions; w = 1024 gives about 4.03 px per division
        // and a major line every 20.16 px.
        float minor_spacing = w / 254f;
        int major_period = 5;
        float f;
        int count;

        f = 0.0f;
        count = 0;
        do{
            // Counting starts at 0, so the first line and every fifth line after it are major.
            if(count % major_period == 0){
                //major
                canvas.drawLine(0, f,  w, f, paint_grid_major);
            } else{
                //minor
                canvas.drawLine(0, f,  w, f, paint_grid_minor);
            }
            f += minor_spacing;
            count++;
        }while(f < h);

        // Vertical lines use the same spacing as the horizontal ones, so grid cells are square.
        f = 0.0f;
        count = 0;
        do{
            if(count % major_period == 0){
                //major
                canvas.drawLine(f, 0, f, h, paint_grid_major);
            } else{
                //minor
                canvas.drawLine(f, 0, f, h, paint_grid_minor);
            }
            f += minor_spacing;
            count++;
        }while(f < w);


        return canvas;
    }



}
