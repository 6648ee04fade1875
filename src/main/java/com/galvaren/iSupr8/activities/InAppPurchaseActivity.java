/*
 * Shows a horizontally scrolling gallery of film stocks for in-app purchase, starting at the
 * position passed in the "IAP_INDEX" extra. Each gallery position indexes parallel arrays in
 * FilmStocks: availableFilmStocks, where null marks a stock that is not owned, iapUnPurchaseIds
 * and iapPurchaseIds for preview art, and CATALOG for the SKU. Selecting an item toggles the
 * purchase button and records the selection through FilmStocks. The restore and purchase buttons
 * hand work to Purchases with Callables, and the success callbacks redraw the selected item.
 */
package com.galvaren.iSupr8.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.billing.CatalogEntry;
import com.galvaren.iSupr8.iap.Purchases;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.util.BitmapUtil;
import com.galvaren.iSupr8.util.Util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Clicks from the back, restore and purchase buttons all arrive here, wired in initialize() and
 * dispatched by view id in onClick.
 */
public class InAppPurchaseActivity extends FlurryActivity implements View.OnClickListener { 

	// Debug tag
	public static final String TAG = "iSupr8Billing";
	
	// Dialog ID
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * These ids go to showDialog, and onCreateDialog maps each one to its title and message pair.
     */
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    public static final int DIALOG_PURCHASE_ERROR_ID = 3;
	
    /**
     * Bundle key whose string, if present, is parsed as HTML into the log view on restore.
     */
    private static final String LOG_TEXT_KEY = "ISUPR8_LOG_TEXT";    
    
    public static final String DB_INITIALIZED = "db_initialized";

    public Cursor mOwnedItemsCursor;    	// Owned items cursor
    public Set<String> mOwnedItems = new HashSet<String>();
    private String mPayloadContents = "";
    
    public Button mBuyButton;
    public Button mEditPayloadButton;
    
    private TextView mLogTextView;

    private Handler mHandler;
    
    private TextView textPage;
    private Gallery iapFilmsGallery;
    private ImageButton backButton;
    private Button purchaseButton;
    private String productId = "";
        
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		// The window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);    		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		overridePendingTransition(R.anim.appear, R.anim.disappear);
		setContentView(R.layout.in_app_purchases);
		// initialize() needs the inflated layout for findViewById, and the gallery must exist
		// before setSelection below.
		initialize();
		// Find out which product is selected from previous activity
		int index = getIntent().getIntExtra("IAP_INDEX", 0);
		// Selecting here fires onItemSelected, which sets the purchase button and page text;
		// without the extra, position 0 is shown.
		iapFilmsGallery.setSelection(index);						
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);  
	}
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	    // Restores only when both a bundle and the log view exist.
	    if (savedInstanceState != null && mLogTextView != null) {
	    	String logText = savedInstanceState.getString(LOG_TEXT_KEY);
	    	if (logText != null) {
	    		mLogTextView.setText(Html.fromHtml(logText));
	    	}
	    }
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Any id other than the three listed returns null.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            case DIALOG_PURCHASE_ERROR_ID:
                dialog = createDialog(R.string.purchase_error_title, R.string.purchase_error_message);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Creates and returns a warning dialog with the given title and message.
     */
    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        Uri helpUri = Uri.parse(helpUrl);        
        // The dialog is not cancelable, so it closes only through OK, whose null listener just
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given URL.
     */
    private String replaceLanguageAndRegion(String url) {
        // Substitute language and or region if present in string
        if (url.contains("%lang%") || url.contains("%region%")) {
            // For a URL ending in "/%lang%/%region%" on an en_US device, the result ends in
            // "/en/us"; with no country set, the region segment becomes empty.
            Locale locale = Locale.getDefault();
            url = url.replace("%lang%", locale.getLanguage().toLowerCase());
            url = url.replace("%region%", locale.getCountry().toLowerCase());
        }
        return url;
    }

    /**
     * Adds a string to the top of the log.
     */
    private void prependLogEntry(CharSequence html) {
		// The new entry goes first, then a newline, then the old text, so the newest line is on
		// top: "B\nA" after logging A and then B.
		SpannableStringBuilder contents = new SpannableStringBuilder(html);
		contents.append('\n');
		contents.append(mLogTextView.getText());
		mLogTextView.setText(contents);
    }
    
    public void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
    	// Only the product name is bold; the activity text is appended as plain text.
    	contents.append(Html.fromHtml("<b>" + product + "</b>: "));
    	contents.append(activity);
		prependLogEntry(contents);
    }
	
    private void refreshSelectedFilmstock() {
    	// The selected item id is the gallery position, because ImageAdapter.getItemId returns its
    	// position; this needs a current selection, or getSelectedView yields no view.
    	ImageView previewImage = (ImageView) iapFilmsGallery.getSelectedView().findViewById(R.id.previewCaseImage);
    	int position = (int) iapFilmsGallery.getSelectedItemId();
    	FilmStock filmstock = FilmStocks.availableFilmStocks[position];    	
        BitmapUtil.recycleTheShit(previewImage);
    	// A null stock means not owned, so the unpurchased art and the purchase button are shown;
    	// both sides decode at the gallery height.
    	if (filmstock == null) {
			previewImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),
					FilmStocks.iapUnPurchaseIds[position],iapFilmsGallery.getHeight(),iapFilmsGallery.getHeight()));
			purchaseButton.setVisibility(View.VISIBLE);
		} else {
			previewImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),
					FilmStocks.iapPurchaseIds[position],iapFilmsGallery.getHeight(),iapFilmsGallery.getHeight()));
			purchaseButton.setVisibility(View.GONE);
		}
    }
		
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.restorePurchasesButton:
			// The first Callable shows the cannot-connect dialog, and the second redraws the
			// selected item so restored stocks show as owned.
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_SHORT).show();
			Purchases.refreshPurchases(this, new Callable<Void>() {

				@Override
				public Void call() {
					showDialog(DIALOG_CANNOT_CONNECT_ID);
					return null;
				}				
				
			}, new Callable<Void>() {

				@Override
				public Void call() {
					refreshSelectedFilmstock();
					return null;
				}
				
			});			
			break;
		case R.id.purchaseButton:			    
			// The gallery position indexes CATALOG directly, so CATALOG needs an entry for every
			// gallery position.
			int iapID = (int) iapFilmsGallery.getSelectedItemId();
			// Retrieves film from catalog based on position
			final CatalogEntry entry = FilmStocks.CATALOG[iapID];
			final String purchaseSku = entry.sku;
			// The name sent to analytics is the string resource id as a number, not the text it
			// refers to.
			final String purchaseName = Integer.toString(entry.nameId);
			// Captured for the Toast inside the success callback.
			final InAppPurchaseActivity activity = this;

			// Callables in order: cannot-connect dialog, purchase-error dialog, success; the two
			// failure paths also publish a purchase-fail event.
			Purchases.purchase(this, entry.sku, new Callable<Void>() {

				@Override
				public Void call() {
			    	Util.publishGAPurchaseFailEvent(InAppPurchaseActivity.this);
					showDialog(DIALOG_CANNOT_CONNECT_ID);					
					return null;
				}				
				
			}, new Callable<Void>() {

				@Override
				public Void call() {
			    	Util.publishGAPurchaseFailEvent(InAppPurchaseActivity.this);
					showDialog(DIALOG_PURCHASE_ERROR_ID);
					return null;
				}
				
			}, new Callable<Void>() {

				@Override
				public Void call() {
					refreshSelectedFilmstock();
				
					// The Toast is guarded so that an error while showing it does not skip the
					// analytics events after it.
					try {
						Toast.makeText(activity, R.string.purchase_success_message, Toast.LENGTH_LONG).show();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Util.publishGAPurchaseSuccessEvent(InAppPurchaseActivity.this);
					// The transaction is published with the SKU, the numeric name, three zero
					// amounts and an empty string.
					Util.publishTransaction(InAppPurchaseActivity.this, purchaseSku, purchaseName,
							0.0, 0.0, 0.0, "");					
					return null;
				}
				
			});
		}
		
	}	
        
	private void initialize() {
		textPage = (TextView)findViewById(R.id.textpage);

		iapFilmsGallery = (Gallery) findViewById(R.id.galleryFilms);
		iapFilmsGallery.setAdapter(new ImageAdapter(this));
		
        iapFilmsGallery.setOnItemSelectedListener(new OnItemSelectedListener() {        	
        	
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position,
					long id) {
				// Applies the same null test as refreshSelectedFilmstock but only toggles the
				// button; the adapter supplies the images.
				FilmStock filmstock = FilmStocks.availableFilmStocks[position];
				if (filmstock == null) {
					//filmstock must be purchased
					purchaseButton.setVisibility(View.VISIBLE);
				} else {
					purchaseButton.setVisibility(View.GONE);
				}
				// Position 2 in a five-item gallery shows "<3 of 5>".
				textPage.setText("<" + (position+1) + " of " + adapter.getCount() + ">");
				FilmStocks.setSelectedFilmstock(InAppPurchaseActivity.this, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
				textPage.setText("");	
			}
        });
        
        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        
        ImageButton restorePurchasesButton = (ImageButton)findViewById(R.id.restorePurchasesButton);
        restorePurchasesButton.setOnClickListener(this);
        
        purchaseButton = (Button)findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this);
	}

    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ImageAdapter(Context c) {
            // The inflater is taken from the enclosing activity.
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	            
        }

        public int getCount() {
        	// The count comes from iapUnPurchaseIds, so availableFilmStocks, iapPurchaseIds and
        	// CATALOG must be at least this long.
        	return FilmStocks.iapUnPurchaseIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            // The id equals the position, which refreshSelectedFilmstock and the purchase click
            // rely on to index the FilmStocks arrays.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

        	View vi=convertView;
            // A recycled view is reused, and a new one is inflated only when none is offered.
            if(convertView==null)
                vi = inflater.inflate(R.layout.iap_item, parent, false);            
            ImageView previewImage = (ImageView) vi.findViewById(R.id.previewCaseImage);

        	FilmStock filmstock = FilmStocks.availableFilmStocks[position];

	        BitmapUtil.recycleTheShit(previewImage);
        	// Picks the art the same way as refreshSelectedFilmstock: unpurchased ids for a null
        	// stock, purchased ids otherwise.
        	if (filmstock == null) {
    			previewImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),
    					FilmStocks.iapUnPurchaseIds[position],iapFilmsGallery.getHeight(),iapFilmsGallery.getHeight()));
    		} else {
    			previewImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),
    					FilmStocks.iapPurchaseIds[position],iapFilmsGallery.getHeight(),iapFilmsGallery.getHeight()));
    		}
	        
	        // Each item fills the screen width
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // Inflating with a parent and attachToRoot false gives the view layout params, so they
	        // exist to edit; setting the width to the screen width shows one item per screen.
	        ViewGroup.LayoutParams params = vi.getLayoutParams();
	        params.width = metrics.widthPixels;
	        vi.setLayoutParams(params);
	        
	        return vi;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	logD(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    	// Pass on the activity result to the helper for handling
    	if (!Purchases.handleActivityResult(requestCode, resultCode, data)) {
    		// not handled, so handle it ourselves
    		super.onActivityResult(requestCode, resultCode, data);
    	} else {
    		logD(TAG, "onActivityResult handled by IABUtil.");
    	}
    }
}
