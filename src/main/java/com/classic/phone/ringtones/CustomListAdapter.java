/*
 * Drives a RecyclerView list of ringtone rows and native ad rows, and previews ringtones from the
 * app's assets. Each position holds a RingtoneItem whose state value picks the view type and
 * layout. Playback state lives in static fields of MainActivity: the shared MediaPlayer, the
 * playing position and the current ringtone ID. Tapping a row starts or stops playback and then
 * calls notifyDataSetChanged. That rebind swaps the play/stop icons and attaches the progress
 * updater to the playing row's bar, which it refreshes every 100 ms until playback stops.
 */
package com.classic.phone.ringtones;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Row layout depends on the item's state: LOCKED and UNLOCKED rows use the ringtone layout, and
 * every other state value uses the ad layout.
 */
@SuppressLint("NewApi")
public class CustomListAdapter extends RecyclerView.Adapter
{

	/**
	 * Common base type, so onCreateViewHolder can return either holder kind and the bridging bind
	 * method can cast to it.
	 */
	class ItemHolder extends RecyclerView.ViewHolder
	{
		final CustomListAdapter parentAdapter;

		public ItemHolder(CustomListAdapter customListAdapter, View itemView)
		{
			super(itemView);
			parentAdapter = customListAdapter;
		}
	}

	/**
	 * Refreshes one progress bar by reposting itself on the adapter's handler every 100 ms.
	 */
	class PlaybackUpdater implements Runnable
	{
		final CustomListAdapter parentAdapter;
		public ProgressBar mBarToUpdate;

		private PlaybackUpdater(CustomListAdapter pParentAdapter)
		{
			parentAdapter = pParentAdapter;
			mBarToUpdate = null;
		}

		@Override
		public void run()
		{
			// The loop ends on the first run where nothing is playing or no bar is attached,
			// because it does not repost.
			if (MainActivity.mPlayingPosition != MainActivity.NOT_PLAYING && mBarToUpdate != null && MainActivity.mMediaPlayer != null)
			{
				// Multiplying before dividing keeps integer precision. For example, 1500 ms into a
				// 6000 ms clip gives 150000 / 6000 = 25 percent.
				mBarToUpdate.setProgress((MainActivity.mMediaPlayer.getCurrentPosition() * 100) / MainActivity.mMediaPlayer.getDuration());
				parentAdapter.mHandler.postDelayed(this, 100);
			}
		}
	}

	/**
	 * ringtoneID holds the full asset title, including its extension, and is set only when an
	 * unlocked row binds.
	 */
	class RingtoneHolder extends ItemHolder
	{
		RingtoneItem.State ringtoneState;
		String ringtoneID;
		TextView txtRingtoneTitle;
		TextView txtRingtoneSize;
		ImageView imgRingtone;
		ImageView btnPlayStop;
		ImageView btnSettings;
		ProgressBar mProgressBar;
		RelativeLayout rlRingtoneItemRoot;


		public RingtoneHolder(CustomListAdapter pParentAdapter, View ringtoneItemRootView)
		{
			super(pParentAdapter, ringtoneItemRootView);

			ringtoneID = "";

			txtRingtoneTitle = (TextView) ringtoneItemRootView.findViewById(R.id.txtRingtoneTitle);
			txtRingtoneSize = (TextView) ringtoneItemRootView.findViewById(R.id.txtRingtoneSize);
			imgRingtone = (ImageView) ringtoneItemRootView.findViewById(R.id.imgRingtone);

			btnPlayStop = (ImageView) ringtoneItemRootView.findViewById(R.id.btnPlay);
			btnSettings = (ImageView) ringtoneItemRootView.findViewById(R.id.btnSettings);
			mProgressBar = (ProgressBar) ringtoneItemRootView.findViewById(R.id.ringtoneProgress);

			rlRingtoneItemRoot = (RelativeLayout) ringtoneItemRootView.findViewById(R.id.rlRingtoneItemRoot);
		}
	}

	class NativeAdHolder extends ItemHolder
	{
		TextView txtAppTitle;
		TextView txtActionButtonTitle;
		ImageView imgAppIcon;

		RelativeLayout rlLinkItemRoot;
		/**
		 * Container that receives the AdChoicesView on each bind.
		 */
		RelativeLayout rlMustViewHolder;

		public NativeAdHolder(CustomListAdapter pParentAdapter, View linkItemRootView)
		{
			super(pParentAdapter, linkItemRootView);

			txtAppTitle = (TextView) linkItemRootView.findViewById(R.id.txtAppTitle);
			txtActionButtonTitle = (TextView) linkItemRootView.findViewById(R.id.txtActionButtonTitle);
			imgAppIcon = (ImageView) linkItemRootView.findViewById(R.id.imgAppIcon);

			rlLinkItemRoot = (RelativeLayout) linkItemRootView.findViewById(R.id.rlLinkItemRoot);
			rlMustViewHolder = (RelativeLayout) linkItemRootView.findViewById(R.id.rlMustViewHolder);
		}
	}

	Activity activity;

	/**
	 * Every position, ad rows included, is a RingtoneItem, so this list's size is the item count.
	 */
	ArrayList listOfRingtones;
	ArrayList listOfNativeAds;
	RecyclerView recyclerView;
	LayoutInflater mInflater;
	DisplayImageOptions options;
	ArrayList listOfRingtoneHolders;

	/**
	 * A Handler created without a Looper posts to the looper of the thread that constructed the
	 * adapter.
	 */
	Handler mHandler = new Handler();
	/**
	 * The single updater is shared by all rows, so at most one progress bar is driven at a time.
	 */
	PlaybackUpdater mProgressUpdater = new PlaybackUpdater(this);

	public CustomListAdapter(Activity pActivity, RecyclerView pRecView, ArrayList pList, ArrayList pListOfNativeAds)
	{
		this.activity = pActivity;
		listOfRingtones = pList;
		listOfNativeAds = pListOfNativeAds;
		recyclerView = pRecView;
		mInflater = (LayoutInflater) pActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// The launcher icon is shown while an ad icon loads, when its URL is empty, and when
		// loading fails. Results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).build();
		listOfRingtoneHolders = new ArrayList();
	}

	/**
	 * Called when a clip finishes or settings open. It stops playback, ends the progress loop and,
	 * if the current ringtone's row is on screen, resets that row's bar and icon.
	 */
	private void onMelodyComplete()
	{
		RelativeLayout lvItem = getViewBySongTitle();
		if (lvItem == null)
		{
			// No visible row matches, so only the shared state is cleared.
			stopPlayback(null);
			if (mHandler != null)
			{
				mHandler.removeCallbacks(mProgressUpdater);
			}
		}
		else
		{
			MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
			if (lvItem != null)
			{
				ProgressBar progress = (ProgressBar) lvItem.findViewById(R.id.ringtoneProgress);
				if (progress != null)
				{
					progress.setProgress(0);
				}
			}
			ImageView mPlayStopButton = (ImageView) lvItem.findViewById(R.id.btnPlay);
			stopPlayback(mPlayStopButton);
			if (mHandler != null)
			{
				mHandler.removeCallbacks(mProgressUpdater);
			}
		}
	}

	/**
	 * Clears the shared playing position and detaches the progress bar. The player is stopped but
	 * kept, and prepareMelody reuses it via reset.
	 */
	private void stopPlayback(ImageView aButton)
	{
		if (aButton != null)
		{
			aButton.setImageResource(R.drawable.btn_play_selector);
		}
		MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
		mProgressUpdater.mBarToUpdate = null;
		if (MainActivity.mMediaPlayer != null)
		{
			if (MainActivity.mMediaPlayer.isPlaying())
			{
				MainActivity.mMediaPlayer.stop();
			}
		}
	}

	@Override
	public int getItemCount()
	{
		return listOfRingtones.size();
	}

	/**
	 * The view type is the numeric value of the item's state, which onCreateViewHolder maps back
	 * to a layout.
	 */
	public int getItemViewType(int position)
	{
		RingtoneItem ringtoneItem = (RingtoneItem) listOfRingtones.get(position);
		return ringtoneItem.state.getValue();
	}

	/**
	 * Searches only the rows currently attached to the RecyclerView, so a scrolled-off row returns
	 * null. For example, ID "bell.mp3" matches a row titled "bell".
	 */
	RelativeLayout getViewBySongTitle()
	{
		if (MainActivity.currentPlayingRingtoneID == null || MainActivity.currentPlayingRingtoneID.equals(""))
		{
			return null;
		}
		for (int i = 0; i < recyclerView.getChildCount(); i++)
		{
			View child = recyclerView.getChildAt(i);
			TextView mSongTitle = (TextView) child.findViewById(R.id.txtRingtoneTitle);
			// Titles are shown without the 4-character file extension
			if (mSongTitle != null && mSongTitle.getText().toString().equals(MainActivity.currentPlayingRingtoneID.substring(0, MainActivity.currentPlayingRingtoneID.length() - 4)))
			{
				return (RelativeLayout) child;
			}
		}
		return null;
	}

	/**
	 * Handles a tap on a ringtone row, using the view type and position captured at bind time.
	 */
	void listItemPressedHandler(final int viewType, final int position, final RingtoneHolder ringtoneHolder)
	{
		// Locked rows only show a toast. Other non-unlocked types do nothing.
		if (viewType != RingtoneItem.State.UNLOCKED.getValue())
		{
			if (((RingtoneItem) listOfRingtones.get(position)).state == RingtoneItem.State.LOCKED)
			{
				Toast.makeText(activity, activity.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// A tap on a different row starts that row's clip. A tap on the playing row stops it.
			if (position != MainActivity.mPlayingPosition)
			{
				ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				MainActivity.mPlayingPosition = position;
				prepareMelody(position);
				// A failed prepare clears the position, and the rebind below shows play again.
				if (MainActivity.mPlayingPosition == position)
				{
					MainActivity.mMediaPlayer.start();
				}
				// The listener is set again on each start. On completion it resets the row and
				// rebinds, so the icon returns to play.
				MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						onMelodyComplete();
						notifyDataSetChanged();
					}
				});
			}
			else
			{
				stopPlayback(ringtoneHolder.btnPlayStop);
			}
			// Rebinding moves the progress updater to the new playing row and resets the bars and
			// icons of the other rows.
			notifyDataSetChanged();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
	{
		onBindViewHolder((ItemHolder) viewholder, position);
	}

	/**
	 * Binds either a ringtone row or an ad row. The click listeners are replaced on each bind, so
	 * they always use this bind's position.
	 */
	public void onBindViewHolder(ItemHolder viewholder, final int position)
	{
		final int viewType = getItemViewType(position);

		if (viewholder instanceof RingtoneHolder)
		{
			final RingtoneHolder ringtoneHolder = (RingtoneHolder) viewholder;
			if (viewType == RingtoneItem.State.UNLOCKED.getValue())
			{
				ringtoneHolder.ringtoneID = ((RingtoneItem) listOfRingtones.get(position)).title;
				// Each holder is added once. Recycled holders are already in the list.
				if (listOfRingtoneHolders != null)
				{
					if (!listOfRingtoneHolders.contains(ringtoneHolder))
					{
						listOfRingtoneHolders.add(ringtoneHolder);
					}
				}

				ringtoneHolder.btnSettings.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// While the flag stays set, further settings taps are ignored.
						if (!MainActivity.isLockedForSettingsPressed)
						{
							MainActivity.currentPlayingRingtoneID = ringtoneHolder.ringtoneID;
							MainActivity.isLockedForSettingsPressed = true;
							Intent intentSettings = new Intent(activity, SettingsActivity.class);
							intentSettings.putExtra("ringtoneNameWithExtension", ((RingtoneItem) listOfRingtones.get(position)).title);
							intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intentSettings);
							onMelodyComplete();
							// The lookup found this row, not the playing one; rebinding resets that.
							notifyDataSetChanged();
						}
					}
				});

				// Holders are recycled, so a row that is not playing must reset its icon and bar.
				// If the updater still points at this bar, it is detached so another row's
				// progress isn't drawn here.
				if (position != MainActivity.mPlayingPosition)
				{
					ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
					ringtoneHolder.mProgressBar.setProgress(0);
					if (mProgressUpdater.mBarToUpdate == ringtoneHolder.mProgressBar)
					{
						mProgressUpdater.mBarToUpdate = null;
					}
				}
				else
				{
					// Each bind of the playing row posts the updater again with the current bar.
					mProgressUpdater.mBarToUpdate = ringtoneHolder.mProgressBar;
					mHandler.postDelayed(mProgressUpdater, 100L);
					ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				}
			}
			else if (viewType == RingtoneItem.State.LOCKED.getValue())
			{
				// Locked rows are dimmed to half opacity and get fixed icons instead of selectors.
				ringtoneHolder.rlRingtoneItemRoot.setAlpha(0.5F);
				ringtoneHolder.btnPlayStop.setImageResource(R.drawable.play);
				ringtoneHolder.btnSettings.setImageResource(R.drawable.settings);
			}

			if (ringtoneHolder.rlRingtoneItemRoot != null)
			{
				ringtoneHolder.rlRingtoneItemRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MainActivity.currentPlayingRingtoneID = ringtoneHolder.ringtoneID;
						listItemPressedHandler(viewType, position, ringtoneHolder);
					}
				});
			}
			ringtoneHolder.imgRingtone.setImageResource(R.drawable.ic_launcher);
			// The last four characters are dropped, so "bell.mp3" is shown as "bell".
			ringtoneHolder.txtRingtoneTitle.setText(((RingtoneItem) listOfRingtones.get(position)).title.substring(0, ((RingtoneItem) listOfRingtones.get(position)).title.length() - 4));
			ringtoneHolder.txtRingtoneTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
			// The size text is info followed by "KB - " and a localized label. For example, info
			// 35 gives "35KB - " plus that label.
			ringtoneHolder.txtRingtoneSize.setText(((RingtoneItem) listOfRingtones.get(position)).info + "KB - " + activity.getString(R.string.txt_size));
			ringtoneHolder.txtRingtoneSize.setTypeface(UIApplication.customRest);
		}
		else
		{
			// Ad rows are bound only when ads are loaded. Otherwise the inflated layout is left as
			// it is.
			if (listOfNativeAds != null && listOfNativeAds.size() > 0)
			{
				NativeAdHolder linkItemHolder = (NativeAdHolder) viewholder;
				// The item stores which ad to show as an index into the ad list.
				NativeAd ad = (NativeAd) listOfNativeAds.get(((RingtoneItem) listOfRingtones.get(position)).nativeAdIndexInOriginalList);
				linkItemHolder.txtAppTitle.setText(ad.getAdTitle());
				linkItemHolder.txtAppTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
				linkItemHolder.txtActionButtonTitle.setText(ad.getAdCallToAction());
				ImageLoader.getInstance().displayImage(ad.getAdIcon().getUrl(), linkItemHolder.imgAppIcon, options);
				ad.registerViewForInteraction(linkItemHolder.rlLinkItemRoot);
				AdChoicesView mAdChoicesView = new AdChoicesView(activity, ad, true);

				// A recycled holder may still hold a previous AdChoicesView, so it is cleared
				// before the new one is added.
				if (linkItemHolder.rlMustViewHolder != null && linkItemHolder.rlMustViewHolder.getChildCount() > 0)
				{
					linkItemHolder.rlMustViewHolder.removeAllViews();
				}
				linkItemHolder.rlMustViewHolder.addView(mAdChoicesView);
			}
		}
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup viewgroup, int viewType)
	{
		ItemHolder itemHolder = null;
		if (viewType == RingtoneItem.State.LOCKED.getValue() || viewType == RingtoneItem.State.UNLOCKED.getValue())
		{
			itemHolder = new RingtoneHolder(this, mInflater.inflate(R.layout.ringtone_list_item, viewgroup, false));
		}
		else
		{
			itemHolder = new NativeAdHolder(this, mInflater.inflate(R.layout.link_list_item, viewgroup, false));
		}
		return itemHolder;
	}

	/**
	 * Loads the asset at this position into the shared player and prepares it synchronously. On an
	 * IOException it clears the playing position, which stops the caller from starting playback.
	 */
	public void prepareMelody(int position)
	{
		if (MainActivity.mMediaPlayer == null)
		{
			MainActivity.mMediaPlayer = new MediaPlayer();
			MainActivity.mMediaPlayer.reset();

			try
			{
				String filename = ((RingtoneItem) listOfRingtones.get(position)).resource;
				AssetFileDescriptor afd = activity.getAssets().openFd(filename);
				// Assets live inside the APK file, so the descriptor comes with a start offset and
				// length that bound the clip.
				MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				MainActivity.mMediaPlayer.prepare();
				MainActivity.mMediaPlayer.setLooping(false);
				afd.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				stopPlayback(null);
			}
		}
		else
		{
			// Reset returns an existing player to the idle state, so a new data source can be set.
			MainActivity.mMediaPlayer.reset();
			try
			{
				String filename = ((RingtoneItem) listOfRingtones.get(position)).resource;
				AssetFileDescriptor afd = activity.getAssets().openFd(filename);
				MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				MainActivity.mMediaPlayer.prepare();
				MainActivity.mMediaPlayer.setLooping(false);
				afd.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				stopPlayback(null);
			}
		}
	}
}
