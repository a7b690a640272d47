// Stand-in for the host platform's database route (kd.bos): one database here.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
