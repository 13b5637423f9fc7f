/*
 * Draws a cardiotocogram chart on a TextureView. The chart has a fetal heart rate trace on a 30 to
 * 240 bpm grid, a pressure (UA) trace on a 0 to 100 mmHg grid with kPa labels, and blue vertical
 * lines for marked samples. Callers feed samples through addSensedAll, which keeps three parallel
 * rolling lists under the object's monitor. Rendering runs off the UI thread: updateOnce draws one
 * frame when the surface becomes available, and continueDrawing starts the loop in run, which
 * redraws about once a second until stopDrawing clears the looping flag. Each draw first
 * recomputes the layout fields from the canvas size, and then drawBackground and drawLineChart
 * read those fields.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;

public class CTGtrace extends TextureView implements Runnable, TextureView.SurfaceTextureListener {
	
	private static final String TAG = CTGtrace.class.getSimpleName();
	
	private static final float TEXT_SIZE_FHR = 12;
	private static final float TEXT_SIZE_TOCO_MMHG = 13;
	private static final float TEXT_SIZE_TOCO_KPA = 12;
	private static final float LINE_STROKE = 1.2f;
	private static final float LINE_STROKE_THICK = 1f;
	private static final float LINE_STROKE_THIN = 0.3f;
	/**
	 * Capacity of each sample list and the full width of the chart: the canvas width is always
	 * divided by this count, so a full buffer spans the canvas exactly.
	 */
	private static final int maxSamples = 4800;
	
	public CTGtrace(Context context) {
		super(context);
		
		setSurfaceTextureListener(this);
		
		thread = null;
		definedScalers = false;
		looping = false;
		wasSaved = true;
		
		sensedFhr = new ArrayList<Integer>();
		sensedMark = new ArrayList<Boolean>();
		sensedPressure = new ArrayList<Integer>();

		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeWidth(LINE_STROKE);
		paintLine.setColor(Color.BLACK);
		
		// Copied only after paintLine is configured, so the mark paint inherits its stroke style
		// and width and differs only in colour.
		paintMark = new Paint(paintLine);
		paintMark.setColor(Color.BLUE);
				
		paintGridMajor.setStyle(Paint.Style.STROKE);
		paintGridMajor.setStrokeWidth(LINE_STROKE_THICK );
		paintGridMajor.setColor(Color.RED);
		
		paintGridMinor.setStyle(Paint.Style.STROKE);
		paintGridMinor.setStrokeWidth(LINE_STROKE_THIN);
		paintGridMinor.setColor(Color.RED);
		
		paintFhrText.setColor(Color.RED);
		paintFhrText.setTextSize(TEXT_SIZE_FHR);
		
		paintTocoMmhgText.setColor(Color.RED);
		paintTocoMmhgText.setTextSize(TEXT_SIZE_TOCO_MMHG);
		
		paintTocoKpaText.setColor(Color.RED);
		paintTocoKpaText.setTextSize(TEXT_SIZE_TOCO_KPA);
		
		paintTextBg.setStyle(Paint.Style.FILL_AND_STROKE);
		paintTextBg.setStrokeWidth(1.5f);
		paintTextBg.setColor(Color.WHITE);
	}
	
	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(String patientAge) {
		this.patientAge = patientAge;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public synchronized void clearAll() {
		patientId = null;
		patientName = null;
		patientAge = null;
		patientSex = null;
		
		sensedFhr.clear();
		sensedMark.clear();
		sensedPressure.clear();
		
		wasSaved = true;
	}

	/**
	 * Appends one sample to each list, so the three lists always grow together and stay the same
	 * length, which drawLineChart relies on. Once a list passes maxSamples its oldest entry is
	 * dropped, making it a sliding window; for example, the 4801st call removes index 0 and leaves
	 * 4800 entries.
	 */
	public synchronized void addSensedAll(int fhr, int pressure, boolean mark) {
		// FHR
		sensedFhr.add(fhr);
		// ArrayList.remove(0) shifts every remaining element, so each add on a full buffer costs
		// time proportional to maxSamples.
		if (sensedFhr.size() > maxSamples)
			sensedFhr.remove(0);	// delete the first / oldest sample
		sensedPressure.add(pressure);
		if (sensedPressure.size() > maxSamples)
			sensedPressure.remove(0);
		sensedMark.add(mark);
		if (sensedMark.size() > maxSamples)
			sensedMark.remove(0);
		
		// Any new sample marks the tracing as unsaved; only setWasSaved or clearAll set it back to
		// true.
		if (wasSaved)
			wasSaved = false;
	}
		
	public synchronized void setWasSaved(boolean wasSaved) {
		this.wasSaved = wasSaved;
	}
	
	public synchronized boolean getWasSaved() {
		return wasSaved;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that iterates it outside this monitor can
	 * race with addSensedAll; drawLineChart copies it inside a synchronized block for that reason.
	 */
	public synchronized ArrayList<Integer> getSensedFhr() {
		return sensedFhr;
	}

	public synchronized ArrayList<Integer> getSensedPressure() {
		return sensedPressure;
	}
	
	public synchronized ArrayList<Boolean> getSensedMark() {
		return sensedMark;
	}
	
	public synchronized void setLooping(boolean isLooping) {
		looping = isLooping;
	}
	
	public synchronized boolean isLooping() {
		return looping;
	}
	
	private Thread thread;
	private boolean looping;
	
	private ArrayList<Integer> sensedFhr;
	private ArrayList<Boolean> sensedMark;
	private ArrayList<Integer> sensedPressure;
	private boolean wasSaved;	// TRUE to start, so that an empty tracing does not ask to be saved

	private Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintGridMajor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintGridMinor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintFhrText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintTocoMmhgText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintTocoKpaText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintTextBg  = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Multiplier for every stroke width and text size applied at draw time; it is read on the
	 * drawing threads each frame, so a change takes effect on the next redraw.
	 */
	public float screenDensity = 1;	
	private Paint paintMark;
	private int width, height;
	
	/**
	 * Horizontal scale, recomputed per draw as width / maxSamples; on a 2400 px canvas each sample
	 * is 0.5 px wide.
	 */
	private float pixels_per_sample;
	/**
	 * One grid column is 120 samples, so a canvas always holds 4800 / 120 = 40 columns.
	 */
	private float minor_horizontal_interval;
	
	// FHR
	private float fhr_margin_from_top;
	private float fhr_offset_from_top;
	/**
	 * Height of one 10 bpm step: the FHR area holds 21 steps, covering 30 to 240 bpm.
	 */
	private float fhr_minor_vertical_interval;
	
	// UA
	private float toco_offset_from_top;
	private float toco_margin_from_top;	// upper rule, i.e. the top of the UA area
	/**
	 * Height of one 5 mmHg step: the UA area holds 20 steps, covering 0 to 100 mmHg.
	 */
	private float toco_minor_vertical_interval;

	private boolean definedScalers;
	
	private String patientId;
	private String patientName;
	private String patientAge;
	private String patientSex;
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stopDrawing();		
		return true;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Do not loop, we are only drawing once
		updateOnce();
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}
	
	/**
	 * Sets looping before the thread starts, so run's first isLooping check sees true. Each call
	 * creates a new thread and stores it in thread.
	 */
	public void continueDrawing() {
		setLooping(true);
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Blocks the caller until the loop thread has seen the cleared flag and exited, which can take
	 * up to one 250 ms sleep plus one draw.
	 */
	public void stopDrawing() {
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
	 * Draws a single frame on a short-lived background thread, without touching the looping flag
	 * or the thread field.
	 */
	public void updateOnce() {
		new Thread(new Runnable() {
		    public void run() {
		    	Canvas c = lockCanvas();
		    	if (c != null) {	// it might sometimes be null
		    		c = drawChart(c, screenDensity);
		    		unlockCanvasAndPost(c);
		    	}
		    }
		  }).start();
		
	}
	
	@Override
	public void run() {
			
		// Starting the clock at now means the first frame is drawn only after about one second,
		// not immediately.
		long lastDraw = System.currentTimeMillis();
		
		// The loop is checked between frames only, so a frame already being drawn finishes before
		// the thread exits.
		while(isLooping()) {
			// update only every 0.999 sec
			if (System.currentTimeMillis() - lastDraw >= 999) {
				lastDraw = System.currentTimeMillis();
				
				Log.i(TAG, "drawing");
				
				Canvas c = lockCanvas();
				
				if (c != null) {	// it might sometimes be null
					c = drawChart(c, screenDensity);
					
					unlockCanvasAndPost(c);
				}
			} else {
				// don't waste CPU while waiting
				try {
					// With a 250 ms nap, frames land between 999 ms and about 1250 ms apart; for
					// example, if the check runs at 998 ms, the next one runs at about 1248 ms.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	// to add text as well
	public Canvas drawChartOnPaper(Canvas c, float screenDensity, String custom_id) {
		
		// Same layout as drawChart, but over 125 units of height instead of 115: 10 units of top
		// margin hold the custom_id text, then come 70 units of FHR, a 5-unit gap and 40 units of
		// UA. With a height of 1250 this gives margin 100, FHR bottom 800, UA top 850 and UA
		// bottom 1250.
		height = c.getHeight();
		width = c.getWidth();		

		// Overall
		pixels_per_sample = width / (float)maxSamples;
		minor_horizontal_interval = pixels_per_sample * 120f;
		
		// FHR
		float fhr_allotted_space = (115f / 125f) * height;
		// The two fractions reduce to 70/125 of the height.
		fhr_allotted_space = (70f / 115f) * fhr_allotted_space;
		fhr_minor_vertical_interval = fhr_allotted_space / 21f;	// 30 bpm region 7 intervals
		
		// Unlike drawChart, the FHR area starts below this margin, and every FHR position is
		// measured from it.
		fhr_margin_from_top = (10f / 125f) * height;
		
		fhr_offset_from_top = fhr_margin_from_top + fhr_allotted_space;
		
		// UA
		float ua_allotted_space = (115f / 125f) * height;
		ua_allotted_space = (40f / 115f) * ua_allotted_space;
		float space_fhr_ua = (5f / 125f) * height;
		toco_minor_vertical_interval = ua_allotted_space / 20f;	// 100mmHg = 20 ints
		
		// The UA base lands exactly at the canvas bottom, because 10 + 70 + 5 + 40 = 125.
		toco_offset_from_top = fhr_offset_from_top + ua_allotted_space + space_fhr_ua;
		
		toco_margin_from_top = fhr_offset_from_top + space_fhr_ua; // + ua_allotted_space = the bottom
		
		paintLine.setStrokeWidth(LINE_STROKE * screenDensity);
		paintMark.setStrokeWidth(LINE_STROKE * screenDensity);
		
		paintGridMajor.setStrokeWidth(LINE_STROKE_THICK  * screenDensity);
		paintGridMinor.setStrokeWidth(LINE_STROKE_THIN * screenDensity);			
		
		paintFhrText.setTextSize(TEXT_SIZE_FHR * screenDensity);
		
		paintTocoMmhgText.setTextSize(TEXT_SIZE_TOCO_MMHG * screenDensity);
		paintTocoKpaText.setTextSize(TEXT_SIZE_TOCO_KPA * screenDensity);
		paintTextBg.setStrokeWidth(1.5f * screenDensity);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height - (int) fhr_margin_from_top, Bitmap.Config.ARGB_8888);
		Canvas chart = new Canvas(bitmap);
				
		// Make backgound of chart white
		c.drawRGB(255, 255, 255);
		
		// draw the recediing chart
		c = drawBackground(c);
		c = drawLineChart(c);
		
		// Add patient id in the upper right corner	
		Paint text_fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		text_fill.setColor(Color.BLACK);
		text_fill.setTextSize(15 * screenDensity);
		
		Rect bounds = new Rect();
		// custom_id is dereferenced here, so it must not be null.
		text_fill.getTextBounds(custom_id, 0, custom_id.length(), bounds);
		
		// Text is to be aligned with the center of the top segement
		float apply_down = (fhr_margin_from_top  / 2f) + (bounds.height() / 2);
		// Right-aligns the text so that its right edge sits half a margin in from the canvas edge,
		// and centres it vertically in the top margin by adding half the text height to the margin
		// midpoint.
		float apply_right = width - (fhr_margin_from_top / 2f) - bounds.width();
				
		c.drawText(custom_id, apply_right, apply_down, text_fill);
				
		return c;
	}
	
	public Canvas drawChart(Canvas c, float screenDensity) {
		
		height = c.getHeight();
		width = c.getWidth();		

		// Overall
		pixels_per_sample = width / (float)maxSamples;
		minor_horizontal_interval = pixels_per_sample * 120f;
		
		// FHR
		float fhr_allotted_space = (70f / 115f) * height;
		fhr_minor_vertical_interval = fhr_allotted_space / 21f;	// 30 bpm region 7 intervals
		
		fhr_margin_from_top = 0;
		fhr_offset_from_top = fhr_margin_from_top + fhr_allotted_space;
		
		// UA
		float ua_allotted_space = (40f / 115f) * height;
		// Gap between the FHR base and the top of the UA area, where neither grid draws.
		float space_fhr_ua =  (5f / 115f) * height;
		toco_minor_vertical_interval = ua_allotted_space / 20f;	// 100mmHg = 20 ints
		toco_offset_from_top = fhr_offset_from_top + ua_allotted_space + space_fhr_ua;		
		toco_margin_from_top = fhr_offset_from_top + space_fhr_ua; // + ua_allotted_space = the bottom
		
		paintLine.setStrokeWidth(LINE_STROKE * screenDensity);
		paintMark.setStrokeWidth(LINE_STROKE * screenDensity);
		
		paintGridMajor.setStrokeWidth(LINE_STROKE_THICK  * screenDensity);
		paintGridMinor.setStrokeWidth(LINE_STROKE_THIN * screenDensity);			
		
		paintFhrText.setTextSize(TEXT_SIZE_FHR * screenDensity);
		paintTocoMmhgText.setTextSize(TEXT_SIZE_TOCO_MMHG * screenDensity);
		paintTocoKpaText.setTextSize(TEXT_SIZE_TOCO_KPA * screenDensity);
		paintTextBg.setStrokeWidth(1.5f * screenDensity);
		
		// Make backgound of chart white
		c.drawRGB(255, 255, 255);
		
		// draw the recediing chart
		c = drawBackground(c);
		c = drawLineChart(c);

		return c;
	}
	
	
	/**
	 * Draws both traces as chains of line segments, one segment per pair of neighbouring samples,
	 * so zero or one sample draws nothing.
	 */
	private Canvas drawLineChart(Canvas c) {
		
		// Indexes the three copies with the same i, which relies on addSensedAll keeping them the
		// same length. They are taken under the monitor, so no sample is added between them.
		ArrayList<Integer> sampleFHR;
		ArrayList<Integer> sampleToco;
		ArrayList<Boolean> sampleMark;
		synchronized (this) {
			sampleFHR = new ArrayList<Integer>(getSensedFhr());
			sampleToco = new ArrayList<Integer>(getSensedPressure());
			sampleMark = new ArrayList<Boolean>(getSensedMark());
		}
		
		// right-align the trace while there are fewer than maxSamples samples
		float starting_offset = 0;
		// Right-aligns the trace: with n samples the final segment ends at x = offset + n *
		// pixels_per_sample = width. For example, 1200 samples on a 4800 px canvas start at x =
		// 3600.
		if (sampleFHR.size() < maxSamples)
			starting_offset = (maxSamples - sampleFHR.size()) * pixels_per_sample;
		
		for (int i = 0; i < sampleFHR.size() - 1; i++) {
			// draw FHR line
			// First point
			float x_first = starting_offset + (i * pixels_per_sample); 
			float y_first = fhr_offset_from_top;	// default to the bottom
			// Values at or below 30 bpm, including zero, are pinned to the FHR base. Other values
			// map linearly over 210 bpm of height; for example, 135 bpm gives (135 - 30) / 210 =
			// 0.5, which is halfway up the FHR area.
			if (sampleFHR.get(i) > 30)
				y_first = fhr_offset_from_top - ((sampleFHR.get(i) - 30f) / 210f) * (fhr_offset_from_top - fhr_margin_from_top);
	
			// Second Point
			float x_second = x_first + pixels_per_sample;
			float y_second = fhr_offset_from_top;	// default to bottom
			if (sampleFHR.get(i + 1) > 30)
				y_second = fhr_offset_from_top - ((sampleFHR.get(i + 1) - 30f) / 210f) * (fhr_offset_from_top - fhr_margin_from_top);
			
			//draw	
			c.drawLine(x_first, y_first, x_second, y_second, paintLine);
			
			// draw Pressure (UA) Line
			// First point
			float pressure_y_first = toco_offset_from_top - (sampleToco.get(i) / 100f) * (toco_offset_from_top - toco_margin_from_top);
			// Pressure maps linearly from 0 at the UA base to 100 at the UA top with no clamping;
			// for example, 50 lands halfway.
			float pressure_y_second = toco_offset_from_top - (sampleToco.get(i + 1) / 100f) * (toco_offset_from_top - toco_margin_from_top);
			
			//draw
			c.drawLine(x_first, pressure_y_first, x_second, pressure_y_second, paintLine);

			// draw marker IF it is not false
			if (sampleMark.get(i)) {
				// Only samples 0 to n-2 are tested, so a mark on the newest sample is drawn once a
				// later sample arrives. The line spans from the top of the FHR area to the UA
				// base, crossing the gap.
				c.drawLine(x_first, fhr_margin_from_top, x_first, toco_offset_from_top,  paintMark);
			}
			
		}
		
		
		return c;
	}

	/**
	 * Draw chart background
	 */
	private Canvas drawBackground(Canvas c) {
		
		// Draw gridlines for FHR
		int horizontal_line_count = 22;
		// Draws 22 lines for 21 steps, from 30 bpm (i = 0) to 240 bpm (i = 21). Every third line
		// is major, which gives one every 30 bpm.
		for (int i = 0; i < horizontal_line_count; i++) {
			if (i % 3 == 0)
				c.drawLine(0, fhr_offset_from_top - (i * (fhr_minor_vertical_interval)), width, fhr_offset_from_top - (i * (fhr_minor_vertical_interval)), paintGridMajor);
			else
				c.drawLine(0, fhr_offset_from_top - (i * (fhr_minor_vertical_interval)), width, fhr_offset_from_top - (i * (fhr_minor_vertical_interval)), paintGridMinor);
		}
						
		float x = 0;
		int major_offset = 0;
		int column_in_block = 0;
		// Columns repeat in blocks of 6 (column_in_block 0 to 5, with a major line at 0). The
		// blocks cycle through major_offset 0 to 2, so the label pattern repeats every 18 columns
		// (2160 samples).
		while (x <= width) {
			// draw vertical gridlines depending on position relative to the block
			if (major_offset == 0) {
				// draw in major
				if (column_in_block == 0) {
					// First line
					c.drawLine(x, fhr_margin_from_top, x, fhr_offset_from_top, paintGridMajor);
				} else {
					// In a labelled block the minor columns stop one step below the top, which
					// leaves the top row clear for the "FHR", "240" and "bpm" text.
					c.drawLine(x, fhr_margin_from_top + fhr_minor_vertical_interval, x, fhr_offset_from_top, paintGridMinor);						
				}
				
				if (column_in_block == 1) {
					Rect bounds = new Rect();
					String measure_text = "FHR";
					paintFhrText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					
					// Centres "FHR" on the column line and vertically within the top 10 bpm row.
					c.drawText(measure_text, (x - bounds.width() / 2f), fhr_margin_from_top + (fhr_minor_vertical_interval / 2f) + (bounds.height() / 2f), paintFhrText);
				} else if (column_in_block == 3) {
					// measure the text: labels 60 to 210
					for (int i = 1; i < 7; i++) {
						Rect bounds = new Rect();
						String measure_text = String.valueOf(30 + (i * 30));
						paintFhrText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
						
						// measure the height of the bottom-left edge wrt to the actual line
						float bottom = fhr_offset_from_top - (3 * i * fhr_minor_vertical_interval) + (bounds.height() / 2f);
						float top = bottom - bounds.height();
						float left = x - (bounds.width() / 2f);
						float right = left + bounds.width();
						c.drawRect(left, top, right, bottom, paintTextBg);
						c.drawText(measure_text, (left), (bottom), paintFhrText); 
					}		
					
					// Special for the highest one, 240 - which is as high as the top
					Rect bounds = new Rect();
					String measure_text = "240";
					paintFhrText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					// Placed in the middle of the top row rather than on the 240 line, which is
					// the edge of the area.
					c.drawText(measure_text, (x - bounds.width() / 2f), fhr_margin_from_top + (fhr_minor_vertical_interval / 2f) + (bounds.height() / 2f), paintFhrText);
										
					measure_text = "30";
					paintFhrText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					
					// Same for the bottom-most one, 30
					float bottom = fhr_offset_from_top - (fhr_minor_vertical_interval / 2f) + (bounds.height() / 2f);
					float top = bottom - bounds.height();
					float left = x - (bounds.width() / 2f);
					float right = left + bounds.width();
					c.drawRect(left, top, right, bottom, paintTextBg);
					c.drawText(measure_text, (left), (bottom), paintFhrText);	
					
				} else if (column_in_block == 5){
					// The unit, placed like the "240" label
					Rect bounds = new Rect();
					String measure_text = "240";
					paintFhrText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					measure_text = "bpm";
					// Centred with the width of "240", so "bpm" lines up with the "240" label two
					// columns before it.
					c.drawText(measure_text, (x - bounds.width() / 2f), fhr_margin_from_top  + (fhr_minor_vertical_interval / 2f) + (bounds.height() / 2f), paintFhrText);
				}
			} else {	// Draw the minor lines
				if (column_in_block == 0) {
					c.drawLine(x, fhr_margin_from_top, x, fhr_offset_from_top, paintGridMajor);
				} else {
					c.drawLine(x, fhr_margin_from_top, x, fhr_offset_from_top, paintGridMinor);						
				}
			}
			
			// update stats
			x += minor_horizontal_interval;
			// 6 columns form one block, and major_offset cycles 0, 1, 2 over consecutive blocks;
			// only blocks with major_offset 0 get FHR labels.
			column_in_block++;
			if (column_in_block > 5) {
				column_in_block = 0;
				major_offset++;
				if (major_offset > 2)
				major_offset = 0;
			}
		}
					
		// Now, the UA
		
		/////////////////////////////////////////////
		// Also horizonatal, but to be drawn near the top and the bases
		// toco_offset_from_top
		for (int i = 0; i < 21; i++) {
			// The 5 mmHg line is not drawn across the full width. The vertical loop below draws it
			// in pieces, leaving gaps where the UA labels sit.
			if (i == 1)			// skip 5mmHg
				i++;
			
			if (i % 5 == 0)
				c.drawLine(0, toco_offset_from_top - (i * (toco_minor_vertical_interval)), width, toco_offset_from_top - (i * (toco_minor_vertical_interval)), paintGridMajor);
			else
				c.drawLine(0, toco_offset_from_top - (i * (toco_minor_vertical_interval)), width, toco_offset_from_top - (i * (toco_minor_vertical_interval)), paintGridMinor);
		}
					
		x = 0;
		major_offset = 0;
		column_in_block = 0;
		while (x <= width) {
			// draw vertical gridlines depending on position relative to the block
			
			if (major_offset == 0) {
				// In block 0 the 5 mmHg piece runs 6 columns, the full block, up to the next
				// block's first line.
				if (column_in_block == 0) {
					// draw in major
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMajor);
					
					// segment of the 5 mmHg line
					c.drawLine(x, toco_offset_from_top - toco_minor_vertical_interval, x + (minor_horizontal_interval * 6f), toco_offset_from_top - toco_minor_vertical_interval, paintGridMinor);
				} else {
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMinor);						
				}
				

			} else if (major_offset == 1) {
				if (column_in_block == 0) {
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMajor);
				} else if (column_in_block < 5) {
					// Columns 1 to 4 of block 1 stop two steps (10 mmHg) above the base, leaving
					// the bottom rows free for the "UA", "0" and "mmHg" labels.
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top - (2 * toco_minor_vertical_interval), paintGridMinor);
				} else {
					// This 5 mmHg piece runs 4 columns, from column 5 of block 1 to column 3 of
					// block 2, ending where the kPa labels begin.
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMinor);
					
					// segment of the 5 mmHg line
					c.drawLine(x, toco_offset_from_top - toco_minor_vertical_interval, x + (minor_horizontal_interval * 4f), toco_offset_from_top - toco_minor_vertical_interval, paintGridMinor);
				}		
				
				// column_in_block == 1;	UA text
				if (column_in_block == 1) {
					Rect bounds = new Rect();
					String measure_text = "UA";
					paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					
					// Centred on the column and on the 5 mmHg line, the same height as the "0" and
					// "mmHg" labels.
					c.drawText(measure_text, (x - bounds.width() / 2f), toco_offset_from_top - toco_minor_vertical_interval + (bounds.height() / 2f), paintTocoMmhgText);
				// column_in_block == 2:	Pressure text
				} else if (column_in_block == 2) {
					// measure the text: 25, 50, 75
					for (int i = 1; i < 4; i++) {
						Rect bounds = new Rect();
						String measure_text = String.valueOf(25 * i);
						paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
						
						// measure the height of the bottom-left edge wrt to the actual line
						float bottom = toco_offset_from_top  - (5 * i * toco_minor_vertical_interval) + (bounds.height() / 2f);
						float top = bottom - bounds.height();
						float left = x - (bounds.width() / 2f);
						float right = left + bounds.width();
						c.drawRect(left, top, right, bottom, paintTextBg);
						c.drawText(measure_text, (left), (bottom), paintTocoMmhgText); 
					}		
					
					// Special for the lowest one, 0
					Rect bounds = new Rect();
					String measure_text = "0";
					paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					// Drawn on the 5 mmHg line rather than at the base, so it stays clear of the
					// bottom edge.
					c.drawText(measure_text, (x - bounds.width() / 2f), toco_offset_from_top - (toco_minor_vertical_interval) + (bounds.height() / 2f), paintTocoMmhgText);
										
					measure_text = "100";
					paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					
					// Same for the top-most one, 100
					float bottom = toco_margin_from_top  + (toco_minor_vertical_interval) + (bounds.height() / 2f); 
					float top = bottom - bounds.height();
					float left = x - (bounds.width() / 2f);
					float right = left + bounds.width();
					c.drawRect(left, top, right, bottom, paintTextBg);
					c.drawText(measure_text, (left), (bottom), paintTocoMmhgText);	
					
				// column_in_block == 3:	unit text
				} else if (column_in_block == 3){
					Rect bounds = new Rect();
					String measure_text = "m";
					paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					// Shifts the text left by half the width of "m", so the first letter is
					// centred on the column line. The height of "H" then centres the text
					// vertically on the 5 mmHg line.
					float text_offset_right = bounds.width() / 2f;
					measure_text = "H";
					paintTocoMmhgText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					float text_offset_down = bounds.height() / 2f;
					measure_text = "mmHg";
					c.drawText(measure_text, x - text_offset_right, toco_offset_from_top - (toco_minor_vertical_interval) + text_offset_down, paintTocoMmhgText);
				} 
			} else if (major_offset == 2) {
				if (column_in_block == 0) {
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMajor);
				} else if (column_in_block > 3) {
					// In block 2, columns 4 and 5 are shortened to leave room for the kPa labels.
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top - (2 * toco_minor_vertical_interval), paintGridMinor);
				} else {
					c.drawLine(x, toco_margin_from_top, x, toco_offset_from_top, paintGridMinor);
				}	
				
				if (column_in_block == 4) {
					// measure the text: 2 to 12 kPa
					for (int i = 1; i < 7; i++) {
						Rect bounds = new Rect();
						String measure_text = String.valueOf(2 * i);
						paintTocoKpaText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
						
						// measure the height of the bottom-left edge wrt to the actual line
						float bottom = toco_offset_from_top  - (3 * i * toco_minor_vertical_interval) + (bounds.height() / 2f);
						float top = bottom - bounds.height();
						float left = x - (bounds.width() / 2f);
						float right = left + bounds.width();
						c.drawRect(left, top, right, bottom, paintTextBg);
						c.drawText(measure_text, (left), (bottom), paintTocoKpaText); 
					}		
					
					// Special for the lowest one, 0
					Rect bounds = new Rect();
					String measure_text = "0";
					paintTocoKpaText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					c.drawText(measure_text, (x - bounds.width() / 2f), toco_offset_from_top - (toco_minor_vertical_interval) + (bounds.height() / 2f), paintTocoKpaText);
				} else if (column_in_block == 5) {
				
					Rect bounds = new Rect();
					String measure_text = "kPa";
					paintTocoKpaText.getTextBounds(measure_text, 0, measure_text.length(), bounds);
					
					// Centred on the column and on the 5 mmHg line, like the "0" kPa label one
					// column before it.
					c.drawText(measure_text, (x - (bounds.width() / 2f)), toco_offset_from_top - (toco_minor_vertical_interval) + (bounds.height() / 2f), paintTocoKpaText);
				} 
			}
	
			// update stats
			x += minor_horizontal_interval;
			column_in_block++;
			if (column_in_block > 5) {
				column_in_block = 0;
				major_offset++;
				if (major_offset > 2)
					major_offset = 0;
			}
		}

		return  c;
	}
		
}
