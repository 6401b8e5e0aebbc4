/*
 * Drives one table of a two-seat game on a 15×15 board. It draws the board, scores, avatars and
 * status panels, turns key presses into cursor moves and move requests, and applies server
 * messages to the shared board and static state. The paint code, key handlers, timer thread and
 * server message handler all read and write the same static fields. paintLock serialises painting
 * with resetGame, and messageLock serialises queued requests. The constructor starts a
 * java.util.Timer that fires a TICK every 100 ms and runs the one-off REQUEST tasks queued by
 * sendRequest. setMidlet must be called before the first paint, because paint dereferences midlet.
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
import javax.microedition.lcdui.List;

import main.Main;

public class GameCanvas extends BaseCanvas implements Runnable, GameListener, CommandListener, MenuListener {

	/**
	 * Set by restartGame and cleared by resumeGame. While true, the cursor highlight, the
	 * countdown display and FIRE moves are suppressed, and canRestart returns false.
	 */
	public static boolean gameStopped = false;
	/**
	 * When false, the next paint redraws the background, avatars and score panel. paint sets it
	 * back to true only if the frame finished without an exception.
	 */
	public static boolean backgroundDrawn = false;
	/**
	 * Only fed key presses and releases when the device reports no native key repeat.
	 */
	private final KeyRepeater keyRepeater = new KeyRepeater(this);

	/**
	 * Indexed by seat slot (board.mine or board.opponent). onPlayerWin and onPlayerLose mark one
	 * slot, onDraw clears both, and the result screens read it to choose the text.
	 */
	public static final boolean[] playerWon = { false, false };

	/**
	 * Per-slot win counts. They are overwritten from fields w1 and w2 of a 2010 message and
	 * incremented locally on each win or loss. Draws are never stored: paint derives them as
	 * totalGames minus both counts.
	 */
	public static final int[] playerWins = { 0, 0 };
	public static int totalGames = 0;
	/**
	 * Maps a menu position to an action code 0 to 6 and is read by commandAction through the
	 * selected index. refreshMenu fills three entries for gameType 6 and seven otherwise; higher
	 * entries keep their earlier values.
	 */
	public static final byte[] menuActions = new byte[0xA];

	public static Main midlet;

	public static final int[] colorRgb = { 255, 255, 200 };

	/**
	 * Cursor position in cell coordinates. keyPressed keeps it within 0 to 14, and it starts on
	 * the centre cell.
	 */
	public static int cursorX = 7;
	public static int cursorY = 7;

	private static boolean exited = false;

	/**
	 * Held for the whole of paint and of resetGame, so a board reset cannot happen in the middle
	 * of a frame.
	 */
	public static final Object paintLock = new Object();

	/**
	 * Serialises the handling of REQUEST tasks in onTimer.
	 */
	public static final Object messageLock = new Object();

	/**
	 * Static, so sendRequest on any instance schedules on the timer created by the most recent
	 * constructor.
	 */
	public static java.util.Timer timer = null;
	
	/**
	 * The state codes as used here: -1 loading (paint shows a wait message), -2 waiting for the
	 * opponent to start, 0 status panel before a game, 1 in play, 3 result shown. The value 2 is
	 * accepted but draws nothing extra.
	 */
	public static int gameState = -1;

	/**
	 * Shared by every instance. paint holds its monitor while drawing cells and the turn
	 * highlight.
	 */
	private static final Board board = new Board(15, 15);

	/**
	 * Seconds left for the local move. -1 means no countdown; 60 is set whenever a local turn
	 * starts.
	 */
	public static int moveTimeout = -1;
	/**
	 * Cycles 0 to 9 on each 100 ms tick, so the countdown steps once every ten ticks.
	 */
	public static byte tickCounter = 0;
	public static Command backCommand;
	public static Command selectCommand;
	public static String message = "";
	public static boolean atTable = false;
	/**
	 * Forces the score and sign area to redraw on the next paint without a full background redraw.
	 */
	public static boolean needUpdate = false;
	/**
	 * Set when this side sends a peace or rollback request and cleared when the 2019 or 2017
	 * answer arrives. While set, the move countdown is paused.
	 */
	public static boolean opponentRequestPending = false;
	/**
	 * Cell of the last stone placed, which drawCell marks with a cross; -1 means none.
	 */
	public static int lastX = -1;
	public static int lastY = -1;
	
	/**
	 * Passed to midlet.drawOverlay. The board drawing itself still clips to a fixed 176×208 area.
	 */
	public int canvasWidth = 176;
	public int canvasHeight = 208;
	
	// 棋盘区域配置
	public int boardX = 5;
	public int boardY = 29;
	/**
	 * Cell (x, y) has its top-left corner at (boardX + x·cellSize, boardY + y·cellSize). For
	 * example, the centre cell (7, 7) sits at (5 + 63, 29 + 63) = (68, 92).
	 */
	public int cellSize = 9;
	
	// 玩家信息区域
	public int player1NameX = 147;
	public int player1NameY = 28;
	public int player2NameX = 147;
	public int player2NameY = 140;
	
	// 分数区域
	public int myWinsX = 45;
	public int myWinsY = 182;
	public int opponentWinsX = 85;
	public int opponentWinsY = 182;
	public int drawsX = 128;
	public int drawsY = 182;
	/**
	 * Numbers are drawn right-aligned, so digit i of an n-digit string lands at X − (n −
	 * i)·spacing. For example, "12" at myWinsX 45 puts '1' at 33 and '2' at 39, ending just before
	 * 45.
	 */
	public int digitSpacing = 6;
	
	// 符号区域
	public int imgSignX = 155;
	public int imgSignY = 62;
	public int imgSign2X = 155;
	public int imgSign2Y = 122;
	
	// 计时器区域
	public int timerX = 160;
	public int timerY = 182;
	public int timerSpacing = 7;

	public void setBoardMode(int mode) {
		board.mode = mode;
	}

	// Update local screen dimensions
	public void sizeChanged(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
	}

	public void setGameStateFromString(String value) {

		// Server status is accepted only outside states 1 and 2, so a status message cannot
		// overwrite a game in progress. parseInt throws on a non-numeric value; the 2010 handler
		// maps null or empty to "0" first.
		if (gameState == -1 || gameState == -2 || gameState == 3 || gameState == 0) {
			gameState = Integer.parseInt(value);
			backgroundDrawn = false;
		}

	}

	public void resetStateIfWaiting() {
		// Returns the loading, waiting and result states to the status panel; states 0, 1 and 2
		// are left untouched.
		if (gameState == -1 || gameState == -2 || gameState == 3) {
			gameState = 0;
		}
	}

	public void paint(Graphics g) {
		// Nothing is drawn until the midlet is ready, or while disconnected or not at the table
		// (see isBlocked).
		if (!midlet.isReady() || isBlocked()) {
			return;
		}
		synchronized (paintLock) {
			// Any exception, such as a missing room row or a non-numeric field, silently abandons
			// the rest of the frame. backgroundDrawn then stays false, so the next paint retries
			// the full redraw.
			try {
				// 绘制背景（首次绘制）
				if (!backgroundDrawn) {
					SpriteDrawer.draw(g, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);

					// 绘制玩家头像
					Object infoObj = null;
					// Room rows are looked up by room id and seat number 1 or 2. Field 11 of the
					// seated user's record plus one selects the avatar frame, and an unknown user
					// falls back to frame 1.
					String[] rooms = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), 1);
					String[] rooms2 = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), 2);
					if (rooms != null) {
						String id = rooms[0];
						infoObj = GameSession.users.get(id);
						if (infoObj != null) {
							int photoIndex = Integer.parseInt(((String[]) infoObj)[11]) + 1;
							SpriteDrawer.draw(g, 11, photoIndex, player1NameX, player1NameY, Graphics.TOP | Graphics.LEFT);
						} else {
							SpriteDrawer.draw(g, 11, 1, player1NameX, player1NameY, Graphics.TOP | Graphics.LEFT);
						}
					}
					if (rooms2 != null) {
						String id2 = rooms2[0];
						infoObj = GameSession.users.get(id2);
						if (infoObj != null) {
							int photoIndex2 = Integer.parseInt(((String[]) infoObj)[11]) + 1;
							SpriteDrawer.draw(g, 11, photoIndex2, player2NameX, player2NameY, Graphics.TOP | Graphics.LEFT);
						} else {
							SpriteDrawer.draw(g, 11, 1, player2NameX, player2NameY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// 绘制分数
				if (needUpdate || !backgroundDrawn) {
					// 清除分数区域
					g.setClip(15, 111, 72, 13);
					// Redrawing the first-drawn full-screen sprite through a clip erases only that
					// rectangle; the clip is then restored to the full screen.
					SpriteDrawer.draw(g, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 208);
					
					// 使用图片数字绘制分数
					String score0 = Integer.toString(playerWins[board.mine]);
					String score1 = Integer.toString(playerWins[board.opponent]);
					// Example: totalGames 5 with wins 2 and 1 gives "2" draws.
					String drawsScore = Integer.toString(totalGames - playerWins[board.mine] - playerWins[board.opponent]);
					
					// 绘制自己的分数
					if (score0 != null && !score0.equals("")) {
						for (int i = 0; i < score0.length(); i++) {
							// Each character is turned into its digit value, and sprite frame
							// digit + 1 is drawn, so '0' uses frame 1.
							int digit = score0.charAt(i) - '0';
							SpriteDrawer.draw(g, 819, digit + 1, myWinsX - (score0.length() - i) * digitSpacing, myWinsY, Graphics.TOP | Graphics.LEFT);
						}
					}
					
					// 绘制对方分数
					if (score1 != null && !score1.equals("")) {
						for (int i = 0; i < score1.length(); i++) {
							int digit = score1.charAt(i) - '0';
							SpriteDrawer.draw(g, 819, digit + 1, opponentWinsX - (score1.length() - i) * digitSpacing, opponentWinsY, Graphics.TOP | Graphics.LEFT);
						}
					}
					
					// 绘制Draw分数
					if (drawsScore != null && !drawsScore.equals("")) {
						for (int i = 0; i < drawsScore.length(); i++) {
							int digit = drawsScore.charAt(i) - '0';
							SpriteDrawer.draw(g, 819, digit + 1, drawsX - (drawsScore.length() - i) * digitSpacing, drawsY, Graphics.TOP | Graphics.LEFT);
						}
					}

					// Whichever slot holds result 1 gets sprite 1001 in the upper sign position,
					// so the upper sign always reflects this player's result value.
					if (board.results[board.mine] == 1) {
						SpriteDrawer.draw(g, 1001, -1, imgSignX, imgSignY, Graphics.TOP | Graphics.LEFT);
						SpriteDrawer.draw(g, 1002, -1, imgSign2X, imgSign2Y, Graphics.TOP | Graphics.LEFT);
					} else {
						SpriteDrawer.draw(g, 1002, -1, imgSignX, imgSignY, Graphics.TOP | Graphics.LEFT);
						SpriteDrawer.draw(g, 1001, -1, imgSign2X, imgSign2Y, Graphics.TOP | Graphics.LEFT);
					}

					needUpdate = false;

				}

				// Draw the checker board
				synchronized (board) {
					// All 225 cells are redrawn on every frame. Empty cells draw nothing and rely
					// on the background beneath them.
					for (int y = 0; y < 15; y++) {
						for (int x = 0; x < 15; x++) {

							drawCell(g, x, y, board.getCells()[x][y]);

						}
					}

					// The cursor frame and the countdown appear only on this player's turn, during
					// play, when not stopped, and never for gameType 6.
					if (board.isMyTurn() && gameState == 1 && !gameStopped) {
						if (GameSession.gameType != 6) {
							drawHighlight(cursorX * cellSize + boardX, cursorY * cellSize + boardY, cellSize, cellSize, 0, g);
							
							// 使用图片数字绘制移动计时器
							g.setClip(timerX - 20, timerY, 40, 40);
							// Erases the previous countdown digits inside a 40×40 area starting 20
							// pixels left of timerX.
							SpriteDrawer.draw(g, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);//还原底图
							g.setClip(0, 0, 176, 208);
							
							String timerStr = Integer.toString(moveTimeout);
							if (timerStr != null && !timerStr.equals("")) {
								for (int i = 0; i < timerStr.length(); i++) {
									int digit = timerStr.charAt(i) - '0';
									SpriteDrawer.draw(g, 819, digit + 1, timerX - (timerStr.length() - i) * timerSpacing, timerY, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
				}
				
				switch (gameState) {

				case -1:
					BaseCanvas.drawMessage(g, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);
					break;
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
					// Seat numbers are slot + 1, so these rows hold this player's and the
					// opponent's seat data for the winner text.
					String[] rooms2 = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), board.mine + 1);
					String[] rooms3 = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), board.opponent + 1);
					
					// 显示赢家信息
					if (playerWon[board.mine] && !playerWon[board.opponent]) {
						if (GameSession.gameType == 6) {
							g.drawString(rooms2[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString(message, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						}
					} else if (!playerWon[board.mine] && !playerWon[board.opponent]) {
						if (GameSession.gameType == 6) {
							g.drawString("双方和棋！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("双方和棋！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						if (GameSession.gameType == 6) {
							g.drawString(rooms3[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString(message, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						}
					}
					
					break;
				case -2:
					BaseCanvas.drawMessage(g, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);
					break;
				}
				
				// 绘制状态面板
				if (gameState == 0) {
					// 绘制背景
					BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
					
					// 绘制"胜"标记
					if (playerWins[board.mine] + playerWins[board.opponent] != 0) {
						g.setColor(0xFF, 0x00, 0x00);
						if (playerWon[board.mine]) {
							g.drawString("胜", 30, 70, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawString("胜", 30, 128, Graphics.TOP | Graphics.LEFT);
						}
					}
					String[] rooms2 = null;
					String[] rooms3 = null;
					String[] rooms4 = null;
					String[] rooms5 = null;
					if (GameSession.rooms != null) {
						rooms2 = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), board.mine + 1);
						rooms3 = (String[]) GameSession.rooms.getRow(Integer.parseInt(GameSession.roomId), board.opponent + 1);
						// rooms2 and rooms3 are dereferenced here, so a missing room row ends the
						// frame through the catch block.
						rooms4 = (String[]) GameSession.users.get(rooms2[0]);
						rooms5 = (String[]) GameSession.users.get(rooms3[0]);
					}
					//绘制玩家信息1
					g.setColor(0x00, 0x00, 0x00);
					// A user record whose field 7 equals "5" has its text drawn in grey instead of
					// black.
					if (rooms4 != null && rooms4[7].equals("5")) {
						g.setColor(0x80, 0x80, 0x80);
					}
					
					if (rooms4 != null) {
						int photoIndex = Integer.parseInt(rooms4[11]) + 1;
						SpriteDrawer.draw(g, 11, photoIndex, 23, 43, Graphics.TOP | Graphics.LEFT);
					} else {
						SpriteDrawer.draw(g, 11, 1, 23, 43, Graphics.TOP | Graphics.LEFT);
					}

					// Fields read from the user record: 1 is drawn as the name, 6 before the level
					// label, 2 before the points label, and 5 as the win-rate percentage. "未知" and
					// "0" stand in when the record is missing.
					g.drawString(rooms4 == null ? "未知" : rooms4[1], 50, 43, Graphics.TOP | Graphics.LEFT);
					g.drawString((rooms4 == null ? "0" : rooms4[6]) + "级", 50, 59, Graphics.TOP | Graphics.LEFT);
					g.drawString((rooms4 == null ? "0" : rooms4[2]) + "分", 86, 59, Graphics.TOP | Graphics.LEFT);
					g.drawString("胜:" + playerWins[board.mine], 50, 75, Graphics.TOP | Graphics.LEFT);
					g.drawString("胜率:" + (rooms4 == null ? "0" : rooms4[5] + "%"), 86, 75, Graphics.TOP | Graphics.LEFT);
					//绘制玩家信息2
					g.setColor(0x00, 0x00, 0x00);
					if (rooms5 != null && rooms5[7].equals("5")) {
						g.setColor(0x80, 0x80, 0x80);
					}
					
					if (rooms5 != null) {
						int photoIndex2 = Integer.parseInt(rooms5[11]) + 1;
						SpriteDrawer.draw(g, 11, photoIndex2, 23, 101, Graphics.TOP | Graphics.LEFT);
					} else {
						SpriteDrawer.draw(g, 11, 1, 23, 101, Graphics.TOP | Graphics.LEFT);
					}

					g.drawString(rooms5 == null ? "未知" : rooms5[1], 50, 101, Graphics.TOP | Graphics.LEFT);
					g.drawString((rooms5 == null ? "0" : rooms5[6]) + "级", 50, 117, Graphics.TOP | Graphics.LEFT);
					g.drawString((rooms5 == null ? "0" : rooms5[2]) + "分", 86, 117, Graphics.TOP | Graphics.LEFT);
					g.drawString("胜:" + playerWins[board.opponent], 50, 133, Graphics.TOP | Graphics.LEFT);
					g.drawString("胜率:" + (rooms5 == null ? "0" : rooms5[5] + "%"), 86, 133, Graphics.TOP | Graphics.LEFT);
					
					g.drawString("<请点开始键开始>", Main.screenWidth / 2, 155, Graphics.TOP | Graphics.HCENTER);
				}

				if (GameSession.chatMessages.size() > 0) {
					// 绘制左下角新消息图标
					SpriteDrawer.draw(g, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);//画聊天信息指示
				}
				
				// The overlay is drawn last so that it sits above every other layer.
				midlet.drawOverlay(this.canvasWidth, this.canvasHeight, g);
				if (!backgroundDrawn) {
					backgroundDrawn = true;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Value 1 and value 2 select different stone sprites, and any other value draws nothing. The
	 * last-placed stone gets a centred cross, white on value 1 and black on value 2. With cellSize
	 * 9, the horizontal stroke runs from xx+2 to xx+6 at yy+4.
	 */
	public void drawCell(final Graphics g, final int x, final int y, final int v) {
		int xx = cellSize * x + boardX;
		int yy = cellSize * y + boardY;
		if (v == 1) {
			SpriteDrawer.draw(g, 1001, -1, xx, yy, Graphics.TOP | Graphics.LEFT);
			if (lastX == x && lastY == y) {
				g.setColor(255, 255, 255);
				g.drawLine(xx + 2, yy + cellSize / 2, xx + cellSize - 3, yy + cellSize / 2);
				g.drawLine(xx + cellSize / 2, yy + 2, xx + cellSize / 2, yy + cellSize - 3);
				// Resets the colour to black after drawing the white cross.
				g.setColor(0, 0, 0);
			}
		}
		if (v == 2) {
			g.setColor(0, 0, 0);
			SpriteDrawer.draw(g, 1002, -1, xx, yy, Graphics.TOP | Graphics.LEFT);
			if (lastX == x && lastY == y) {
				g.drawLine(xx + 2, yy + cellSize / 2, xx + cellSize - 3, yy + cellSize / 2);
				g.drawLine(xx + cellSize / 2, yy + 2, xx + cellSize / 2, yy + cellSize - 3);
			}
		}

	}

	private void drawHighlight(final int left, final int top, final int w, final int h, final int scale, final Graphics g) {
		g.setColor(255, 0, 255);
		// Subtracting one makes the outline cover exactly w×h pixels, matching one cell.
		g.drawRect(left, top, w - 1, h - 1);
	}

	protected void keyPressed(int keyCode) {
		// # and * (or key code -7) are forwarded before the gameType check, so they still work for
		// gameType 6, where every other key is ignored.
		if (keyCode == KEY_POUND) {
			midlet.handleHash();
		}
		if (keyCode == KEY_STAR || keyCode == -7) {
			midlet.handleStar();
		}
		
		if (GameSession.gameType == 6) {
			return;
		}
		int action = getGameAction(keyCode);
		switch (action) {
		case Canvas.LEFT:
			if (cursorX >= 1) {
				cursorX--;
			}
			break;

		case Canvas.RIGHT:
			if (cursorX < 14) {
				cursorX++;
			}
			break;
		case Canvas.UP:
			if (cursorY >= 1) {
				cursorY--;
			}
			break;

		case Canvas.DOWN:
			if (cursorY < 14) {
				cursorY++;
			}
			break;
		case Canvas.FIRE:
			// Attempt a move at the cursor position
			if (board.isMyTurn() && gameState == 1 && !gameStopped) {
				if (GameSession.gameType != 6) {
					int cx = cursorX;
					int cy = cursorY;
					board.setCursor(cx, cy);
					lastX = cx;
					lastY = cy;
					if (!board.isOver()) {
						moveTimeout = -1;
						sendMove(cx, cy);
						if (board.isWinningMove(cx, cy)) {
							GameSession.notifyWin();
							onPlayerWin(board.opponent, "");
						}
					}
				}
			}
			break;
		}
		// Forces a full-screen redraw and runs it synchronously, so the cursor moves without
		// waiting for the next tick.
		requestRepaint();
		repaint();
		serviceRepaints();

		// Without native repeat, the KeyRepeater is given the game action so that holding a key
		// can keep acting.
		if (!hasRepeatEvents()) {
			keyRepeater.press(getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		if (!hasRepeatEvents()) {
			keyRepeater.release(getGameAction(keyCode));
		}
	}

	public GameCanvas() {
		backCommand = new Command("返回", Command.BACK, 1);
		selectCommand = new Command("选定", Command.SCREEN, 1);
		// Ticks start after 100 ms and then repeat every 100 ms at a fixed rate; see onTimer.
		timer = new java.util.Timer();
		GameTask gameTask = new GameTask(this, GameTask.TICK, null, null);
		timer.scheduleAtFixedRate(gameTask, 100, 100);
	}

	public void refreshMenu() {
		int count = Main.menu.size();
		// Deleting index 0 count times empties the list. The commands are removed before being
		// re-added so that each appears only once.
		for (int i = 0; i < count; i++) {
			Main.menu.delete(0);
		}
		if (GameSession.gameType == 6) {
			Main.menu.insert(0, "用户列表", null);
			Main.menu.insert(1, "聊天", null);
			Main.menu.insert(2, "离开游戏", null);
			menuActions[0] = 4;
			menuActions[1] = 5;
			menuActions[2] = 6;
		} else {
			Main.menu.insert(0, "开始", null);
			Main.menu.insert(1, "请求悔棋", null);
			Main.menu.insert(2, "自动认输", null);
			Main.menu.insert(3, "请求和棋", null);
			Main.menu.insert(4, "用户列表", null);
			Main.menu.insert(5, "聊天", null);
			Main.menu.insert(6, "离开游戏", null);
			menuActions[0] = 0;
			menuActions[1] = 1;
			menuActions[2] = 2;
			menuActions[3] = 3;
			menuActions[4] = 4;
			menuActions[5] = 5;
			menuActions[6] = 6;
		}
		Main.menu.removeCommand(selectCommand);
		Main.menu.addCommand(selectCommand);
		Main.menu.removeCommand(backCommand);
		Main.menu.addCommand(backCommand);
	}

	/**
	 * The work runs 50 ms later on the tick's Timer thread, not on the caller's thread. There,
	 * onTimer handles it under messageLock. The message, when present, travels in the "m" entry of
	 * the data table.
	 */
	public void sendRequest(int requestType, String message) {
		GameTask gameTask = null;
		Hashtable data = new Hashtable();
		if (message != null) {
			data.put("m", message);
			gameTask = new GameTask(this, GameTask.REQUEST, "" + requestType, data);
		} else {
			gameTask = new GameTask(this, GameTask.REQUEST, "" + requestType, null);
		}
		timer.schedule(gameTask, 50);
	}

	public void commandAction(Command command, Displayable displayable) {

		if (command == List.SELECT_COMMAND || command == selectCommand) {
			if (Main.screenName.equals("gamemenu")) {
				final int index = Main.menu.getSelectedIndex();

				// Leaving is ignored while loading or waiting. A finished game, or gameType 6,
				// leaves at once through request 1. Otherwise the player must confirm, and the
				// confirm dialog carries the id "leavegame".
				if (menuActions[index] == 6 && !isWaitingOpponent()) {
					if (isGameFinished() || GameSession.gameType == 6) {
						Main.notice.showWait("..正在退出游戏..");
						sendRequest(1, null);
						clearAtTable();
					} else {
						midlet.showConfirm("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是",
								"否", "leavegame", false, 10);
					}

				}

				if (menuActions[index] == 0) {
					// The start request is sent only from the status panel or result state when
					// not stopped, but the menu always closes.
					if (canRestart()) {
						requestStart();
					}
					midlet.returnToMenu();
				}

				if (menuActions[index] == 1) {
					if (gameState == 1) {
						sendRequest(3, null);
					}
					requestRepaint();
					midlet.returnToMenu();
				}
				if (menuActions[index] == 2) {
					if (gameState == 1) {
						// The loss is recorded locally, crediting the opponent's slot, before
						// request 4 sends the surrender message on the timer thread.
						onPlayerLose(board.opponent, "自动认输！");
						sendRequest(4, null);
						repaint();
					}
					requestRepaint();
					midlet.returnToMenu();
				}

				if (menuActions[index] == 3) {
					if (gameState == 1) {
						sendRequest(5, null);
					}
					requestRepaint();
					midlet.returnToMenu();
				}
				if (menuActions[index] == 4) {
					// Main.mode is set before switching screens: 0 for the user list, 1 for chat.
					Main.mode = 0;
					midlet.showUserList();
				}
				if (menuActions[index] == 5) {
					Main.mode = 1;
					midlet.showChat();
					midlet.refreshScreen();
				}

			}
		}
		if (command == backCommand) {
			requestRepaint();
			midlet.returnToMenu();
		}

	}

	public void setMidlet(Main app) {
		midlet = app;
		board.reset(15, 15);
	}

	public void onIdle(int id) {
	}

	public void sendMove(int x, int y) {
		// For example, x=3, y=10 builds "2014?x=3&y=10&\n". Request 8 sends it unchanged from the
		// timer thread.
		String request = "2014?";
		request += "x=" + x + "&y=" + y + "&\n";
		sendRequest(8, request);
	}

	public void sendTimeout() {
		String request = "2015?";
		request += "p=" + GameSession.playerId + "\n";
		sendRequest(9, request);
	}

	public void requestPeace() {
		// Marks a request as pending, which pauses the countdown until a 2019 answer clears it.
		// Reached through request type 5.
		opponentRequestPending = true;
		String request = "2020?";
		request += "\n";
		GameSession.send(request);
	}

	public void sendSurrender() {
		String request = "2018?";
		request += "p=" + GameSession.playerId + "\n";
		GameSession.send(request);
	}

	public void requestRollback() {
		// Rollback may only be requested on this player's own turn; otherwise an alert is shown
		// and nothing is sent.
		if (board.isMyTurn()) {
			opponentRequestPending = true;

			String request = "2016?";
			request += "\n";
			GameSession.send(request);

		} else {
			midlet.showAlert("", "抱歉！必须轮到己方落子才能悔棋！_1");
		}
	}

	public void onDialogResult(String dialogId, boolean confirmed) {
		String request;
		// The confirm dialog's answer goes back as r=1 or r=0, using request 6 for rollback and
		// request 7 for peace.
		if (dialogId.equals("game_rollback")) {
			request = "2017?";
			request += "r=" + (confirmed ? "1" : "0") + "\n";
			sendRequest(6, request);
		}
		if (dialogId.equals("game_peace")) {
			request = "2019?";
			request += "r=" + (confirmed ? "1" : "0") + "\n";
			sendRequest(7, request);
		}
	}

	public void resetGame() {
		synchronized (paintLock) {
			// Seat slots come from the 1-based playerId: "1" gives mine 0 and opponent 1, "2"
			// gives mine 1 and opponent 0. gameType 6 always uses slot 0. With no playerId the
			// previous slots are kept.
			if (GameSession.playerId != null && !GameSession.playerId.equals("")) {
				if (GameSession.gameType == 6) {
					board.mine = 0;
				} else {
					board.mine = Integer.parseInt(GameSession.playerId) - 1;
				}
	
				if (board.mine == 0) {
					board.opponent = 1;
				} else {
					board.opponent = 0;
				}
			}
			board.reset(15, 15);
			lastX = -1;
			lastY = -1;
			// 清除绘制状态，强制重新初始化背景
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
	
	public void loadGameData() {
		// Loading state until the server's game data arrives and sets a new status.
		gameState = -1;
		GameSession.request("gameinidata", (String) null, (Hashtable) null);
	}

	public void run() {
	}

	/**
	 * The parameter p is the losing slot, and the other slot is credited. For example, p = 1
	 * credits slot 0; a 2018 surrender from seat 2 arrives as p = 1. Request 10 then asks the
	 * server for end-of-game data.
	 */
	public void onPlayerWin(int p, String message) {
		if (message != null && !message.equals("")) {
			showMessage(message);
		} else {
			showMessage("恭喜！你赢了！");
		}

		moveTimeout = -1;

		int index = 0;
		if (p == 0) {
			index = 1;
		}
		sendRequest(10, null);
		playerWon[index] = true;
		playerWon[p] = false;
		gameState = 3;
		playerWins[index]++;
		totalGames++;
		needUpdate = true;
	}

	/**
	 * The parameter p is the winning slot and is credited directly. For example, a 2006 message
	 * with p=2 credits slot 1. Request 11 asks for end-of-game data.
	 */
	public void onPlayerLose(int p, String message) {
		if (message != null && !message.equals("")) {
			showMessage(message);
		} else {
			showMessage("对不起，你输了！");
		}
		moveTimeout = -1;
		int index = 0;
		if (p == 0) {
			index = 1;
		}

		playerWins[p]++;
		totalGames++;
		gameState = 3;
		playerWon[p] = true;
		playerWon[index] = false;
		sendRequest(11, null);
		needUpdate = true;
	}

	/**
	 * A draw clears both won flags but still counts the game, so the derived draw count rises by
	 * one.
	 */
	public void onDraw() {
		moveTimeout = -1;
		gameState = 3;
		playerWon[0] = false;
		playerWon[1] = false;
		sendRequest(11, null);
		totalGames++;
		needUpdate = true;
	}

	public void showMessage(String msg) {
		message = msg;
	}

	public void onTimer(int type, String message, Hashtable data) {
		// The countdown steps only when tickCounter is 9, once per ten 100 ms ticks, so 60 runs
		// out after about 60 seconds. It does not step while a request is pending. On reaching 0
		// this side reports the timeout and records its own loss.
		if (type == GameTask.TICK) {
			if (tickCounter == 9 && moveTimeout > 0) {

				if (!opponentRequestPending) {
					moveTimeout--;
				}
				if (moveTimeout == 0) {
					sendRequest(12, null);
					onPlayerLose(board.opponent, "落子超时！你输了！");
				}
			}

			tickCounter++;
			if (tickCounter > 9) {
				tickCounter = 0;
			}

			// Every tick clears backgroundDrawn, so the whole screen is redrawn ten times a
			// second.
			requestRepaint();
			repaint();
			serviceRepaints();
		} else if (type == GameTask.REQUEST) {
			// For REQUEST tasks, message holds the request type as text, and data holds the
			// optional payload under "m" (empty when absent).
			int requestType = Integer.parseInt(message);

			synchronized (messageLock) {

				String data2 = "";
				if (data != null) {
					data2 = (String) data.get("m");
					if (data2 == null) {
						data2 = "";
					}
				}

				if (requestType == 1) {
					GameSession.setReady(true);
				} else if (requestType == 2) {
					GameSession.refresh();
				} else if (requestType == 3) {
					requestRollback();
				} else if (requestType == 4) {
					sendSurrender();
				} else if (requestType == 5) {
					requestPeace();
				} else if (requestType == 6 || requestType == 7 || requestType == 8 || requestType == 9) {
					// Types 6 to 9 carry a ready-built protocol line, which is sent as is.
					GameSession.send(data2);
				} else if (requestType == 10) {
					GameSession.request("gameenddata", (String) null, (Hashtable) null);
				} else if (requestType == 11) {
					GameSession.request("gameenddata", (String) null, (Hashtable) null);
				} else if (requestType == 12) {
					sendTimeout();
				}
			}
		}
	}

	public void onServerMessage(int action, String message) {
		// Server messages are dropped entirely while disconnected or away from the table.
		if (isBlocked()) {
			return;
		}

		switch (action) {
		case 2006:
			// The p field is a 1-based seat, so subtracting one gives the slot passed on.
			onPlayerLose(Integer.parseInt(Protocol.getField(message, "p")) - 1, "");
			break;
		case 2020:
			// 请求和棋
			midlet.showConfirm("确认", "对方想和棋棋，同意吗？", "是", "否", "game_peace", false, 10);
			break;
		case 2018:
			// 认输
			onPlayerWin(Integer.parseInt(Protocol.getField(message, "p")) - 1, "对方认输！你赢了！");
			break;
		case 2019:
			// 和棋结果
			if (Protocol.getField(message, "r").equals("1")) {
				onDraw();
			} else {
				midlet.showAlert("通告", "对方拒绝和棋", null, AlertType.INFO, 2000);
			}
			requestRepaint();
			opponentRequestPending = false;
			break;
		case 2016:
			// 悔棋请求
			midlet.showConfirm("确认", "对方想悔棋，同意吗？", "是", "否", "game_rollback", false, 10);
			break;
		case 2017:
			// 悔棋结果
			if (Protocol.getField(message, "r").equals("1")) {
				midlet.showAlert("通告", "悔棋到上一步", null, AlertType.INFO, 2000);
				moveTimeout = 60;
			} else {
				midlet.showAlert("通告", "对方拒绝悔棋", null, AlertType.INFO, 2000);
			}
			requestRepaint();
			opponentRequestPending = false;
			break;
		case 2015:
			// 超时
			onPlayerWin(Integer.parseInt(Protocol.getField(message, "p")) - 1, "对方超时！你赢了！");
			repaint();
			serviceRepaints();
			break;

		// This applies the opponent's move. The local countdown restarts at 60 only while a game
		// is in play and gameType is not 6.
		case 2014:
			int ncx = Integer.parseInt(Protocol.getField(message, "x"));
			int ncy = Integer.parseInt(Protocol.getField(message, "y"));

			// Apply the move received from the server
			board.setCursor(ncx, ncy);
			lastX = ncx;
			lastY = ncy;
			if (gameState == 1 && GameSession.gameType != 6) {
				moveTimeout = 60;
			}
			break;

		case 2010:
			String status = Protocol.getField(message, "s");
			if (status == null || status.equals("")) {
				status = "0";
			}
			setGameStateFromString(status);
			playerWins[0] = Integer.parseInt(Protocol.getField(message, "w1"));
			playerWins[1] = Integer.parseInt(Protocol.getField(message, "w2"));
			// Field c is stored directly as the player to move and compared with board.mine below.
			int createrId = Integer.parseInt(Protocol.getField(message, "c"));
			board.currentPlayer = createrId;

			int c0 = Integer.parseInt(Protocol.getField(message, "c0"));
			board.results[0] = c0;
			int c1 = Integer.parseInt(Protocol.getField(message, "c1"));
			board.results[1] = c1;

			// 保存棋盘数据
			String cells = Protocol.getField(message, "cm");
			// The cm field holds four characters per stone, a two-digit x then a two-digit y.
			// Stones alternate values 1 and 2 in order, starting with 1. For example, "07070708"
			// places 1 at (7,7) and 2 at (7,8). Any trailing characters short of four are skipped
			// by the integer division.
			if (cells != null) {
				board.reset(15, 15);

				for (int j = 0; j < cells.length() / 4; j++) {
					int x = Integer.parseInt(cells.substring(j * 4, j * 4 + 2));
					int y = Integer.parseInt(cells.substring(j * 4 + 2, j * 4 + 4));
					board.setCell(x, y, (j % 2) + 1);
				}
			}
			
			// After a sync during play, the 60-second countdown restarts only if it is this
			// player's turn.
			if (gameState == 1) {
				if (board.currentPlayer == board.mine && GameSession.gameType != 6) {
					moveTimeout = 60;
				} else {
					moveTimeout = -1;
				}
			}
			needUpdate = true;
			requestRepaint();
			break;
		}
		// Every handled message, including unknown action codes, ends with a synchronous full
		// redraw and a garbage-collection hint.
		requestRepaint();
		repaint();
		serviceRepaints();
		System.gc();
	}

	/**
	 * All this does is clear backgroundDrawn, which forces the next paint to redraw the whole screen.
	 */
	public void requestRepaint() {
		backgroundDrawn = false;
	}

	public void restartGame() {
		// Unlike restart, this also sets gameStopped, which blocks moves until resumeGame clears
		// it.
		gameStopped = true;
		resetGame();
		loadGameData();
	}

	public void resumeGame(int timeoutPlayerId) {
		backgroundDrawn = false;
		// Clears the stop and forces a full redraw; the argument is not read.
		gameStopped = false;
		repaint();
	}

	public boolean isWaitingOpponent() {
		return gameState == -1 || gameState == -2;
	}

	public boolean canRestart() {
		// Starting again is allowed only from the status panel or result state, and only when not
		// stopped.
		return (gameState == 0 || gameState == 3) && !gameStopped;
	}

	public boolean isGameFinished() {
		// Counts loading, the status panel, the result state or a stop as finished, which lets
		// leaving skip the confirmation.
		return gameState == 0 || gameState == 3 || gameState == -1 || gameStopped;
	}

	public void requestStart() {
		// Request 2 runs GameSession.refresh on the timer thread, while the screen switches at
		// once to the waiting message.
		sendRequest(2, null);
		gameState = -2;
		backgroundDrawn = false;
		repaint();
	}

	public void restart() {
		resetGame();
		loadGameData();
	}

	public void beginTurn() {
		// Ignored while loading or once a game is already under way, so a repeated start signal
		// does not reset the board.
		if (gameState == -1 || gameState == 1 || gameState == 2) {
			return;
		}

		gameState = 1;
		backgroundDrawn = false;
		resetGame();

		// 交换先后手
		if (board.results[0] == 1) {
			board.results[0] = 2;
			board.results[1] = 1;
		} else {

			board.results[0] = 1;
			board.results[1] = 2;
		}

		// 设置先手
		if (board.results[0] == 1) {
			board.currentPlayer = 0;
		} else {
			board.currentPlayer = 1;
		}

		if (board.currentPlayer == board.mine && GameSession.gameType != 6) {
			moveTimeout = 60;
		} else {
			moveTimeout = -1;
		}

		repaint();

	}

	public boolean isBlocked() {
		// True when the session is disconnected or this player is not marked at the table; paint
		// and onServerMessage both stop on it.
		return !GameSession.connected || !atTable;
	}

	public void markExited() {
		exited = true;
	}

}
