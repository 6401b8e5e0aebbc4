/*
 * Runs the MIDlet side of the game: startApp builds every screen once, wires the Commands and
 * opens the server connection on its own thread. GameSession's reader thread calls onMessage for
 * each message that is not the table's, and onMessage moves between the menu, the hall and the
 * table and repaints. Each screen change goes through show(), which stops the hall's drawing and
 * records the screen in shown. currentScreen names the screen that dialogs and back Commands
 * return to, so it must be set before an Alert or a confirm answer looks it up through current().
 */
package main;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameSession;
import unnamed.GomokuCanvas;
import unnamed.Layout;
import unnamed.LevelSelectCanvas;
import unnamed.MessageCanvas;
import unnamed.Records;
import unnamed.SplashCanvas;
import unnamed.SpritePainter;
import unnamed.StringUtil;

/**
 * The MIDlet: creates each screen once, connects to the game server and leads from screen to
 * screen: the menu (SplashCanvas, also the loading screen), the hall (LevelSelectCanvas), the table
 * (GomokuCanvas) and the message box (MessageCanvas).
 */
public class Main extends MIDlet implements CommandListener {
	public static Display display;
	public static int screenWidth = 160;
	public static int screenHeight = 182;
	public static SplashCanvas loadingPanel;
	/** "cover" (the menu), "hall" or "table". */
	public static String currentScreen = "";
	/** 0 player list, 1 chat. */
	public static int mode = 0;
	public static Hashtable params = new Hashtable();
	public static Calendar calendar = Calendar.getInstance();
	public static TextBox _inputText;
	public static final String SERVER_KEY = "server";
	public static final String DEFAULT_SERVER = "socket://localhost:9500";

	public LevelSelectCanvas hall;
	public MessageCanvas messageBox;
	public GomokuCanvas gomoku;
	private List menu = new List("菜单", List.IMPLICIT);
	private Form settings = new Form("设置");
	private TextField address = new TextField("服务器地址", "", 100, TextField.ANY);
	private TextBox chatInput = new TextBox("发言", "", 100, TextField.ANY);
	private Alert confirm;
	/** The screen last set by show(); the display changes only later. */
	private Displayable shown;
	private String confirmTag;
	private Command backCommand = new Command("返回", Command.BACK, 1);
	private Command okCommand = new Command("确定", Command.OK, 1);
	private Command sitCommand = new Command("坐下", Command.SCREEN, 1);
	private Command watchCommand = new Command("旁观", Command.SCREEN, 2);
	private Command sayCommand = new Command("发言", Command.SCREEN, 1);
	private Command emoticonCommand = new Command("表情", Command.SCREEN, 2);
	private Command yesCommand;

	protected void startApp() {
		// startApp runs again after every pause, and hall is only set on the first run, so the
		// screens are never rebuilt.
		if (hall != null) {
			return;
		}
		display = Display.getDisplay(this);
		Records.running = true;
		loadingPanel = new SplashCanvas(this);
		hall = new LevelSelectCanvas(this);
		messageBox = new MessageCanvas(this);
		gomoku = new GomokuCanvas();
		// gomoku listens to its own Commands and receives the table's server messages, so it is
		// wired separately from the screens below.
		gomoku.init(this);
		gomoku.setCommandListener(gomoku);
		GameSession.listener = gomoku;
		hall.computeLayout();
		_inputText = new TextBox("桌号", "", 2, TextField.NUMERIC);
		settings.append(address);
		// With i > 3 the last two screens, _inputText and chatInput, get OK and the first four get
		// back; the next two lines then give settings an OK and chatInput a back as well.
		Displayable[] screens = { hall, messageBox, menu, settings, _inputText, chatInput };
		for (int i = 0; i < screens.length; i++) {
			screens[i].addCommand(i > 3 ? okCommand : backCommand);
			screens[i].setCommandListener(this);
		}
		settings.addCommand(okCommand);
		chatInput.addCommand(backCommand);
		loadingPanel.showMenu();
		// The connection is opened on its own thread so that startApp returns while the socket
		// opens.
		new Thread() {
			public void run() {
				connect();
			}
		}.start();
	}

	protected void pauseApp() {
		// Nothing is held that must be given up while paused.
	}

	protected void destroyApp(boolean unconditional) {
		Records.running = false;
		GameSession.close();
	}

	/** Connects to the stored server address (the default without one); the menu locks until items arrive. */
	public void connect() {
		// Clearing items first means items from the previous server do not remain while new ones
		// arrive.
		Records.items = null;
		GameSession.connect(serverAddress(), this);
	}

	/** The stored server address, the default without one. */
	private String serverAddress() {
		String url = Records.loadRecord(SERVER_KEY);
		return url == null ? DEFAULT_SERVER : url;
	}

	/** The server's messages that are not the table's. */
	public void onMessage(int code, String data) {
		// ok is true only when the data has ok=1.
		boolean ok = "1".equals(StringUtil.getParam(data, "ok"));
		// Code 1001 adds a menu item, so the loading screen is redrawn only when it is up.
		if (code == 1001 && loadingPanel.isShown()) {
			loadingPanel.requestRedraw();
		} else if (code == 1004 && currentScreen.equals("table") && GameSession.gameId.equals(StringUtil.getParam(data, "t"))) {
			gomoku.markReadyToPlay();
		} else if (code == 1005 && mode == 1 && shown == messageBox && !MessageCanvas.pickerMode) {
			openChat();
		} else if (code == 1006) {
			Records.mode = 0;
			GameSession.gameState = 0;
			reloadTables();
			showHall();
		} else if (code == 28 && ok) {
			Records.mode = 2;
			Records.mySeat = StringUtil.getParam(data, "p");
			hall.saveTable();
			hall.enterTableView();
			showHall();
		} else if ((code == 29 || code == 30) && ok) {
			Layout.chooseSeat(StringUtil.getParam(data, "t"), Integer.parseInt(StringUtil.getParam(data, "p")));
			// Code 30 puts the session in state 6, which means watching; 29 takes a seat with
			// state 0.
			GameSession.gameState = code == 30 ? 6 : 0;
			showTable();
		} else if (code >= 28 && code <= 30) {
			// The hall is the Alert's next screen.
			currentScreen = "hall";
			showAlert("通告", StringUtil.getParam(data, "m"), null, AlertType.ERROR, 2000);
			hall.start();
		} else if (code == 2011) {
			gomoku.startMatch();
		}
		refreshDisplay();
	}

	private void show(Displayable d) {
		// The hall's drawing stops whenever another screen comes up; showHall starts it again
		// after show.
		if (d != hall) {
			hall.stop();
		}
		shown = d;
		display.setCurrent(d);
	}

	/** The screen that currentScreen names. */
	private Displayable current() {
		if (currentScreen.equals("table")) {
			return gomoku;
		}
		// Any other value, such as "" or "cover", maps to the menu screen.
		return currentScreen.equals("hall") ? hall : loadingPanel;
	}

	private void showTable() {
		gomoku.updateCommands();
		gomoku.markAtTable();
		gomoku.resetSession();
		currentScreen = "table";
		show(gomoku);
	}

	public boolean isReady() {
		return Records.running;
	}

	public void loadImage(String id) {
		SpritePainter.load(id);
	}

	public void dropImage(String id) {
		SpritePainter.images.remove(id);
	}

	/** Returns the hall to its grid. */
	public void reset() {
		LevelSelectCanvas._tableView = false;
	}

	/** Before the loading screen: the hall stops drawing. */
	public void prepareMessage() {
		hall.stop();
	}

	public void startGame() {
		reloadTables();
		String saved = Records.loadRecord(Records.dataKey);
		if (saved != null) {
			// The table number saved under Records.dataKey is selected again when the hall opens.
			hall.selectNumber(Integer.parseInt(saved), 1);
		}
		showHall();
	}

	/** The items' titles and texts as help. */
	public void showRules() {
		StringBuffer text = new StringBuffer();
		// When items is still null the loop does not run, and the help text is empty.
		for (int i = 0; Records.items != null && i < Records.items.size(); i++) {
			String[] item = (String[]) Records.items.elementAt(i);
			text.append(item[1]).append("：").append(item[2]).append("  ");
		}
		showMessage("帮助", text.toString());
	}

	/** Connects again behind the loading screen, then shows the menu. */
	public void showOnline() {
		loadingPanel.showMessage("...正在连接服务器...");
		new Thread() {
			public void run() {
				connect();
				try {
					// The pause gives the server time to send its menu items before the menu is
					// drawn.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				loadingPanel.showMenu();
			}
		}.start();
	}

	public void showSettings() {
		address.setString(serverAddress());
		show(settings);
	}

	public void showAbout() {
		showMessage("关于", "五子棋 版本 1.3");
	}

	public void showHall() {
		currentScreen = "hall";
		updateMenu();
		show(hall);
		hall.start();
	}

	/** Asks the server for the table list. */
	public void reloadTables() {
		GameSession.sendData("1004", null, null);
	}

	/** The hall's Commands: back, and in the table view sit and watch. */
	public void updateMenu() {
		hall.removeCommand(sitCommand);
		hall.removeCommand(watchCommand);
		if (LevelSelectCanvas._tableView) {
			hall.addCommand(sitCommand);
			hall.addCommand(watchCommand);
		}
	}

	public void openInput() {
		show(_inputText);
	}

	/** # in the hall: the table view goes back to the grid, the grid to the menu. */
	public void goBack() {
		if (LevelSelectCanvas._tableView) {
			hall.exitTableView();
		} else {
			showHome();
		}
	}

	public void showHome() {
		hall.stop();
		loadingPanel.showMenu();
	}

	/** The player's info in the message box. */
	public void showPlayer(String id) {
		String[] p = (String[]) GameSession.playerCache.get(id);
		showMessage("玩家信息", p == null ? id : p[1] + " " + p[6] + "级 " + p[2] + "分 胜率:" + p[5] + "%");
	}

	/** Sends code with params behind the loading screen; the answer leads on. */
	public void navigate(int code) {
		loadingPanel.showMessage("..请稍候..");
		// params is shared and static; callers fill it before calling this, and it is sent as it
		// is.
		GameSession.sendData("" + code, null, params);
	}

	/** The label of the screen's # key, in the top right corner. */
	public void drawSoftKeys(int w, int h, Graphics g) {
		g.setColor(0, 0, 0);
		// The label is right-aligned at w - 1, so it ends on the last pixel column.
		g.drawString(currentScreen.equals("table") ? "#菜单" : "#返回", w - 1, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/** The table's Commands as a List; the one chosen acts as the Command does. */
	public void openMenu() {
		menu.deleteAll();
		for (int i = 0; i < gomoku.commands.size(); i++) {
			// The List is built in the order of gomoku.commands, so a selected index maps back to
			// the same Command in commandAction.
			menu.append(((Command) gomoku.commands.elementAt(i)).getLabel(), null);
		}
		show(menu);
	}

	/** A dialog with a yes and a no Command; no answer in seconds answers byDefault. */
	public void showConfirm(String title, String text, String yes, String no, String tag, final boolean byDefault, int seconds) {
		final Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		yesCommand = new Command(yes, Command.OK, 1);
		alert.addCommand(yesCommand);
		alert.addCommand(new Command(no, Command.CANCEL, 1));
		alert.setCommandListener(this);
		confirm = alert;
		confirmTag = tag;
		show(alert);
		// If nobody answers, the timer answers byDefault after seconds * 1000 ms, so 10 seconds
		// gives 10000 ms. Whichever answer comes first wins, because answer ignores an Alert that
		// is no longer the confirm.
		gomoku.timer.schedule(new TimerTask() {
			public void run() {
				answer(alert, byDefault);
			}
		}, seconds * 1000L);
	}

	/**
	 * Synchronized because the user's Command and the timer task can answer on different threads;
	 * clearing confirm stops the second answer and stops an older dialog's timer from answering a
	 * newer one.
	 */
	private synchronized void answer(Alert alert, boolean accepted) {
		if (confirm == alert) {
			confirm = null;
			show(current());
			handleReply(confirmTag, accepted);
		}
	}

	/** "leavegame" is answered here (yes leaves the table); the table answers the others. */
	public void handleReply(String tag, boolean accepted) {
		if (!tag.equals("leavegame")) {
			gomoku.handleReply(tag, accepted);
		} else if (accepted) {
			loadingPanel.showMessage("..正在退出游戏..");
			gomoku.sendRequest(1, null);
			gomoku.clearAtTable();
		}
	}

	/** setCurrent(Alert, next) shows at once, a Displayable only from the event queue: the Alert queues behind the screens asked for. */
	public void showAlert(String title, String text, Image image, AlertType type, int ms) {
		final Alert alert = new Alert(title, text, image, type);
		alert.setTimeout(ms);
		// The Alert hands over to the screen that currentScreen names, so callers set
		// currentScreen before calling, as onMessage does for the hall.
		final Displayable next = current();
		// shown is updated now even though the display changes only when the queued call runs.
		shown = next;
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, next);
			}
		});
	}

	/** The message box; a text ending in _n shows message icon n. */
	public void showMessage(String title, String text) {
		// For "ok_3" mark is 2, so iconIndex becomes 3 and the text becomes "ok". When the tail is
		// not a number the parse fails, and iconIndex stays -1 with the text whole.
		int mark = text.lastIndexOf('_');
		MessageCanvas.iconIndex = -1;
		try {
			MessageCanvas.iconIndex = Integer.parseInt(text.substring(mark + 1));
			text = text.substring(0, mark);
		} catch (NumberFormatException e) {
		}
		MessageCanvas.title = title;
		MessageCanvas.pickerMode = false;
		// The chat Commands are removed so that only openChat, which adds them after this, shows
		// them.
		messageBox.removeCommand(sayCommand);
		messageBox.removeCommand(emoticonCommand);
		messageBox.setText(text);
		show(messageBox);
	}

	/** The chat lines in the message box, which counts them read. */
	public void openChat() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameSession.chatLog.size(); i++) {
			text.append(GameSession.chatLog.elementAt(i)).append("  ");
		}
		// Only the unread list is emptied; chatLog keeps every line for the next time the chat
		// opens.
		GameSession.messages.removeAllElements();
		showMessage("聊天", text.toString());
		messageBox.addCommand(sayCommand);
		messageBox.addCommand(emoticonCommand);
	}

	/** The players at the table: name, level and score. */
	public void openPlayerList() {
		StringBuffer text = new StringBuffer();
		for (int seat = 1; seat <= 2; seat++) {
			String[] s = GameSession.records.getPlayer(Integer.parseInt(GameSession.gameId), seat);
			// A seat whose player has not arrived in playerCache is left out of the list.
			String[] p = (String[]) GameSession.playerCache.get(s[0]);
			if (p != null) {
				text.append(p[1]).append(" ").append(p[6]).append("级 ").append(p[2]).append("分  ");
			}
		}
		showMessage("玩家情况", text.toString());
	}

	/** Repaints the current screen. */
	public void refreshDisplay() {
		Displayable d = display.getCurrent();
		// Only canvases are repainted; forms, lists and text boxes redraw on their own.
		if (d instanceof Canvas) {
			((Canvas) d).repaint();
		}
	}

	/** Sends a chat line. */
	public void sendText(String text) {
		Hashtable line = new Hashtable();
		line.put("m", text);
		GameSession.sendData("1005", null, line);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == confirm) {
			// c is compared with the yes Command of the latest dialog; any other Command on it
			// counts as no.
			answer(confirm, c == yesCommand);
		} else if (d == hall) {
			if (c == sitCommand) {
				hall.sitDown();
			} else if (c == watchCommand) {
				hall.watchTable();
			} else if (LevelSelectCanvas._tableView) {
				hall.exitTableView();
			} else {
				hall.returnToMenu();
			}
		} else if (d == _inputText) {
			showHall();
		} else if (d == settings) {
			if (c == okCommand) {
				Records.saveRecord(address.getString(), SERVER_KEY);
			}
			loadingPanel.showMenu();
		} else if (d == chatInput) {
			if (c == okCommand) {
				sendText(StringUtil.readInput(chatInput));
			}
			openChat();
		} else if (d == menu) {
			// The table comes back first, so the forwarded Command acts with the table on screen.
			show(gomoku);
			if (c == List.SELECT_COMMAND) {
				gomoku.commandAction((Command) gomoku.commands.elementAt(menu.getSelectedIndex()), gomoku);
			}
		} else if (c == sayCommand) {
			show(chatInput);
		} else if (c == emoticonCommand) {
			MessageCanvas.pickerMode = true;
			messageBox.repaint();
		} else if (MessageCanvas.pickerMode) {
			openChat();
		} else if (currentScreen.equals("table")) {
			show(gomoku);
		} else if (currentScreen.equals("hall")) {
			showHall();
		} else {
			loadingPanel.showMenu();
		}
	}
}
