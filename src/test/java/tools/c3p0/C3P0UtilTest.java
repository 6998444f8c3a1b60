/*
 * Runs C3P0Util against the database test_db configured in config.properties, using a c3p0_user
 * table dropped and recreated once before the tests. dependsOnMethods chains the three tests. The
 * statement test inserts and updates rows, the mapper test relies on those rows, and the last test
 * closes the pools. Running one test alone or in another order changes what each one sees.
 */
package tools.c3p0;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import tools.c3p0.database.DBConnectionManager;
import tools.c3p0.database.DatabaseAccessInterface;

public class C3P0UtilTest {
    private static final String DB = "test_db";

    public static class User {
        public int id;
        public String name;
        public int age;
    }

    @BeforeClass
    public void createTable() {
        C3P0Util.init("config.properties", DB);
        C3P0Util.executeUpdateStmt(DB, "DROP TABLE IF EXISTS c3p0_user");
        C3P0Util.executeUpdateStmt(DB, "CREATE TABLE c3p0_user (id INT PRIMARY KEY, name VARCHAR(32), age INT)");
    }

    @Test
    public void statementsAndPreparedStatementsRunOnThePool() throws Exception {
        // The two-row insert returns the update count 2.
        assertEquals(C3P0Util.executeUpdateStmt(DB, "INSERT INTO c3p0_user VALUES (1, 'ann', 30), (2, 'bob', 40)"), 2);
        ResultSet resultSet = C3P0Util.executeQueryStmt(DB, "SELECT name FROM c3p0_user ORDER BY id");
        assertTrue(resultSet.next());
        assertEquals(resultSet.getString("name"), "ann");
        // Given a column name, the query returns that column of the first row as a string. Given
        // several names, it returns a name-to-value map with string values; age 30 comes back as
        // "30".
        assertEquals(C3P0Util.executeQueryStmt(DB, "SELECT name FROM c3p0_user WHERE id = 2", "name"), "bob");
        Map<String, String> row = C3P0Util.executeQueryStmt(DB, "SELECT name, age FROM c3p0_user WHERE id = 1", "name", "age");
        assertEquals(row.get("age"), "30");

        // Each prepared statement is created once and reused, with its parameters passed
        // positionally on every call: 31 then 1 sets age 31 for id 1.
        PreparedStatement update = C3P0Util.createPreparedStmt(DB, "UPDATE c3p0_user SET age = ? WHERE id = ?");
        assertEquals(C3P0Util.executeUpdatePreparedStmt(DB, update, 31, 1), 1);
        PreparedStatement query = C3P0Util.createPreparedStmt(DB, "SELECT name, age FROM c3p0_user WHERE id = ?");
        ResultSet prepared = C3P0Util.executeQueryPreparedStmt(DB, query, 2);
        assertTrue(prepared.next());
        assertEquals(prepared.getInt("age"), 40);
        // With a column name before the parameters, the first row's value comes back as text: id 1
        // now has age "31".
        assertEquals(C3P0Util.executeQueryPreparedStmt(DB, query, "age", 1), "31");
        assertEquals(C3P0Util.executeQueryPreparedStmt(DB, query, new String[]{"name", "age"}, 2).get("name"), "bob");

        C3P0Util.executeQueryStmt(DB, "SELECT * FROM c3p0_user");
        // printResultSet takes only the database name, so it prints the result of the most recent
        // query run for that database.
        C3P0Util.printResultSet(DB);
        assertEquals(C3P0Util.executeQueryStmt(DB, "SELECT name FROM c3p0_user WHERE id = 404", "name"), "", "no row gives an empty value");

        // A successful query runs first, so the null below shows that a failed query does not hand
        // back the earlier result.
        C3P0Util.executeQueryStmt(DB, "SELECT name FROM c3p0_user WHERE id = 1");
        assertNull(C3P0Util.executeQueryStmt(DB, "SELECT missing FROM c3p0_user"), "a failed query gives no earlier result");
        C3P0Util.executeQueryPreparedStmt(DB, query, 1);
        PreparedStatement broken = C3P0Util.createPreparedStmt(DB, "SELECT missing FROM c3p0_user WHERE id = ?");
        assertNull(C3P0Util.executeQueryPreparedStmt(DB, broken, 1));
        // Through C3P0Util the failures above return null, but the accessor held in dbMap throws
        // SQLException directly.
        expectThrows(SQLException.class, () -> C3P0Util.dbMap.get(DB).executeUpdateStmt("UPDATE missing_table SET id = 1"));
    }

    @Test(dependsOnMethods = "statementsAndPreparedStatementsRunOnThePool")
    public void mapperXmlInsertsBeansAndSelectsByMap() throws Exception {
        C3P0Util.setXmlConfig("mapper/UserMapper.xml");
        User user = new User();
        user.id = 3;
        user.name = "cat";
        user.age = 50;
        C3P0Util.executeInsertByJavaBean(DB, "insertUser", user);
        // Ages over 35: bob (40) from the previous test and cat (50) inserted here, in that order.
        // Ann, now 31, is excluded.
        List<User> users = C3P0Util.executeSelectByMap(DB, "selectUsersOlderThan", Collections.<String, Object>singletonMap("age", 35), User.class);
        assertEquals(users.size(), 2);
        assertEquals(users.get(0).name, "bob");
        assertEquals(users.get(1).age, 50);
        // A select that matches no rows returns null, not an empty list.
        assertNull(C3P0Util.executeSelectByMap(DB, "selectNothing", Collections.<String, Object>emptyMap(), User.class));
    }

    @Test(dependsOnMethods = "mapperXmlInsertsBeansAndSelectsByMap")
    public void releaseClosesThePools() {
        C3P0Util.releaseOnePool(DB);
        assertFalse(DBConnectionManager.getPoolMap().containsKey(DB));
        // Calling init again for an existing name replaces the pool entry. The accessor taken
        // before that second init then fails, which shows init closes the pool it replaces.
        C3P0Util.init("config.properties", DB);
        assertTrue(DBConnectionManager.getPoolMap().containsKey(DB));
        DatabaseAccessInterface replaced = C3P0Util.dbMap.get(DB);
        C3P0Util.init("config.properties", DB);
        expectThrows(SQLException.class, () -> replaced.executeQueryStmt("SELECT 1"));
        C3P0Util.releaseAllPools();
        assertTrue(DBConnectionManager.getPoolMap().isEmpty());
    }
}
