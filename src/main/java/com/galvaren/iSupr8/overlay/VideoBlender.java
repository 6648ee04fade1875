/*
 * Draws aged-film effects onto a video frame's Canvas: a shifting grain layer, random scratches, a
 * darkening flicker, a border frame, a vignette and a numbered burn sequence. The constructor
 * scales the default opacities by the preset's percentages and then decodes and scales the
 * reusable bitmaps to the video size. The public add methods are then called once per frame, in
 * whatever order the caller chooses. The noise and burn methods keep counters in fields between
 * calls, so repeated calls step through grid positions or burn images.
 */
package com.galvaren.iSupr8.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.util.Logger;

import java.util.ArrayList;
import java.util.Random;

public class VideoBlender {
	private static final String TAG = "VideoBlender";
	private Paint 			noisePaint;
	private ArrayList<PointF> noisePointsList;
	private Bitmap 			noiseImage;
	private Bitmap 			vignetteImage;
	private Bitmap 			flickerImage;
	private Bitmap			frameImage;
	/**
	 * Target size that the flicker and vignette images are scaled to, that the burn images are
	 * scaled to, and that scratch positions and resource prefixes are chosen from.
	 */
	private int 			videoWidth 			  = 720;  //default
	private int 			videoHeight			  = 480;  //default	  
	private int				noiseCounter		  = 0;
	private int 			noiseOpacity  		  = 200;
	/**
	 * Per-row scratch chances, multiplied by userScratchModifier and compared against a random
	 * integer in buildScratchAnimation; the preset does not change them.
	 */
	private float			scratchProbabilityRow1 = 0.3f;
	private float			scratchProbabilityRow2 = 0.2f;
	private float			scratchProbabilityRow3 = 0.3f;
	private float			scratchProbabilityRow4 = 0.2f;
	private int				scratchOpacityRow1 = 200;
	private int				scratchOpacityRow2 = 190;
	private int				scratchOpacityRow3 = 255;
	private int				scratchOpacityRow4 = 170;
	private float			userScratchModifier= 0.8f;
	private double			maxFlickerIntensity   = 0.4f;
	private boolean			frame                 = true;	
	private int				vignetteOpacity 	  = 255;	
	private int 			burnCounter			  = 1;
	private Preset			preset				  = null;
	private Resources		resources			  = null;
	private boolean			start				  = false;

	public VideoBlender(Resources resources, int width, int height, Preset preset) {
		this.resources = resources;
		this.videoWidth = width;
		this.videoHeight = height;
		this.preset = preset;
		if (this.preset != null) {
			Logger.logV(TAG, "=============================================");
			Logger.logV(TAG, "Preset = " + preset);
			// Preset values act as percentages of the defaults, so a scratches value of 50 turns
			// row 1's 200 into 100; a null preset keeps every default.
			this.scratchOpacityRow1 = (int)(this.scratchOpacityRow1*(preset.getScratches()/100.0));
			this.scratchOpacityRow2 = (int)(this.scratchOpacityRow2*(preset.getScratches()/100.0));
			this.scratchOpacityRow3 = (int)(this.scratchOpacityRow3*(preset.getScratches()/100.0));
			this.scratchOpacityRow4 = (int)(this.scratchOpacityRow4*(preset.getScratches()/100.0));
			Logger.logV(TAG, "scratchOpacity Row1 = " + this.scratchOpacityRow1 + "\n               Row2 = " + this.scratchOpacityRow2 + "\n               Row3 = " + this.scratchOpacityRow3 + "\n               Row4 = " + this.scratchOpacityRow4 );
			this.vignetteOpacity = (int)(this.vignetteOpacity * (preset.getVignette()/100.0));
			Logger.logV(TAG, "vignette Opacity    = " + this.vignetteOpacity);
			this.noiseOpacity = (int)(this.noiseOpacity * (preset.getGrain()/100.0));
			Logger.logV(TAG, "Grain Opacity       = " + this.noiseOpacity);
			// With the default 0.4 and a flicker value of 50, the result is 0.2, which caps the
			// flicker alpha at 51.
			this.maxFlickerIntensity = maxFlickerIntensity * (preset.getFlicker()/100.0);
			Logger.logV(TAG, "max flicker         = " + this.maxFlickerIntensity);
			Logger.logV(TAG, "film burn start     = " + preset.isFilmBurnStart());
			Logger.logV(TAG, "film burn end       = " + preset.isFilmBurnEnd());
			Logger.logV(TAG, "leader              = " + preset.isLeader() + " TODO");
			this.frame = preset.isFrame();	
			Logger.logV(TAG, "frame on            = " + this.frame);
			Logger.logV(TAG, "=============================================");
		}
		// These builds must come after the preset scaling above, because buildNoiseAnimation
		// copies noiseOpacity into the paint at build time.
		buildNoiseAnimation();
		buildFlickerAnimation();
		buildFrameAnimation();
		buildVignetteAnimation();
		
	}
	
	private void buildNoiseAnimation() {
		Logger.logD(TAG, "buildNoiseAnimation - start");
		
		this.noisePointsList = new ArrayList<PointF>();
		
		// Calculate these co-ordinates in a grid pattern in 3 rows
		for(int i = 1; i < 4; i++) {
			for(int j = 0; j < 3; j++) {
				// Fills nine offsets from the loops above: x is 0, 0.9 or 1.8 and y is 0.9, 1.8 or
				// 2.7, so each frame the grain shifts by a fraction of a pixel to a few pixels.
				PointF position = new PointF(j*0.9f, i*0.9f);
				this.noisePointsList.add(position);
			}
		}
		
		// Create and set alpha for the paint object
		this.noisePaint = new Paint();
		this.noisePaint.setAlpha(noiseOpacity);
		
		Logger.logD(TAG, "buildNoiseAnimation - end");
	}
	
	public void addNoise(Canvas mCanvas) {
		Logger.logD(TAG, "addNoise - start");
		
		// Wrapping before the lookup keeps the index within the nine points, so a counter of 9
		// reads point 0 again.
		this.noiseCounter = this.noiseCounter % 9;  // will cycle around all 9 grid positions
		PointF p = this.noisePointsList.get(noiseCounter);
		
		mCanvas.drawBitmap(noiseImage, p.x, p.y, this.noisePaint);
		
		this.noiseCounter++;
		Logger.logD(TAG, "addNoise - end");
	}
	
	public void buildScratchAnimation(Canvas mCanvas) {
		Logger.logD(TAG, "buildScratchAnimation - start");
		float scratchOpacity = 0f;
		Random randomGen = new Random();
		String row = "row";
		Paint scratchPaint = new Paint();
		// Picks the drawable prefix by height: 480 gives names like row_480_2_7, 360 gives
		// row_360_2_7, and any other height gives row2_7.
		switch (this.videoHeight) {
			case 480 :
				row = "row_480_";
				break;
			case 360 :
				row = "row_360_";
				break;
			default:
				row = "row";
		}
		for(int i = 1; i < 5; i++) {       // there are 4 rows of scratch movements
			for(int j = 1; j < 22; j++) {  // up to 21 scratch movements per row
				if(i == 4 && j > 18) break; // last row only has 18 scratch movements
				String scratchFileName =  row + i + "_" + j;
				String uri = "drawable/" + scratchFileName;
				// Each call looks up and decodes every scratch image by name and recycles it after
				// drawing it, so no scratch bitmap is kept between frames.
				int imageResource = resources.getIdentifier(uri, null, "com.galvaren.iSupr8");
				Bitmap scratchImage = BitmapFactory.decodeResource(this.resources, imageResource);
				float scratchProb;
				switch (i) {
					case 1 :
						scratchProb = this.scratchProbabilityRow1 * this.userScratchModifier;
						scratchOpacity = this.scratchOpacityRow1;
						break;
					case 2 :
						scratchProb = this.scratchProbabilityRow2 * this.userScratchModifier;
						scratchOpacity = this.scratchOpacityRow2;
						break;
					case 3 :
						scratchProb = this.scratchProbabilityRow3 * this.userScratchModifier;
						scratchOpacity = this.scratchOpacityRow3;
						break;
					case 4 :
						scratchProb = this.scratchProbabilityRow4 * this.userScratchModifier;
						scratchOpacity = this.scratchOpacityRow4;
						break;
					default:
						scratchProb = 1.0f;
				}
				// nextInt(12) gives 0 to 11 and % 11 folds 11 onto 0, so rand is 0 with chance
				// 2/12. Every row chance here is below 1 (row 1 is 0.3 × 0.8 = 0.24), so only rand
				// 0 passes the check below.
				int rand = randomGen.nextInt(12) % 11; 
				// should the scratch be drawn
				int x, y;
				if(rand < scratchProb) {
					// draw the scratch in a random location
					x = randomGen.nextInt(this.videoWidth);
					y = randomGen.nextInt(this.videoHeight);
				} else {
					// off screen
					x = -100; y = -100;
				}
				scratchPaint.setAlpha((int)scratchOpacity);
				mCanvas.drawBitmap(scratchImage, x, y, scratchPaint);
				scratchImage.recycle();
			}
		}
		Logger.logD(TAG, "buildScratchAnimation - end");
	}
	
	private void buildFlickerAnimation() {
		Logger.logD(TAG, "buildFlickerAnimation - start");
		this.flickerImage = BitmapFactory.decodeResource(this.resources, R.drawable.blacksquare);
		this.flickerImage = Bitmap.createScaledBitmap(this.flickerImage, this.videoWidth, this.videoHeight, false);
		Logger.logD(TAG, "buildFlickerAnimation - end");
	}
	
	public void addFlicker(Canvas mCanvas) {
		Logger.logD(TAG, "addFlicker - start");
		Random randomGen = new Random();
		Paint flickerPaint = new Paint();
		// Picks a value from 1 to 255; scaled by maxFlickerIntensity, the default 0.4 gives an
		// alpha of 0 to 102 for the black overlay.
		int rand = randomGen.nextInt(255) + 1;
		float intensity =(float)(rand * this.maxFlickerIntensity);
		flickerPaint.setAlpha((int)intensity);
		mCanvas.drawBitmap(this.flickerImage, 0, 0, flickerPaint);
		Logger.logD(TAG, "addFlicker - end randomNbr =" + rand + " intensity = " + intensity);
	}
	
	private void buildFrameAnimation() {
		Logger.logD(TAG, "buildFrameAnimation - start");
		this.frameImage = BitmapFactory.decodeResource(this.resources, R.drawable.frame_4by3);
		// Scaled 5 pixels larger than the video in each direction, and drawn at 0,0, so it runs
		// past the right and bottom edges.
		this.frameImage = Bitmap.createScaledBitmap(this.frameImage, this.videoWidth + 5, this.videoHeight + 5, false);
		Logger.logD(TAG, "buildFrameAnimation - end");
	}
	
	public void addFrame(Canvas mCanvas) {
		Logger.logD(TAG, "addFrame - start");
		// The flag comes from the preset's frame setting and is true by default.
		if (this.frame) {
			mCanvas.drawBitmap(this.frameImage, 0, 0, null);
		}
		Logger.logD(TAG, "addFrame - end");
	}
	
	private void buildVignetteAnimation(){
		Logger.logD(TAG, "buildVignetteAnimation - start");
		this.vignetteImage = BitmapFactory.decodeResource(this.resources, R.drawable.vignette_4by3);
		this.vignetteImage = Bitmap.createScaledBitmap(this.vignetteImage, this.videoWidth, this.videoHeight, false);	
		Logger.logD(TAG, "buildVignetteAnimation - end");
	}
	
	public void addVignette(Canvas mCanvas) {
		Logger.logD(TAG, "addVignette - start");
		Paint vignettePaint = new Paint();
		vignettePaint.setAlpha(this.vignetteOpacity);
		mCanvas.drawBitmap(this.vignetteImage, 0, 0, vignettePaint);
		Logger.logD(TAG, "addVignette - end");
	}
	
	/**
	 * Overwrites the burn state and draws one step at once. setStart and setBurnCounter only set
	 * the state without drawing.
	 */
	public void addBurn(Canvas mCanvas, int countPosition, boolean startBurn) {
		this.start = startBurn;
		this.burnCounter = countPosition;
		burn(mCanvas);
	}
	
	public void setStart(boolean s) {
		this.start = s;
	}
	
	public void setBurnCounter(int b) {
		this.burnCounter = b;
	}
	
	private void burn(Canvas mCanvas) {
		Logger.logD(TAG, "burn - start start = " + this.start);
		// Both branches need a counter from 1 to 35; the start flag only sets the direction of the
		// step after drawing.
		if ((this.start && this.burnCounter < 36 && this.burnCounter > 0) || (!this.start && this.burnCounter > 0 && this.burnCounter < 36)) {
			Logger.logD(TAG, "burn start:"+this.start+" count:"+this.burnCounter);
			Paint paint = new Paint();
			paint.setAlpha(200);
			// The counter selects the image by name, so a counter of 7 loads drawable/burn7.
			String burnFileName = "burn" + (this.burnCounter == 0 ? "" : this.burnCounter);
			String uri = "drawable/" + burnFileName;
			Logger.logD(TAG, "using image " + uri);
			int imageResource = resources.getIdentifier(uri, null, "com.galvaren.iSupr8");
			Bitmap fullBurnImage = BitmapFactory.decodeResource(this.resources, imageResource);
			// The scaled burn image is decoded again on every call and is drawn at a fixed alpha
			// of 200 over the whole frame.
			fullBurnImage = Bitmap.createScaledBitmap(fullBurnImage, this.videoWidth, this.videoHeight, false);
			mCanvas.drawBitmap(fullBurnImage, 0, 0, paint);
			// Moving up from 1 stops drawing after 35. Moving down stops drawing once the counter
			// reaches 0.
			if(start) {
				this.burnCounter++;
			} else {
				this.burnCounter--;
			}
		}
		Logger.logD(TAG, "burn - end");
	}
}
