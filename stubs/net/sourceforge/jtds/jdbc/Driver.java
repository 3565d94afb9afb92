// A stand-in for the jTDS SQL Server driver (net.sourceforge.jtds.jdbc.Driver), not the real library.
// It accepts jdbc:jtds:sqlserver://host:port;databaseName=X;user=U;password=P;... and hands the SQL
// on to the H2 TCP server at host:port (database mem:X, MSSQLServer mode) that stubserver.CloudServer
// runs. The T-SQL batch "INSERT ... SELECT @@identity" becomes the insert, and executeQuery then
// answers with the generated key. Everything else passes through to H2.
package net.sourceforge.jtds.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:jtds:sqlserver://";
    private static final Pattern INSERT_IDENTITY =
            Pattern.compile("(?is)\\s*(INSERT\\s.*?)\\s*;?\\s*SELECT\\s+@@identity\\s*;?\\s*");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String[] parts = url.substring(PREFIX.length()).split(";");
        String server = parts[0];
        if (server.indexOf(':') < 0) server += ":1433";
        Properties props = new Properties();
        String database = "";
        if (info != null) props.putAll(info);
        // Only databaseName, user and password are read from the URL; any other key=value part is
        // skipped. jTDS itself honours many more URL properties, such as instance and domain.
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) continue;
            String key = parts[i].substring(0, eq).trim().toLowerCase();
            String value = parts[i].substring(eq + 1);
            if (key.equals("databasename")) database = value;
            else if (key.equals("user") || key.equals("password")) props.setProperty(key, value);
        }
        final Connection h2 = org.h2.Driver.load().connect(
                "jdbc:h2:tcp://" + server + "/mem:" + database + ";MODE=MSSQLServer", props);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("prepareStatement") && args.length == 1) {
                            Matcher m = INSERT_IDENTITY.matcher((String) args[0]);
                            if (m.matches())
                                return insertReturningKey(h2.prepareStatement(m.group(1),
                                        Statement.RETURN_GENERATED_KEYS));
                        }
                        return pass(h2, method, args);
                    }
                });
    }

    /** executeQuery() runs the insert and answers with the generated key as column 1. */
    private static PreparedStatement insertReturningKey(final PreparedStatement insert) {
        return (PreparedStatement) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{PreparedStatement.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("executeQuery") && (args == null || args.length == 0)) {
                            insert.executeUpdate();
                            return insert.getGeneratedKeys();
                        }
                        return pass(insert, method, args);
                    }
                });
    }

    private static Object pass(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Always empty in this stub, while jTDS describes its connection properties here.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
