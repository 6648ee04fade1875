/*
 * Manages in-app purchases of film stocks. It runs the billing purchase flow and inventory queries
 * through a shared static IabHelper, and turns each owned SKU into an unlocked FilmStock and
 * default Preset. For an owned SKU, downloadFilmstock supplies a ~-separated string of eight
 * numbers, which is parsed into floats and stored at slot index+1 of
 * FilmStocks.availableFilmStocks and Presets.default_presets. refreshPurchases rebuilds the static
 * owned set through setPurchases, and getPurchases fills it with an empty set on first use if
 * nothing has run yet. Each call creates a new billing helper and disposes it in its final
 * listener, and handleActivityResult only works while that helper is live.
 */
package com.galvaren.iSupr8.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.iap.util.IabHelper;
import com.galvaren.iSupr8.iap.util.IabResult;
import com.galvaren.iSupr8.iap.util.Inventory;
import com.galvaren.iSupr8.iap.util.Purchase;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.Presets;
import com.galvaren.iSupr8.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class Purchases {

	private static final String TAG = "PurchasesFacade";

	// SKUs of the purchasable film stocks
	static String[] SKUS = {"primex","pennemaker","vibrachrome","suprchrome","thermachrome","atroverdi","westmanrosa"};

	// (arbitrary) request code for the purchase flow
	private static final int REQUEST_CODE = 12345;
	
	/**
	 * Shared by purchase, refreshPurchases and handleActivityResult. Each new call replaces it,
	 * and the finish listeners dispose it and set it to null.
	 */
	static IabHelper mHelper;
	
	private static final int FREE_PURCHASE_COUNT = 1;
	
	private static String PURCHASES_FILE = "ps";

	/**
	 * Owned SKUs. Null until first set, then replaced as a whole by setPurchases or loadPurchases.
	 */
	private static Set<String> purchases = null;
	
	/**
	 * Never returns null. If nothing has been recorded yet, setPurchases with null stores an empty
	 * set and leaves the stock arrays untouched.
	 */
	static Set<String> getPurchases(Context context) {
		if (purchases == null) {
			setPurchases(context, null);
		}
		return purchases;
	}
	
	private static String generatePayload() {
		return "";
	}

	static boolean verifyDeveloperPayload(Purchase p) {
		// No verification - purchases are unlocked straight away
		
		return true;
	}
	
	/**
	 * Must be called while a purchase flow is running. Before any purchase, or after the purchase
	 * listener has set mHelper to null, this throws NullPointerException.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * context must be an Activity because it is cast for the purchase flow. billingError,
	 * purchaseError and success must be non-null because they are called without checks. At most
	 * one callback runs: billingError if setup fails, purchaseError if the purchase fails, success
	 * after unlocking. An exception thrown by a callback is logged and swallowed.
	 */
	public static void purchase(final Context context, final String sku, final Callable<Void> billingError, final Callable<Void> purchaseError, final Callable<Void> success) {
		final String payload = generatePayload();
		
        // Replaces any helper left by an earlier call. Setup completes asynchronously in the
        // listener below.
        mHelper = new IabHelper(context, C.gs(C.KEYS.LICENSE_KEY));
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Logger.logD(TAG, "Problem setting up In-app Billing: " + result);
                    
                    try {
						billingError.call();
					} catch (Exception e) {
						Logger.logE("Purchases", e.getMessage());
					}
                    
                    return;
                }
                // Hooray, IAB is fully set up!  
                Logger.logD(TAG, "All good with setting up In-app Billing: " + result);
                
                // Start the actual purchase process!
                mHelper.launchPurchaseFlow((Activity)context, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
        			
                	@Override
                    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
                    {
                        Logger.logD(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                        // Release the billing helper
                        if (mHelper != null) mHelper.dispose();
                        mHelper = null;
                        
                        if (result.isFailure()) {
                            Logger.logD(TAG, "Error purchasing: " + result);
                            
                            try {
        						purchaseError.call();
        					} catch (Exception e) {
        						Logger.logE("Purchases", e.getMessage());
        					}
                            
                            return;
                        }
                        
                        if (!verifyDeveloperPayload(purchase)) {
                            Logger.logD(TAG, "Error purchasing. Authenticity verification failed.");
                            
                            try {
        						purchaseError.call();
        					} catch (Exception e) {
        						Logger.logE("Purchases", e.getMessage());
        					} 
                            
                            return;
                        }

                        Logger.logD(TAG, "Purchase successful.");
                        
                        // Parsing errors and exceptions from success share this catch. A stock
                        // string with fewer than eight fields therefore skips success and is only
                        // logged. The static owned set is not updated on this path.
                        try {
	                        // Unlock new film stock
	                        String s = purchase.getSku();
	                        
	                        // Look up film stock settings
	                        String settings = downloadFilmstock(s);
	                        
	                        if (settings != null) {
	
	                            for (int i = 0; i < SKUS.length; i++) {
	                            	// A linear scan finds the SKU's index. For example,
	                            	// "suprchrome" is index 3, so its stock and preset go to slot
	                            	// 4. An unknown SKU matches nothing, and only success runs.
	                            	if (s.equals(SKUS[i])) {
	                            		
	                            		// Parse settings and store as new FilmStock
	                            		String[] parts = settings.split("~");
	                            		float[] filmValues = new float[parts.length];
	                            		for (int j = 0; j < parts.length; j++) {
	                            			try {
	                            				// A field that fails to parse stays 0.0f, the array
	                            				// default.
	                            				filmValues[j] = Float.parseFloat(parts[j]);
	                            			} catch (Exception ex) {
	                            				
	                            			}
	                            		}
	                            		
	                            		// Reads the first eight values, so the string needs at
	                            		// least eight fields. Extra fields are ignored.
	                            		FilmStock stock = new FilmStock(i+1, 1,
	                            				filmValues[0], filmValues[1], filmValues[2], filmValues[3],
	                            				filmValues[4], filmValues[5], filmValues[6], filmValues[7]);
	                            		FilmStocks.availableFilmStocks[i+1] = stock;
	                            		
	                            		// Add default preset for new film stock
	                            		Presets.default_presets[i+1] = Preset.DEFAULT_PRESETS[i+1];
	                            		
	                            		break;
	                            	}
	                            }
	                        }
	                        
	                        success.call();
                        } catch (Exception e) {
                        	Logger.logE("Purchases", e.getMessage());
                        }
                    }
                }, payload);
                
            }
        });
		
	}
	
	/**
	 * Unlike purchase, billingError and success may be null here. On query failure the owned set
	 * is reset to empty. On success it holds every SKU the inventory reports, or every SKU when
	 * the FULL key check is true.
	 */
	public static void refreshPurchases(final Context context, final Callable<Void> billingError, final Callable<Void> success) {
        mHelper = new IabHelper(context, C.gs(C.KEYS.LICENSE_KEY));
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            
            public void onIabSetupFinished(final IabResult result) {
                if (! result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Logger.logD(TAG, "Problem setting up In-app Billing: " + result);
                    
                    try {
						if (billingError != null) billingError.call();
					} catch (Exception e) {
						Logger.logE("Purchases", e.getMessage());
					}
                    
                    return;
                }
                
                // Hooray, IAB is fully set up!  
                Logger.logD(TAG, "All good with setting up In-app Billing: " + result);
            	final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        			@Override
        			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        				if (result.isFailure()) {
        					// A failed query clears the owned set rather than keeping the previous
        					// one.
        					setPurchases(context, null);
        				} else {
                    	    // Collect the owned SKUs
                    	    Set<String> purchases = new HashSet<String>();
                    	    String s;
                    	    for (int i = 0; i < SKUS.length; i++) {
                    	    	s = SKUS[i];
                    	    	// When the FULL check is true, every SKU is added regardless of
                    	    	// the inventory.
                    	    	if (C.gb(C.KEYS.FULL) || inventory.hasPurchase(s)) {
                    	    		purchases.add(s);
                    	    	}
                    	    }
                    	    
                    	    setPurchases(context, purchases);
        				}

                        // Reads back the set just stored, so p is never null here.
                        Set<String> p = getPurchases(context);
                        Logger.logD(TAG, p.toString());
                        // Because && short-circuits, the key lookup only runs when at least one
                        // SKU is owned.
                        if (p.size() > 0 && C.gb(C.KEYS.IF_SOMETHING_PURCHASED_NO_ADS)) C.ss(C.KEYS.SHOW_ADS, "false");
                        
        				// Release the billing helper
                        if (mHelper != null) mHelper.dispose();
                        mHelper = null;
                        
                        try {
                        	if (success != null) success.call();
        				} catch (Exception e) {
        					Logger.logE("Purchases", e.getMessage());
        				}
        			}
            		
            	};
                
                // The listener above runs later, when the query finishes.
                mHelper.queryInventoryAsync(false, mQueryFinishedListener);
            }
        });

	}
	
	/**
	 * Replaces the owned set and unlocks each owned SKU's stock and default preset; null means
	 * nothing is owned. Slots for SKUs not in the set keep their current values, so stocks
	 * unlocked earlier stay in the arrays.
	 */
	static void setPurchases(Context context, Set<String> owned) {
		if (owned == null) owned = new HashSet<String>();
		
        String s;
        for (int i = 0; i < SKUS.length; i++) {
        	s = SKUS[i];
        	if (owned.contains(s)) {
            	// User owns the sku
            	
        		// Retrieve film stock
        		String settings = downloadFilmstock(s);
        		if (settings != null) {
            		
            		// Splitting eight ~-separated fields gives an eight-entry array.
            		String[] parts = settings.split("~");
            		float[] filmValues = new float[parts.length];
            		for (int j = 0; j < parts.length; j++) {
            			try {
            				filmValues[j] = Float.parseFloat(parts[j]);
            			} catch (Exception ex) {
            				
            			}
            		}
            		
            		// There is no catch around this, so a string with fewer than eight fields
            		// would throw to the caller.
            		FilmStock stock = new FilmStock(i+1, 1,
            				filmValues[0], filmValues[1], filmValues[2], filmValues[3],
            				filmValues[4], filmValues[5], filmValues[6], filmValues[7]);
            		FilmStocks.availableFilmStocks[i+1] = stock;
            		Presets.default_presets[i+1] = Preset.DEFAULT_PRESETS[i+1];
        		}
        	}
        }
		
        // Stores the caller's set object itself, so later changes the caller makes to it show
        // through getPurchases.
        purchases = owned;
        
        return;
	}
	
	/**
	 * Matches the SKU by its position in SKUS and returns a fixed string of eight ~-separated
	 * numbers. Any other SKU gets the final default string, so the result is never null. sku must
	 * be non-null.
	 */
	static String downloadFilmstock(String sku) {
		String stock = "";
		
		if (sku.equals(SKUS[0])) {
			stock = "0.55~0.55~0.55~1.10~1.10~1.10~1.10~0.02";
		} else if (sku.equals(SKUS[1])) {
			stock = "5.00~5.00~5.00~0.32~0.32~0.32~1.05~0.01";
		} else if (sku.equals(SKUS[2])) {
			stock = "0.90~1.10~0.87~1.10~0.90~1.00~1.05~0.75";
		} else if (sku.equals(SKUS[3])) {
			stock = "1.07~1.07~0.87~0.80~1.10~0.98~1.10~0.60";
			
		} else if (sku.equals(SKUS[4])) {
			stock = "1.15~0.80~0.87~1.00~1.08~1.05~1.00~1.10";
		} else if (sku.equals(SKUS[5])) {
			stock = "0.90~0.90~0.87~0.95~1.08~1.10~1.00~1.34";
		} else if (sku.equals(SKUS[6])) {
			stock = "0.90~1.10~0.87~1.25~0.87~1.05~1.00~0.78";
		} else {
			stock = "1.07~1.0~0.87~1.0~1.08~1.05~1.00~1.0";
		}
		
		return stock;
	}

	/**
	 * Reads a serialized HashSet from the private PURCHASES_FILE. Any failure, such as a missing
	 * file or a different stored type, leaves an empty set. It then unlocks the stock and preset
	 * for each owned SKU, as setPurchases does, and replaces the static set.
	 */
	private static void loadPurchases(Context context) {
		FileInputStream f = null;
		ObjectInputStream s = null;
		Set<String> loadPurchases = null;
		try {
			f = context.openFileInput(PURCHASES_FILE);
			s = new ObjectInputStream(f);
			loadPurchases = (HashSet<String>) s.readObject();
		} catch (Exception ex) {
			Logger.logD("PROBLEM", ex.getStackTrace().toString());
		} finally {
			if (s!= null) try {s.close();} catch (Exception ex) {}
			if (f != null) try {f.close();} catch (Exception ex) {}
		}
		
		if (loadPurchases == null) {
			loadPurchases = new HashSet<String>();
		}
		
		String s1;
		for (int i = 0; i < SKUS.length; i++) {
			s1 = SKUS[i];
			if (loadPurchases.contains(s1)) {
            	// User owns the sku
            	
        		// Retrieve film stock
        		String settings = downloadFilmstock(s1);
        		if (settings != null) {
            		
            		String[] parts = settings.split("~");
            		float[] filmValues = new float[parts.length];
            		for (int j = 0; j < parts.length; j++) {
            			try {
            				filmValues[j] = Float.parseFloat(parts[j]);
            			} catch (Exception ex) {
            				
            			}
            		}
            		
            		FilmStock stock = new FilmStock(i+1, 1,
            				filmValues[0], filmValues[1], filmValues[2], filmValues[3],
            				filmValues[4], filmValues[5], filmValues[6], filmValues[7]);
            		FilmStocks.availableFilmStocks[i+1] = stock;
            		Presets.default_presets[i+1] = Preset.DEFAULT_PRESETS[i+1];
        		}
			}
		}
		
		purchases = loadPurchases;
	}
	
	/**
	 * Serializes the set with Java object serialization into PURCHASES_FILE, overwriting it. It
	 * then reloads through loadPurchases, so the static set and the stock arrays follow the file
	 * contents.
	 */
	private static void savePurchases(Context context, Set<String> p) {
		FileOutputStream f = null;
		ObjectOutputStream s = null;
		try {
			f = context.openFileOutput(PURCHASES_FILE, Context.MODE_PRIVATE);
			s = new ObjectOutputStream(f);
			s.writeObject(p);
		} catch (Exception ex) {
			Logger.logD("PROBLEM", ex.getStackTrace().toString());
		} finally {
			if (s!= null) try {s.close();} catch (Exception ex) {}
			if (f != null) try {f.close();} catch (Exception ex) {}
		}
		
		loadPurchases(context);
	}
	
	/**
	 * Writes the string to a private file named after the SKU, replacing any earlier contents,
	 * encoded with the platform default charset.
	 */
	private static void setFilmstock(Context context, final String sku, final String filmstock) {
		FileOutputStream f = null;
		try {
			f = context.openFileOutput(sku, Context.MODE_PRIVATE);
			f.write(filmstock.getBytes());
		} catch (Exception ex) {
			Logger.logD("PROBLEM", ex.getStackTrace().toString());
		} finally {
			if (f != null) try {f.close();} catch (Exception ex) {}
		}
	}
	
	/**
	 * Reads the file named after the SKU and joins its lines with no separator, so line breaks are
	 * dropped. Returns null if the file cannot be opened or read.
	 */
	private static String getFilmstock(Context context, final String sku) {
		String filmstock = null;
		
		FileInputStream f = null;
		BufferedReader bufferedReader = null;
		try {
			f = context.openFileInput(sku);
			InputStreamReader inputStreamReader = new InputStreamReader(f);
			bufferedReader = new BufferedReader(inputStreamReader);

			StringBuilder temp = new StringBuilder();
			String line;

			while ((line = bufferedReader.readLine()) != null) {
				temp.append(line);
			}
			
			filmstock = temp.toString();
		} catch (Exception ex) {
			Logger.logD("PROBLEM", ex.getStackTrace().toString());
		} finally {
			if (f != null) try {f.close();} catch (Exception ex) {}
		}
		
		return filmstock;
	}
}
