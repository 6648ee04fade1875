/*
 * Keeps the app's list of presets as a process-wide singleton and persists it to a private file
 * with Java serialization. The first getInstance call stores the context and loads the file,
 * seeding the list from default_presets when the load leaves it empty. Callers then add, remove or
 * query presets and must call save to write the list back. The per-stock current array lives in
 * memory only.
 */
package com.galvaren.iSupr8.model;

import android.content.Context;

import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Presets implements Serializable{
	private Context context;
	private ArrayList<Preset> list = new ArrayList<Preset>();
	private Preset[] current = new Preset[8];
	private final static transient String fileName = "iSupr8-presets.conf";
	private static final transient long serialVersionUID = -5559169332373592710L;
	/**
	 * Only slot 0 is filled, with the factory Tru8 preset; load adds the reference of each
	 * non-null slot to an empty list.
	 */
	public static Preset[] default_presets = new Preset[9];
	static {
		default_presets[0] = Preset.DEFAULT_PRESETS[0];
	}
	private static Presets instance = null;
	
	private Presets() {
		super();
	}
	
	/**
	 * The context is kept only from the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static Presets getInstance(Context context)
	{
		if(instance==null) {
			instance = new Presets();
			instance.context = context;
			instance.load();
		}
		
		return instance;
	}
	
	public void save()
	{
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
	    try {
	    	fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(list);
	    } catch (Exception e) {
	    	Util.say(this.context, "Could not save iSupr8 presets.");
	    	Logger.logE("Presets", e.getMessage());
		} finally {
			try {if (os != null) os.close(); } catch (Exception f) {}
			try {if (fos != null) fos.close(); } catch (Exception f) {}
		}
	}

	@SuppressWarnings("unchecked")
	public void load()
	{
		FileInputStream fis = null;
		ObjectInputStream is = null;
		
		// A missing file or a failed read leaves list as it was, which on the first load is the
		// empty initial list.
		try {
			fis = this.context.openFileInput(fileName);
			is = new ObjectInputStream(fis);
			list = (ArrayList<Preset>) is.readObject();
		} catch (FileNotFoundException e) {
			// this is benign.  We're just starting and the file isn't there
		} catch (Exception e) {
			Util.say(this.context, "Could not load iSupr8 presets. ");
			Logger.logE("Presets", e.getMessage());
		} finally {
			try {if (is != null) is.close(); } catch (Exception f) {}
			try {if (fis != null) fis.close(); } catch (Exception f) {}
		}
		
		if(list == null) list = new ArrayList<Preset>();			// make sure we have something
		if(list.size()==0)													// it may be empty because we are first time on this device
		{
			for(int i=0;i<default_presets.length;i++) {
				if(default_presets[i]!=null) {
					list.add(default_presets[i]);
				}
			}
		}
	}
	
	public void add(Preset p) {
		list.add(p);
	}
	
	/**
	 * Preset does not override equals, so this removes only an entry that is the same object
	 * reference.
	 */
	public void remove(Preset p) {
		list.remove(p);
	}
	
	public ArrayList<Preset> getPresetsForFilmStock(int filmstock) {
		ArrayList<Preset> filmStockList = new ArrayList<Preset>();
		for(Preset p: list) {
			if(p.getFilmStock()==filmstock)
				filmStockList.add(p);
		}
		return filmStockList;
	}
	
	/**
	 * Returns the first preset for this stock that is marked selected; otherwise a fresh copy of
	 * the factory preset, so edits never reach DEFAULT_PRESETS. The stock must be 0 to 7 or the
	 * array lookup throws.
	 */
	public Preset getSelectPreset(int filmstock) {
		for(Preset p: list) {
			if(p.getFilmStock()==filmstock &&  p.isSelected())
				return p;
		}
		
		// No presets set as the selected one. Use the Factory settings and return that.
		return new Preset(Preset.DEFAULT_PRESETS[filmstock]);

	}
	
	public static void clearAllSelected(ArrayList<Preset> list)
	{
		for(Preset p  : list)
			p.setSelected(false);
	}
	
	/**
	 * Clears every flag first, then selects each preset marked default, so more than one preset
	 * can end up selected.
	 */
	public static void setDefaultSelected(ArrayList<Preset> presetsArray)
	{
		Presets.clearAllSelected(presetsArray);
		
		for(Preset p: presetsArray)
			if(p.isDefault())
				p.setSelected(true);
	}

	public static  Preset getDefaultPreset(ArrayList<Preset> presetsArray) {
		for(Preset p: presetsArray)
			if(p.isDefault())
				return p;
		return null;
	}
	
	/**
	 * The index must be 0 to 7; each slot stays null until setCurrent fills it.
	 */
	public Preset getCurrent(int filmStockSelected)
	{
		return current[filmStockSelected];
	}

	public void setCurrent(Preset current, int filmstock)
	{
		this.current[filmstock] = current;
	}
}
