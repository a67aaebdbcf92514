/*
 * Manages every ad shown by the app through one shared instance bound to the current Activity: a
 * banner that tries Facebook first and falls back to AdMob, Facebook native ads, an app-start
 * interstitial, an app-exit interstitial with a Unity Ads fallback, and per-action interstitials
 * built from resource arrays. The static flags isInterstitialDisplayed and isInterstitialFired are
 * shared by all listeners; they are set when an ad opens and cleared when it closes, so only one
 * interstitial runs at a time. onResume(true) must run before showInterstitalForActionName can
 * find any action. onDestroy drops the shared instance, so the next getInstance builds a fresh
 * one.
 */
package com.classic.phone.ringtones;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

public class AdHelper {
	
	/**
	 * Set by the open, display and start callbacks and cleared on dismissal or finish; while true,
	 * action ads are not shown and showAppExitInterstitial only finishes the activity.
	 */
	public static boolean isInterstitialDisplayed = false;
	/**
	 * Holds the result of the last action show; while true, showInterstitalForActionName attempts
	 * nothing until a close or finish callback clears it.
	 */
	public static boolean isInterstitialFired = false;
	public static boolean nativeAdsLoaded = false; 
	
	public static boolean isRewarded = false;
	
	private static AdHelper mInstance;
	Activity mContext;
	
	MyInterstitial startAd;
	InterstitialAd appExit_facebook;
	int appExit_facebook_tryCounter = 0;
	/**
	 * One MyInterstitial per configured action; onResume fills it and onDestroy empties it.
	 */
	ArrayList actionsAd = new ArrayList();
	 
	AdsListener adsListener;
	ArrayList nativeAds;
	NativeAdsManager manager;
	UnityAdsListener unityAdsListener;
	/**
	 * True only while a Unity ad is running as the exit ad, so that onUnityAdsFinish closes the
	 * activity; action shows set it to false.
	 */
	boolean unityExit = false;
	
	String testDeviceHash = "0";
	String testRequestId = "0";
	boolean testAds = false;
	
	/**
	 * Creates the instance once, then rebinds it to the given activity on every call, so all later
	 * work uses the activity passed most recently.
	 */
	public static AdHelper getInstance(Activity activity){
		if (mInstance == null) {
			mInstance = new AdHelper(activity);			
		}
		mInstance.mContext = activity;
		return mInstance;
	}
	
	public static boolean isVideoReady(){
		return UnityAds.isReady("rewardedVideo");
	}
	
	public static void showRewardedVideo(Activity activity){
		if(isVideoReady()){
			UnityAds.show(activity, "rewardedVideo");
		}
	}
	
	public AdHelper(Activity activity) {
		mContext = activity;		
	}

	/**
	 * Adds the Facebook banner and loads it; on a Facebook error while that view is still the only
	 * child, an AdMob banner is loaded and, once ready, takes its place; a later Facebook success
	 * swaps the Facebook view back in and destroys the AdMob view.
	 */
	public void addBanner(final ViewGroup container) {
		
		if(testAds) AdSettings.addTestDevice(testDeviceHash);

		if (container == null) return;
		
		if(!mContext.getString(R.string.showBanner).equalsIgnoreCase("YES")) return;

		container.removeAllViews();

		final AdView adMobBanner = new AdView(mContext);

		adMobBanner.setAdUnitId(mContext.getString(R.string.banner_adMob));
		adMobBanner.setAdSize(AdSize.SMART_BANNER);

		final com.facebook.ads.AdView facebookBanner = new com.facebook.ads.AdView(mContext,mContext.getString(R.string.banner_facebook), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

		facebookBanner.setAdListener(new com.facebook.ads.AdListener()
		{
			int facebookBannerTryCounter = 0;

			class AdMobBannerListener extends com.google.android.gms.ads.AdListener
			{
				@Override
				public void onAdFailedToLoad(int errorCode) 
				{
					super.onAdFailedToLoad(errorCode);		
				}

				@Override
				public void onAdLoaded() 
				{			
					super.onAdLoaded();

					// Swaps only if the Facebook view is still the single child, so a Facebook
					// view that has already returned is left in place.
					if(container != null && container.getChildCount() == 1 && container.getChildAt(0) instanceof com.facebook.ads.AdView && adMobBanner != null){
						container.removeAllViews();       
						container.addView(adMobBanner);
					}				
				}			
			};

			@Override
			public void onAdLoaded(Ad ad) {
				facebookBannerTryCounter = 0;

				// Takes effect only while the AdMob fallback is showing; on the first load the
				// child is the Facebook view itself and nothing changes.
				if(container != null && container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView && facebookBanner != null)
				{
					container.removeAllViews();       
					container.addView(facebookBanner);	

					if(adMobBanner != null)
					{
						adMobBanner.destroy();
					}    
				}			
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				if(adError == null)
					return;

				// Error code 1000 is ignored completely: no fallback load and no count toward the
				// retry limit.
				if(adError.getErrorCode() == 1000)
					return;     

				// Fall back to the AdMob banner while the Facebook one is shown
				if(container != null && container.getChildCount() == 1 && container.getChildAt(0) instanceof com.facebook.ads.AdView && adMobBanner != null){
					adMobBanner.setAdListener(new AdMobBannerListener());
					AdRequest request = new AdRequest.Builder().addTestDevice(testRequestId).build();
							adMobBanner.loadAd(request);
				}

				facebookBannerTryCounter++;        

				// Once the fourth counted error arrives, the Facebook banner stops refreshing and
				// is destroyed; an AdMob view already in the container stays.
				if(facebookBannerTryCounter > 3 && facebookBanner != null)
				{
					facebookBanner.disableAutoRefresh();
					facebookBanner.destroy();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
			}


		});

		if(container != null){
			container.addView(facebookBanner);
		}

		facebookBanner.loadAd();

	}
	
	/**
	 * Returns null until initializeNativeAds has run, and stays empty until onAdsLoaded delivers
	 * ads.
	 */
	public ArrayList getNativeAds(){
		return nativeAds;
	}
	
	/**
	 * Replaces the listener and the list on each call; loading is asynchronous, and on an error
	 * nothing is reported, so nativeListen never fires.
	 */
	public void initializeNativeAds(final int count,AdsListener listener){
		
		adsListener = listener;
		
		if(testAds) AdSettings.addTestDevice(testDeviceHash);
		
		nativeAds = new ArrayList();
		nativeAdsLoaded = false;
		
		// Instantiate NativeAdsManager
		manager = new NativeAdsManager(mContext, mContext.getString(R.string.nativeAds_facebook), count);

		// Collect the loaded native ads and notify the listener
		manager.setListener(new NativeAdsManager.Listener() { 

			@Override
		    public void onAdError(AdError adError) {
		        // Ad error callback
		    }

		    @Override
		    public void onAdsLoaded() {
		        // Ad loaded callback
		    	for(int i = 0;i < manager.getUniqueNativeAdCount();i++){
		    		// Pulls each unique ad from the manager in turn.
		    		nativeAds.add(manager.nextNativeAd());
		    	}
		    	
		    	// The listener is told only when at least one ad arrived.
		    	nativeAdsLoaded =  nativeAds != null && nativeAds.size() > 0;
		    	
		    	if(nativeAdsLoaded){
		    		adsListener.nativeListen();
		    	}
		    }
		});

		// Load ads into NativeAdsManager
		manager.loadAds();
	}
	
	/**
	 * Leaves startAd null unless showAppStart is YES; otherwise both networks start loading at
	 * once, with Unity disabled by the id "0".
	 */
	public void loadStartInterstitial(){
		
		if(mContext.getString(R.string.showAppStart).equalsIgnoreCase("YES")){
			
			startAd = new MyInterstitial("start",mContext.getString(R.string.appStart_facebook),mContext.getString(R.string.appStart_adMob),"0",1);
		}
	}
	
	/**
	 * After this, mContext is null, so this instance must not be used again; callers get a new one
	 * from getInstance.
	 */
	public void onDestroy(){
		mInstance = null;
    	mContext = null;
    	
    	if(appExit_facebook != null){
    		appExit_facebook.destroy();
    	}
    	
    	actionsAd.clear();
	}
	
	/**
	 * Three independent steps: the exit interstitial is created once when enabled and its id is
	 * not "0", Unity is initialized once per process, and the action list is built only while it
	 * is empty and loadActions is true.
	 */
	public void onResume(boolean loadActions){
		
		if(mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES") && !mContext.getString(R.string.appExit_facebook).equalsIgnoreCase("0")){
			
			if(appExit_facebook == null){
				
				appExit_facebook = new InterstitialAd(mContext, mContext.getString(R.string.appExit_facebook));
				
				appExit_facebook.setAdListener(new com.facebook.ads.InterstitialAdListener(){

					@Override
					public void onAdClicked(Ad ad) {}

					@Override
					public void onAdLoaded(Ad ad) {}

					@Override
					public void onError(Ad ad, AdError adError) {				
						
						appExit_facebook_tryCounter++;
						
						// Retries after the first three errors (counter 1 to 3); the counter is
						// never reset, so after four errors this ad is not reloaded again.
						if(appExit_facebook_tryCounter < 4 && appExit_facebook != null){
							
							appExit_facebook.loadAd();
						}   			
					}

					@Override
					public void onInterstitialDismissed(Ad ad) {
						isInterstitialDisplayed = false;
					}

					@Override
					public void onInterstitialDisplayed(Ad ad) {
						
						// Closing the activity as soon as the ad appears lets the ad cover the
						// exit.
						if(mContext != null && !mContext.isFinishing()){
							isInterstitialDisplayed = true;
							mContext.finish();
						}		
					}			
				});
				
				if(testAds) AdSettings.addTestDevice(testDeviceHash);
				appExit_facebook.loadAd();
			}   		
		}
		
		if(!UnityAds.isInitialized()){			   								
			unityAdsListener = new UnityAdsListener();
			UnityAds.initialize(mContext, mContext.getString(R.string.unityAd), unityAdsListener,testAds);
			UnityAds.setListener(unityAdsListener);  
			UnityAds.setDebugMode(testAds);
			
		}
		
		if(actionsAd.size() == 0 && loadActions){
			
			String[] names = mContext.getResources().getStringArray(R.array.actionNames);
			String[] facebook = mContext.getResources().getStringArray(R.array.actionFacebook);
			String[] adMob = mContext.getResources().getStringArray(R.array.actionAdMob);
			String[] unityAds = mContext.getResources().getStringArray(R.array.actionUnityAd);
			String[] fires = mContext.getResources().getStringArray(R.array.actionFire);
			
			// The five arrays are matched by index; if their lengths differ, the list stays empty,
			// so every action lookup returns false and the next onResume(true) tries again.
			if(!(names.length == facebook.length && names.length == adMob.length && names.length == unityAds.length && names.length == fires.length)){
				return;
			}
			
			for(int i = 0;i < names.length;i++){
				
				// Each fires entry must be an integer string; otherwise Integer.valueOf throws and
				// the entries added so far remain.
				actionsAd.add(new MyInterstitial(names[i],facebook[i],adMob[i],unityAds[i],Integer.valueOf(fires[i])));
			}
		}
	}
	
	/**
	 * Clears the display flag only when the activity is really closing, so an ad shown over a
	 * paused activity still blocks others.
	 */
	public void onStop(){
		
		if(mContext.isFinishing()){
			isInterstitialDisplayed = false;
		}
	}
	
	/**
	 * Order of choice: exit disabled or an ad already displayed finishes at once; a loaded
	 * Facebook ad is shown and finishes the activity from its display callback; otherwise a ready
	 * Unity ad is shown and onUnityAdsFinish finishes; otherwise the activity finishes directly.
	 */
	public void showAppExitInterstitial(){   
	    
	    boolean appExit = mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES");
	    
	    if(!appExit || isInterstitialDisplayed){
	        if(mContext != null && !mContext.isFinishing()){
	            mContext.finish();
	        }       
	        return;
	    }
	
	    if(isInterstitialDisplayed == false){
	        
	        if(appExit_facebook == null || !appExit_facebook.isAdLoaded()){
	        	
	        	if(UnityAds.isReady()){
	        		
		        	unityExit = true;
		            
					UnityAds.show(mContext);	
					return;
		        }
	        	
	            if(mContext != null && !mContext.isFinishing()){
	                mContext.finish();
	            }
	        }
	        else{
	            try{
	                appExit_facebook.show();
	                return;
	            }
	            catch(Exception e){
	                if(mContext != null && !mContext.isFinishing()){
	                    mContext.finish();
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Shared by the exit ad and the action ads; start marks an ad as displayed, and finish clears
	 * both flags and closes the activity only when unityExit is set.
	 */
	class UnityAdsListener implements IUnityAdsListener
	{
		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

		}

		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {			
			isInterstitialDisplayed = false;
			isInterstitialFired = false;    

			if(mContext != null && !mContext.isFinishing()){

				if(unityExit) mContext.finish();

			}   				
		}

		@Override
		public void onUnityAdsReady(String placementId) {			
		}

		@Override
		public void onUnityAdsStart(String placementId) {

			isInterstitialDisplayed = true;   
		}
	}
	
	/**
	 * Only the first entry whose name matches case-insensitively is consulted; returns false when
	 * none matches or an action ad has already fired.
	 */
	public boolean showInterstitalForActionName(String name){
		
		boolean retValue = false;
		
		for(int i = 0;i < actionsAd.size();i++){
			
			if((((MyInterstitial)actionsAd.get(i)).name.equalsIgnoreCase(name) && isInterstitialFired == false)){   
				
				retValue =  ((MyInterstitial)actionsAd.get(i)).showInterstitial();
				isInterstitialFired = retValue;
				
				return retValue;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Prefers Facebook, then AdMob, with no Unity and no call counting; returns false when startAd
	 * was never created.
	 */
	public boolean showStartInterstitial(){
		
		if(startAd != null){
			
			boolean retValue = false;
			
			if(startAd.facebookAd != null && startAd.facebookAd.isAdLoaded()){
			   
			   try{
				   startAd.facebookAd.show();
				   retValue = true;	   			   
			   }
			   catch(Exception ex){} 
			   
			}
			else if(startAd.adMobAd != null && startAd.adMobAd.isLoaded()){
				
				startAd.adMobAd.show();
				retValue = true;
			}
			
			return retValue;
		}
		
		return false;
	}
	
	public interface AdsListener{
		
		public void nativeListen(); 
	}
	
	/**
	 * One action's ads from up to three networks; showInterstitial counts calls and tries to show
	 * only on every actionFire-th call.
	 */
	public class MyInterstitial{
		
		String name; 
		/**
		 * Counts calls to showInterstitial, including calls when nothing could be shown.
		 */
		int currentActionFire;
		int actionFire; 
		int facebookAdTryCounter;
		int adMobAdTryCounter;
		/**
		 * Read from R.string.adMobAction; it must parse to a non-zero integer, since
		 * showInterstitial takes a remainder by it.
		 */
		int adMobFire;
		boolean unityAdEnabled;
		
		InterstitialAd facebookAd;
		com.google.android.gms.ads.InterstitialAd adMobAd;
		
		class FacebookAdListener implements com.facebook.ads.InterstitialAdListener{

			@Override
			public void onAdClicked(Ad ad) {}

			@Override
			public void onAdLoaded(Ad ad) {

				
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				
				// Same limit as the exit ad: at most three reloads, and the counter is reset only
				// on dismissal.
				facebookAdTryCounter++;
				
				if(facebookAdTryCounter < 4 && facebookAd != null){
					
					facebookAd.loadAd();
				}
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				isInterstitialDisplayed = false;
				isInterstitialFired = false;		
				
				// Resetting the counter and reloading right away gives the next trigger a ready ad
				// with a fresh set of retries.
				facebookAdTryCounter = 0;
				
				if(facebookAd != null){
					
					facebookAd.loadAd();
				}
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
						
				isInterstitialDisplayed = true;
			}
			
		}
		
		class AdMobAdListener extends com.google.android.gms.ads.AdListener {
			
			@Override
			public void onAdClosed() {
				
				super.onAdClosed();
				
				// Reload after closing so the ad is ready again, then free the flags for the next
				// action.
				adMobAdTryCounter = 0;

				AdRequest request = new AdRequest.Builder().addTestDevice(testRequestId).build();
						
						if(adMobAd != null){
							
							adMobAd.loadAd(request);
						}
				isInterstitialDisplayed = false;
				isInterstitialFired = false;         
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				
				super.onAdFailedToLoad(errorCode);
						
						adMobAdTryCounter++;
						
						// Allows three retries after the first failure; onAdClosed resets the
						// count.
						if(adMobAdTryCounter < 4 && adMobAd != null){
							AdRequest request = new AdRequest.Builder().addTestDevice(testRequestId).build();
							adMobAd.loadAd(request);
						}
			}
			
			@Override
			public void onAdLeftApplication() {
				
				super.onAdLeftApplication();			
			}

			@Override
			public void onAdLoaded() {
				
				super.onAdLoaded();	
			}

			@Override
			public void onAdOpened() {
				
				super.onAdOpened();	
				isInterstitialDisplayed = true;
			}
			
		}
		
		@SuppressWarnings("deprecation")
		public MyInterstitial(final String actionName,String facebookPlacementId,String adMobId,String unityAdsId,int actFire) {
			
			this.currentActionFire = 0;
			this.facebookAdTryCounter = 0;
			this.adMobAdTryCounter = 0;
			this.adMobFire = 0;
			this.unityAdEnabled = false;
			
			this.name = actionName;
			this.actionFire = actFire;
			
			if(testAds) AdSettings.addTestDevice(testDeviceHash);
			
			// The id "0" means no Unity for this action; any other id reinitializes Unity and
			// replaces the shared listener.
			if(!unityAdsId.equals("0")){
				unityAdsListener = new UnityAdsListener();
				UnityAds.initialize(mContext, unityAdsId, unityAdsListener,testAds);
				UnityAds.setListener(unityAdsListener); 
				unityAdEnabled = true;
				
				UnityAds.setDebugMode(testAds);
			}
			
			facebookAd = new InterstitialAd(mContext, facebookPlacementId);
			facebookAd.setAdListener(new FacebookAdListener());
			facebookAd.loadAd();
					
			adMobFire = Integer.parseInt(mContext.getString(R.string.adMobAction));
			
			adMobAd = new com.google.android.gms.ads.InterstitialAd(mContext);
			adMobAd.setAdUnitId(adMobId);
			adMobAd.setAdListener(new AdMobAdListener());
			AdRequest request = new AdRequest.Builder().addTestDevice(testRequestId).build();
			adMobAd.loadAd(request);
		}
		
		public boolean showInterstitial(){
			
			boolean retValue = false;
			
			// An actionFire of 0 turns the action off and also avoids a remainder by zero.
			if(actionFire == 0){
				return false;
			}
			
			currentActionFire++;
			
			// With actionFire 3, calls 1 and 2 give remainders 1 and 2 and show nothing; call 3
			// gives 0 and tries to show.
			int remainder = currentActionFire % actionFire;

			if(remainder == 0 && isInterstitialDisplayed == false){
				
				if(facebookAd != null && facebookAd.isAdLoaded()){
				
				   try{
					   facebookAd.show();
					   retValue = true;	   			   
				   }
				   catch(Exception ex){} 
				}
				else if(adMobAd != null && adMobAd.isLoaded() &&  currentActionFire % adMobFire == 0){
					
					adMobAd.show();
					retValue = true;
				}
				else if(UnityAds.isReady() && unityAdEnabled){
					unityExit = false;
					UnityAds.show(mContext);
					retValue = true;
				}
			}
			
			return retValue;
		}
	}
}
