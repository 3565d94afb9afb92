// A stand-in for the app's cloud SQL Server, not the real server: an H2 TCP server holding the
// in-memory database DATABASE, made from cloud-schema.sql, reached through the stand-in jTDS driver
// (net.sourceforge.jtds.jdbc.Driver). Everyone connected to it shares the same groups.
package stubserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

public class CloudServer {
    public static final String DATABASE = "biblemecloud";
    public static final String USER = "bibleme";
    public static final String PASSWORD = "stand-in";

    /**
     * Starts the server on port (0 = any free port), creates the tables when they don't exist yet
     * and sets the system properties bibleme.cloud.server/db/user/password that point
     * databases.CloudSQLHelper at it. Returns the port.
     */
    public static int start(int port) throws Exception {
        int actual = org.h2.tools.Server.createTcpServer("-tcpPort", String.valueOf(port), "-tcpDaemon")
                .start().getPort();
        Properties login = new Properties();
        login.setProperty("user", USER);
        login.setProperty("password", PASSWORD);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while no one is connected.
        Connection connection = org.h2.Driver.load().connect(
                "jdbc:h2:mem:" + DATABASE + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", login);
        try {
            Statement statement = connection.createStatement();
            for (String sql : readSchema().split(";"))
                if (sql.trim().length() > 0) statement.execute(sql);
        } finally {
            connection.close();
        }
        System.setProperty("bibleme.cloud.server", "127.0.0.1:" + actual);
        System.setProperty("bibleme.cloud.db", DATABASE);
        System.setProperty("bibleme.cloud.user", USER);
        System.setProperty("bibleme.cloud.password", PASSWORD);
        return actual;
    }

    /** cloud-schema.sql from the class path, else from stubs/stubserver/ under the working directory. */
    private static String readSchema() throws Exception {
        InputStream in = CloudServer.class.getResourceAsStream("cloud-schema.sql");
        if (in == null) in = new FileInputStream("stubs/stubserver/cloud-schema.sql");
        StringBuilder sql = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                if (!line.trim().startsWith("--")) sql.append(line).append('\n');
        } finally {
            reader.close();
        }
        return sql.toString();
    }
}
