/*
 * Runs a two-player 15 by 15 board game screen on a MIDP Canvas: it paints the board, scoreboard
 * and state overlays, moves a cursor and places stones from key presses, and turns menu commands
 * into server requests. Outgoing requests are wrapped in GameTask objects and run on the shared
 * Timer, which calls back into onTaskEvent; the same Timer also sends a tick every 100 ms that
 * drives the move countdown and repaints. Incoming server messages arrive through onServerMessage
 * and update the board, state, wins and countdown. The integer state field selects which overlay
 * paint draws and which commands take effect. init must run before the first paint, because paint
 * dereferences midlet.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class GomokuCanvas extends UiPainter implements Runnable, GameListener, CommandListener,StateListener {

	/**
	 * Set by restartGame and cleared by resumeGame; while true, the cursor and countdown are
	 * hidden, FIRE places nothing, isRoundOver is false and canLeaveGame is true.
	 */
	public boolean suspended = false;
	public boolean backgroundDrawn = false;
	private KeyRepeatHandler keyHandler = new KeyRepeatHandler(this);
	/**
	 * Indexed by player index 0 or 1, like wins; both false after a finished round means the
	 * result screen shows a draw.
	 */
	public boolean[] playerWon = { false, false };
	/**
	 * Games that are not in either player's wins are draws, so the third scoreboard counter is
	 * gamesPlayed minus both entries.
	 */
	public int[] wins = { 0, 0 };
	public int gamesPlayed = 0;
	public Main midlet;
	public int[] backgroundColor = { 255, 255, 200 };
	/**
	 * The cursor starts on (7,7), the middle cell of the 15 by 15 board.
	 */
	public int cursorX = 7;
	public int cursorY = 7;
	private boolean paused = false;
	/**
	 * Held by paint and resetBoard, so a board reset cannot run in the middle of a frame.
	 */
	public Object paintLock = new Object();
	/**
	 * Held while a SEND task runs, so queued requests are handled one at a time.
	 */
	public Object chatLock = new Object();
	public Timer timer = null;
	/**
	 * Values used here: -1 waits for init data, -2 waits after a start request, 0 shows the
	 * pre-round player panel, 1 is a round in play, and 3 shows a result; startMatch also refuses
	 * to start from 2.
	 */
	public int state = -1;
	private int boardCols = 15;
	private int boardRows = 15;
	private BoardModel board = new BoardModel(boardCols, boardRows);
	public static boolean soundEnabled = true;
	public static boolean hintsEnabled = true;
	/**
	 * Seconds left for the local move; -1 means no countdown. It is reloaded with 60 and drawn
	 * only during the local player's turn.
	 */
	public int moveTimer = -1;
	/**
	 * Counts the 100 ms ticks from 0 to 9, so one full cycle lasts about a second.
	 */
	public static byte tickCounter = 0;
	public Command exitCommand;
	public Command aboutCommand;
	public Command startCommand;
	public Command regretCommand;
	public Command concedeCommand;
	public Command drawCommand;
	public Command playerInfoCommand;
	public Command chatCommand;
	/**
	 * Shown on the result screen when gameState is not 6.
	 */
	public String statusText = "";
	public boolean atTable = false;
	/**
	 * Forces the scoreboard and stone markers to be redrawn even when the background is already
	 * drawn.
	 */
	public boolean boardChanged = false;
	/**
	 * Set when a take-back or draw request is sent; while it is true the countdown does not run,
	 * and replies 2017 and 2019 clear it.
	 */
	public boolean awaitingReply = false;
	/**
	 * Cell of the most recent stone, marked with a cross by drawCell; -1 means no stone is marked.
	 */
	public int lastX = -1;
	public int lastY = -1;
    /**
     * Fixed pixel layout for a 160 by 182 screen; cells are placed with cellSize and the board
     * offsets.
     */
    public int screenWidth=160;
    public int screenHeight=182;
    public int avatar1X=134;
    public int avatar1Y=16;
    public int avatar2X=134;
    public int avatar2Y=116;
    public int boardOffsetX=-1;
    public int boardOffsetY=11;
    public int cellSize=9;
    /**
     * The count and timer X values are right edges: numbers are drawn leftward from them, one
     * digitSpacing per character.
     */
    public int blackCountX=35;
    public int blackCountY=155;
    public int whiteCountX=75;
    public int whiteCountY=155;
    public int totalCountX=116;
    public int totalCountY=155;
    public int digitSpacing=7;
    public int firstStoneX=142;
    public int firstStoneY=50;
    public int secondStoneX=142;
    public int secondStoneY=98;
    public int moveTimerX=147;
    public int moveTimerY=155;
    public int moveTimerSpacing=7;
	
	public void setMyColor(int color) {
		board.myColor = color;
	}

	/**
	 * A server state is accepted only from -1, -2, 0 or 3, so it cannot change a round in play
	 * (state 1). The value must be numeric or parseInt throws; case 2010 passes "0" when the
	 * parameter is empty.
	 */
	public void setState(String value) {
		if (state == -1 || state == -2 || state == 3 || state == 0) {
			state = Integer.parseInt(value);
			backgroundDrawn = false;
		}
	}

	/**
	 * Moves to the pre-round panel only from the waiting or result states.
	 */
	public void markReadyToPlay() {
		if (state == -1 || state == -2 || state == 3) {
			state = 0;
		}
	}

	/**
	 * Draws in layers: full background and avatars, scoreboard, board cells, cursor and countdown,
	 * the state overlay, the message icon and the soft keys. Nothing is drawn while the midlet is
	 * not ready or the canvas is paused.
	 */
	public void paint(Graphics graphics) {
		if (!midlet.isReady() || isPaused()) {
			return;
		}
		synchronized (paintLock) {
			
			try {
				// backgroundDrawn false means a full redraw of the background and both avatars. It is
				// set true only at the end of a paint that completed, so an exception thrown
				// earlier leaves it false and the next paint redraws everything.
				if(!backgroundDrawn){
				// The same sprite 1000 is redrawn later under small clip rectangles, to repaint
				// only the score and timer areas before new digits are drawn over them.
				SpritePainter.drawSprite(graphics, 1000, -1, 0, 0,Graphics.TOP|Graphics.LEFT);
                 // Seats are numbered 1 and 2 here. record[0] is the key into playerCache, element
                 // 11 of the cached array plus one picks the sprite 11 frame, and frame 1 is used
                 // when the player is not cached.
                 String[] record1=GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId),1);
                 String[] record2=GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId),2);
                 if(record1!=null){
              	   String[] player=(String[]) GameSession.playerCache.get(record1[0]);
              	   if(player!=null){
              		   SpritePainter.drawSprite(graphics, 11, Integer.parseInt(player[11])+1, avatar1X, avatar1Y, Graphics.TOP|Graphics.LEFT);
              	   }else{
              		   SpritePainter.drawSprite(graphics, 11, 1, avatar1X, avatar1Y, Graphics.TOP|Graphics.LEFT);
              	   }
                 }
                 if(record2!=null){
              	   String[] player=(String[]) GameSession.playerCache.get(record2[0]);
              	   if(player!=null){
              		   SpritePainter.drawSprite(graphics, 11, Integer.parseInt(player[11])+1, avatar2X, avatar2Y, Graphics.TOP|Graphics.LEFT);
              	   }else{
              		   SpritePainter.drawSprite(graphics, 11, 1, avatar2X, avatar2Y, Graphics.TOP|Graphics.LEFT);
              	   }
                 }
				
				}
				// 计分板
				if (boardChanged || !backgroundDrawn) {
					graphics.setClip(15, 111, 72, 13); 
					SpritePainter.drawSprite(graphics, 1000, -1, 0, 0,Graphics.TOP|Graphics.LEFT);
					// The clip goes back to the full screen, so that nothing drawn later is cut to
					// the score rectangle.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					String s = Integer.toString(wins[board.myIndex]);
					String s1 = Integer.toString(wins[board.otherIndex]);
					// Example: gamesPlayed 5 with wins 2 and 1 draws "2", "1" and "2".
					String s2 = Integer.toString((gamesPlayed - wins[board.myIndex]) - wins[board.otherIndex]);
					if (s != null && !s.equals("")) {
						for (int i = 0; i < s.length(); i++) {
							// Character c is drawn with frame c-'0'+1 at X = right edge - (length
							// - i) * spacing. Example: "12" with blackCountX 35 and spacing 7 puts
							// '1' at 21 and '2' at 28.
							SpritePainter.drawSprite(graphics, 819, (s.charAt(i)-'0')+1, blackCountX-(s.length()-i)*digitSpacing, blackCountY,Graphics.TOP|Graphics.LEFT);
						}
					}
					if (s1 != null && !s1.equals("")) {
						for (int i = 0; i < s1.length(); i++) {
							SpritePainter.drawSprite(graphics, 819, (s1.charAt(i)-'0')+1, whiteCountX-(s1.length()-i)*digitSpacing, whiteCountY,Graphics.TOP|Graphics.LEFT);
						}
					}
					if (s2 != null && !s2.equals("")) {
						for (int i = 0; i < s2.length(); i++) {
							SpritePainter.drawSprite(graphics, 819, (s2.charAt(i)-'0')+1, totalCountX-(s2.length()-i)*digitSpacing, totalCountY,Graphics.TOP|Graphics.LEFT);
						}
					}
					// Sprite 1001 is also the sprite drawCell uses for cell value 1, so the first
					// marker slot always shows the local player's stone.
					if (board.colors[board.myIndex] == 1) {
						SpritePainter.drawSprite(graphics, 1001, -1, firstStoneX, firstStoneY,Graphics.TOP|Graphics.LEFT);
						SpritePainter.drawSprite(graphics, 1002, -1, secondStoneX, secondStoneY,Graphics.TOP|Graphics.LEFT);
					} else {
						SpritePainter.drawSprite(graphics, 1002, -1, firstStoneX, firstStoneY,Graphics.TOP|Graphics.LEFT);
						SpritePainter.drawSprite(graphics, 1001, -1, secondStoneX, secondStoneY,Graphics.TOP|Graphics.LEFT);
					}
					boardChanged = false;
				}
				// 绘制棋盘
				synchronized (board) {
					for (int y = 0; y < boardRows; y++) {
						for (int x = 0; x < boardCols; x++) {
							// Cells are indexed column first, as [x][y].
							drawCell(graphics, x, y, board.getCells()[x][y]);
						}
					}
					if (board.isMyTurn() && state == 1 && !suspended&& GameSession.gameState != 6) {
						// Cells are cellSize pixels square, and columns start at boardOffsetX.
						// Example: the start cursor (7,7) is drawn at x = 9*7-1 = 62, y = 9*7+11 =
						// 74.
						drawCursor(cursorX * cellSize + boardOffsetX, cursorY * cellSize + boardOffsetY, cellSize, cellSize, 0, graphics);

						// Only the timer digits area is repainted from the background before the
						// remaining seconds are drawn.
						graphics.setClip(122, 155, 33, 13); 
						SpritePainter.drawSprite(graphics, 1000, -1, 0, 0,Graphics.TOP|Graphics.LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						String s = Integer.toString(moveTimer);
						if (s != null && !s.equals("")) {
							for (int i = 0; i < s.length(); i++) {
								SpritePainter.drawSprite(graphics, 819, (s.charAt(i)-'0')+1, moveTimerX-(s.length()-i)*moveTimerSpacing, moveTimerY,Graphics.TOP|Graphics.LEFT);
							}
						}
					}
				}
				// 绘制加载圈 回合未开始 获取信息中
				if (state != 0) {
					// Only -1 and 3 get an overlay here; state 1 draws only the board, and -2 and
					// 0 are handled below.
					switch (state) {
						case -1:
							drawDialog(graphics, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);
							break;
						case 3:
							drawPanel(graphics, Main.screenWidth, Main.screenHeight);
							String[] play1 = GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId), board.myIndex + 1);
							String[] play2 = GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId), board.otherIndex + 1);
							// Only the local index won: a spectator (gameState 6) sees the name
							// from seat record play1[0], and a player sees statusText. If neither
							// won, the draw text appears in both branches. Otherwise the
							// opponent's name or statusText is shown.
							if (playerWon[board.myIndex] && !playerWon[board.otherIndex]) {
								if (GameSession.gameState == 6) {
									graphics.drawString(play1[0] + " 赢了！", Main.screenWidth / 2,(Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								} else {
									graphics.drawString(statusText, Main.screenWidth / 2,(Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								}
							} else if (!playerWon[board.myIndex] && !playerWon[board.otherIndex]) {
								if (GameSession.gameState == 6) {
									graphics.drawString("双方和棋！", Main.screenWidth / 2,(Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								} else {
									graphics.drawString("双方和棋！", Main.screenWidth / 2,(Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								}
							} else {
								if (GameSession.gameState == 6) {
									graphics.drawString(play2[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								} else {
									graphics.drawString(statusText,Main.screenWidth / 2,(Main.screenHeight - 55) / 2 + 16, Graphics.TOP|Graphics.HCENTER);
								}
							}
							break;
					}
				}

				// 绘制胜率信息
				if (state == -2) {
					drawDialog(graphics, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);
				}
				if (state == 0) {
					drawPanel(graphics, Main.screenWidth, Main.screenHeight);
					// The win mark appears only after at least one recorded win. It goes at Y 50,
					// beside the local player's card, when the local player won the last round,
					// and at Y 108 otherwise.
					if ((wins[board.myIndex] + wins[board.otherIndex]) != 0) {
						graphics.setColor(255, 0, 0);
						if (playerWon[board.myIndex]) {
							graphics.drawString("胜", 30, 50, Graphics.TOP|Graphics.LEFT);
						} else {
							graphics.drawString("胜", 30, 108, Graphics.TOP|Graphics.LEFT);
						}
					}
					String[] player1 = null;
					String[] player2 = null;
					// When records is null both cards fall back to placeholders. Otherwise both
					// seat records are used without a null check.
					if (GameSession.records != null) {
						String[] me = GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId), board.myIndex + 1);
						String[] other = GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId), board.otherIndex + 1);
						player1 = (String[]) GameSession.playerCache.get(me[0]);
						player2 = (String[]) GameSession.playerCache.get(other[0]);
					}
					graphics.setColor(0, 0, 0);
					// Element 7 equal to "5" draws this card's text in gray.
					if(player1 != null && player1[7].equals("5")){
						graphics.setColor(128, 128, 128);
					}
					if(player1 != null){
						SpritePainter.drawSprite(graphics, 11, Integer.parseInt(player1[11])+1, 23, 23, Graphics.TOP|Graphics.LEFT);
					}else{
					    SpritePainter.drawSprite(graphics, 11, 1, 23, 23, Graphics.TOP|Graphics.LEFT);
					}
					// Elements 1, 6, 2 and 5 of the cached array fill the four text fields; a
					// missing player shows the placeholder text and zeros.
					graphics.drawString(player1 == null ? "未知" : player1[1], 50, 23, Graphics.TOP|Graphics.LEFT);
					graphics.drawString((player1 == null ? "0" : player1[6]) + "级", 50, 39, Graphics.TOP|Graphics.LEFT);

					graphics.drawString((player1 == null ? "0" : player1[2]) + "分", 86, 39, Graphics.TOP|Graphics.LEFT);
					graphics.drawString("胜:" + wins[board.myIndex], 50, 55, Graphics.TOP|Graphics.LEFT);
					graphics.drawString("胜率:" + (player1 == null ? "0" : (player1[5] + "%")), 86, 55, Graphics.TOP|Graphics.LEFT);
					graphics.setColor(0, 0, 0);
					if(player2 != null && player2[7].equals("5")){
						graphics.setColor(128, 128, 128);
					}
					if(player2 != null){
						SpritePainter.drawSprite(graphics, 11, Integer.parseInt(player2[11])+1, 23, 81, Graphics.TOP|Graphics.LEFT);
					}else{
					    SpritePainter.drawSprite(graphics, 11, 1, 23, 81, Graphics.TOP|Graphics.LEFT);
					}
					graphics.drawString(player2 == null ? "未知" : player2[1], 50, 81, Graphics.TOP|Graphics.LEFT);
					graphics.drawString((player2 == null ? "0" : player2[6]) + "级", 50, 97, Graphics.TOP|Graphics.LEFT);
					graphics.drawString((player2 == null ? "0" : player2[2]) + "分", 86, 97, Graphics.TOP|Graphics.LEFT);
					graphics.drawString("胜:" + wins[board.otherIndex], 50, 113, Graphics.TOP|Graphics.LEFT);
					graphics.drawString("胜率:" + (player2 == null ? "0" : (player2[5] + "%")), 86, 113, Graphics.TOP|Graphics.LEFT);
					graphics.drawString("<请点开始键开始>", Main.screenWidth / 2, 135, Graphics.TOP|Graphics.HCENTER);
				}

				// 绘制提示
				if (GameSession.messages.size() > 0) {
					SpritePainter.drawSprite(graphics, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM|Graphics.LEFT);
				}
				// 绘制软键
				midlet.drawSoftKeys(screenWidth, screenHeight, graphics);
				if(!backgroundDrawn){
					backgroundDrawn = true;
				}
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * Cell value 1 draws sprite 1001 and value 2 draws sprite 1002; any other value draws nothing
	 * and leaves the background. The last stone gets a cross, white on value 1 and black on value
	 * 2. With cellSize 9 the horizontal stroke runs from paintX+2 to paintX+6 at paintY+4.
	 */
	public void drawCell(Graphics graphics, int x, int y, int type) {
		int paintX = cellSize * x + boardOffsetX;
		int paintY = cellSize * y + boardOffsetY;
		if (type == 1) {
			SpritePainter.drawSprite(graphics, 1001, -1, paintX, paintY,Graphics.TOP|Graphics.LEFT);
			if (lastX == x && lastY == y) {
				graphics.setColor(255, 255, 255);
				graphics.drawLine(paintX + 2, paintY + (cellSize / 2), (paintX + cellSize) - 3, paintY + (cellSize / 2));
				graphics.drawLine(paintX + (cellSize / 2), paintY + 2, paintX + (cellSize / 2), (paintY + cellSize) - 3);
				// The colour goes back to black after the white cross, since later drawing relies
				// on the current colour.
				graphics.setColor(0, 0, 0);
			}
		}
		if (type == 2) {
			graphics.setColor(0, 0, 0);
			SpritePainter.drawSprite(graphics, 1002, -1, paintX, paintY,Graphics.TOP|Graphics.LEFT);
			if (lastX == x && lastY == y) {
				graphics.drawLine(paintX + 2, paintY + (cellSize / 2), (paintX + cellSize) - 3, paintY + (cellSize / 2));
				graphics.drawLine(paintX + (cellSize / 2), paintY + 2, paintX + (cellSize / 2), (paintY + cellSize) - 3);
			}

		}
	}

	/**
	 * drawRect covers width+1 pixels, so passing width-1 gives a 9 pixel cell an outline exactly 9
	 * pixels wide; type is not read.
	 */
	private void drawCursor(int x, int y, int width, int height, int type, Graphics graphics) {
		graphics.setColor(255, 0, 255);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	protected void keyPressed(int keyCode) {
		// The pound key opens the menu even when gameState is 6, where all other keys are ignored.
		if (keyCode == Canvas.KEY_POUND) {
			midlet.openMenu();
		}
		// While gameState is 6, every other key returns before the cursor, the repaint or the
		// repeat handler.
		if (GameSession.gameState == 6) {
			return;
		}
		// The cursor is clamped to 0..14 on each axis.
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if (cursorY >= 1) {
					cursorY--;
				}
				break;

			case Canvas.DOWN:
				if (cursorY < boardRows - 1) {
					cursorY++;
				}
				break;

			case Canvas.LEFT:
				if (cursorX >= 1) {
					cursorX--;
				}
				break;

			case Canvas.RIGHT:
				if (cursorX < boardCols - 1) {
					cursorX++;
				}
				break;

			// The stone is placed first and the board then reports whether it was refused. Only an
			// accepted move stops the countdown, is sent to the server and is checked for a win.
			// lastX and lastY are set in either case.
			case Canvas.FIRE:
				if (board.isMyTurn()) {
					if (state == 1 && !suspended && GameSession.gameState != 6) {
						int x = cursorX;
						int y = cursorY;
						board.place(x, y);
						lastX = x;
						lastY = y;
						if (board.isMoveRejected()) {
							
						} else {
							moveTimer = -1;
							sendMove(x, y);
							if (board.isWinningMove(x, y)) {
								GameSession.sendWinNotice();
								// Passing otherIndex as the loser credits the win to the local
								// index.
								onWin(board.otherIndex,"");
							}
						}
					}
					
				}
				break;
		}

		// Each key press forces a full redraw, background and avatars included.
		requestRepaint();
		repaint();
		serviceRepaints();
		// hasRepeatEvents tells whether the platform sends key repeats; without them, presses and
		// releases go to keyHandler.
		if (!hasRepeatEvents()) {
			keyHandler.onPress(getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		if (!hasRepeatEvents()) {
			keyHandler.onRelease(getGameAction(keyCode));
		}
	}

	public GomokuCanvas() {
		// The tick task first runs after 100 ms and then every 100 ms on the same Timer that runs
		// the send tasks, so ticks and sends never overlap.
		timer = new Timer();
		GameTask tickTask = new GameTask(this, GameTask.TICK, null, null);
		timer.scheduleAtFixedRate(tickTask, 100, 100);
		// The commands are only created here; updateCommands attaches them. The last argument is
		// the MIDP priority that orders the menu.
		exitCommand = new Command("退出", Command.SCREEN, 3);
		aboutCommand = new Command("关于", Command.SCREEN, 2);
		startCommand = new Command("开始", Command.SCREEN, 1);
		regretCommand = new Command("悔棋", Command.SCREEN, 4);
		concedeCommand = new Command("认输", Command.SCREEN, 5);
		drawCommand = new Command("和棋", Command.SCREEN, 6);
		playerInfoCommand = new Command("玩家情况", Command.SCREEN, 7);
		chatCommand = new Command("聊天", Command.SCREEN, 8);
	}

	/**
	 * Every command that may be attached is removed, then a set chosen by gameState is added:
	 * exit, player info and chat when gameState is 6, and all but about otherwise. aboutCommand is
	 * never added here.
	 */
	public void updateCommands() {
		removeCommand(exitCommand);
		removeCommand(startCommand);
		removeCommand(regretCommand);
		removeCommand(concedeCommand);
		removeCommand(drawCommand);
		removeCommand(playerInfoCommand);
		removeCommand(chatCommand);
		if (GameSession.gameState == 6) {
			addCommand(exitCommand);
			addCommand(playerInfoCommand);
			addCommand(chatCommand);
		} else {
			addCommand(startCommand);
			addCommand(exitCommand);
			addCommand(regretCommand);
			addCommand(concedeCommand);
			addCommand(drawCommand);
			addCommand(playerInfoCommand);
			addCommand(chatCommand);
		}
	}

	/**
	 * Each request runs on the tick's Timer after 1 ms, so network sends do not run on the
	 * caller's thread. action selects the branch in onTaskEvent's SEND case.
	 */
	public void sendRequest(int action, String message) {
		Hashtable data = new Hashtable();
		GameTask gameTask=null;
		if (message != null) {
			// The message travels under key "m"; when the message is null, data is null too and
			// onTaskEvent sends an empty string.
			data.put("m", message);
			gameTask = new GameTask(this, GameTask.SEND, "" + action, data);
		} else {
			gameTask = new GameTask(this, GameTask.SEND, "" + action, null);
		}
		timer.schedule(gameTask, 1);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		// Exit is ignored while waiting (state -1 or -2). Leaving in the middle of a game asks for
		// confirmation under the tag "leavegame"; otherwise request 1 runs and atTable is cleared,
		// so isPaused becomes true and paint stops drawing.
		if (command == exitCommand && !isWaiting()) {
			if (!canLeaveGame() && GameSession.gameState != 6) {
				midlet.showConfirm("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否", "leavegame", false,10);
			} else {
				Main.loadingPanel.showMessage("..正在退出游戏..");
				sendRequest(1, null);
				clearAtTable();
			}
		}
		if (command == startCommand && isRoundOver()) {
			sendStartRequest();
		}
		if (command == regretCommand && state == 1) {
			sendRequest(3, null);
		}
		if (command == concedeCommand && state == 1) {
			// The loss is recorded locally, with the opponent credited, before the concede request
			// is queued.
			onLose(board.otherIndex, "自动认输！");
			sendRequest(4, null);
		}
		if (command == drawCommand && state == 1) {
			sendRequest(5, null);
		}
		if (command == playerInfoCommand) {
			Main.mode = 0;
			midlet.openPlayerList();
		}
		if (command == chatCommand) {
			Main.mode = 1;
			midlet.openChat();
			midlet.refreshDisplay();
		}
		requestRepaint();
		repaint();
		serviceRepaints();
	}

	//初始化棋盘
	public void init(Main midlet) {
		this.midlet = midlet;
		board.reset(boardCols, boardRows);
	}

	
	public void handleEvent(int playerId) {
		
	}

	public void sendMove(int x, int y) {
		// The text goes out unchanged through SEND type 8 and ends in a newline.
		sendRequest(8, "2014?x=" + x + "&y=" + y + "&\n");
	}

	public void sendTimeoutNotice() {
		sendRequest(9, "2015?p=" + GameSession.playerId + "\n");
	}

	public void requestPeace() {
		// The flag is set before the request is sent, so the countdown freezes until reply 2019
		// clears it.
		awaitingReply = true;
		GameSession.sendText("2020?\n");
	}

	public void sendConcede() {
		GameSession.sendText("2018?p=" + GameSession.playerId + "\n");
	}

	/**
	 * Runs on the Timer thread through SEND type 3; when it is not the local player's turn, a
	 * message is shown and nothing is sent.
	 */
	public void requestRollback() {
		if (board.isMyTurn()) {
			awaitingReply = true;
			GameSession.sendText("2016?\n");
		} else {
			midlet.showMessage("","抱歉！必须轮到己方落子才能悔棋！_1");
		}
	}

	//记录确认取消
	public void handleReply(String tag, boolean accepted) {
		// The tags match the ones passed to showConfirm for server messages 2016 and 2020; the
		// answer is sent as r=1 or r=0.
		if (tag.equals("game_rollback")) {
			sendRequest(6, "2017?r=" + (accepted ? "1" : "0") + "\n");
		}
		if (tag.equals("game_peace")) {
			sendRequest(7, "2019?r=" + (accepted ? "1" : "0") + "\n");
		}
	}


	public void resetBoard() {
		synchronized (paintLock) {
			// With no playerId the indices stay as they were. Otherwise playerId "1" gives myIndex
			// 0 and "2" gives 1, while a spectator (gameState 6) always takes index 0. A playerId
			// that is not numeric makes parseInt throw.
			if (GameSession.playerId == null || GameSession.playerId.equals("")) {
			} else {
				if (GameSession.gameState == 6) {
					board.myIndex = 0;
				} else {
					board.myIndex = Integer.parseInt(GameSession.playerId) - 1;
				}
				if (board.myIndex == 0) {
					board.otherIndex = 1;
				} else {
					board.otherIndex = 0;
				}
			}
			board.reset(boardCols, boardRows);
			lastX = -1;
			lastY = -1;
			backgroundDrawn = false;
		}
	}

	public void markAtTable() {
		if (!atTable) {
			atTable = true;
			
		}
	}

	public void clearAtTable() {
		atTable = false;
	}

	
	public void requestGameInit() {
		// State -1 shows the waiting dialog until a 2010 reply sets a new state, which setState
		// accepts from -1.
		state = -1;
		GameSession.sendData("gameinidata", null, null);
	}

	public void run() {

	}

	/**
	 * loser is the index that does not get the win; the other index is credited. A local
	 * winning move passes board.otherIndex, so my own index gets the win.
	 */
	public void onWin(int loser, String label) {
		if (label != null && !label.equals("")) {
			setStatusText(label);
		} else {
			setStatusText("恭喜！你赢了！");
		}
		moveTimer = -1;
		int winner = 0;
		if (loser == 0) {
			winner = 1;
		}
		// The board is marked changed so the next paint redraws the counters; gamesPlayed rises
		// with wins, which keeps the draw count unchanged. Example: loser 1 credits index 0.
		sendRequest(10, null);
		playerWon[winner] = true;
		playerWon[loser] = false;
		state = 3;
		wins[winner]++;
		gamesPlayed++;
		boardChanged = true;
	}

	
	/**
	 * Unlike onWin, the index passed here is the winner. Conceding passes board.otherIndex, so
	 * the opponent is credited.
	 */
	public void onLose(int winner, String label) {
		if (label != null && !label.equals("")) {
			setStatusText(label);
		} else {
			setStatusText("对不起，你输了！");
		}
		moveTimer = -1;
		int loser = 0;
		if (winner == 0) {
			loser = 1;
		}
		// Example: winner 0 makes index 1 the loser, and wins[0] and gamesPlayed both rise by one.
		wins[winner]++;
		gamesPlayed++;
		state = 3;
		playerWon[winner] = true;
		playerWon[loser] = false;
		sendRequest(11, null);
		boardChanged = true;
	}

	/**
	 * 极局和棋
	 */
	public void onPeaceAgreed() {
		// No entry in wins rises while gamesPlayed does, so the draw counter grows by one.
		moveTimer = -1;
		state = 3;
		playerWon[0] = false;
		playerWon[1] = false;
		sendRequest(11, null);
		gamesPlayed++;
		boardChanged = true;
	}

	public void setStatusText(String s) {
		statusText = s;
	}

	
	public void onTaskEvent(int action, String status, Hashtable data) {
		// The countdown runs only on the tick where tickCounter is 9, so it drops once every 10
		// ticks, about once per second. Example: moveTimer 1 with no reply pending drops to 0,
		// which queues the timeout notice and records a loss.
		if (action == GameTask.TICK) {
			// 每 10 次计时（约一秒）倒数一次落子时间
			if (tickCounter == 9 && moveTimer > 0) {
				if (!awaitingReply) {
					moveTimer--;
				}
				if (moveTimer == 0) {
					sendRequest(12, null);
					onLose(board.otherIndex, "落子超时！你输了！");
				}
			}
			tickCounter++;
			if (tickCounter > 9) {
				tickCounter = 0;
			}
			requestRepaint();
			repaint();
			serviceRepaints();
		} else if (action == GameTask.SEND) {
			// status carries the request number as text. Types 6 to 9 send m unchanged, 10 and 11
			// send the same end-of-game data request, and 1 marks the session as leaving.
			int type = Integer.parseInt(status);
			synchronized (chatLock) {
				String m = "";
				if (data != null) {
					m = (String) data.get("m");
					if (m == null) {
						m = "";
					}
				}
				if (type == 1) {
					GameSession.setLeaving(true);
				} else if (type == 2) {
					GameSession.requestStart();
				} else if (type == 3) {
					requestRollback();
				} else if (type == 4) {
					sendConcede();
				} else if (type == 5) {
					requestPeace();
				} else if (type == 6) {
					GameSession.sendText(m);
				} else if (type == 7) {
					GameSession.sendText(m);
				} else if (type == 8) {
					GameSession.sendText(m);
				} else if (type == 9) {
					GameSession.sendText(m);
				} else if (type == 10) {
					GameSession.sendData("gameenddata", null, null);
				} else if (type == 11) {
					GameSession.sendData("gameenddata", null, null);
				} else if (type == 12) {
					sendTimeoutNotice();
				}
			}
		}
	}

	public void onServerMessage(int action, String data) {
		// Messages are dropped while paused. Every handled message ends with a repaint after the
		// switch.
		if (isPaused()) {
			return;
		}
		switch (action) {
			case 2006:
				// p is a 1-based seat number; p-1 is the index that onLose credits with the win.
				onLose(Integer.parseInt(StringUtil.getParam(data, "p")) - 1, "");
				break;

			case 2014:
				int x = Integer.parseInt(StringUtil.getParam(data, "x"));
				int y = Integer.parseInt(StringUtil.getParam(data, "y"));
				// Coordinates off the board are ignored, so the board is never read or written out
				// of range.
				if (!isOnBoard(x, y)) {
					break;
				}
				// The board model chooses which stone goes in the cell; lastX and lastY then mark
				// it.
				board.place(x, y);
				lastX = x;
				lastY = y;
				System.out.println(board.getCurrentColor()+" "+board.getCells()[x][y]);
				if (state == 1 && GameSession.gameState != 6) {
					// After each move received while playing, not watching, the countdown restarts
					// at 60 seconds.
					moveTimer = 60;
				}
				break;

			case 2015:
				int p = Integer.parseInt(StringUtil.getParam(data, "p"));
				// Here p-1 is the index passed to onWin as the loser, so the other index is
				// credited.
				onWin(p - 1, "对方超时！你赢了！");
				repaint();
				serviceRepaints();
				break;

			case 2016:
				midlet.showConfirm("确认", "对方想悔棋，同意吗？", "是", "否", "game_rollback",false,10);
				break;

			case 2017:
				String r = StringUtil.getParam(data, "r");
				// Only "1" counts as accepted; an accepted take-back restarts the countdown at 60.
				if (r.equals("1")) {
					midlet.showAlert("通告", "悔棋到上一步", null, AlertType.INFO,2000);
					moveTimer = 60;
				} else {
					midlet.showAlert("通告", "对方拒绝悔棋", null, AlertType.INFO,2000);
				}
				requestRepaint();
				awaitingReply = false;
				break;

			case 2018:
				p = Integer.parseInt(StringUtil.getParam(data, "p"));
				onWin(p - 1, "对方认输！你赢了！");
				break;

			case 2020:
				
				midlet.showConfirm("确认", "对方想和棋棋，同意吗？", "是", "否", "game_peace",false,10);
				break;
			case 2019:
				r = StringUtil.getParam(data, "r");
				if (r.equals("1")) {
					onPeaceAgreed();
				} else {
					midlet.showAlert("通告", "对方拒绝和棋", null, AlertType.INFO,2000);
				}
				repaint();
				serviceRepaints();
				awaitingReply = false;
				break;
			// Full resync: s is the state, w1 and w2 the wins, c whose turn it is, c0 and c1 the
			// stone values, and cm the moves so far.
			case 2010:
				String status = StringUtil.getParam(data, "s");
				if(status == null || status.equals("")){
					status = "0";
				}
				setState(status);
				wins[0] = Integer.parseInt(StringUtil.getParam(data, "w1"));
				wins[1] = Integer.parseInt(StringUtil.getParam(data, "w2"));
				board.turn = Integer.parseInt(StringUtil.getParam(data, "c"));
				board.colors[0] = Integer.parseInt(StringUtil.getParam(data, "c0"));
				board.colors[1] = Integer.parseInt(StringUtil.getParam(data, "c1"));
				// 已下棋步，每步 4 位数字：两位 x、两位 y
				String cm = StringUtil.getParam(data, "cm");
				if (cm != null) {
					board.reset(boardCols, boardRows);
					// Moves alternate 1, 2, 1 by position. Example: "07070708" sets (7,7) to 1 and
					// (7,8) to 2. Characters past the last full group of four are ignored.
					for (int i = 0; i < cm.length() / 4; i++) {
						int x1 = Integer.parseInt(cm.substring(i * 4, i * 4 + 2));
						int y1 = Integer.parseInt(cm.substring(i * 4 + 2, i * 4 + 4));
						if (isOnBoard(x1, y1)) {
							board.set(x1, y1, i % 2 + 1);
						}
					}
				}
				if (state == 1) {
					// After a resync the countdown restarts only on the local player's turn, and
					// never for a spectator.
					if (board.turn == board.myIndex&& GameSession.gameState != 6) {
						moveTimer = 60;
					} else {
						moveTimer = -1;
					}
				}
				boardChanged = true;
				requestRepaint();
				break;
		}
		repaint();
		serviceRepaints();
	}

	public void requestRepaint() {
		backgroundDrawn = false;
	}

	private boolean isOnBoard(int x, int y) {
		// Accepts 0..14 on both axes for the 15 by 15 board.
		return x >= 0 && x < boardCols && y >= 0 && y < boardRows;
	}

	/**
	 * Stays suspended until resumeGame, so no move can be made while the new init data is awaited.
	 */
	public void restartGame() {
		suspended = true;
		resetBoard();
		requestGameInit();
	}

	public void resumeGame(int breakType) {
		backgroundDrawn = false;
		suspended = false;
		repaint();
	}

	public boolean isWaiting() {
		return state == -1 || state == -2;
	}

	public boolean isRoundOver() {
		// A new round can start only from the pre-round panel or a result, and not while
		// suspended.
		return (state == 0 || state == 3) && !suspended;
	}

	public boolean canLeaveGame() {
		// Exit needs no confirmation when no round is in play, while data is awaited, or while
		// suspended.
		return state == 0 || state == 3 || state == -1 || suspended;
	}

	public void sendStartRequest() {
		sendRequest(2, null);
		// State -2 shows the waiting dialog; setState accepts the server's next state from -2.
		state = -2;
		backgroundDrawn = false;
		repaint();
		
	}

	public void resetSession() {
		resetBoard();
		requestGameInit();
	}

	public void startMatch() {
		// Ignored in states -1, 1 and 2. Each call swaps the two stone values, and the index
		// holding value 1 moves first. Example: colors [1,2] become [2,1], so turn becomes 1.
		if (state != -1 && state != 1 && state != 2) {
			state = 1;
			backgroundDrawn = false;
			resetBoard();
			// 每局交换双方棋子颜色
			if (board.colors[0] == 1) {
				board.colors[0] = 2;
				board.colors[1] = 1;
			} else {
				board.colors[0] = 1;
				board.colors[1] = 2;
			}
			if (board.colors[0] == 1) {
				board.turn = 0;
			} else {
				board.turn = 1;
			}
			if (board.turn == board.myIndex && GameSession.gameState != 6) {
				moveTimer = 60;
			} else {
				moveTimer = -1;
			}
			repaint();
		}
	}

	public boolean isPaused() {
		// True when the session is not connected or the player is not at the table; paint and
		// onServerMessage stop early then.
		return !GameSession.connected || !atTable;
	}

	public void pause() {
		paused = true;
	}
}
