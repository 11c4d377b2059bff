package pl.com.norveno.android.libs.forestinfo.sketches.models;

/**
 * Where and as whom the SILP service is reached: the address and port the user typed in the SILP
 * options, the account and the database.
 */
public class SilpConfiguration {
    private final String address;
    private final int port;
    private final String login;
    private final String pass;
    private final String dbName;

    public SilpConfiguration(String address, int port, String login, String pass, String dbName) {
        this.address = address;
        this.port = port;
        this.login = login;
        this.pass = pass;
        this.dbName = dbName;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public String getDbName() {
        return dbName;
    }
}
