package com.jalvator.Washlink.utilities.puzzlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvator.Washlink.fragments.PuzzleGameMainFragment;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Match-three board drawn on the cached puzzle game images. The board is board[row][col], row 0
 * at the top; EMPTY marks a cell cleared by a match until the column is refilled. The fragment
 * redraws this view about every 25 ms; all game logic runs on the main thread.
 */
public class GameView extends View {
    /**
     * Default board size. setBoard may install another; layout, drawing and matching all take
     * their size from the board itself.
     */
    public static final int COLUMNS = 8;
    public static final int ROWS = 8;
    public static final int POINTS_PER_PIECE = 10;
    /**
     * Outside the kind range 0..pieceKinds-1, so it never matches a real piece.
     */
    static final int EMPTY = -1;

    static final String SAVE_SCORE_URL = "https://www.mobile-service.example/ws/mobile/savepuzzlegamescore.php";

    // Used when a piece bitmap is missing from the cache
    private static final int[] FALLBACK_COLORS = { Color.RED, Color.rgb(255, 165, 0), Color.YELLOW, Color.GREEN, Color.BLUE, Color.rgb(160, 32, 240), Color.CYAN, Color.MAGENTA };

    private final PuzzleGameMainFragment fragment;
    private final int pieceKinds;
    private final int totalMoves;
    private String backgroundImageUrl = "";
    private final String[] pieceImageUrls;

    private int[][] board;
    private Random random = new Random();
    private int score = 0;
    private int movesLeft;
    private boolean playing = false;
    private boolean splashRequested = false;

    // Touch state
    private int selectedCol = -1;
    private int selectedRow = -1;
    private boolean swappedOnDown = false;

    // Layout, recomputed from the view size and board size
    private float cellSize, boardLeft, boardTop, hudHeight;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public GameView(Context context, AttributeSet attrs, PuzzleGameMainFragment fragment) {
        super(context, attrs);
        this.fragment = fragment;
        // At least 3 kinds are needed to build a board without a line
        pieceKinds = Math.max(3, (fragment != null) ? fragment.uniquePuzzlePieceCount : 6);
        totalMoves = (fragment != null) ? fragment.moves : 15;

        // Images are cached in AppManager.bitmapCache under their style URLs
        pieceImageUrls = new String[pieceKinds];
        AppManager appManager = AppManager.getInstance();
        JSONObject styles = (appManager != null && appManager.appContent != null) ? appManager.appContent.optJSONObject("styles") : null;
        for (int i = 0; i < pieceKinds; i++) {
            // Only kinds 0 to 5 read a style URL. Higher kinds get "" and always draw as fallback
            // ovals; kind 6, for example, draws cyan.
            pieceImageUrls[i] = (styles != null && i < 6) ? styles.optString("puzzleGamePiece" + (i + 1) + "RetinaImageUrl") : "";
        }
        if (styles != null) {
            backgroundImageUrl = styles.optString("puzzleGameBackgroundImageUrl");
        }

        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(3f, 1f, 1f, Color.BLACK);

        // A board is shown behind the splash screen until Play is pressed
        board = generateBoard(ROWS, COLUMNS);
        movesLeft = totalMoves;
        Log.i("INFO","GameView created... Piece Kinds [" + pieceKinds + "], Moves [" + totalMoves + "]");
    }

    // Splash screen Play button: new board, score 0, all moves
    public void startGame() {
        Log.i("INFO","GameView start game...");
        board = generateBoard(ROWS, COLUMNS);
        score = 0;
        movesLeft = totalMoves;
        clearSelection();
        playing = true;
        invalidate();
    }

    // Game summary Play Again button: same as a fresh start
    public void resetGame() {
        Log.i("INFO","GameView reset game...");
        startGame();
    }

    // Game rules (no touch or drawing needed)

    // Copy of board[row][col]
    public int[][] getBoard() { return copyOf(board); }

    // For tests: replaces the board (board[row][col]); its size becomes the board size
    public void setBoard(int[][] newBoard) {
        board = copyOf(newBoard);
        clearSelection();
    }

    private static int[][] copyOf(int[][] b) {
        int[][] copy = new int[b.length][];
        for (int r = 0; r < b.length; r++) { copy[r] = b[r].clone(); }
        return copy;
    }

    public void setRandom(Random random) { this.random = random; }
    public int getScore() { return score; }
    public int getMovesLeft() { return movesLeft; }
    public boolean isPlaying() { return playing; }

    /**
     * One move: swaps two neighbouring pieces, then clears lines and cascades. Returns true when
     * the swap made a line. Every real neighbour swap uses a move, matched or not; a swap that
     * makes no line is swapped back. Non-neighbours or no moves left: nothing happens, false.
     */
    public boolean swap(int col1, int row1, int col2, int row2) {
        // The distance test admits only orthogonal neighbours: [3,4]-[4,4] passes, while
        // [3,4]-[4,5] sums to 2 and is refused. A refused swap uses no move. Playing is not
        // checked here; touch input is gated in onTouchEvent.
        if (!inBounds(col1, row1) || !inBounds(col2, row2) || Math.abs(col1 - col2) + Math.abs(row1 - row2) != 1 || movesLeft <= 0) { return false; }
        // The move is spent before the result is known, so a swap that makes no line still costs
        // one.
        movesLeft--;
        exchange(col1, row1, col2, row2);
        int removed = resolveMatches();
        if (removed == 0) {
            exchange(col1, row1, col2, row2);
            playSound(2);
        } else {
            // Cascades count too. A line of three plus a cascaded line of three scores 6 x 10 =
            // 60.
            score += removed * POINTS_PER_PIECE;
            playSound(1);
            playSound(3);
        }
        Log.i("INFO","Puzzle swap [" + col1 + "," + row1 + "] <-> [" + col2 + "," + row2 + "]... Removed [" + removed + "], Score [" + score + "], Moves Left [" + movesLeft + "]");
        // The guard above keeps movesLeft from going below 0, so the round ends exactly once, on
        // the last move.
        if (movesLeft == 0) { endRound(); }
        invalidate();
        return removed > 0;
    }

    // True when the board holds a line of three or more of a kind
    public boolean hasLine() {
        boolean[][] matched = findMatches();
        for (boolean[] row : matched) { for (boolean m : row) { if (m) { return true; } } }
        return false;
    }

    // Fills the board row by row, never picking a kind that completes a line to the left or above
    int[][] generateBoard(int rows, int cols) {
        int[][] b = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int kind;
                do {
                    kind = random.nextInt(pieceKinds);
                } while ((c >= 2 && b[r][c - 1] == kind && b[r][c - 2] == kind) || (r >= 2 && b[r - 1][c] == kind && b[r - 2][c] == kind));
                b[r][c] = kind;
            }
        }
        return b;
    }

    // Removes all lines, drops pieces and refills until none is left; returns pieces removed
    int resolveMatches() {
        int total = 0;
        while (true) {
            boolean[][] matched = findMatches();
            int count = 0;
            for (int r = 0; r < board.length; r++) {
                for (int c = 0; c < board[r].length; c++) {
                    if (matched[r][c]) { board[r][c] = EMPTY; count++; }
                }
            }
            if (count == 0) { return total; }
            total += count;
            collapseAndRefill();
        }
    }

    // Marks every cell in a horizontal or vertical run of 3 or more of the same kind
    boolean[][] findMatches() {
        int rows = board.length, cols = board[0].length;
        boolean[][] matched = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            // Each run starts where the last one ended, so every cell is scanned once per
            // direction. Runs of EMPTY are never marked. For example, a row 2,2,2,2,0 marks cells
            // 0 to 3.
            for (int c = 0, end; c < cols; c = end) {
                for (end = c + 1; end < cols && board[r][end] == board[r][c]; end++) { }
                if (board[r][c] != EMPTY && end - c >= 3) { for (int i = c; i < end; i++) { matched[r][i] = true; } }
            }
        }
        for (int c = 0; c < cols; c++) {
            for (int r = 0, end; r < rows; r = end) {
                for (end = r + 1; end < rows && board[end][c] == board[r][c]; end++) { }
                if (board[r][c] != EMPTY && end - r >= 3) { for (int i = r; i < end; i++) { matched[i][c] = true; } }
            }
        }
        return matched;
    }

    // Pieces fall into empty cells below them; new random pieces fill in from the top
    private void collapseAndRefill() {
        // In each column a write index walks up from the bottom, so surviving pieces keep their
        // order. Reading top to bottom, [A, EMPTY, B, EMPTY] becomes [new, new, A, B]. New pieces
        // may form lines, which resolveMatches clears.
        for (int c = 0; c < board[0].length; c++) {
            int write = board.length - 1;
            for (int r = board.length - 1; r >= 0; r--) {
                if (board[r][c] != EMPTY) { board[write--][c] = board[r][c]; }
            }
            for (; write >= 0; write--) { board[write][c] = random.nextInt(pieceKinds); }
        }
    }

    /**
     * Arguments are col then row, while the array is board[row][col].
     */
    private void exchange(int col1, int row1, int col2, int row2) {
        int kind = board[row1][col1];
        board[row1][col1] = board[row2][col2];
        board[row2][col2] = kind;
    }

    private boolean inBounds(int col, int row) {
        return row >= 0 && row < board.length && col >= 0 && col < board[row].length;
    }

    private void clearSelection() { selectedCol = -1; selectedRow = -1; }

    private void playSound(int id) {
        // The fragment's sound pool needs its activity
        if (fragment != null && fragment.getActivity() != null) { fragment.playSound(id); }
    }

    // Round over: summary screen, level won sound, score to the leaderboard
    private void endRound() {
        // Cleared first so touches stop before the summary screen appears.
        playing = false;
        clearSelection();
        Log.i("INFO","Puzzle round over... Score [" + score + "]");
        playSound(4);
        if (fragment != null) {
            fragment.displayGameSummaryScreen(score);
            // Posted only when there is a fragment, because the reply updates the fragment's
            // leaderboard display.
            postScoreToLeaderboard(score);
        }
    }

    void postScoreToLeaderboard(int finalScore) {
        AppManager appManager = AppManager.getInstance();
        if (appManager == null || appManager.httpRequestQueue == null) {
            Log.i("INFO","Save Puzzle Game Score skipped... No request queue");
            return;
        }
        SharedPreferences preferences = appManager.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        Map<String, String> webServiceParameters = new HashMap<String, String>();
        webServiceParameters.put("appid", appManager.getAppId());
        // A missing email or location ID is sent as an empty string.
        webServiceParameters.put("email", preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", ""));
        webServiceParameters.put("locationid", preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        webServiceParameters.put("score", String.valueOf(finalScore));
        // Date only, taken in the device's default time zone and locale.
        webServiceParameters.put("localtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Volley delivers both callbacks on the main thread
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Save Puzzle Game Score) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when "error" is missing or not a boolean; that case is
                    // logged and nothing is updated.
                    if (!response.getBoolean("error")) {
                        fragment.updateLeaderboardStatistics(response.optString("rank"), response.optString("score"), response.optString("dailyHighScore"));
                    } else {
                        Log.i("INFO","Error Saving Puzzle Game Score... Message [" + response.optString("errorMessage") + "]");
                    }
                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Save Puzzle Game Score)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Save Puzzle Game Score)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, SAVE_SCORE_URL, new JSONObject(webServiceParameters), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Read when Volley builds the headers at send time, not when the request is
                // queued.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Every score post goes to the server; no cached response is reused.
        jsonObjectRequest.setShouldCache(false);
        appManager.httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [" + SAVE_SCORE_URL + "], Post Parameters [" + webServiceParameters.toString() + "]");
    }

    // Drawing and touch

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout(w, h);
        // The fragment adds the splash screen hidden; show it once the view has been laid out
        if (!splashRequested && fragment != null && w > 0 && h > 0) {
            splashRequested = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!playing) { fragment.displaySplashScreen(); }
                }
            });
        }
    }

    // Top tenth for score and moves; the board is centred in the rest
    private void updateLayout(int w, int h) {
        int rows = board.length, cols = board[0].length;
        hudHeight = h / 10f;
        cellSize = Math.min(w * 0.95f / cols, (h - hudHeight) * 0.95f / rows);
        boardLeft = (w - cellSize * cols) / 2f;
        boardTop = hudHeight + (h - hudHeight - cellSize * rows) / 2f;
        textPaint.setTextSize(hudHeight * 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed every frame, so a board of another size installed by setBoard draws
        // correctly.
        updateLayout(getWidth(), getHeight());

        Bitmap background = cachedBitmap(backgroundImageUrl);
        if (background != null) {
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(background, null, rect, bitmapPaint);
        } else {
            canvas.drawColor(Color.rgb(20, 40, 80));
        }

        float inset = cellSize * 0.05f;
        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                rect.set(boardLeft + c * cellSize, boardTop + r * cellSize, boardLeft + (c + 1) * cellSize, boardTop + (r + 1) * cellSize);
                // The highlight is drawn before the piece so it sits behind it, and it shows even
                // on an EMPTY cell.
                if (c == selectedCol && r == selectedRow) {
                    fillPaint.setColor(Color.argb(110, 255, 255, 255));
                    canvas.drawRect(rect, fillPaint);
                }
                int kind = board[r][c];
                if (kind == EMPTY) { continue; }
                // A 5% margin on each side, about 6.4 px for a 128.25 cell. rect is set afresh for
                // each cell, so insets do not accumulate.
                rect.inset(inset, inset);
                Bitmap piece = cachedBitmap(pieceImageUrls[kind]);
                if (piece != null) {
                    canvas.drawBitmap(piece, null, rect, bitmapPaint);
                } else {
                    fillPaint.setColor(FALLBACK_COLORS[kind % FALLBACK_COLORS.length]);
                    canvas.drawOval(rect, fillPaint);
                }
            }
        }

        // The fragment has no in-game score or moves display
        float baseline = hudHeight * 0.65f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Score: " + score, boardLeft, baseline, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Moves: " + movesLeft, boardLeft + cellSize * board[0].length, baseline, textPaint);
    }

    private Bitmap cachedBitmap(String url) {
        AppManager appManager = AppManager.getInstance();
        // Null for an empty URL or an image not yet cached, which selects the fallback drawing.
        if (url == null || url.isEmpty() || appManager == null || appManager.bitmapCache == null) { return null; }
        return appManager.bitmapCache.get(url);
    }

    /**
     * Down selects a cell, or swaps with the selected cell if it is a neighbour (second tap). Up
     * outside the selected cell swaps toward the neighbour in the main drag direction.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed when no game is running or before layout, while cellSize is
        // 0.
        if (!playing || cellSize <= 0) { return true; }
        float x = event.getX(), y = event.getY();
        // floor rather than a cast, so a touch just left of or above the board gives -1 instead of
        // 0; for example, -10 / 128.25 floors to -1.
        int col = (int) Math.floor((x - boardLeft) / cellSize);
        int row = (int) Math.floor((y - boardTop) / cellSize);
        boolean onBoard = inBounds(col, row);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swappedOnDown = false;
                // Tap-tap: a second down on a neighbour swaps, and swappedOnDown stops the
                // matching up from swapping again.
                if (selectedCol >= 0 && onBoard && Math.abs(col - selectedCol) + Math.abs(row - selectedRow) == 1) {
                    swap(selectedCol, selectedRow, col, row);
                    clearSelection();
                    swappedOnDown = true;
                } else if (onBoard) { selectedCol = col; selectedRow = row; }
                else { clearSelection(); }
                break;

            case MotionEvent.ACTION_UP:
                // performClick lets accessibility services see the tap.
                performClick();
                // Drag: an up outside the selected cell swaps toward the larger offset from that
                // cell's centre, so dx 150 with dy -40 swaps right. swap refuses a target off the
                // board and uses no move. An up inside the selected cell keeps the selection for a
                // second tap.
                if (!swappedOnDown && selectedCol >= 0 && (col != selectedCol || row != selectedRow)) {
                    float dx = x - (boardLeft + (selectedCol + 0.5f) * cellSize);
                    float dy = y - (boardTop + (selectedRow + 0.5f) * cellSize);
                    int targetCol = selectedCol, targetRow = selectedRow;
                    if (Math.abs(dx) > Math.abs(dy)) { targetCol += (dx > 0) ? 1 : -1; }
                    else { targetRow += (dy > 0) ? 1 : -1; }
                    swap(selectedCol, selectedRow, targetCol, targetRow);
                    clearSelection();
                }
                break;
        }
        invalidate();
        return true;
    }
}
