/*
 * Stand-in for the store's Microsoft SQL Server, which cannot run here: a small TDS 7.1 server that
 * jTDS 1.3.1 talks to as it talks to SQL Server. It checks the login against the user, password and
 * database it was started with, runs each SQL batch on an embedded H2 database (MSSQLServer mode)
 * loaded from jkpos.sql beside this file, and returns H2's rows as TDS result sets. SQL Server's
 * session options (SET …) are accepted and ignored; @@VERSION and @@MAX_PRECISION are its own.
 *
 * Command line: TdsServer <port> <user> <password> [database]   (README)
 */
package tds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.h2.tools.RunScript;

public final class TdsServer implements AutoCloseable {
    public static final String VERSION = "JK POS SQL Server stand-in 1.0 (TDS 7.1 over H2)";

    private static final int PACKET = 4096;
    private static final int SQL_BATCH = 0x01, LOGIN7 = 0x10, ATTENTION = 0x06, REPLY = 0x04;
    private static final int COLMETADATA = 0x81, ROW = 0xD1, ERROR = 0xAA, LOGINACK = 0xAD,
            ENVCHANGE = 0xE3, DONE = 0xFD;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
    /** Latin1_General_CI_AS, as SQL Server sends it. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    /** Where a batch holds several statements: at a line that starts one. */
    private static final Pattern NEXT_STATEMENT = Pattern.compile(
            "\\r?\\n(?=\\s*(SELECT|SET|INSERT|UPDATE|DELETE|CREATE|DROP|ALTER|USE)\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED_NAME = Pattern.compile("\"([^\"]+)\"");

    private final ServerSocket socket;
    private final String user, password, database, h2Url;
    private final Connection keepAlive;

    private TdsServer(int port, String user, String password, String database) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        this.database = database;
        this.h2Url = "jdbc:h2:mem:tds" + System.identityHashCode(this) + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        keepAlive = h2();
        try (InputStream script = TdsServer.class.getResourceAsStream("jkpos.sql");
             Reader reader = new InputStreamReader(script, StandardCharsets.UTF_8)) {
            RunScript.execute(keepAlive, reader);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "tds-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A connection to this server's H2 database, straight from H2's driver, whatever class loader registered drivers. */
    private Connection h2() throws SQLException {
        return new org.h2.Driver().connect(h2Url, new Properties());
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one), loaded with the sample menu. */
    public static TdsServer start(int port, String user, String password, String database) throws IOException, SQLException {
        return new TdsServer(port, user, password, database);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String database() {
        return database;
    }

    @Override
    public void close() throws IOException {
        socket.close();
        try {
            keepAlive.createStatement().execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already gone
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: TdsServer <port> <user> <password> [database]");
            System.exit(2);
        }
        TdsServer server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "JKRTDB");
        System.out.println("TDS stand-in on 127.0.0.1:" + server.port() + ", database " + server.database());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "tds-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ── one client ─────────────────────────────────────────────────────────────────────────────

    private void serve(Socket client) {
        try (Socket s = client; Connection h2 = h2()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean loggedIn = false;
            while (true) {
                int[] type = new int[1];
                byte[] message = readMessage(in, type);
                if (message == null) return;
                Tokens reply = new Tokens();
                if (type[0] == LOGIN7 && !loggedIn) {
                    loggedIn = login(message, reply);
                    send(out, reply);
                    if (!loggedIn) return;
                } else if (type[0] == SQL_BATCH && loggedIn) {
                    batch(h2, new String(message, StandardCharsets.UTF_16LE), reply);
                    send(out, reply);
                } else if (type[0] == ATTENTION) {
                    reply.done(DONE_ATTN, 0);
                    send(out, reply);
                } else {
                    return;
                }
            }
        } catch (IOException | SQLException e) {
            // the client went away, or H2 is shut down
        }
    }

    /** One client message, its packets joined; null at the end of the stream. */
    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (IOException e) {
                return null;
            }
            type[0] = header[0] & 0xFF;
            int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            byte[] data = new byte[length - 8];
            in.readFully(data);
            body.write(data);
            if ((header[1] & 0x01) != 0) return body.toByteArray();
        }
    }

    private static void send(OutputStream out, Tokens reply) throws IOException {
        byte[] data = reply.bytes.toByteArray();
        int offset = 0, packetId = 1;
        do {
            int n = Math.min(PACKET - 8, data.length - offset);
            boolean last = offset + n == data.length;
            out.write(new byte[] {REPLY, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) packetId++, 0});
            out.write(data, offset, n);
            offset += n;
        } while (offset < data.length);
        out.flush();
    }

    // ── login ──────────────────────────────────────────────────────────────────────────────────

    private boolean login(byte[] m, Tokens reply) {
        String loginUser = field(m, 40), loginPassword = password(m), loginDatabase = field(m, 68);
        if (!user.equals(loginUser) || !password.equals(loginPassword)) {
            reply.error(18456, 1, 14, "Login failed for user '" + loginUser + "'.");
            reply.done(DONE_ERROR, 0);
            return false;
        }
        // With no database in the login, the session still lands in this server's one database.
        // SQL Server would use the login's default database.
        if (!loginDatabase.isEmpty() && !database.equalsIgnoreCase(loginDatabase)) {
            reply.error(4060, 1, 11, "Cannot open database \"" + loginDatabase + "\" requested by the login. The login failed.");
            reply.done(DONE_ERROR, 0);
            return false;
        }
        Tokens env = new Tokens();
        env.u8(1).bVarchar(database).bVarchar("master");
        reply.u8(ENVCHANGE).u16(env.size()).raw(env);
        env = new Tokens();
        env.u8(7).u8(COLLATION.length).raw(COLLATION).u8(0);
        reply.u8(ENVCHANGE).u16(env.size()).raw(env);
        env = new Tokens();
        // The packet size is always reported as 4096, whatever size the login asked for. SQL
        // Server uses the size the client requests, within its limits.
        env.u8(4).bVarchar(String.valueOf(PACKET)).bVarchar(String.valueOf(PACKET));
        reply.u8(ENVCHANGE).u16(env.size()).raw(env);
        Tokens ack = new Tokens();
        ack.u8(1).u8(0x71).u8(0x00).u8(0x00).u8(0x01).bVarchar("Microsoft SQL Server").u8(8).u8(0).u8(0).u8(1);
        reply.u8(LOGINACK).u16(ack.size()).raw(ack);
        reply.done(0, 0);
        return true;
    }

    /** A LOGIN7 text field: its offset and length in characters stand at [at] and [at + 2]. */
    private static String field(byte[] m, int at) {
        int offset = u16le(m, at), chars = u16le(m, at + 2);
        return new String(m, offset, chars * 2, StandardCharsets.UTF_16LE);
    }

    /** LOGIN7 scrambles the password: each byte has its nibbles swapped, then is XORed with 0xA5. */
    private static String password(byte[] m) {
        int offset = u16le(m, 44), length = u16le(m, 46) * 2;
        byte[] clear = new byte[length];
        for (int i = 0; i < length; i++) {
            int b = (m[offset + i] & 0xFF) ^ 0xA5;
            clear[i] = (byte) (((b & 0x0F) << 4) | (b >> 4));
        }
        return new String(clear, StandardCharsets.UTF_16LE);
    }

    private static int u16le(byte[] m, int at) {
        return (m[at] & 0xFF) | ((m[at + 1] & 0xFF) << 8);
    }

    // ── SQL ────────────────────────────────────────────────────────────────────────────────────

    private void batch(Connection h2, String sql, Tokens reply) {
        // A batch is cut only at a line break followed by one of the listed keywords, and each
        // piece runs on its own. Two statements on one line therefore reach H2 as one text. SQL
        // Server parses the whole batch itself.
        String[] statements = NEXT_STATEMENT.split(sql.trim());
        for (int i = 0; i < statements.length; i++) {
            int more = i < statements.length - 1 ? DONE_MORE : 0;
            String statement = statements[i].trim();
            if (statement.isEmpty() || statement.regionMatches(true, 0, "SET ", 0, 4)) {
                reply.done(more, 0);  // a session option: nothing to do on H2
                continue;
            }
            String h2Sql = statement.replaceAll("(?i)@@VERSION", "'" + VERSION + "'")
                    .replaceAll("(?i)@@MAX_PRECISION", "CAST(38 AS TINYINT)");
            try (Statement st = h2.createStatement()) {
                if (st.execute(h2Sql)) {
                    try (ResultSet rs = st.getResultSet()) {
                        reply.done(more | DONE_COUNT, resultSet(rs, reply));
                    }
                } else {
                    reply.done(more | DONE_COUNT, st.getUpdateCount());
                }
            } catch (SQLException e) {
                sqlError(e, statement, reply);
                reply.done(more | DONE_ERROR, 0);
            }
        }
    }

    /** H2's missing table and column become SQL Server's 208 and 207, named as the SQL spells them. */
    private static void sqlError(SQLException e, String sql, Tokens reply) {
        Matcher quoted = QUOTED_NAME.matcher(e.getMessage());
        String name = quoted.find() ? spelling(sql, quoted.group(1)) : "";
        if ("42S02".equals(e.getSQLState()) || e.getErrorCode() == 42102 || e.getErrorCode() == 42103) {
            reply.error(208, 1, 16, "Invalid object name '" + name + "'.");
        } else if ("42S22".equals(e.getSQLState()) || e.getErrorCode() == 42122) {
            reply.error(207, 1, 16, "Invalid column name '" + name + "'.");
        } else {
            // Any other H2 error comes back as number 50000 with the first line of H2's message.
            // SQL Server sends its own number for each kind of error.
            reply.error(50000, 1, 16, e.getMessage().split("\n")[0]);
        }
    }

    private static String spelling(String sql, String name) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql);
        return m.find() ? m.group() : name;
    }

    /** Writes COLMETADATA and one ROW a row; returns the row count. */
    private static int resultSet(ResultSet rs, Tokens reply) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        List<Column> cols = new ArrayList<>();
        reply.u8(COLMETADATA).u16(columns);
        for (int i = 1; i <= columns; i++) {
            Column c = Column.of(meta, i);
            cols.add(c);
            // Every column is flagged nullable, whereas SQL Server reports each column's real
            // nullability.
            reply.u16(0).u16(0x01);  // user type; flags: nullable
            c.typeInfo(reply);
            reply.bVarchar(meta.getColumnLabel(i));
        }
        int rows = 0;
        while (rs.next()) {
            reply.u8(ROW);
            for (int i = 0; i < columns; i++) cols.get(i).value(rs, i + 1, reply);
            rows++;
        }
        return rows;
    }

    /** How one H2 column goes over TDS. */
    private static final class Column {
        final int tdsType, length, precision, scale;

        Column(int tdsType, int length, int precision, int scale) {
            this.tdsType = tdsType;
            this.length = length;
            this.precision = precision;
            this.scale = scale;
        }

        static Column of(ResultSetMetaData meta, int i) throws SQLException {
            switch (meta.getColumnType(i)) {
                case Types.TINYINT: return new Column(0x26, 1, 0, 0);
                case Types.SMALLINT: return new Column(0x26, 2, 0, 0);
                case Types.INTEGER: return new Column(0x26, 4, 0, 0);
                case Types.BIGINT: return new Column(0x26, 8, 0, 0);
                case Types.BIT:
                case Types.BOOLEAN: return new Column(0x68, 1, 0, 0);
                case Types.REAL:
                case Types.FLOAT:
                // REAL goes out as an 8-byte float, whereas SQL Server sends its real type in 4
                // bytes.
                case Types.DOUBLE: return new Column(0x6D, 8, 0, 0);
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    int precision = Math.max(1, Math.min(38, meta.getPrecision(i)));
                    int length = precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17;
                    return new Column(0x6A, length, precision, Math.min(meta.getScale(i), precision));
                }
                case Types.DATE:
                case Types.TIMESTAMP: return new Column(0x6F, 8, 0, 0);
                default: {
                    // nvarchar up to 4000 characters: TDS 7.1 has no nvarchar(max)
                    long chars = meta.getPrecision(i);
                    return new Column(0xE7, (int) Math.min(8000, Math.max(2, chars * 2)), 0, 0);
                }
            }
        }

        void typeInfo(Tokens t) {
            t.u8(tdsType);
            if (tdsType == 0xE7) {
                t.u16(length).raw(COLLATION);
            } else {
                t.u8(length);
                if (tdsType == 0x6A) t.u8(precision).u8(scale);
            }
        }

        void value(ResultSet rs, int i, Tokens t) throws SQLException {
            switch (tdsType) {
                case 0x26: {
                    long v = rs.getLong(i);
                    if (rs.wasNull()) { t.u8(0); return; }
                    t.u8(length);
                    for (int b = 0; b < length; b++) t.u8((int) (v >> (8 * b)));
                    return;
                }
                case 0x68: {
                    boolean v = rs.getBoolean(i);
                    if (rs.wasNull()) t.u8(0); else t.u8(1).u8(v ? 1 : 0);
                    return;
                }
                case 0x6D: {
                    double v = rs.getDouble(i);
                    if (rs.wasNull()) { t.u8(0); return; }
                    long bits = Double.doubleToLongBits(v);
                    t.u8(8);
                    for (int b = 0; b < 8; b++) t.u8((int) (bits >> (8 * b)));
                    return;
                }
                case 0x6A: {
                    BigDecimal v = rs.getBigDecimal(i);
                    if (v == null) { t.u8(0); return; }
                    BigDecimal scaled = v.setScale(scale, java.math.RoundingMode.HALF_UP);
                    byte[] magnitude = scaled.unscaledValue().abs().toByteArray();  // big-endian
                    t.u8(length).u8(scaled.signum() < 0 ? 0 : 1);
                    for (int b = 0; b < length - 1; b++) {
                        int at = magnitude.length - 1 - b;
                        t.u8(at >= 0 ? magnitude[at] : 0);
                    }
                    return;
                }
                case 0x6F: {
                    Timestamp v = rs.getTimestamp(i);
                    if (v == null) { t.u8(0); return; }
                    LocalDateTime when = v.toLocalDateTime();
                    long days = ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), when.toLocalDate());
                    long ticks = Math.round(when.toLocalTime().toNanoOfDay() / 1e9 * 300);
                    t.u8(8).u32((int) days).u32((int) ticks);
                    return;
                }
                default: {
                    String v = rs.getString(i);
                    if (v == null) { t.u16(0xFFFF); return; }
                    if (v.length() > length / 2) v = v.substring(0, length / 2);
                    byte[] text = v.getBytes(StandardCharsets.UTF_16LE);
                    t.u16(text.length).raw(text);
                }
            }
        }
    }

    /** A growing run of little-endian TDS tokens. */
    private static final class Tokens {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Tokens u8(int v) { bytes.write(v); return this; }
        Tokens u16(int v) { return u8(v).u8(v >> 8); }
        Tokens u32(int v) { return u16(v).u16(v >> 16); }
        Tokens raw(byte[] b) { bytes.write(b, 0, b.length); return this; }
        Tokens raw(Tokens t) { return raw(t.bytes.toByteArray()); }
        int size() { return bytes.size(); }

        /** A text whose length in characters stands before it in one byte. */
        Tokens bVarchar(String s) { return u8(s.length()).raw(s.getBytes(StandardCharsets.UTF_16LE)); }

        Tokens error(int number, int state, int severity, String message) {
            Tokens e = new Tokens();
            e.u32(number).u8(state).u8(severity).u16(message.length()).raw(message.getBytes(StandardCharsets.UTF_16LE))
                    .bVarchar("JKPOS").bVarchar("").u16(1);
            return u8(ERROR).u16(e.size()).raw(e);
        }

        Tokens done(int status, int rows) {
            return u8(DONE).u16(status).u16(0xC1).u32(rows);
        }
    }
}
