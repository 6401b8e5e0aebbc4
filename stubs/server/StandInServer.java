/*
 * STAND-IN for the game's server, which can't be had here. A plain Java SE socket server on this
 * machine (loopback only) that speaks the client's wire format (README, "Wire format"): help items,
 * 50 tables of two seats, sitting, watching, the rounds' relays and results, and chat.
 * Start: java server.StandInServer [port]   (default 9500)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringUtil;

public class StandInServer implements Runnable {
    static final String[][] ITEMS = {
        { "规则", "黑白双方轮流落子，黑方先行，先在横、竖或斜线上连成五子者胜。" },
        { "大厅", "方向键选桌，确认键查看座位，左右键换座位，坐下后按上键入座开始。" },
        { "对局", "方向键移动光标，确认键落子，每步限时60秒，#键打开菜单。" },
    };

    final ServerSocket socket;
    final List<User> users = new ArrayList<User>();
    final Table[] tables = new Table[51];
    int nextId = 1;

    class User implements Runnable {
        final Socket socket;
        final OutputStream out;
        final String id;
        int score, games, wins, table, seatTable, seat;

        User(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.id = "玩家" + nextId++;
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        String row() {
            return "1003?id=" + StringUtil.escape(id) + "&n=" + StringUtil.escape(id) + "&s=" + score
                    + "&w=" + (games == 0 ? 0 : wins * 100 / games) + "&l=" + (1 + score / 100)
                    + "&st=0&a=" + (Integer.parseInt(id.substring(2)) % 4);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\n') {
                        handle(this, new String(line.toByteArray(), "UTF-8"));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            } catch (IOException e) {
            }
            synchronized (StandInServer.this) {
                leave(this);
                free(this);
                users.remove(this);
            }
            close();
        }
    }

    static class Table {
        final User[] seats = new User[3];
        final boolean[] started = new boolean[3];
        final int[] colors = { 2, 1 };
        final int[] wins = new int[2];
        boolean playing;
        int turn;
        String moves = "";
    }

    public StandInServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (int t = 1; t <= 50; t++) {
            tables[t] = new Table();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 9500);
        System.out.println("stand-in game server on localhost:" + server.getPort());
        server.run();
    }

    public void run() {
        try {
            while (true) {
                User user = new User(socket.accept());
                synchronized (this) {
                    users.add(user);
                    user.send("1000?r=" + StringUtil.escape("五子棋一区"));
                    for (int i = 0; i < ITEMS.length; i++) {
                        user.send("1001?i=" + (i + 1) + "&t=" + StringUtil.escape(ITEMS[i][0]) + "&x=" + StringUtil.escape(ITEMS[i][1]));
                    }
                    user.send(user.row());
                }
                new Thread(user).start();
            }
        } catch (IOException e) {
        }
    }

    /** The users at table t, seated or watching, but one. */
    private void toTable(int t, User but, String line) {
        for (User u : users) {
            if (u.table == t && u != but) {
                u.send(line);
            }
        }
    }

    private void toAll(String line) {
        for (User u : users) {
            u.send(line);
        }
    }

    private String state(Table table) {
        return "2010?s=" + (table.playing ? 1 : 0) + "&w1=" + table.wins[0] + "&w2=" + table.wins[1] + "&c=" + table.turn
                + "&c0=" + table.colors[0] + "&c1=" + table.colors[1] + "&cm=" + table.moves;
    }

    private void rows(User to, Table table) {
        for (int p = 1; p <= 2; p++) {
            if (table.seats[p] != null) {
                to.send(table.seats[p].row());
            }
        }
    }

    /** Ends the round at t; winner is a seat, 0 for a draw. */
    private void end(Table table, int winner) {
        table.playing = false;
        for (int p = 1; p <= 2; p++) {
            User u = table.seats[p];
            if (u != null) {
                u.games++;
                if (p == winner) {
                    u.wins++;
                    u.score += 10;
                } else if (winner != 0) {
                    u.score = Math.max(0, u.score - 10);
                }
            }
        }
        if (winner != 0) {
            table.wins[winner - 1]++;
        }
    }

    private void free(User user) {
        if (user.seatTable != 0) {
            Table table = tables[user.seatTable];
            table.seats[user.seat] = null;
            table.started[1] = table.started[2] = false;
            table.wins[0] = table.wins[1] = 0;
            toAll("1004?t=" + user.seatTable + "&p=" + user.seat + "&u=");
            user.seatTable = 0;
        }
    }

    /** Leaving the table: a running round is won by the other seat. */
    private void leave(User user) {
        if (user.seatTable != 0 && user.seatTable == user.table && tables[user.table].playing) {
            end(tables[user.table], 3 - user.seat);
            toTable(user.table, user, "2006?p=" + (3 - user.seat));
        }
        if (user.seatTable == user.table) {
            free(user);
        }
        user.table = 0;
    }

    synchronized void handle(User user, String line) {
        int q = line.indexOf('?');
        if (q < 0) {
            return;
        }
        String code = line.substring(0, q);
        String data = line.substring(q + 1);
        int t = parse(StringUtil.getParam(data, "t"));
        int p = parse(StringUtil.getParam(data, "p"));
        String r = StringUtil.getParam(data, "r");
        if (code.equals("1004")) {
            for (int i = 1; i <= 50; i++) {
                for (int s = 1; s <= 2; s++) {
                    User u = tables[i].seats[s];
                    if (u != null) {
                        user.send(u.row());
                    }
                    user.send("1004?t=" + i + "&p=" + s + "&u=" + (u == null ? "" : StringUtil.escape(u.id)));
                }
            }
        } else if (code.equals("28")) {
            if (t < 1 || t > 50 || p < 1 || p > 2 || tables[t].seats[p] != null) {
                user.send("28?ok=0&m=" + StringUtil.escape("该座位已有人，请另选座位"));
                return;
            }
            free(user);
            tables[t].seats[p] = user;
            user.seatTable = t;
            user.seat = p;
            toAll(user.row());
            toAll("1004?t=" + t + "&p=" + p + "&u=" + StringUtil.escape(user.id));
            user.send("28?ok=1&t=" + t + "&p=" + p);
        } else if (code.equals("29")) {
            if (user.seatTable == 0) {
                user.send("29?ok=0&m=" + StringUtil.escape("请先坐下"));
                return;
            }
            user.table = user.seatTable;
            user.send("29?ok=1&t=" + user.table + "&p=" + user.seat);
            toTable(user.table, user, "1004?t=" + user.table + "&p=" + user.seat + "&u=" + StringUtil.escape(user.id));
        } else if (code.equals("30")) {
            if (t < 1 || t > 50) {
                user.send("30?ok=0&m=" + StringUtil.escape("没有这张桌子"));
                return;
            }
            user.table = t;
            user.send("30?ok=1&t=" + t + "&p=" + (p == 2 ? 2 : 1));
        } else if (code.equals("1005")) {
            String chat = "1005?n=" + StringUtil.escape(user.id) + "&m=" + StringUtil.escape(String.valueOf(StringUtil.getParam(data, "m")));
            toTable(user.table, null, chat);
        } else if (code.equals("1006")) {
            leave(user);
            user.send("1006?");
        } else if (user.table != 0) {
            table(user, tables[user.table], code, data, p, r);
        }
    }

    /** The table's codes; a watcher's are not taken. */
    private void table(User user, Table table, String code, String data, int p, String r) {
        if (code.equals("gameinidata") || code.equals("gameenddata")) {
            rows(user, table);
            if (code.equals("gameinidata")) {
                user.send(state(table));
            }
            return;
        }
        if (user.seatTable != user.table) {
            return;
        }
        User other = table.seats[3 - user.seat];
        String line = code + "?" + data;
        if (code.equals("2011")) {
            table.started[user.seat] = true;
            if (other != null && table.started[1] && table.started[2] && !table.playing) {
                table.started[1] = table.started[2] = false;
                table.playing = true;
                table.moves = "";
                table.colors[0] = 3 - table.colors[0];
                table.colors[1] = 3 - table.colors[1];
                table.turn = table.colors[0] == 1 ? 0 : 1;
                toTable(user.table, null, "2011?");
            }
        } else if (code.equals("2014")) {
            // A winning move may come after its 2006, so a move is taken after the round too.
            int x = parse(StringUtil.getParam(data, "x"));
            int y = parse(StringUtil.getParam(data, "y"));
            table.moves += (x < 10 ? "0" : "") + x + (y < 10 ? "0" : "") + y;
            table.turn = 1 - table.turn;
            toTable(user.table, user, line);
        } else if (code.equals("2006") || code.equals("2015") || code.equals("2018")) {
            if (table.playing) {
                end(table, code.equals("2006") ? p : 3 - p);
                toTable(user.table, user, line);
            }
        } else if ((code.equals("2016") || code.equals("2020")) && table.playing && other != null) {
            other.send(line);
        } else if (code.equals("2017") && other != null) {
            other.send(line);
            if ("1".equals(r) && table.moves.length() >= 8) {
                table.moves = table.moves.substring(0, table.moves.length() - 8);
                toTable(user.table, null, state(table));
            }
        } else if (code.equals("2019") && other != null) {
            if ("1".equals(r) && table.playing) {
                end(table, 0);
                toTable(user.table, null, line);
            } else {
                other.send(line);
            }
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
