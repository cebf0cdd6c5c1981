// Defines the three classes, makes a small table in the Derby data source "demo" and uses each job
// once. Run: mvn -q exec:java -Dexec.args=example/demo.js "-Ddb.demo.url=jdbc:derby:memory:demo;create=true"
defineClass("jp.co.eldeto.view_creator.ViewCreatorDbMetaData");
defineClass("jp.co.eldeto.view_creator.ViewCreatorDbCursorHandler");
defineClass("jp.co.eldeto.view_creator.ViewCreatorDb2CursorHandler");

var conn = java.sql.DriverManager.getConnection(java.lang.System.getProperty("db.demo.url"));
var stmt = conn.createStatement();
stmt.execute("CREATE TABLE ITEM (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20))");
stmt.execute("INSERT INTO ITEM VALUES (1, 'apple'), (2, 'pear')");
conn.close();

var meta = new ViewCreatorDbMetaData("demo");
print("tables: " + meta.getTableInfo());
print("columns: " + meta.getColumnInfo("item"));
print("primary key: " + meta.getPrimaryInfo("ITEM"));
print("unknown table: " + meta.getColumnInfo("nothing"));
meta.release();

var h = new ViewCreatorDbCursorHandler("demo", "SELECT ID, NAME FROM ITEM");
while (h.next()) {
    print("row " + h.getString("ID") + ": " + h.getString("NAME"));
    print("updateRow: " + h.updateRow("NAME", h.getString("NAME") + "!"));
}
h.release();

var h2 = new ViewCreatorDb2CursorHandler("demo", "SELECT ID, NAME FROM ITEM", "UPDATE ITEM SET NAME = ?");
while (h2.next()) {
    h2.setUpdateRowData(1, h2.getString("NAME") + "?");
    print("DB2 updateRow: " + h2.updateRow());
}
h2.release();

h = new ViewCreatorDbCursorHandler("demo", "SELECT ID, NAME FROM ITEM");
while (h.next()) {
    print("now " + h.getString("ID") + ": " + h.getString("NAME"));
}
h.release();

print("error: " + h.error);
h = new ViewCreatorDbCursorHandler("demo");
print("too few arguments: " + h.error + " " + h.errorMessage);
h = new ViewCreatorDbCursorHandler("nosuch", "SELECT ID FROM ITEM");
print("unknown data source: " + h.majorErrorCode + " " + h.errorMessage);
h = new ViewCreatorDbCursorHandler("demo", "SELECT NOPE FROM ITEM");
print("bad SQL: " + h.error + " " + h.majorErrorCode + " " + h.majorErrorMessage);
