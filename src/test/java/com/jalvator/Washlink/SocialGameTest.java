package com.jalvator.Washlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvator.Washlink.fragments.AccountOverviewFragment;
import com.jalvator.Washlink.fragments.CameraFragment;
import com.jalvator.Washlink.fragments.FacebookFragment;
import com.jalvator.Washlink.fragments.PuzzleGameMainFragment;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.puzzlegame.GameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialGameTest {
    /**
     * The backend records each request under its endpoint name, and the tests read those records
     * through backend.requests(name), oldest first.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * Null until start() runs; open, view and list dereference it.
     */
    private Activity tabs;

    /**
     * The caller must set up the user (returningUser or signedIn) before this, because the launch
     * happens here.
     */
    private void start() {
        phone.launch();
        tabs = phone.next();
        Phone.settle();
    }

    /**
     * Taps More, then the row with this label, and returns whatever fragment is shown afterwards.
     * Tests call it again for a row already open so that the screen is built anew and reads
     * changed styles.
     */
    private Fragment open(String row) {
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        Phone.settle();
        return Phone.shown(tabs);
    }

    /**
     * Looks the id up in the fragment shown at the moment of the call, so the same id resolves
     * against the new screen after each open(). The generic return lets callers assign to any View
     * subtype without a cast; a wrong type fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return Phone.shown(tabs).getView().findViewById(id);
    }

    private ListView list(int id) {
        ListView list = view(id);
        // Waits for an adapter with at least one row, so the assertions never read an unset or
        // still-empty list.
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static JSONObject styles() {
        // The live content object, not a copy: a put() on it changes what the next open() reads.
        return AppManager.getInstance().appContent.optJSONObject("styles");
    }

    private static String openedUrl() {
        Intent intent = Phone.startedIntent();
        assertNotNull("nothing opened", intent);
        return intent.getDataString();
    }

    /**
     * getDeclaredField only sees fields declared on the object's own runtime class, so a field
     * inherited from a superclass gives NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void answer(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Buttons are tried positive, then negative, then neutral; the first whose text equals the
        // label is clicked.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && button.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private static String dialogTitle() {
        // String.valueOf turns a missing title into the text "null", so the assertion fails with a
        // readable message instead of an exception.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void socialFeedsListTheirPostsAndOpenTheirLinks() throws Exception {
        Phone.returningUser("101");
        start();

        assertTrue(open("Facebook") instanceof FacebookFragment);
        // The page id sent to the feed endpoint comes from the operator's Facebook settings in the
        // content.
        assertEquals("samplewash", backend.requests("getfacebookfeed").get(0).getString("pageid"));
        java.util.List<String> posts = Phone.rows(list(R.id.listview_facebook));
        assertEquals(posts.toString(), 2, posts.size());
        // Rows read as name | … | text | counts. Only the start and the end are compared, so the
        // part between the name and the text is not checked.
        assertTrue(posts.get(0), posts.get(0).startsWith("Sample Wash | ") && posts.get(0).endsWith(" | Saturday is charity wash day: every wash supports the food bank. | 42 likes  7 comments"));
        assertTrue(posts.get(1), posts.get(1).endsWith(" | Our new ceramic seal is here. | 18 likes  2 comments"));
        Phone.tapView(view(R.id.button_facebook_like));
        assertEquals("https://www.facebook.com/samplewash", openedUrl());

        open("Twitter");
        ListView tweets = list(R.id.listview_twitter);
        assertTrue(Phone.rows(tweets).get(0), Phone.rows(tweets).get(0).startsWith("Sample Wash | @samplewash | Sunny all week: perfect wash weather!"));
        Phone.tapView(view(R.id.button_twitter_follow));
        assertEquals("https://twitter.com/samplewash", openedUrl());

        open("Instagram");
        // With the Instagram embed on, the page loads inside the WebView and nothing is started.
        assertEquals("https://www.instagram.com/samplewash", shadowOf((WebView) view(R.id.webview_instagram)).getLastLoadedUrl());

        open("News");
        ListView news = list(R.id.listview_rss);
        // The row is built straight from the adapter with a null convertView; its first text is
        // the item's title.
        assertEquals("Riverside opens a second bay", Phone.texts(news.getAdapter().getView(0, null, news)).get(0));
        Phone.tapView(news.getAdapter().getView(1, null, news).findViewById(R.id.text_rss_item_title));
        assertEquals("https://www.samplewash.example/news/winter-hours", openedUrl());
    }

    @Test
    public void pageSettingsHandThePageToTheWebViewOrTheBrowserAndAnUnknownPageShowsTheError() throws Exception {
        Phone.returningUser("101");
        start();

        // Feed off and embed on: the Facebook page goes to the WebView and the feed list stays
        // hidden.
        styles().put("enableFacebookPageFeedApi", "N").put("enableFacebookPageEmbeddedWebView", "Y");
        open("Facebook");
        assertEquals("https://www.facebook.com/samplewash", shadowOf((WebView) view(R.id.webview_facebook)).getLastLoadedUrl());
        assertFalse(view(R.id.listview_facebook).isShown());

        // With both embeds off, each page is handed to an outside app through an intent, and
        // Facebook shows a continue message in its place.
        styles().put("enableFacebookPageEmbeddedWebView", "N").put("enableInstagramPageEmbeddedWebView", "N");
        open("Facebook");
        assertEquals("https://www.facebook.com/samplewash", openedUrl());
        assertTrue(view(R.id.text_facebook_continue_message).isShown());
        open("Instagram");
        assertEquals("https://www.instagram.com/samplewash", openedUrl());

        styles().put("enableFacebookPageFeedApi", "Y");
        AppManager.getInstance().appContent.getJSONObject("facebook").put("facebookUrl", "https://www.facebook.com/Other-Wash-990");
        open("Facebook");
        TextView error = view(R.id.text_facebook_error_message);
        Phone.waitFor("the feed error", () -> error.isShown());
        // Index 0 is right because both earlier Facebook opens in this test had the feed API off
        // and sent no feed request.
        assertEquals("990", backend.requests("getfacebookfeed").get(0).getString("pageid"));
        assertEquals("Error Retrieving\nFacebook Feed", error.getText().toString());
    }

    @Test
    public void googleReviewsAsksFirstThenOpensTheReviewPageOrTheFeedbackMail() throws Exception {
        Phone.signedIn();
        start();

        // The Review Us home tile: the fifth quick link, alone on the last row.
        ViewGroup quickLinks = view(R.id.container_quick_links);
        // The last child of the container is the last row; its child 0 is the tile.
        Phone.tapView(((ViewGroup) quickLinks.getChildAt(quickLinks.getChildCount() - 1)).getChildAt(0));
        Phone.settle();
        assertEquals("How has your experience been so far, Sam?", dialogTitle());
        answer("It's Great!");
        assertEquals("Excellent!", dialogTitle());
        answer("Give Rating");
        assertEquals("https://www.samplewash.example/review", openedUrl());
        // The flag is stored once the user has answered, so the prompt is marked as answered.
        assertTrue(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false));

        // More's row runs the same flow; an unhappy answer offers the feedback mail.
        open("Review Us");
        answer("It's OK");
        assertEquals("We'd love to hear more", dialogTitle());
        answer("Give Feedback");
        // The started intent carries the mail intent as its EXTRA_INTENT, the way a chooser does.
        Intent mail = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@support-desk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Without the filter the page opens straight away.
        styles().put("includeGoogleReviewsFilter", "N");
        open("Review Us");
        // With the filter off, no dialog comes first; the review page is the started intent.
        assertEquals("https://www.samplewash.example/review", openedUrl());
    }

    @Test
    public void photoBoothAsksForTheCameraThenSavesTheBrandedPhoto() throws Exception {
        Phone.returningUser("101");
        start();

        // Registers a back-facing camera 0 with Robolectric's ShadowCamera, so the fragment finds
        // a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        Fragment booth = open("Photo Booth");
        assertTrue(booth instanceof CameraFragment);
        // The permission request is read back as a started intent that carries the requested
        // permission names.
        Intent request = Phone.startedIntent();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        TextView error = view(R.id.text_camera_error_message);
        assertTrue(error.isShown());
        assertEquals(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAMERA_PERMISSION_ERROR"), error.getText().toString());
        // Until both permissions are granted, the error text replaces the camera view.
        assertFalse(view(R.id.camera_container).isShown());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the fragment by hand, with both permissions granted, after the
        // application shadow has granted them.
        booth.onRequestPermissionsResult(30000, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(view(R.id.camera_container).isShown());
        SurfaceView preview = view(R.id.surfaceview_camera_preview);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself; running each registered callback creates
        // one and sizes it to 480x640, and after that the camera is previewing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        Camera camera = (Camera) field(booth, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        ImageView overlay = view(R.id.img_camera_overlay);
        Phone.waitFor("the overlay", () -> overlay.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its fade-in
        // Read only after the fade-in, so the pixel has its final colour and not a partly faded
        // one.
        int overlayColour = ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(0, 0);

        Phone.tapView(overlay);
        // The camera delivers its JPEG to the callback the tap handed it.
        Camera.PictureCallback jpeg = (Camera.PictureCallback) field(camera, "mJpegCallback");
        assertNotNull(jpeg);
        // A plain 48x64 grey frame, JPEG at quality 95, is handed to the callback as the taken
        // picture.
        Bitmap shot = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), camera);
        Phone.settle();

        assertEquals("Photo Saved!", ShadowToast.getTextOfLatestToast());
        // The test expects exactly one .jpg in the public Pictures directory, the branded photo.
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(photos[0]));
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        int merged = saved.getPixel(24, 32);
        // The centre pixel of the saved photo must carry the overlay's colour, which shows the
        // overlay was drawn over the shot. Red and blue may each be off by up to 11 to allow for
        // JPEG loss; green is not compared.
        assertTrue(Integer.toHexString(merged) + " " + Integer.toHexString(overlayColour), Math.abs(Color.red(merged) - Color.red(overlayColour)) < 12 && Math.abs(Color.blue(merged) - Color.blue(overlayColour)) < 12);
        assertTrue(shadowOf((SoundPool) field(booth, "soundPool")).wasResourcePlayed(R.raw.sfx_camera_shutter));
    }

    // ---- The puzzle game ------------------------------------------------------------------------

    /** A board without lines: kinds (col + 3 * row) % 6. */
    private static int[][] calmBoard() {
        // Row 0 reads 0 1 2 3 4 5 0 1 and row 1 reads 3 4 5 0 1 2 3 4. Neighbours in a row always
        // differ, and a column alternates two kinds (k, k+3, k, …), so no three in a line match.
        int[][] board = new int[8][8];
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) board[r][c] = (c + 3 * r) % 6;
        return board;
    }

    /** New pieces alternate between kinds 4 and 5. */
    private static Random alternating() {
        // Only nextInt(int) is overridden, and its bound is ignored: calls return 4, 5, 4, 5, …
        // with a counter of its own in each instance. Other Random methods keep their random
        // behaviour.
        return new Random() {
            private int next = 0;

            @Override
            public int nextInt(int bound) {
                return 4 + (next++ % 2);
            }
        };
    }

    private static void drag(GameView game, int fromCol, int fromRow, int toCol, int toRow) {
        // Cells are placed as the test assumes the game lays them out. The top tenth of the height
        // is the HUD, a cell is 95% of the smaller of width/8 and (height − HUD)/8, and the board
        // is centred below the HUD. Example for 1080x1920: HUD 192, cell min(128.25, 205.2) =
        // 128.25, left 27, top 192 + 351 = 543.
        float hud = game.getHeight() / 10f;
        float cell = Math.min(game.getWidth() * 0.95f / 8, (game.getHeight() - hud) * 0.95f / 8);
        float left = (game.getWidth() - cell * 8) / 2f;
        float top = hud + (game.getHeight() - hud - cell * 8) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down on the centre of the first cell and an up 50 ms later on the centre of the target
        // cell, with no move events between them.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + (fromCol + 0.5f) * cell, top + (fromRow + 0.5f) * cell, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left + (toCol + 0.5f) * cell, top + (toRow + 0.5f) * cell, 0));
    }

    private static GameView game(ViewGroup board) {
        for (int i = 0; i < board.getChildCount(); i++) {
            // Returns the first direct GameView child; nested ones are not searched.
            if (board.getChildAt(i) instanceof GameView) return (GameView) board.getChildAt(i);
        }
        throw new AssertionError("no game view");
    }

    @Test
    public void puzzleGameAfterSignInScoresMatchesAndReportsTheLeaderboard() throws Exception {
        // The phone can play the game's music.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
        Phone.returningUser("101");
        start();
        assertTrue(open("Bubble Match") instanceof AccountOverviewFragment);
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).contains("Ready to Play?"));
        // Waits until the bitmap cache holds at least eight images before the sign-in starts.
        Phone.waitFor("the game's images", () -> AppManager.getInstance().bitmapCache.size() >= 8);
        Phone.tapView(view(R.id.button_account_overview_sign_in));
        ((EditText) view(R.id.account_sign_in_input_email_address)).setText("sam.driver@mail.example");
        ((EditText) view(R.id.account_sign_in_input_password)).setText("wash1234");
        Phone.tapView(view(R.id.button_account_sign_in));
        // The game replaces the overview only after the sign-in answer arrives, so the test polls
        // for it.
        Phone.waitFor("the game after sign-in", () -> Phone.shown(tabs) instanceof PuzzleGameMainFragment);

        PuzzleGameMainFragment puzzle = (PuzzleGameMainFragment) Phone.shown(tabs);
        Phone.waitFor("the splash screen", () -> view(R.id.button_puzzle_game_play) != null && view(R.id.button_puzzle_game_play).isShown());
        Phone.tapView(view(R.id.button_puzzle_game_play));
        GameView game = game(view(R.id.fragment_puzzle_game));
        assertTrue(game.isPlaying());

        // A swap that lines up three of a kind scores; one that does not is undone.
        int[][] board = calmBoard();
        // Row 0 becomes 0 0 2 …, and the 0 at row 1, column 2 sits just below the 2.
        board[0][1] = 0;
        board[1][2] = 0;
        game.setBoard(board);
        game.setRandom(alternating());
        // Arguments are (column, row) pairs. Swapping the two pieces makes row 0 read 0 0 0, and
        // three pieces give 30 points. The 15 moves drop to 14.
        drag(game, 2, 1, 2, 0);
        assertEquals(30, game.getScore());
        assertEquals(14, game.getMovesLeft());
        // Row 4 is still the calm 0 1 2 3 4 5 0 1. Swapping the 4 and the 5 makes no line, so the
        // 4 is back in place; the score stays 30, but the move is spent (13 left).
        drag(game, 4, 4, 5, 4);
        assertEquals(4, game.getBoard()[4][4]);
        assertEquals(30, game.getScore());
        assertEquals(13, game.getMovesLeft());
        SoundPool sounds = (SoundPool) field(puzzle, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_match_bubbles));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_invalid));

        while (game.getMovesLeft() > 0) game.swap(0, 7, 1, 7);
        assertFalse(game.isPlaying());
        // The rank shows "--" until the score request is answered.
        Phone.waitFor("the leaderboard", () -> !((TextView) view(R.id.text_puzzle_game_summary_global_rank_value)).getText().toString().equals("--"));
        assertEquals("30", ((TextView) view(R.id.text_puzzle_game_summary_score_value)).getText().toString());
        // Alex has 650 points from earlier days.
        assertEquals("2", ((TextView) view(R.id.text_puzzle_game_summary_global_rank_value)).getText().toString());
        // The total adds up all saved scores of the user; this is Sam's first, so it equals 30.
        assertEquals("30", ((TextView) view(R.id.text_puzzle_game_summary_cumulative_score_value)).getText().toString());
        // Only scores whose date equals this request's localtime count, so Alex's earlier days
        // leave today's high at 30.
        assertEquals("Current daily high score is 30", ((TextView) view(R.id.text_puzzle_game_summary_daily_high_score)).getText().toString());
        assertEquals("sam.driver@mail.example", backend.requests("savepuzzlegamescore").get(0).getString("email"));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_level_won));

        Phone.tapView(view(R.id.button_puzzle_game_play_again));
        assertTrue(game.isPlaying());
        assertEquals(0, game.getScore());
        assertEquals(15, game.getMovesLeft());
        // Replay resets score and moves and starts with a board that has no line.
        assertFalse(game.hasLine());
    }

    @Test
    public void matchesAreFoundInRowsAndColumnsOfThreeOrMore() {
        // Built straight from the application context, without a fragment or a layout.
        GameView game = new GameView(RuntimeEnvironment.getApplication(), null, null);
        game.setRandom(alternating());
        int[][] calm = calmBoard();
        game.setBoard(calm);
        assertFalse(game.hasLine());

        // A row of four: one swap brings a 1 up between three others.
        int[][] row = calmBoard();
        row[2][0] = 1;
        row[2][1] = 1;
        row[2][2] = 5;
        row[2][3] = 1;
        row[3][2] = 1;
        game.setBoard(row);
        assertFalse(game.hasLine());
        // Column 2 swaps rows 3 and 2, so row 2 reads 1 1 1 1. A line of four gives 40, which
        // makes 10 per piece.
        assertTrue(game.swap(2, 3, 2, 2));
        assertEquals(40, game.getScore());

        // A column of three.
        int[][] column = calmBoard();
        column[5][6] = 2;
        column[6][6] = 2;
        column[7][7] = 2;
        game.setBoard(column);
        assertFalse(game.hasLine());
        // Swapping columns 6 and 7 of row 7 completes a column of three. Adding 30 to the 40 gives
        // 70, so setBoard keeps the score.
        assertTrue(game.swap(6, 7, 7, 7));
        assertEquals(70, game.getScore());

        // No line: the board is as before and the move is used.
        game.setBoard(calm);
        int moves = game.getMovesLeft();
        assertFalse(game.swap(0, 0, 1, 0));
        // assertArrayEquals compares int[][] element by element, so the undone swap must leave
        // every cell as it was.
        assertArrayEquals(calm, game.getBoard());
        assertEquals(moves - 1, game.getMovesLeft());
        // Only neighbours swap.
        assertFalse(game.swap(0, 0, 2, 0));
        assertEquals(moves - 1, game.getMovesLeft());
    }

    @Test
    public void matchedPiecesFallAndNewOnesFillFromTheTopUntilTheMovesRunOut() {
        GameView game = new GameView(RuntimeEnvironment.getApplication(), null, null);
        // startGame runs before setRandom, so the game's own setup does not draw from the
        // alternating Random.
        game.startGame();
        game.setRandom(alternating());
        // Rows 5 to 7 of column 0 become three 1s.
        int[][] board = calmBoard();
        board[5][0] = 1;
        board[6][0] = 1;
        board[7][1] = 1;
        game.setBoard(board);
        // The swap brings the 1 into column 0, row 7, which makes three 1s in rows 5 to 7.
        assertTrue(game.swap(0, 7, 1, 7));
        int[][] after = game.getBoard();
        // Rows 0 to 4 of column 0 drop three places, each keeping its piece.
        for (int r = 0; r < 5; r++) assertEquals("row " + r, board[r][0], after[r + 3][0]);
        // The three new pieces are 4, 5, 4. Since that reads the same in both directions, the
        // order in which they were drawn is not checked.
        assertArrayEquals(new int[] {4, 5, 4}, new int[] {after[0][0], after[1][0], after[2][0]});
        // The calm 3 that stood in column 0, row 7 moved to column 1 by the swap.
        assertEquals(board[7][0], after[7][1]);

        while (game.getMovesLeft() > 0) game.swap(3, 3, 4, 3);
        assertFalse(game.isPlaying());
        // After the last move the game stops, and even a neighbour swap is refused.
        assertFalse(game.swap(0, 0, 0, 1));
    }
}
