// Stand-in for the host platform's DB access (kd.bos): each query runs in a new in-memory H2
// database that holds the DataStore's objects of every entity whose schema names a table.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public class DB {

    /**
     * The algoKey and route arguments are ignored in this stub, unlike the platform, where the
     * route selects which database the SQL runs against; here every query runs on a fresh
     * in-memory H2 database filled from the DataStore.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return query(sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    private static DataSet query(String sql, Object[] params) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String entityName : EntityMetadataCache.getEntityNames()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
                if (type.getAlias() != null) {
                    load(connection, type, entityName);
                }
            }
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                ResultSet resultSet = statement.executeQuery();
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        values.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows, expression -> query("SELECT * FROM (" + sql + ") T WHERE " + expression, params));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void load(Connection connection, MainEntityType type, String entityName) throws SQLException {
        Map<String, String> columns = type.getColumns();
        List<String> names = new ArrayList<>();
        type.getFields().values().forEach(field -> names.add(field.getAlias()));
        connection.createStatement().execute("CREATE TABLE " + type.getAlias() + " (" + String.join(",", columns.values()) + ")");
        String insert = "INSERT INTO " + type.getAlias() + " (" + String.join(",", names) + ") VALUES ("
                + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (DynamicObject dyn : DataStore.of(entityName).values()) {
                int i = 1;
                for (String property : columns.keySet()) {
                    Object value = dyn.get(property);
                    statement.setObject(i++, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                statement.executeUpdate();
            }
        }
    }
}
