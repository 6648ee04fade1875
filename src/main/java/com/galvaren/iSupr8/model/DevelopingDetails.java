/*
 * Groups the chosen preset, film stock and video so a caller can check through okToStart that all
 * three are present before reading them with the getters.
 */
package com.galvaren.iSupr8.model;

import com.galvaren.iSupr8.util.Logger;

/**
 * The parameters for developing the 8mm film.
 */
public class DevelopingDetails {
	/**
	 * The current preset being used
	 */
	Preset				preset;
	FilmStock		filmStock;
	VideoDetail		video;

	
	public DevelopingDetails(Preset preset, FilmStock filmStock, VideoDetail video) {
		this.preset = preset;
		this.filmStock=filmStock;
		this.video = video;
	}

	/**
	 * Returns true only when preset, filmStock and video are all non-null; both log lines print
	 * null rather than dereferencing a missing value.
	 */
	public boolean okToStart() {
		
		Logger.logI("DevDetails", "oKToStart: preset = " + (preset != null ? preset.getName() : null));
		Logger.logI("DevDetails", "oKToStart: filmStock = " + (filmStock != null ? filmStock.getPurchased() : null));
		
		if (preset == null || filmStock==null || video == null) {
			return false;
		}
		return true;
	}

	public Preset getPreset() {
		return preset;
	}
	
	public FilmStock getFilmStock() {
		return filmStock;
	}
	
	public VideoDetail getVideo() {
		return video;
	}
}
