/*
 * Static catalog of the eight film stocks, where index 0 to 7 is the shared key across parallel
 * arrays of drawable ids, display names and purchase catalog entries. The user's selected stock
 * index is kept in app-private shared preferences under "selected_filmstock", read and written by
 * the two static accessors. getName turns an index into a display name and is what
 * FilmStock.toString uses.
 */
package com.galvaren.iSupr8.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.billing.CatalogEntry;

public class FilmStocks {
	
	public final static Integer[] purchasedIds = { 	R.drawable.tru8_cartridge,
		R.drawable.primex_cartridge,
		R.drawable.pennemaker_cartridge,
		R.drawable.vibrachrome_cartridge,
		R.drawable.suprchrome_cartridge,
		R.drawable.thermachrome_cartridge,
		R.drawable.atroverdi_cartridge,
		R.drawable.westmanrosa_cartridge};

	/**
	 * Entry 0 repeats the purchased Tru8 cartridge drawable, so index 0 looks the same whether
	 * purchased or not; iapUnPurchaseIds does the same for its first entry.
	 */
	public final static Integer[] unpurchasedIds = { 	R.drawable.tru8_cartridge, 
		R.drawable.primex_cartridge_unpurchased,
		R.drawable.pennemaker_cartridge_unpurchased,
		R.drawable.vibrachrome_cartridge_unpurchased,
		R.drawable.suprchrome_cartridge_unpurchased,
		R.drawable.thermachrome_cartridge_unpurchased,
		R.drawable.atroverdi_cartridge_unpurchased,
		R.drawable.westmanrosa_cartridge_unpurchased };
	
	public final static Integer[] previewIds = { 	R.drawable.tru8_preview, 
		R.drawable.primex_preview,
		R.drawable.pennemaker_preview,
		R.drawable.vibrachrome_preview,
		R.drawable.suprchrome_preview,
		R.drawable.thermachrome_preview,
		R.drawable.atroverdi_preview,
		R.drawable.westmanrosa_preview };
	
	public final static Integer[] iapPurchaseIds = { R.drawable.tru8_iap, 
		R.drawable.primex_iap,
		R.drawable.pennemaker_iap,
		R.drawable.vibrachrome_iap,
		R.drawable.suprchrome_iap,
		R.drawable.thermachrome_iap,
		R.drawable.atroverdi_iap,
		R.drawable.westmanrosa_iap,
    };

	public final static Integer[] iapUnPurchaseIds = { R.drawable.tru8_iap, 
		R.drawable.primex_iap_unpurchased,
		R.drawable.pennemaker_iap_unpurchased,
		R.drawable.vibrachrome_iap_unpurchased,
		R.drawable.suprchrome_iap_unpurchased,
		R.drawable.thermachrome_iap_unpurchased,
		R.drawable.atroverdi_iap_unpurchased,
		R.drawable.westmanrosa_iap_unpurchased,
    };
	
	/**
	 * Must stay in the same order as the drawable arrays and CATALOG, since all of them are looked
	 * up by the same index.
	 */
	public final static String[] names = {		"Tru8",
								  				"Prime-X B&W",
								  				"PenneMaker B&W",
								  				"VibraChrome 40",
								  				"SuprChrome 40",
								  				"ThermaChrome",
								  				"AtroVerdi 100",
								  				"WestmanRosa 64T"};
	
	/**
	 * Index 0 holds the shared default Tru8 object; every other slot starts null.
	 */
	public static FilmStock[] availableFilmStocks = { FilmStock.DEFAULT_TRU8_FILMSTOCK, null,
												null, 
												null,
												null,
												null,
												null,
												null,
												null};
	
	/**
	 * Stored as a long and narrowed to int; when nothing is stored it returns 0, the Tru8 index.
	 */
	public static int getSelectedFilmstock(final Context c)
	{
		final SharedPreferences mPreferences = c.getSharedPreferences(C.gs(C.KEYS.PACKAGE), Context.MODE_PRIVATE);
		final long selectedFilmstock = mPreferences.getLong("selected_filmstock", 0);
		
		return (int) selectedFilmstock;
	}
	
	/**
	 * commit writes synchronously and returns whether it succeeded; that result is not checked
	 * here.
	 */
	public static void setSelectedFilmstock(final Context c, final int id)
	{
		final SharedPreferences mPreferences = c.getSharedPreferences(C.gs(C.KEYS.PACKAGE), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("selected_filmstock", id);
		editor.commit();
	}
	
	public static String getName(final int index)
	{
		// Bounds-checked lookup: index 3 gives "VibraChrome 40", while -1 or 8 give "undeveloped"
		// instead of throwing.
		return (index >= 0 && index < names.length) ? names[index] : "undeveloped";
	}
	
	/**
	 * One entry per stock in the same index order, each pairing an id string with a string
	 * resource and a Managed value.
	 */
	public final static CatalogEntry[] CATALOG = new CatalogEntry[] { 
		new CatalogEntry("tru8", R.string.tru8, Managed.MANAGED),
		new CatalogEntry("primex", R.string.primex, Managed.MANAGED),
		new CatalogEntry("pennemaker", R.string.pennemaker, Managed.MANAGED),
		new CatalogEntry("vibrachrome", R.string.vibrachrome, Managed.MANAGED),
		new CatalogEntry("suprchrome", R.string.suprchrome, Managed.MANAGED),
		new CatalogEntry("thermachrome", R.string.thermachrome, Managed.MANAGED),
		new CatalogEntry("atroverdi", R.string.atroverdi, Managed.MANAGED),
		new CatalogEntry("westmanrosa", R.string.westmanrosa, Managed.MANAGED) };

	
	public static enum Managed { MANAGED, UNMANAGED };

}
