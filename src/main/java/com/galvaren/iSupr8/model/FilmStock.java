/*
 * Holds one film stock's colour settings, along with an index and a purchased value: blue and red
 * chroma factors at shadow, midtone and highlight, plus brightness and saturation. The no-argument
 * constructor keeps the field initialisers, and DEFAULT_TRU8_FILMSTOCK is one such instance.
 * Objects pass between Android components as Parcelables. writeToParcel writes the ten fields, and
 * the Parcel constructor, reached through CREATOR, reads them back in the same order. toString
 * gives the display name for the index by looking it up in FilmStocks.
 */
package com.galvaren.iSupr8.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FilmStock implements Parcelable{

  public static final transient String PARCELABLE_NAME_FILMSTOCK = "FILMSTOCK";
  
  /**
   * Single shared instance built with the field defaults; any setter called on it changes the
   * values seen by every holder of this reference.
   */
  public static final  FilmStock DEFAULT_TRU8_FILMSTOCK = new FilmStock();
  
  /**
   * Position in the parallel arrays of FilmStocks; getName falls back to "undeveloped" when it is
   * outside 0 to 7.
   */
  private int index = 0;
  private int purchased = 0;
  
  /**
   * These initial values are what the no-argument constructor keeps; for example, blue is raised
   * to 1.07 in shadows and lowered to 0.87 in highlights.
   */
  private float blueChromaAtShadow = 1.07f;
  private float blueChromaAtMidtone = 1.0f;
  private float blueChromaAtHighlight = 0.87f;
  private float redChromaAtShadow = 1.0f;
  private float redChromaAtMidtone = 1.08f;
  private float redChromaAtHighlight = 1.05f;
  private float brightness  = 1.0f;
  private float saturation  = 1.0f;
	
  public FilmStock(final int index, final int purchased, 
		  			final float blueChromaAtShadow, 
		  			final float blueChromaAtMidtone, 
		  			final float blueChromaAtHighlight, 
		  			final float redChromaAtShadow,
		  			final float redChromaAtMidtone,
		  			final float redChromaAtHighlight,
		  			final float brightness,
		  			final float saturation) {
	
	this.index = index;
	this.purchased = purchased;
    this.blueChromaAtShadow = blueChromaAtShadow;
    this.blueChromaAtMidtone = blueChromaAtMidtone;
    this.blueChromaAtHighlight = blueChromaAtHighlight;
    this.redChromaAtShadow = redChromaAtShadow;
    this.redChromaAtMidtone = redChromaAtMidtone;
    this.redChromaAtHighlight = redChromaAtHighlight;
    this.brightness = brightness;
    this.saturation = saturation;
  }
  
  /**
   * Default is Tru8
   */
  public FilmStock () {
  }
  
  public float getBlueChromaAtShadow() {
	return blueChromaAtShadow;
  }

  public void setBlueChromaAtShadow(final float blueChromaAtShadow) {
	this.blueChromaAtShadow = blueChromaAtShadow;
  }

  public float getBlueChromaAtMidtone() {
	return blueChromaAtMidtone;
  }

  public void setBlueChromaAtMidtone(final float blueChromaAtMidtone) {
	this.blueChromaAtMidtone = blueChromaAtMidtone;
  }
  
  public float getBlueChromaAtHighlight() {
	return blueChromaAtHighlight;
  }

  public void setBlueChromaAtHighlight(final float blueChromaAtHighlight) {
	this.blueChromaAtHighlight = blueChromaAtHighlight;
  }
  
  public float getRedChromaAtShadow() {
	return redChromaAtShadow;
  }

  public void setRedChromaAtShadow(final float redChromaAtShadow) {
	this.redChromaAtShadow = redChromaAtShadow;
  }

  public float getRedChromaAtMidtone() {
	return redChromaAtMidtone;
  }

  public void setRedChromaAtMidtone(final float redChromaAtMidtone) {
	this.redChromaAtMidtone = redChromaAtMidtone;
  }
  
  public float getRedChromaAtHighlight() {
	return redChromaAtHighlight;
  }

  public void setRedChromaAtHighlight(final float redChromaAtHighlight) {
	this.redChromaAtHighlight = redChromaAtHighlight;
  }
  
  public float getBrightness() {
	return brightness;
  }

  public void setBrightness(final float brightness) {
	this.brightness = brightness;
  }
  
  public float getSaturation() {
	return saturation;
  }

  public void setSaturation(final float saturation) {
	this.saturation = saturation;
  }

public int getIndex() {
	return index;
}

public void setIndex(final int index) {
	this.index = index;
}

public int getPurchased() {
	return purchased;
}

public void setPurchased(final int purchased) {
	this.purchased = purchased;
}

@Override
public String toString() {
	return FilmStocks.getName(index);
}

/**
 * Reads fields in exactly the order writeToParcel writes them, two ints then eight floats;
 * reordering either side shifts every later value. A null parcel leaves all field defaults in
 * place.
 */
public  FilmStock (Parcel in)
  {
	if(in!=null){
		index = in.readInt();
	    purchased = in.readInt();
	    blueChromaAtShadow = in.readFloat();
	    blueChromaAtMidtone = in.readFloat();
	    blueChromaAtHighlight = in.readFloat();
	    redChromaAtShadow = in.readFloat();
	    redChromaAtMidtone = in.readFloat();
	    redChromaAtHighlight = in.readFloat();
	    brightness = in.readFloat();
	    saturation = in.readFloat();
	   }
  }
	
  public static final Parcelable.Creator<FilmStock> CREATOR = new Parcelable.Creator<FilmStock>() {
      @Override
      public FilmStock createFromParcel(final Parcel in) {
         return new FilmStock(in);
      }

      @Override
      public FilmStock[] newArray(final int size) {
         return new FilmStock[size];
      }
  };
  
/**
 * No special content such as file descriptors is written, so this returns zero.
 */
@Override
public int describeContents() {
	return 0;
}

/**
 * Writes index and purchased as ints, then the six chroma floats, brightness and saturation; the
 * Parcel constructor depends on this exact order.
 */
@Override
public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeInt(index);
    dest.writeInt(purchased);
    dest.writeFloat(blueChromaAtShadow);
    dest.writeFloat(blueChromaAtMidtone);
    dest.writeFloat(blueChromaAtHighlight);
    dest.writeFloat(redChromaAtShadow);
    dest.writeFloat(redChromaAtMidtone);
    dest.writeFloat(redChromaAtHighlight);
    dest.writeFloat(brightness);
    dest.writeFloat(saturation);
	
}


  
}
