/*
 * Describes one named set of film effect settings tied to a film stock index. It holds integer
 * levels for scratches, vignette, grain and flicker, and switches for audio, film burn at start
 * and end, leader and frame. It can pass between components as a Parcelable and be written to
 * files through Java serialization, which Presets uses. DEFAULT_PRESETS holds one factory preset
 * per stock index, each marked selected and default. The copy constructor duplicates every field,
 * so callers can edit a preset without touching the shared factory objects.
 */
package com.galvaren.iSupr8.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Preset implements Parcelable, Serializable {
	public static final transient String PARCELABLE_NAME_PRESET = "PRESET";

	/**
	 * Fixed serialization version, so lists written by Presets.save can still be read after
	 * compatible changes to this class.
	 */
	private static final long serialVersionUID = 7991656669287577351L;

	/**
	 * One factory preset for each stock index 0 to 7, built in the static block below with
	 * scratches 60, vignette 95, grain 95 and flicker 50, and with audio, end film burn and frame
	 * turned on.
	 */
	public static final Preset[] DEFAULT_PRESETS = new Preset[8];

	static {
		for (int filmStock = 0; filmStock < 8; filmStock++) {
			DEFAULT_PRESETS[filmStock] = new Preset("Default", true, true,
					filmStock, 60, 95, 95, 50, true, false, true, false, true);
		}
	}

	private String name;
	private boolean selected;
	/**
	 * Marks a factory preset; Presets.setDefaultSelected and getDefaultPreset pick presets by this
	 * flag.
	 */
	private boolean defaultPreset;
	/**
	 * Stock index used to group presets in Presets.getPresetsForFilmStock and getSelectPreset.
	 */
	private int filmStock;
	private int scratches;
	private int vignette;
	private int grain;
	private int flicker;
	private boolean audio;
	private boolean filmBurnStart;
	private boolean filmBurnEnd;
	private boolean leader;
	private boolean frame;

	public String toString() {
		return "name:" + name + " filmStock:" + filmStock + " scratches:"
				+ scratches + " vignette:" + vignette + " grain:" + grain
				+ " flicker:" + flicker + " audio:" + audio
				+ " filmBurnStart:" + filmBurnStart + " filmBurnEnd:"
				+ filmBurnEnd + " leader:" + leader + " frame:" + frame;
	}

	/**
	 * Default is Tru8
	 */
	public Preset() {
		// Only these three flags are set; name stays null, the other flags stay false and the four
		// levels stay 0.
		audio = true;
		filmBurnEnd = true;
		frame = true;
	}

	public Preset(final String name, final boolean selected,
			final boolean defaultPreset, final int filmStock,
			final int scratches, final int vignette, final int grain,
			final int flicker, final boolean audio,
			final boolean filmBurnStart, final boolean filmBurnEnd,
			final boolean leader, final boolean frame) {
		this.name = name;
		this.selected = selected;
		this.defaultPreset = defaultPreset;
		this.filmStock = filmStock;
		this.scratches = scratches;
		this.vignette = vignette;
		this.grain = grain;
		this.flicker = flicker;
		this.audio = audio;
		this.filmBurnStart = filmBurnStart;
		this.filmBurnEnd = filmBurnEnd;
		this.leader = leader;
		this.frame = frame;
	}

	public Preset(final Preset orig) {
		this.name = orig.name;
		this.selected = orig.selected;
		this.defaultPreset = orig.defaultPreset;
		this.filmStock = orig.filmStock;
		this.scratches = orig.scratches;
		this.vignette = orig.vignette;
		this.grain = orig.grain;
		this.flicker = orig.flicker;
		this.audio = orig.audio;
		this.filmBurnStart = orig.filmBurnStart;
		this.filmBurnEnd = orig.filmBurnEnd;
		this.leader = orig.leader;
		this.frame = orig.frame;
	}

	/**
	 * Reads in the order writeToParcel writes: the name, then twelve ints. Each boolean is stored
	 * as 1 or 0, so any other int reads as false. A null parcel leaves the raw field defaults: a
	 * null name, every flag false and every level 0.
	 */
	public Preset(final Parcel in) {
		if (in != null) {
			name = in.readString();
			selected = in.readInt() == 1 ? true : false;
			defaultPreset = in.readInt() == 1 ? true : false;
			filmStock = in.readInt();
			scratches = in.readInt();
			vignette = in.readInt();
			grain = in.readInt();
			flicker = in.readInt();
			audio = in.readInt() == 1 ? true : false;
			filmBurnStart = in.readInt() == 1 ? true : false;
			filmBurnEnd = in.readInt() == 1 ? true : false;
			leader = in.readInt() == 1 ? true : false;
			frame = in.readInt() == 1 ? true : false;
		}
	}

	public static final Parcelable.Creator<Preset> CREATOR = new Parcelable.Creator<Preset>() {
		@Override
		public Preset createFromParcel(final Parcel in) {
			return new Preset(in);
		}

		@Override
		public Preset[] newArray(final int size) {
			return new Preset[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Booleans go out as 1 or 0 because the Parcel constructor reads them with readInt and
		// compares each with 1; field order must match that constructor.
		dest.writeString(name);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(defaultPreset ? 1 : 0);
		dest.writeInt(filmStock);
		dest.writeInt(scratches);
		dest.writeInt(vignette);
		dest.writeInt(grain);
		dest.writeInt(flicker);
		dest.writeInt(audio ? 1 : 0);
		dest.writeInt(filmBurnStart ? 1 : 0);
		dest.writeInt(filmBurnEnd ? 1 : 0);
		dest.writeInt(leader ? 1 : 0);
		dest.writeInt(frame ? 1 : 0);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public boolean isDefault() {
		return defaultPreset;
	}

	public void setDefault(final boolean defaultPreset) {
		this.defaultPreset = defaultPreset;
	}

	public int getFilmStock() {
		return filmStock;
	}

	public void setFilmStock(final int filmStock) {
		this.filmStock = filmStock;
	}

	public int getScratches() {
		return scratches;
	}

	public void setScratches(final int scratches) {
		this.scratches = scratches;
	}

	public int getVignette() {
		return vignette;
	}

	public void setVignette(final int vignette) {
		this.vignette = vignette;
	}

	public int getGrain() {
		return grain;
	}

	public void setGrain(final int grain) {
		this.grain = grain;
	}

	public int getFlicker() {
		return flicker;
	}

	public void setFlicker(final int flicker) {
		this.flicker = flicker;
	}

	public boolean isAudio() {
		return audio;
	}

	public void setAudio(final boolean audio) {
		this.audio = audio;
	}

	public boolean isFilmBurnStart() {
		return filmBurnStart;
	}

	public void setFilmBurnStart(final boolean filmBurnStart) {
		this.filmBurnStart = filmBurnStart;
	}

	public boolean isFilmBurnEnd() {
		return filmBurnEnd;
	}

	public void setFilmBurnEnd(final boolean filmBurnEnd) {
		this.filmBurnEnd = filmBurnEnd;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(final boolean leader) {
		this.leader = leader;
	}

	public boolean isFrame() {
		return frame;
	}

	public void setFrame(final boolean frame) {
		this.frame = frame;
	}
}
