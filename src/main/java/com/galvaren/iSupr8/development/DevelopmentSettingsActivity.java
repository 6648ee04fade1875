/*
 * Edits the development preset for the film stock chosen by the "IAP_INDEX" extra. The seek bars
 * and toggle buttons write straight into currentPreset, a working copy, and the bars also set
 * preview image alphas. The list shows the stock's presets: tapping a row copies it into
 * currentPreset and ticks it, while any manual edit turns a "Default" copy into "Custom" and
 * clears every tick. Saving asks for a name and adds the preset to both the list and the Presets
 * store, capped at seven; deleting removes it from both. On destroy the store is saved and
 * currentPreset is remembered for the stock.
 */
package com.galvaren.iSupr8.development;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.activities.FlurryActivity;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.Presets;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.Util;

import java.util.ArrayList;

public class DevelopmentSettingsActivity extends ListActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Replaced in initialize by the stock's list from Presets; the adapter wraps this same list
	 * object, so adds and removes must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Preset> presetsArray = new ArrayList<Preset>();
	private LayoutInflater inflator;
	private ImageView backButton;
	private SeekBar seekBarScratches, seekBarVignette, seekBarFlicker, seekBarGrain;
	private ImageView imagePrevGrain, imagePrevScratches, imagePrevVignette, imagePrevFrame, imagePrevFilm;
	private ArrayAdapter<Preset> presetsAdapter = null;
	private ImageButton buttonAudio, buttonBurnStart, buttonBurnEnd, buttonLeader, buttonFrame, savePresetButton;	
	/**
	 * Working preset that the controls edit; it is always built with the Preset copy constructor
	 * from a list entry, rather than being that entry itself.
	 */
	private Preset currentPreset;	
	/**
	 * Index into FilmStocks.names and FilmStocks.previewIds, taken from the intent; it defaults to
	 * 0.
	 */
	private int filmStockSelected;
	private TextView filmName;
	private ScrollView scrollView;
	private boolean isStill;
	
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);					
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);    	    	    	
        setContentView(R.layout.development_settings);        
        
        initialize();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//save presets and remember the current one
		Presets.getInstance(this).save();
		// Lets the next opening for this stock restore these edits through getCurrent at 239.
		Presets.getInstance(this).setCurrent(currentPreset, filmStockSelected);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();       
		if (id == R.id.backButton) {
			finish();				
		} else if (id == R.id.buttonAudio ) {
			buttonAudio.setSelected(!buttonAudio.isSelected());
			currentPreset.setAudio(buttonAudio.isSelected());
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.buttonBurnStart ) {
			buttonBurnStart.setSelected(!buttonBurnStart.isSelected());
			currentPreset.setFilmBurnStart(buttonBurnStart.isSelected());
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.buttonBurnEnd ) {
			buttonBurnEnd.setSelected(!buttonBurnEnd.isSelected());
			currentPreset.setFilmBurnEnd(buttonBurnEnd.isSelected());
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.buttonLeader ) {
			buttonLeader.setSelected(!buttonLeader.isSelected());
			currentPreset.setLeader(buttonLeader.isSelected());
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.buttonFrame ) {
			buttonFrame.setSelected(!buttonFrame.isSelected());
			currentPreset.setFrame(buttonFrame.isSelected());
			setCurrentPresetCustomAndClearSelected();
			imagePrevFrame.setVisibility(buttonFrame.isSelected()?View.VISIBLE:View.INVISIBLE);
		} else if (id == R.id.savePresetButton ) {
			savePresetAsk();
		}       	        	
        // Runs after every branch, even back, so ticks cleared by
        // setCurrentPresetCustomAndClearSelected disappear from the list.
        presetsAdapter.notifyDataSetChanged();
	}	
	
	private void initialize() {
		inflator = getLayoutInflater();
		filmName = (TextView) findViewById(R.id.textFilmName);
		backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);		
		imagePrevGrain = (ImageView) findViewById(R.id.imagePrevGrain);
		imagePrevScratches = (ImageView) findViewById(R.id.imagePrevScratches);
		imagePrevVignette = (ImageView) findViewById(R.id.imagePrevVignette);
		imagePrevFrame = (ImageView) findViewById(R.id.imagePrevFrame);
		imagePrevFilm = (ImageView) findViewById(R.id.imagePrevFilm);
		seekBarScratches = (SeekBar) findViewById(R.id.seekBarScratches);
		seekBarVignette = (SeekBar) findViewById(R.id.seekBarVignette);
		seekBarFlicker = (SeekBar) findViewById(R.id.seekBarFlicker);
		seekBarGrain = (SeekBar) findViewById(R.id.seekBarGrain);
		buttonAudio = (ImageButton) findViewById(R.id.buttonAudio);
		buttonBurnStart = (ImageButton) findViewById(R.id.buttonBurnStart);
		buttonBurnEnd = (ImageButton) findViewById(R.id.buttonBurnEnd);
		buttonLeader = (ImageButton) findViewById(R.id.buttonLeader);
		buttonFrame = (ImageButton) findViewById(R.id.buttonFrame);
		savePresetButton = (ImageButton) findViewById(R.id.savePresetButton);
		
		filmStockSelected = getIntent().getIntExtra("IAP_INDEX", 0);
		isStill = getIntent().getBooleanExtra("IS_STILL", false);
		currentPreset = Presets.getInstance(this).getCurrent(filmStockSelected);	
		// With no remembered preset for this stock, start from a copy of the stock's selected
		// preset.
		if (currentPreset == null) {
			currentPreset = new Preset(Presets.getInstance(this).getSelectPreset(filmStockSelected));
		}
		// UI values are set before the seek bar listeners are attached. setProgress fires
		// onProgressChanged, which would mark the preset custom and call notifyDataSetChanged on
		// presetsAdapter while it is still null.
		setUIFromCurrentPreset();				
		seekBarScratches.setOnSeekBarChangeListener(this);
		seekBarVignette.setOnSeekBarChangeListener(this);
		seekBarFlicker.setOnSeekBarChangeListener(this);
		seekBarGrain.setOnSeekBarChangeListener(this);
		
		buttonAudio.setOnClickListener(this);
		buttonBurnStart.setOnClickListener(this);
		buttonBurnEnd.setOnClickListener(this);
		buttonLeader.setOnClickListener(this);
		buttonFrame.setOnClickListener(this);
		savePresetButton.setOnClickListener(this);
		
		presetsArray = Presets.getInstance(this).getPresetsForFilmStock(filmStockSelected);
		presetsAdapter = new ArrayAdapter<Preset>(this, R.layout.preset_list_item, presetsArray) {
			@Override
            public View getView(final int position, View convertView, ViewGroup parent) {
		    	final Preset preset = getItem(position);
			    View row;
			    
			    // Recycled rows are reused; the listeners below are set again on every bind
			    // because they capture this position and preset.
			    if (null == convertView)
			    	row = inflator.inflate(R.layout.preset_list_item, null);
			    else
			    	row = convertView;	
			    
			    row.setClickable(true);
			    row.setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						Logger.logD("devsettings","list item clicked " + position);
						Presets.clearAllSelected(presetsArray);
						currentPreset = new Preset(preset);
						// With the listeners attached, setProgress calls onProgressChanged for
						// each bar whose value changes. That renames a "Default" copy to "Custom"
						// and clears ticks, which is why the tick is set afterwards and the name
						// restored after that. For example, if the Default preset has scratches 40
						// and the bar shows 10, the bar fires, the name becomes "Custom" and then
						// turns back to "Default".
						setUIFromCurrentPreset();
						preset.setSelected(true);
						if ("Custom".equalsIgnoreCase(currentPreset.getName())) {
							currentPreset.setName("Default");
							currentPreset.setDefault(true);
						}
						presetsAdapter.notifyDataSetChanged();
					}		        
			    });
			    
			    TextView tv = (TextView) row.findViewById(R.id.textName);
			    ImageButton delete = (ImageButton) row.findViewById(R.id.buttonDelete);
			    delete.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						Logger.logD("devsettings", "delete clicked " + position);
						deletePresetAsk(position);
					}					
				});		  
			  
			    ImageView selected = (ImageView) row.findViewById(R.id.buttonTick);
			    
			    // Default presets hide their delete button, so only user-saved presets can be
			    // removed from the list.
			    delete.setVisibility(preset.isDefault() ? View.INVISIBLE:View.VISIBLE);
			    selected.setVisibility(preset.isSelected() ? View.VISIBLE:View.INVISIBLE);			   
			    
			    tv.setText(preset.getName());
			    
			    return row;
		    }
		};
	    setListAdapter(presetsAdapter);  
	    
	    // A 1 ms rotation from 0 to -3 degrees about the top-left corner, held by fillAfter,
	    // leaves the list drawn tilted slightly counter-clockwise.
	    Animation animation = new RotateAnimation(0.0f,-3.0f);
	    animation.setDuration(1L);
	    animation.setRepeatCount(0);
	    animation.setFillAfter(true);
	    	    
	    getListView().setAnimation(animation);      
	    scrollView = (ScrollView) findViewById(R.id.scrollView);	    
	    // Posted so the scroll runs after onCreate returns, once the content has been laid out and
	    // measured.
	    scrollView.post(new Runnable() {
		    public void run() {
		        scrollView.fullScroll(ScrollView.FOCUS_UP);
		    }
		});
	}
	
	private void setUIFromCurrentPreset() {
		seekBarScratches.setProgress(currentPreset.getScratches());
		seekBarVignette.setProgress(currentPreset.getVignette());
		seekBarFlicker.setProgress(currentPreset.getFlicker());
		seekBarGrain.setProgress(currentPreset.getGrain());
		buttonAudio.setSelected(currentPreset.isAudio());
		buttonBurnStart.setSelected(currentPreset.isFilmBurnStart());
		buttonBurnEnd.setSelected(currentPreset.isFilmBurnEnd());
		buttonLeader.setSelected(currentPreset.isLeader());
		buttonFrame.setSelected(currentPreset.isFrame());
		imagePrevFrame.setVisibility(currentPreset.isFrame() ? View.VISIBLE : View.INVISIBLE);
		// The seek bar value is used directly as the ImageView int alpha, where 0 is transparent
		// and 255 is opaque.
		imagePrevScratches.setAlpha(currentPreset.getScratches());
		imagePrevVignette.setAlpha(currentPreset.getVignette());
		imagePrevGrain.setAlpha(currentPreset.getGrain());
		filmName.setText(FilmStocks.names[filmStockSelected]);
		imagePrevFilm.setImageResource(FilmStocks.previewIds[filmStockSelected]);
		
		// For stills, the flicker bar and the audio, burn and leader buttons are hidden; nothing
		// here makes them visible again.
		if (isStill) {
			seekBarFlicker.setVisibility(View.INVISIBLE);
			buttonAudio.setVisibility(View.INVISIBLE);
			buttonBurnStart.setVisibility(View.INVISIBLE);
			buttonBurnEnd.setVisibility(View.INVISIBLE);
			buttonLeader.setVisibility(View.INVISIBLE);
			
		}
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int id = seekBar.getId();
		if (id == R.id.seekBarScratches ) {
			Logger.logD("Development", "scratches = " + progress);
			imagePrevScratches.setAlpha(progress);
			currentPreset.setScratches(progress);
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.seekBarVignette ) {
			Logger.logD("Development", "Vignette = " + progress);
			imagePrevVignette.setAlpha(progress);
			currentPreset.setVignette(progress);
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.seekBarGrain ) {
			Logger.logD("Development", "grain = " + progress);
			imagePrevGrain.setAlpha(progress);
			currentPreset.setGrain(progress);
			setCurrentPresetCustomAndClearSelected();
		} else if (id == R.id.seekBarFlicker ) {
			// Flicker has no preview image, so only the preset value changes.
			currentPreset.setFlicker(progress);
			setCurrentPresetCustomAndClearSelected();
		}
		presetsAdapter.notifyDataSetChanged();
	}

	/**
	 * Any edit clears the default flag; only a preset named "Default" (in any case) is renamed
	 * "Custom", while user-named presets keep their name.
	 */
	private void setCurrentPresetCustomAndClearSelected() {
		currentPreset.setDefault(false);
		if ("Default".equalsIgnoreCase(currentPreset.getName())) currentPreset.setName("Custom");
		Presets.clearAllSelected(presetsArray);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}	
	
	/**
	 * The Ok listener from the builder is a no-op, and the real one is set in onShow, so a failed
	 * save leaves the dialog open instead of closing automatically.
	 */
	private void savePresetAsk() {
		final EditText input = new EditText(this);
		final AlertDialog alert =  new AlertDialog.Builder(this)
				 .setTitle("Please name your preset:")
				 .setView(input)
				 .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {												
				              // custom implementation in showListener below
				            }
				        })
					 
					 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
				            // do nothing
				            }
				        })
					 .create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        // getButton returns the button only once the dialog has been shown, which is why
		        // this waits for onShow.
		        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                String value = input.getText().toString();
	                    if (savePreset(value)) {              	
	                        alert.dismiss();
	                    }
	                }
		        });
		    }
		});
		try {
			// Showing a dialog while the activity is finishing is skipped, and any exception from
			// show is only printed.
			if (!this.isFinishing()) {
				alert.show();
			}
		}catch(Exception e) {									
			e.printStackTrace();
		}	
	}
	
	private void deletePresetAsk(final int index) {
		AlertDialog.Builder alert =  new AlertDialog.Builder(this);
		// The name is read now for the title, and the same index is used later if Ok is pressed.
		final Preset p = presetsArray.get(index);		
		alert.setTitle("Are you sure you want to delete '" + p.getName()+ "' preset?");
					 
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {												
		              deletePreset(index);
		            }
		        });
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
		            // do nothing
		            }
		        });
		try {
			if (!this.isFinishing()) {
				alert.show();
			}
		}catch(Exception e) {									
			e.printStackTrace();
		}	
	}

	private boolean savePreset(String presetName) {
		boolean saved = false;
		// The checks run in order: empty name, then name in use, then list size. Each failure
		// shows a message and returns false.
		if (Util.isEmpty(presetName)) {
			Util.say(this,"Please enter a value for the preset name.");
		} 
		else if (presetNameInUse(presetName)) {
			Util.say(getApplicationContext(), "Choose different preset name.");
		}else if (presetsArray.size()>=7) {
			Util.say(getApplicationContext(), "Maximum number of presets saved. Please delete one before save.");
		} else {
			Preset newPreset = new Preset(currentPreset);
			newPreset.setName(presetName);
			newPreset.setDefault(false);
			presetsArray.add(newPreset);
			Presets.getInstance(this).add(newPreset);
			Presets.getInstance(this).save();
			Presets.clearAllSelected(presetsArray);
			newPreset.setSelected(true);
			// currentPreset becomes a fresh copy, so later edits do not alter the saved, ticked
			// entry.
			currentPreset = new Preset(newPreset);
			presetsAdapter.notifyDataSetChanged();	
			saved = true;
		}
		return saved;
	}
	
	private void deletePreset(int index) {
		// The item is removed from the store before it is removed from the list, since the list
		// index is needed to find it.
		Presets.getInstance(this).remove(presetsArray.get(index));
		Presets.getInstance(this).save();
		presetsArray.remove(index);
		// After a deletion the default preset is ticked and becomes the working copy.
		Presets.setDefaultSelected(presetsArray);
		currentPreset = new Preset(Presets.getDefaultPreset(presetsArray));
		presetsAdapter.notifyDataSetChanged();
	}	

	private boolean presetNameInUse(String presetName) {		
		// The reserved names match in any case, while other names are compared exactly, so "Mine"
		// and "mine" can both exist.
		if  ("Default".equalsIgnoreCase(presetName) || 
			"Custom".equalsIgnoreCase(presetName)) return true;
		
		for (Preset p : presetsArray) {
			if (p.getName().equals(presetName)) return true;
		}								
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are started here and stopped in onStop, so they cover the time the
		// screen is visible.
		FlurryActivity.startFlurry(this);		
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryActivity.stopFlurry(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
  
}
