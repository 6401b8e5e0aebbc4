package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class LevelSelectCanvas extends Canvas implements Runnable {

	public static int selectedNumber = 1;
	public static int currentPage = 1;
	public static int columns = 1;
	public static int rows = 1;
	public static int maxPage = 1;
	public static Main mainApp;
	public Graphics bufferGraphics = null;
	public static final Date clock = new Date();
	public static int flashCounter = 0;
	public static boolean _stopped = true;
	public static boolean _tableView = false;
	public static boolean _redrawScreen = true;
	public static int _tick = 0;
	public static boolean _flashOn = false;
	public static boolean _dotsVisible = false;

	/** Tạo màn chọn level. */
	public LevelSelectCanvas(Main app) {
		mainApp = app;
	}

	/** Xử lý phím nhấn - điều khiển chính. */
	protected void keyPressed(int keyCode) {
		if (keyCode == Canvas.KEY_POUND) {
			// Phím # quay lại.
			mainApp.goBack();
			repaint();
			return;
		}
		if (keyCode == Canvas.KEY_STAR) {
			// Phím tắt: nhập số bàn trực tiếp.
			String raw = StringUtil.readInput(Main._inputText);
			if (raw != null && !raw.equals("")) {
				int[] pos = GameSession.records.findSlot(Integer.parseInt(raw), 50, selectedNumber);
				selectNumber(pos[0], pos[1]);
				repaint();
				return;
			}
			mainApp.openInput();
			return;
		}
		int gameAction = getGameAction(keyCode);

		switch (gameAction) {
		case Canvas.LEFT: {
			if (_tableView) {
				// Xem ghế trước của bàn.
				GameSession.records.previousSeat();
				mainApp.showHall();
			} else if (selectedNumber % columns != 1) {
				// Di chuyển trái nếu không ở cột đầu.
				selectedNumber--;
			}
			break;
		}
		case Canvas.RIGHT: {
			if (_tableView) {
				// Xem ghế sau của bàn.
				GameSession.records.nextSeat();
				mainApp.showHall();
			} else if (selectedNumber % columns != 0 && selectedNumber < 50) {
				// Di chuyển phải nếu không ở cột cuối.
				selectedNumber++;
			}
			break;
		}
		case Canvas.UP: {
			if (!_tableView) {
				// Di chuyển lên một hàng.
				selectedNumber -= columns;
				// If moving up would go below 1, the selection stays in the top row.
				if (selectedNumber <= 0) {
					selectedNumber += columns;
				}
				// Scroll back one row once the selection is above the first visible cell.
				if ((currentPage - 1) * columns + 1 > selectedNumber) {// nhay sang trang trc
					currentPage -= 1;
				}
			} else {
				// Đang ở màn xem bàn: nhấn Up để vào bàn đã ngồi.
				if (Records.mode == 2) {
					// Đặt bàn và ghế đã ngồi làm bàn chơi.
					Layout.chooseSeat("" + selectedNumber, Integer.parseInt(Records.mySeat));
					mainApp.navigate(29);
				}
			}
			break;
		}
		case Canvas.DOWN: {
			if (!_tableView) {
				// Di chuyển xuống một hàng.
				selectedNumber += columns;
				if (selectedNumber > 50) {
					selectedNumber = 50;
				}
				// Scroll one row once the selection passes the last visible cell. For example,
				// with columns 4, rows 3 and page 1, that is past 12.
				if ((currentPage + rows - 1) * columns < selectedNumber) {// cuon ve sau
					currentPage += 1;
				}
			}
			break;
		}
		case Canvas.FIRE: {
			String[] player = null;
			if (_tableView) {
				// Xem thông tin người chơi ở ghế đang chọn.
				player = GameSession.records.getPlayer(selectedNumber, Layout.seatShown);
				if (player != null) {
					mainApp.showPlayer(player[0]);
					mainApp.reloadTables();
				}
			} else {
				// Chuyển sang màn xem bàn.
				_tableView = true;
				Layout.seatShown = 1;
				mainApp.updateMenu();
				repaint();
				serviceRepaints();
			}
			break;
		}
		}
		drawScreen(bufferGraphics);
		repaint();
		serviceRepaints();
	}

	/** Vẽ nội dung màn chọn level. */
	public void drawScreen(Graphics g) {
		// Both the key handler and the run() loop draw into bufferGraphics, so drawing is
		// serialized on SpritePainter.lock.
		synchronized (SpritePainter.lock) {
			// Chỉ vẽ khi Painter sẵn sàng.
			if (g != null) {
				if (SpritePainter.paintState == 2) {
					int x_lb, y_lb;
					// Vẽ nền.
					g.setColor(30, 104, 123);// 160 x 182
					x_lb = 0;
					y_lb = 0;
					// The loop tiles 46x24 cells from the top-left until the 160x182 area is
					// covered, so the last row and column may run past the edge.
					while (y_lb - 24 < 182) {
						while (x_lb - 46 < 160) {
							SpritePainter.drawSprite(g, 2, -1, x_lb, y_lb, Graphics.TOP | Graphics.LEFT);
							x_lb += 46;
						}
						y_lb += 24;
						x_lb = 0;
					}
					// Vẽ lớp đè.

					if (_tableView) {
						drawTableView(g);
					} else {
						drawGrid(g);
					}

					g.setColor(0, 0, 0);
					int minutes = Main.calendar.get(Calendar.MINUTE);
					// Minutes are zero-padded and a space separates them from the hour, so 9:05 is
					// drawn as "9 05"; the colon is drawn over that space separately.
					g.drawString(Main.calendar.get(Calendar.HOUR_OF_DAY) + " " + (minutes >= 10 ? "" + minutes : "0" + minutes), 160 - 2, 182 - 2, Graphics.BOTTOM | Graphics.RIGHT);

					if (_dotsVisible) {
						int charW = g.getFont().charWidth('1');
						// The colon sits two digit widths left of the right edge, on the space
						// between hour and minutes, and blinks with _dotsVisible.
						g.drawString(":", 160 - 2 - charW - charW, 182 - 2, Graphics.BOTTOM | Graphics.RIGHT);
					}

					if (GameSession.messages.size() > 0) {
						if (_flashOn) {
							// Biểu tượng nhấp nháy khi có mục.
							SpritePainter.drawSprite(g, 210, -1, 3, 179, Graphics.BOTTOM | Graphics.LEFT);
						}
					}

					mainApp.drawSoftKeys(160, 182, g);
				}
			}
		}
	}

	/** Hàm chính để vẽ. */
	public void paint(Graphics g) {
		SpritePainter.drawBackground(g);
		drawScreen(g);
	}

	/** Vẽ lưới chọn level. */
	public void drawGrid(Graphics g) {
		int x = 0;
		int y = 0;
		// Page p shows rows p..p+rows-1, and end is capped at 50. For example, with columns 4,
		// rows 3 and page 2, the cells shown are 5..16.
		int start = (currentPage - 1) * columns + 1;
		int end = (currentPage + rows - 1) * columns;
		if (end > 50) {
			end = 50;
		}
		for (int i = start; i <= end; i++) {
			GameSession.records.drawTableIcon(g, "" + i, 2 + 16 + x * (Layout.gapX + Layout.cellWidth), Layout.originY + y * (Layout.gapY + Layout.cellHeight), Graphics.TOP | Graphics.LEFT);
			g.setColor(30, 104, 123);
			g.drawString(i + "", 2 + 16 + x * (Layout.gapX + Layout.cellWidth) + Layout.cellWidth, Layout.originY + (y + 1) * (Layout.gapY + Layout.cellHeight), Graphics.BOTTOM | Graphics.HCENTER);

			if (selectedNumber == i) {
				g.setColor(0, 0, 0);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect(2 + 15 + x * (Layout.gapX + Layout.cellWidth), Layout.originY - 2 + y * (Layout.gapY + Layout.cellHeight), Layout.cellWidth + 1, Layout.cellHeight + 4);
				g.setStrokeStyle(Graphics.SOLID);
			}
			x++;
			// Wrap to the next row after each full set of columns.
			if (x > columns - 1) {
				x = 0;
				y++;
			}
		}
	}

	/** Vẽ màn xem bàn. */
	public void drawTableView(Graphics g) {
		g.setColor(0, 0, 0);
		GameSession.records.drawTableSeats(g, selectedNumber + "", 160 / 2 - Layout.cellWidth / 2, 182 / 2 - Layout.cellHeight / 2, Graphics.TOP | Graphics.LEFT);

		g.setColor(0, 0, 0);
		g.drawString("\u5750\u4e0b\u540e\u6309'\u4e0a'\u952e\u5f00\u59cb", 80, 0, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0, 0, 0);
		g.drawString(selectedNumber + "", 80, 167, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		drawSelectedInfo(g);
	}

	/** Vẽ thông tin người chơi ở ghế đang chọn. */
	public void drawSelectedInfo(Graphics g) {
		String[] seat = GameSession.records.getPlayer(selectedNumber, Layout.seatShown);
		if (seat == null || seat[0].equals("")) {
			return;
		}

		// info must hold at least 7 entries, because indices 1, 2 and 6 are read.
		String[] info = (String[]) GameSession.playerCache.get(seat[0]);
		if (info != null) {
			// Hiển thị tên người chơi cùng điểm (t) và cấp (lv).
			String label = info[1];
			String status = label + " t:" + info[2] + " lv:" + info[6];
			g.drawString(status, 160 / 2, 104 + Layout.cellHeight / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Chọn số theo vị trí trong grid. */
	public void selectNumber(int table, int seat) {
		// A table of 0 leaves the selection and page unchanged.
		if (table != 0) {
			selectedNumber = table;
			Layout.seatShown = seat;
			if ((currentPage + rows - 1) * columns < selectedNumber) {// cuon ve sau
				currentPage = selectedNumber / columns - 1;
			}
			if ((currentPage - 1) * columns + 1 > selectedNumber) {// nhay sang trang trc
				currentPage = (selectedNumber - 1) / columns + 1;
			}
		}
	}

	/** Tính toán bố cục dựa trên kích thước màn hình. */
	public void computeLayout() {
		// Integer division drops any leftover space. For example, if cellWidth+gapX is 30, columns
		// is 160/30 = 5 and maxPage is 50/5 = 10.
		columns = 160 / (Layout.cellWidth + Layout.gapX);
		rows = (182 - 0) / (Layout.cellHeight + Layout.gapY);
		maxPage = 50 / columns;
	}

	// Bắt đầu thread vẽ.
	public void start() {
		// The check on _stopped keeps a second drawing thread from being started while one is
		// already running.
		if (_stopped) {
			_stopped = false;
			new Thread(this).start();
		}
	}

	// Dừng thread vẽ.
	public void stop() {
		// The thread exits at its next loop check, not right away.
		_stopped = true;
	}

	/**
	 * Thread vẽ.
	 */
	public void run() {
		while (!_stopped) {
			// While the canvas is hidden, nothing is drawn, and the first frame after it shows
			// again is a full repaint.
			if (!isShown()) {
				Thread.yield();
				_redrawScreen = true;
				continue;
			}
			try {
				if (_redrawScreen) {
					// Setting paintState to 2 here is what lets drawScreen draw at all.
					SpritePainter.paintState = 2;
					drawScreen(bufferGraphics);
					repaint();
				} else if (SpritePainter.paintState == 2) {
					drawScreen(bufferGraphics);
					// Otherwise only the bottom 50-pixel strip is repainted, which holds the
					// clock, the colon and the flashing icon.
					repaint(0, 132, 160, 50);
				}
				_redrawScreen = false;
				serviceRepaints();
				// Kiểm soát animation.
				int flashInterval = 2;
				if (_flashOn) {
					flashInterval = 3;
				}
				// Cập nhật toggle dots của đồng hồ.
				if (_tick < 5) {
					_tick += 1;
				} else {
					_tick = 0;
					_dotsVisible = !_dotsVisible;
					clock.setTime(System.currentTimeMillis());
					Main.calendar.setTime(clock);
				}
				// Toggle trạng thái nhấp nháy.
				if (flashCounter < flashInterval) {
					flashCounter += 1;
				} else {
					_flashOn = !_flashOn;
					flashCounter = 0;
				}

				System.gc();
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	/** Thoát màn xem bàn. */
	public void exitTableView() {
		_tableView = false;
		mainApp.updateMenu();
		_redrawScreen = true;
		repaint();
	}

	/** Vào màn xem bàn. */
	public void enterTableView() {
		_tableView = true;
		mainApp.updateMenu();
		_redrawScreen = true;
		repaint();
	}

	/** Ngồi vào ghế đang chọn. */
	public void sitDown() {
		Layout.chooseSeat("" + selectedNumber, Layout.seatShown);
		drawScreen(bufferGraphics);
		repaint();
		serviceRepaints();

		Main.params.clear();
		Main.params.put("r", Records.roomName);
		Main.params.put("t", "" + selectedNumber);
		Main.params.put("p", "" + Layout.seatShown);
		mainApp.navigate(28);
	}

	/** Xem bàn đang chọn với tư cách khán giả. */
	public void watchTable() {
		Layout.chooseSeat("" + selectedNumber, Layout.seatShown);
		drawScreen(bufferGraphics);
		repaint();
		serviceRepaints();

		Main.params.clear();
		Main.params.put("r", Records.roomName);
		Main.params.put("t", "" + selectedNumber);
		Main.params.put("p", "" + Layout.seatShown);
		mainApp.navigate(30);
	}

	/** Quay lại màn hình chính. */
	public void returnToMenu() {
		mainApp.showHome();
	}

	/** Lưu số bàn đang chọn. */
	public void saveTable() {
		Records.saveRecord("" + selectedNumber, Records.dataKey);
	}
}
