/*
 * Owns a MediaPlayer for one video path and reports its events to a single CallBacks listener:
 * prepared, periodic progress, state changes (1 for playing, 0 for paused), completion, errors and
 * touches. The fragment is retained across configuration changes, so the player survives rotation.
 * A real stop releases it, onStart creates it again, and the saved position is restored by a seek
 * once preparation ends. Video is drawn on a SurfaceView from the host activity's layout, and that
 * view is sized to the container's aspect ratio when the surface appears and when the player is
 * prepared. end() deactivates the fragment, so later lifecycle calls do nothing.
 */
package com.bridano.sdkandroid.unity;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

public class PlayerWorkerFragment extends  Fragment
					implements	MediaPlayer.OnPreparedListener,
								MediaPlayer.OnCompletionListener,
								MediaPlayer.OnErrorListener,
								View.OnTouchListener,
								MediaPlayer.OnSeekCompleteListener
{
	private static final String VC_VIDEO_PATH_KEY		= "VIDEO_PATH_KEY";
	private static final String VC_AD_VIDEO_START_TRACKER = "AD_VIDEO_START_TRACKER";
	private String mVideoPath;
	private String[] mAdVideoTracker;
	private MediaPlayer mMediaPlayer;
	/**
	 * The progress runnable reposts itself only while this is true, so setting it to false ends
	 * the loop.
	 */
	private boolean mContinue = true;
	private SurfaceView mSurfaceView;
	private Handler mHandlerLoop;
	private Runnable mRunnable;
	private CallBacks callBacks;
	private SurfaceHolder.Callback mSurfaceCallback;
	/**
	 * -1 means no saved position, and onPrepared then starts playback from the beginning instead
	 * of seeking.
	 */
	private int mCurrentPosition = -1;
	/**
	 * This holds the user's play or pause choice, so a completed prepare or seek resumes playback
	 * only if the video was not paused.
	 */
	private boolean mPlaying = true;
	private boolean mActive = true;
	/**
	 * The duration is captured in onPrepared and compared against the position in onTouch.
	 */
	private int mVideoDuration;

	public static PlayerWorkerFragment newInstance(String videoPath, String[] adTracker)
	{
		PlayerWorkerFragment fragment = new PlayerWorkerFragment();

		Bundle args = new Bundle();
		args.putString(VC_VIDEO_PATH_KEY, videoPath);
		// The tracker key is added only when an array is given, and onCreate checks for the key
		// before sending.
		if (adTracker != null)
			args.putStringArray(VC_AD_VIDEO_START_TRACKER, adTracker);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (mActive)
		{
			// Retaining the instance keeps this fragment and its MediaPlayer through activity
			// recreation, so onCreate and the tracker send do not run again on rotation.
			setRetainInstance(true);
			if (getArguments() != null)
			{
				mVideoPath = getArguments().getString(VC_VIDEO_PATH_KEY);
				if (getArguments().containsKey(VC_AD_VIDEO_START_TRACKER))
				{
					mAdVideoTracker = getArguments().getStringArray(VC_AD_VIDEO_START_TRACKER);
					new Tracker().sendTracker(BridaNoManagerBase.getInstance().getActivity(), mAdVideoTracker, PlayerWorkerFragment.class.getSimpleName());
				}
			}

			// Preparation starts here, before the view is found, so onPrepared sizes the surface
			// only if it already exists.
			createMediaPlayer();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (mActive)
		{
			// The surface is looked up in the activity's view hierarchy rather than in a view of
			// this fragment, so the layout holding vc__player_video_view must be attached by this
			// point.
			mSurfaceView = (SurfaceView) getActivity().findViewById(
					this.getResources().getIdentifier("vc__player_video_view", "id", getActivity().getPackageName()));

			if (getActivity() != null)
			{
				// Touch reporting is enabled only if the activity is in landscape at this moment.
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if (mSurfaceView != null)
						mSurfaceView.setOnTouchListener(this);
				}
			}

			if (mSurfaceView != null)
				mSurfaceView.getHolder().addCallback(mSurfaceCallback = new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder)
					{
						// Output goes to the surface as soon as it exists; surfaceDestroyed
						// detaches it again so that the player holds no surface that is gone.
						mMediaPlayer.setDisplay(holder);
						setSurfaceSize();
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						if (mMediaPlayer != null)
						{
							mMediaPlayer.setDisplay(null);
						}
					}
				});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mActive)
		{
			mContinue = true;
			// The player is null here after onStop released it on a real stop. After a rotation it
			// is kept, so nothing is recreated.
			if (mMediaPlayer == null)
			{
				createMediaPlayer();
				if (mSurfaceView != null)
				{
					// The callback of the earlier start is replaced, not added to.
					mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
					mSurfaceView.getHolder().addCallback(
							mSurfaceCallback = new SurfaceHolder.Callback()
							{
								@Override
								public void surfaceCreated(SurfaceHolder holder)
								{
									mMediaPlayer.setDisplay(holder);
									setSurfaceSize();
								}

								@Override
								public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
								{
								}

								@Override
								public void surfaceDestroyed(SurfaceHolder holder)
								{
									if (mMediaPlayer != null)
									{
										mMediaPlayer.setDisplay(null);
									}
								}
							});
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (mActive)
		{
			// isChangingConfigurations exists only from Honeycomb on, so earlier versions release
			// the player on every stop. Newer versions keep it during a configuration change,
			// together with the retained fragment.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (!getActivity().isChangingConfigurations())
				{
					if (mMediaPlayer != null)
					{
						// The position is saved before release so that onPrepared can seek back to
						// it after onStart recreates the player.
						mCurrentPosition = mMediaPlayer.getCurrentPosition();
						mContinue = false;
					}
					else
					{
						mCurrentPosition = -1;
					}
					destroyMediaPlayer();
				}
			}
			else // callbacks applied pre-HC are not changing configurations
			{
				if (mMediaPlayer != null)
				{
					mCurrentPosition = mMediaPlayer.getCurrentPosition();
					mContinue = false;
				}
				else
				{
					mCurrentPosition = -1;
				}
				destroyMediaPlayer();
			}
		}
	}

	/**
	 * Fits the surface into its container while keeping the video's aspect ratio.
	 */
	private void setSurfaceSize()
	{
		// get the dimensions of the video
		float videoWidth = mMediaPlayer.getVideoWidth();
		// Example: a 1280x720 video in a 1000x2000 container gets width 1000 and height
		// 720/1280*1000 = 562.5, cast to 562. In a 2000x1000 container the height would be 1125,
		// which exceeds 1000, so the width becomes 1280/720*1000 = 1777 and the height 1000.
		float videoHeight = mMediaPlayer.getVideoHeight();

		// get the size of the container
		View container = (View) mSurfaceView.getParent();
		float containerWidth = container.getWidth();
		float containerHeight = container.getHeight();

		// set the new size
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

		lp.width = (int) containerWidth;
		lp.height = (int) (videoHeight / videoWidth * containerWidth);

		if (lp.height > containerHeight)
		{
			lp.width = (int) (videoWidth / videoHeight * containerHeight);
			lp.height = (int) containerHeight;
		}

		// If the video reports no size yet, 0f/0f gives NaN, which casts to 0, so the height falls
		// back to the fixed value below; a container height of 0 ends here as well.
		if (lp.height == 0)
		{
			lp.height = 607;
		}

		mSurfaceView.setLayoutParams(lp);
	}

	private void createMediaPlayer()
	{
		try
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getActivity(), Uri.parse(mVideoPath));
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnSeekCompleteListener(this);
			// prepareAsync returns at once, so playback begins later from onPrepared, or the
			// failure reaches onError.
			mMediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			// A failure is logged and reported as a player error, since no prepared state will come.
			Logger.log(false, PlayerWorkerFragment.class.getSimpleName(), e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
			if (callBacks != null)
				callBacks.onErrorListener();
		}
	}

	/**
	 * The player is stopped, reset and released in this order, then the reference is nulled so
	 * onStart knows to create a new one; clearing mContinue also ends the progress loop.
	 */
	private void destroyMediaPlayer()
	{
		mMediaPlayer.stop();
		mMediaPlayer.reset();
		mMediaPlayer.release();
		mMediaPlayer = null;
		mContinue = false;
	}

	@Override
	public			void	onPrepared(MediaPlayer mp)
	{
		mVideoDuration = mp.getDuration();

		if (mSurfaceView != null)
			setSurfaceSize();

		// When there is a saved position, starting is left to onSeekComplete, which starts
		// playback only if mPlaying is set.
		if (mCurrentPosition != -1)
		{
			mMediaPlayer.seekTo(mCurrentPosition);
		}
		else if (mPlaying)
		{
			mp.start();
			if (callBacks != null)
				callBacks.onStateChange(1);
		}

		mContinue = true;

		// A new Handler and runnable are made on every prepare. The loop first runs after 100 ms
		// and then every 150 ms while mContinue stays true, for example at 100, 250 and 400 ms,
		// each time passing the current position in milliseconds.
		mHandlerLoop = new Handler();
		mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (mContinue)
				{
					if (callBacks != null && mMediaPlayer != null)
						callBacks.onProgressListener(mMediaPlayer.getCurrentPosition());
					mHandlerLoop.postDelayed(mRunnable, 150);
				}
			}
		};
		mHandlerLoop.postDelayed(mRunnable, 100);
		callBacks.onPrepareListener(true);
	}

	@Override
	public			void	onCompletion(MediaPlayer mp)
	{
		if (callBacks != null)
			callBacks.onCompleteListener();
	}

	@Override
	public			boolean	onError(MediaPlayer mp, int what, int extra)
	{
		if (callBacks != null)
			callBacks.onErrorListener();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return (true); // stop callback from calling
	}

	@Override
	public			void	onSeekComplete(MediaPlayer mp)
	{
		if (mPlaying)
		{
			mp.start();
			if (callBacks != null)
				callBacks.onStateChange(1);
		}
	}

	//***************************  ACTION PLAYER ***************************************//

	public	void	playPauseButtonEvent()
	{
		// mPlaying is flipped together with the player so that a later seek completion respects
		// the choice. The listener is told 0 for paused and 1 for playing.
		if (mMediaPlayer.isPlaying())
		{
			mPlaying = false;
			mMediaPlayer.pause();
			if (callBacks != null)
				callBacks.onStateChange(0);
		}
		else
		{
			mPlaying = true;
			mMediaPlayer.start();
			if (callBacks != null)
				callBacks.onStateChange(1);
		}
	}

	public			void	end()
	{
		// mActive is cleared first so that onStart and onStop after end() neither recreate nor
		// release the player again.
		mActive = false;
		destroyMediaPlayer();
	}

	public			void	addCallBack(CallBacks callBack)
	{
		// Only one listener is kept, and each call replaces the previous one.
		this.callBacks = callBack;
	}

	@Override
	public			boolean	onTouch(View v, MotionEvent event)
	{
		if (v.getId() == mSurfaceView.getId())
		{
			// Touches are forwarded only while the position is before the duration read in
			// onPrepared. Returning false leaves the event to other handlers.
			if (mMediaPlayer.getCurrentPosition() < mVideoDuration)
			{
				if (callBacks != null)
					callBacks.onTouchListener(mMediaPlayer.getCurrentPosition());
			}
		}
		return (false);
	}

	@Override
	public			void	onResume()
	{
		// The surface is hidden in onPause and shown again here before the fragment resumes.
		if (mSurfaceView != null)
			mSurfaceView.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public			void	onPause()
	{
		super.onPause();
		if (mSurfaceView != null)
			mSurfaceView.setVisibility(View.INVISIBLE);
	}

	/**
	 * This is the listener set through addCallBack. statePlayer is 1 for playing and 0 for paused,
	 * and times are in milliseconds from the MediaPlayer.
	 */
	public			interface CallBacks
	{
		void			onPrepareListener(boolean ready);

		void			onProgressListener(int currentTime);

		void			onErrorListener();

		void			onCompleteListener();

		void			onStateChange(int statePlayer);

		void			onTouchListener(int currentTime);
	}
}
