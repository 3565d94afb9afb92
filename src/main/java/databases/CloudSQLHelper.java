/*
 * Reads and writes parent records and their child cloud objects on a remote SQL Server database,
 * through JDBC and the jTDS driver. Each public method follows one pattern: check the network,
 * open a fresh connection with startConnection, run its prepared statements, close the connection,
 * and turn any exception into a failure value (null, false or -1). The connection and the
 * statement live in the connect and preparedStatement fields, so each call replaces whatever the
 * previous call left there. Credentials come from system properties when bibleme.cloud.server is
 * set, and otherwise from the index-built values.
 */
package databases;

import android.content.Context;
import android.os.StrictMode;

import customclasses.MiscMethods;

import dataobjects.CloudObject;
import dataobjects.CloudParent;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CloudSQLHelper {
    private final String dbName;
    private final String dbUsername;
    private final String dbPassword;

    //required equipment
    private Connection connect = null;
    private PreparedStatement preparedStatement = null;
    /**
     * Used only for the network check made before each remote call.
     */
    private Context mContext;

    //Hidden variables
    private static final String IP_ADDRESS = "";
    private static final String REGEX = ",";
    private static final String SOURCE = "";

    public CloudSQLHelper(Context context) {
        mContext = context;
        // Only the server property decides the source. If it is set, all three values come from
        // their own properties, which are null when unset. If it is not set, all three come from
        // the index-built getters.
        dbName = System.getProperty("bibleme.cloud.server") == null ? getTable() : System.getProperty("bibleme.cloud.db");
        dbUsername = System.getProperty("bibleme.cloud.server") == null ? getName() : System.getProperty("bibleme.cloud.user");
        dbPassword = System.getProperty("bibleme.cloud.server") == null ? getKey() : System.getProperty("bibleme.cloud.password");
    }

    //Hidden methods: build each value from character indices into SOURCE
    private static String getTable() {
        // Each comma-separated entry is parsed as an int and used as an index into SOURCE. The
        // characters are appended in list order, so a seven-entry list yields a seven-character
        // string.
        String[] init = "9,64,27,0,28,4,28".split(REGEX);
        StringBuilder builder = new StringBuilder();
        for (String tab : init) {
            int x = Integer.parseInt(tab);
            builder.append(SOURCE.charAt(x));
        }
        return builder.toString();
    }

    private static String getName() {
        // The first seven indices repeat those in getTable, so this result begins with the same
        // seven characters.
        String[] init = "9,64,27,0,28,4,28,10,0,34,60,20".split(REGEX);
        StringBuilder builder = new StringBuilder();
        for (String tab : init) {
            int x = Integer.parseInt(tab);
            builder.append(SOURCE.charAt(x));
        }
        return builder.toString();
    }

    private static String getKey() {
        String[] init = "36,52,48,49,31,50,24,43,9,53".split(REGEX);
        StringBuilder builder = new StringBuilder();
        for (String tab : init) {
            int x = Integer.parseInt(tab);
            builder.append(SOURCE.charAt(x));
        }
        return builder.toString();
    }

    /**
     * Returns null on any failure, from loading the driver to logging in, so callers must treat
     * null as not connected.
     */
    private Connection createConnection(String user, String pass, String database, String server) {
        Connection connection = null;
        // Replaces the calling thread's StrictMode policy with one that permits everything, so
        // network I/O on that thread is not flagged. The change stays in place after this method
        // returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String conUrl;
        try {
            // Loads the jTDS driver class, which registers it with DriverManager before the URL is
            // resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conUrl = "jdbc:jtds:sqlserver://"+server+";"
                    +"databaseName="+database+";"
                    +"user="+user+";"
                    +"password="+pass+";"
                    +"loginTimeout=10"; //10 second login timeout
            connection = DriverManager.getConnection(conUrl);
        } catch (Exception e) {
            return null;
        }
        return connection;
    }

    /**
     * Leaves connect unchanged when the network is down, and sets it to null when createConnection
     * fails. The server falls back to IP_ADDRESS when the property is unset.
     */
    private void startConnection() {
        if (MiscMethods.isNetworkAvailable(mContext)) {
            connect = createConnection(dbUsername, dbPassword, dbName, System.getProperty("bibleme.cloud.server", IP_ADDRESS));
        }
    }

    // Closes the connection after a failure. A connection that never opened is null.
    private void closeConnection() {
        try {
            if (connect != null) connect.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Builds five lowercase letters: nextInt(26) gives 0 to 25, and adding 97 maps that to 'a'
     * through 'z', so 2 becomes 99, which is 'c'. That gives 26^5 = 11,881,376 possible ids.
     */
    private String genRandom() {
        SecureRandom random = new SecureRandom();
        String output = "";
        while (output.length()<5) {
            int randVal = random.nextInt(26);
            int ascii = randVal + 97;
            output += ((char)ascii);
        }
        return output;
    }

    public String generateShareId() {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return null;
        }
        String random;
        startConnection();
        try {
            // If startConnection left connect null, this call throws NullPointerException, and the
            // catch returns the failure value.
            connect.createStatement();
            boolean clear = false;
            int x;
            int i = 0;
            // Draws up to five candidates and stops at the first whose SHAREID count is 0. For
            // example, if the first two are taken and the third is free, i ends at 3 and the third
            // is returned. Five collisions in a row give null.
            do {
                random = genRandom();
                String query = "SELECT COUNT(*) FROM CPARENT_TABLE WHERE SHAREID=?";
                preparedStatement = connect.prepareStatement(query);
                preparedStatement.setString(1,random);
                ResultSet set = preparedStatement.executeQuery();
                if (set.next()) {
                    x = set.getInt(1);
                    if (x==0) {
                        clear = true;
                    }
                }
                i++;
            } while (!clear&&i<5);
            connect.close();
            if (clear) {
                return random;
            } else {
                return null;
            }
        } catch (Exception e) {
            closeConnection();
            return null;
        }
    }

    //returns edit time of the parent, -1 on failure, -2 if not found
    public long getEditTimeParent(long id) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return -1;
        }
        startConnection();
        try {
            connect.createStatement();
            String query = "SELECT TOP 1 EDITTIME FROM CPARENT_TABLE WHERE CLOUD_ID=?";
            preparedStatement = connect.prepareStatement(query);
            preparedStatement.setLong(1,id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // TOP 1 reads only the first match if several parents share the id. No row gives -2,
            // which callers can tell apart from -1 for a failed call.
            if (resultSet.next()) {
                long edit = resultSet.getLong("EDITTIME");
                connect.close();
                return edit;
            } else {
                connect.close();
                return -2;
            }
        } catch (Exception e) {
            closeConnection();
            return -1;
        }
    }

    /**
     * Returns true once the UPDATE runs, even when no row has that CLOUD_ID, because the
     * affected-row count is not checked.
     */
    public boolean updateParentEditTime(long cloudId, long editTime) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return false;
        }
        startConnection();
        try {
            connect.createStatement();
            String sql = "UPDATE CPARENT_TABLE SET EDITTIME=?  WHERE CLOUD_ID=?";
            preparedStatement = connect.prepareStatement(sql);
            preparedStatement.setLong(1,editTime);
            preparedStatement.setLong(2,cloudId);
            preparedStatement.executeUpdate();
            connect.close();
            return true;
        } catch (Exception e) {
            closeConnection();
            return false;
        }
    }

    /**
     * Returns an empty list when the parent has no children, and null when offline or on any
     * error, so null and empty mean different things.
     */
    public List<CloudObject> getCloudObjects(long id) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return null;
        }
        startConnection();
        try {
            connect.createStatement();
            String query = "SELECT * FROM CLOUD_TABLE WHERE PARENT_ID=?";
            preparedStatement = connect.prepareStatement(query);
            preparedStatement.setLong(1,id);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<CloudObject> cloudList = new ArrayList<>();
            while (resultSet.next()) {
                CloudObject object = new CloudObject();
                object.setCloudId(resultSet.getLong("CLOUD_ID"));
                object.setParentId(resultSet.getLong("PARENT_ID"));
                object.setReference(resultSet.getString("REFERENCE"));
                object.setBody(resultSet.getString("BODY"));
                object.setCreator(resultSet.getString("CREATOR"));
                object.setAddtime(resultSet.getLong("ADDTIME"));
                object.setBook(resultSet.getInt("BOOK"));
                object.setComment(resultSet.getString("COMMENT"));
                cloudList.add(object);
            }
            connect.close();
            return cloudList;
        } catch (Exception e) {
            closeConnection();
            return null;
        }
    }

    /**
     * Deletes by cloud id alone. As with the updates, a missing row still gives true.
     */
    public boolean deleteCloudObject(CloudObject object) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return false;
        }
        startConnection();
        try {
            connect.createStatement();
            String sql = "DELETE FROM CLOUD_TABLE WHERE CLOUD_ID=?";
            preparedStatement = connect.prepareStatement(sql);
            preparedStatement.setLong(1,object.getCloudId());
            preparedStatement.executeUpdate();
            connect.close();
            return true;
        } catch (Exception e) {
            closeConnection();
            return false;
        }
    }

    //returns id of uploaded object
    public int insertCloudObject(CloudObject object) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return -1;
        }
        startConnection();
        try {
            connect.createStatement();
            // The batch ends with SELECT @@identity, and executeQuery reads the identity it
            // returns as the new id. If no row comes back, the method returns -1.
            String sql = "INSERT INTO CLOUD_TABLE (PARENT_ID, REFERENCE, BODY, CREATOR, ADDTIME, BOOK, COMMENT) " +
                    "values (?,?,?,?,?,?,?) SELECT @@identity";
            preparedStatement = connect.prepareStatement(sql);
            preparedStatement.setLong(1,object.getParentId());
            preparedStatement.setString(2,object.getReference());
            preparedStatement.setString(3,object.getBody());
            preparedStatement.setString(4,object.getCreator());
            preparedStatement.setLong(5,object.getAddtime());
            preparedStatement.setInt(6,object.getBook());
            preparedStatement.setString(7,object.getComment());
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                int id = resultSet.getInt(1);
                connect.close();
                return id;
            }
            connect.close();
            return -1;
        } catch (Exception e) {
            closeConnection();
            return -1;
        }
    }

    /**
     * Rewrites only REFERENCE, BODY, BOOK and COMMENT. PARENT_ID, CREATOR and ADDTIME keep their
     * stored values.
     */
    public boolean updateCloudObject(CloudObject object) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return false;
        }
        startConnection();
        try {
            connect.createStatement();
            String query = "UPDATE CLOUD_TABLE SET REFERENCE=?, BODY=?, BOOK=?, COMMENT=? WHERE CLOUD_ID=?";
            preparedStatement = connect.prepareStatement(query);
            preparedStatement.setString(1,object.getReference());
            preparedStatement.setString(2,object.getBody());
            preparedStatement.setInt(3,object.getBook());
            preparedStatement.setString(4,object.getComment());
            preparedStatement.setLong(5,object.getCloudId());
            preparedStatement.executeUpdate();
            connect.close();
            return true;
        } catch (Exception e) {
            closeConnection();
            return false;
        }
    }

    /**
     * Has three outcomes: a filled parent on a match, a parent whose cloud id is -1 when no row
     * has this share id, and null when offline or on any error.
     */
    public CloudParent getCloudParent(String shareId) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return null;
        }
        startConnection();
        try {
            connect.createStatement();
            String query = "SELECT TOP 1 * FROM CPARENT_TABLE WHERE SHAREID=?";
            preparedStatement = connect.prepareStatement(query);
            preparedStatement.setString(1,shareId);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                CloudParent parent = new CloudParent();
                parent.setCloudId(resultSet.getLong("CLOUD_ID"));
                parent.setCreator(resultSet.getString("CREATOR"));
                parent.setCreateTime(resultSet.getLong("CREATETIME"));
                parent.setEditTime(resultSet.getLong("EDITTIME"));
                // Takes the share id from the argument rather than the row, since the query
                // matched on it.
                parent.setShareId(shareId);
                connect.close();
                return parent;
            }
            connect.close();
            CloudParent parent = new CloudParent();
            parent.setCloudId(-1);
            return parent;
        } catch (Exception e) {
            closeConnection();
            return null;
        }
    }

    //returns id of uploaded parent
    public int insertCloudParent(CloudParent parent) {
        if (!MiscMethods.isNetworkAvailable(mContext)) {
            return -1;
        }
        startConnection();
        try {
            connect.createStatement();
            // Uses the same INSERT plus SELECT @@identity batch as insertCloudObject, and returns
            // -1 when no identity row comes back.
            String sql = "INSERT INTO CPARENT_TABLE (CREATOR, CREATETIME, EDITTIME, SHAREID) " +
                    "values (?,?,?,?) SELECT @@identity";
            preparedStatement = connect.prepareStatement(sql);
            preparedStatement.setString(1,parent.getCreator());
            preparedStatement.setLong(2,parent.getCreateTime());
            preparedStatement.setLong(3,parent.getEditTime());
            preparedStatement.setString(4,parent.getShareId());
            ResultSet result = preparedStatement.executeQuery();
            if (result.next()) {
                int id = result.getInt(1);
                connect.close();
                return id;
            }
            connect.close();
            return -1;
        } catch (Exception e) {
            closeConnection();
            return -1;
        }
    }
}
