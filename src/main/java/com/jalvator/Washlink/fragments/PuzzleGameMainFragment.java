/*
 * Hosts a puzzle game screen: once the user is logged in and the game images are found in the
 * shared bitmap cache, it places a GameView plus hidden splash and summary overlays into one
 * FrameLayout and drives redraws with a 25 ms handler loop. Looping background music is created in
 * onStart and released in onStop. Short effects come from a SoundPool that is built in
 * onViewCreated and released in onDestroyView. Both are scaled to the music stream's current
 * volume. The GameView is given a reference to this fragment, and the public methods near the end
 * show overlays, fill in scores and play effects by numeric code. A logged-out user is sent to the
 * account overview instead, and missing graphics bring up a dialog that returns to the home
 * dashboard.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.AppStoreReviewManager;
import com.jalvator.Washlink.utilities.puzzlegame.GameView;

import org.json.JSONObject;

import java.util.HashMap;

public class PuzzleGameMainFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Created anew in each onStart and released and nulled in each onStop, so it exists only while
	 * the fragment is started.
	 */
	MediaPlayer mediaPlayer;
	FrameLayout frameLayout;
	GameView gameView;
	private View splashScreenView;
	private View gameSummaryView;
	/**
	 * Set on attach and cleared on detach; used for the music, the sound samples, the GameView and
	 * image loading.
	 */
	Context context;

	public int moves = 15;
	public int uniquePuzzlePieceCount = 6;
	
	@Override
	public void onAttach(Context context)
	{
		// The framework's onAttach(Context) forwards to onAttach(Activity) when the host is an
		// activity, so both overrides may run and store the same context; doing so twice is
		// harmless.
		super.onAttach(context);
		Log.i("INFO","Inside PuzzleGameMainFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	/**
	 * Older platform levels call only this Activity form, so it also has to store the context.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.i("INFO","Inside PuzzleGameMainFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context)
	{
		this.context = context;
	}
	
	@Override	
	public void onStart()
	{
		super.onStart();
		Log.i("INFO","Inside PuzzleGameMainFragment onStart...");

		// Play Game Music
		mediaPlayer = MediaPlayer.create(context, R.raw.mining_by_moonlight);
		mediaPlayer.setLooping(true);

		// Compute and set the mediaPlayer volume to match the current application wide volume setting
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of the music stream's level to its maximum, in the 0 to 1 range that setVolume
		// expects; for example 5 of 15 gives about 0.33 on both channels. It is read once at
		// start, so later volume changes do not reach this player.
		float volume = currentVolume / maxVolume;
		mediaPlayer.setVolume(volume, volume);

		mediaPlayer.start();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.i("INFO","Inside PuzzleGameMainFragment onStop...");

		// Stop Game Music
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO","Inside PuzzleGameMainFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO","Inside PuzzleGameMainFragment onCreateView...");
		
		// Inflate splash screen view
		splashScreenView = inflater.inflate(R.layout.dialog_puzzle_game_splash, container, false);

		// inflate game summary screen view
		gameSummaryView = inflater.inflate(R.layout.dialog_puzzle_game_summary, container, false);

		View view = inflater.inflate(R.layout.fragment_puzzle_game_main, container, false);
		return view;
	}
   
    @Override
   	public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	Log.i("INFO","Inside PuzzleGameMainFragment onViewCreated...");
    	
    	// Check for user logged in
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

		// Get pre-fragment info from bundle
		String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
		String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		if (!userLoggedIn)
		{
			// Display Account Overview Here
			final HashMap<String,String> extras = new HashMap<String,String>();
			extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
			extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
			extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton) ? "Y" : "N");
			extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Ready to Play?");
			extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your own game account\nand see where you stack up\non the global leaderboard.");
			extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Game Account Sign Up");
			extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\ncreate your account and start playing.");
			extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto start playing.");
			((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, extras);
		}
		else
		{
			// Bail out if the game graphics images are not in the cache
			if (!gameGraphicsLoaded())
			{
				// The context field is normally set by onAttach, and the activity serves when it
				// is not.
				Context dialogContext = (context == null) ? getActivity() : context;
				AlertDialog dialog = new AlertDialog.Builder(dialogContext).create();
				dialog.setTitle("Game Not Loaded");
				dialog.setMessage("Please either come back to this screen or exit the app, reopen it, and wait a few seconds before returning to this screen to ensure it loads properly.");
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
					}
				});
				dialog.show();
				return;
			}

			// Window-level hardware acceleration lets the hardware layer set on the GameView below
			// take effect.
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_puzzle_game);

			// SoundPool.Builder exists from Lollipop on, and older platforms use the constructor
			// with the music stream; both allow ten simultaneous streams.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
				soundPool = new SoundPool.Builder()
					.setAudioAttributes(audioAttributes)
					.setMaxStreams(10)
					.build();
			}
			else
			{
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			}

			// Each load returns a sample ID that playSound maps from codes 1 to 4. Loading is
			// asynchronous, so a sound played before its sample finishes may not be heard.
			sound_swap = soundPool.load(context, R.raw.sfx_swap, 1);
			sound_swap_invalid = soundPool.load(context, R.raw.sfx_swap_invalid, 1);
			sound_swap_match = soundPool.load(context, R.raw.sfx_swap_match_bubbles, 1);
			sound_level_won = soundPool.load(context, R.raw.sfx_level_won, 1);
			// The GameView receives this fragment, which gives it the public overlay, leaderboard
			// and sound methods below.
			gameView = new GameView(context, null, this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			gameView.setLayoutParams(layoutParams);

			gameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			// Added first, so the splash and summary overlays added after it draw on top of the
			// game.
			frameLayout.addView(gameView);

			// Setup and Add the game logo

			JSONObject stylesJSONObject = AppManager.getInstance().appContent.optJSONObject("styles");
			// Uses the same styles key for the title image that gameGraphicsLoaded checks against
			// the cache.
			String puzzleGameTitleImageUrl = stylesJSONObject.optString("puzzleGameTitleImageUrl");

			ImageView logoImageView = (ImageView) splashScreenView.findViewById(R.id.img_puzzle_game_logo);
			logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Picasso.with(context).load(puzzleGameTitleImageUrl).into(logoImageView);

			// Setup and Add the play button on the splash screen

			Button playButton = (Button) splashScreenView.findViewById(R.id.button_puzzle_game_play);
			// Play hides the splash overlay and starts the game; the splash starts hidden and
			// becomes visible only through displaySplashScreen.
			playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO","Clicked Play Button...");
					splashScreenView.setVisibility(View.GONE);
					gameView.startGame();
				}
			});
			frameLayout.addView(splashScreenView);
			splashScreenView.setVisibility(View.GONE);

			// Created once per view and reused by every Play Again click, each of which asks it
			// whether to show the store rating prompt.
			final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

			Button playAgainButton = (Button) gameSummaryView.findViewById(R.id.button_puzzle_game_play_again);
			playAgainButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO","Clicked Play Again Button...");
					gameSummaryView.setVisibility(View.GONE);
					gameView.resetGame();
					appStoreReviewManager.checkDisplayAppStoreRatingsPrompt();
				}
			});
			frameLayout.addView(gameSummaryView);
			gameSummaryView.setVisibility(View.GONE);

			// Start the handler asynchronously
			frameHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initializeHandler();
				}
			}, 1000);
		}
    }
   
    @Override
   	public void onDestroyView()
    {
   		super.onDestroyView();
   		// Passing null removes every pending runnable on this handler, which ends both the delayed
   		// start and the 25 ms loop, so no invalidate reaches a GameView whose view is gone.
   		frameHandler.removeCallbacksAndMessages(null);
   		if (soundPool != null)
   		{
   			// Frees the loaded samples, and onViewCreated builds a new pool if the view is created
   			// again.
   			soundPool.release();
   		}
    }

    @Override
   	public void onDetach()
    {
   		Log.i("INFO","Inside PuzzleGameMainFragment onDetach...");
   		super.onDetach();
		// Cleared so that a detached fragment keeps no reference to its host.
		context = null;
    }
    
	// Logic Code Below Here
	
    Handler frameHandler = new Handler();
    
    // Frame Update Code
	private Runnable frameUpdate = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			// Removing any queued copy first keeps at most one pending frame, so overlapping calls
			// do not stack parallel loops. The 25 ms delay gives roughly 40 redraws a second.
			frameHandler.removeCallbacks(frameUpdate);
			gameView.invalidate();
			frameHandler.postDelayed(frameUpdate, 25L);
		}
	};
	
	/**
	 * Restarts the loop from scratch and drops any queued frame, so a second call never doubles
	 * the redraw rate.
	 */
	public synchronized void initializeHandler()
	{
		frameHandler.removeCallbacks(frameUpdate);
		frameHandler.postDelayed(frameUpdate, 25L);
	}
    
	@Override
	public void onClick(View v)
	{
		// Only logs the clicked view's ID; the Play and Play Again buttons use their own anonymous
		// listeners.
		Log.i("INFO","Clicked View ID [" + v.getId() + "]");
	}
	
	public void displaySplashScreen()
	{
		Log.i("INFO","Display Splash Screen");
		
		// Display the splash screen
		splashScreenView.setVisibility(View.VISIBLE);
	}

	public void displayGameSummaryScreen(int score)
	{
		Log.i("INFO","Display Game Summary Screen... Score [" + score + "]");
		
		// Set the score text in the game summary
		TextView scoreTextView = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_score_value);
		scoreTextView.setText(String.valueOf(score));
		
		// Display the summary screen
		gameSummaryView.setVisibility(View.VISIBLE);

		// Log the fact that the user interacted with the app again for app store rating prompting
		android.content.SharedPreferences preferences = com.jalvator.Washlink.utilities.AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", android.content.Context.MODE_PRIVATE);
		// Each summary shown adds one to a persisted interaction count, starting from 0 when the
		// key is absent. commit writes synchronously, so the new count is stored before this
		// method returns.
		int recentInteractionCount = preferences.getInt("com.jalvator.Washlink.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		recentInteractionCount++;
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("com.jalvator.Washlink.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", recentInteractionCount);
		editor.commit();
	}
	
	/**
	 * Writes caller-formatted strings straight into the summary overlay. Only the daily high score
	 * gets a prefix, so 120 shows as "Current daily high score is 120".
	 */
	public void updateLeaderboardStatistics(String rank, String score, String dailyHighScore)
	{
		Log.i("INFO","Update Leaderboard Statistics... Rank [" + rank + "], Total Score [" + score + "]");
		
		// Update global rank
		TextView globalRankTextView = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_global_rank_value);
		globalRankTextView.setText(rank);
		
		// Update cumulative score
		TextView cumulativeScoreTextView = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_cumulative_score_value);
		cumulativeScoreTextView.setText(score);
		
		// Update the daily high score
		TextView dailyHighScoreTextView = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_daily_high_score);
		dailyHighScoreTextView.setText("Current daily high score is " + dailyHighScore);
	}
	
	// Sound Code Below Here
	
	SoundPool soundPool;
	
	/**
	 * Sample IDs returned by SoundPool.load, valid only for the current pool.
	 */
	int sound_swap;
	int sound_swap_invalid;
	int sound_swap_match;
	int sound_level_won;
	
	/**
	 * Plays one effect by code: 1 swap, 2 invalid swap, 3 match, 4 level won. Any other code plays
	 * nothing but is still logged. Volume is recomputed from the music stream on each call, so 10
	 * of 15 plays at about 0.67, at priority 1, with no loop and normal rate.
	 */
	public synchronized void playSound(int id)
	{
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(android.content.Context.AUDIO_SERVICE);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = currentVolume / maxVolume;
	
		if (id == 1) { soundPool.play(sound_swap, volume, volume, 1, 0, 1.0f); }
		if (id == 2) { soundPool.play(sound_swap_invalid, volume, volume, 1, 0, 1.0f); }
		
		if (id == 3)
		{
			soundPool.play(sound_swap_match, volume, volume, 1, 0, 1.0f);
		}
		
		if (id == 4) { soundPool.play(sound_level_won, volume, volume, 1, 0, 1.0f); }

		Log.i("INFO","Playing Sound ID [" + id + "], Volume [" + volume + "], Actual Volume [" + currentVolume + "], Max Volume [" + maxVolume + "]");
	}

	/**
	 * Returns true only when the background, title and all six piece images are in AppManager's
	 * bitmap cache.
	 */
	private boolean gameGraphicsLoaded()
	{
		JSONObject stylesJSONObject = AppManager.getInstance().appContent.optJSONObject("styles");

		// Game Background
		String gameBackgroundImageUrl = stylesJSONObject.optString("puzzleGameBackgroundImageUrl");

		// Game Title Image
		String gameTitleImageUrl = stylesJSONObject.optString("puzzleGameTitleImageUrl");

		// Puzzle Piece Images
		String puzzleGamePiece1RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece1RetinaImageUrl");
		String puzzleGamePiece2RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece2RetinaImageUrl");
		String puzzleGamePiece3RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece3RetinaImageUrl");
		String puzzleGamePiece4RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece4RetinaImageUrl");
		String puzzleGamePiece5RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece5RetinaImageUrl");
		String puzzleGamePiece6RetinaImageUrl = stylesJSONObject.optString("puzzleGamePiece6RetinaImageUrl");

		boolean gameGraphicsLoaded = false;
		// ORing with the starting false just copies the background result, and each later step
		// ANDs in one more check. The non-short-circuit operators still query the cache for every
		// URL, so a missing title image makes the result false while the piece checks still run.
		gameGraphicsLoaded = gameGraphicsLoaded | AppManager.getInstance().bitmapCacheContainsImage(gameBackgroundImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(gameTitleImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece1RetinaImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece2RetinaImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece3RetinaImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece4RetinaImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece5RetinaImageUrl);
		gameGraphicsLoaded = gameGraphicsLoaded & AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece6RetinaImageUrl);

		Log.i("INFO","Game Graphics Loaded [" + gameGraphicsLoaded + "]");

		return gameGraphicsLoaded;
	}
}
