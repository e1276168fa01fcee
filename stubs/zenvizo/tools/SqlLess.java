// Stand-in for the maker's tools (zenvizo.tools): a small JDBC command runner. Options:
// -driver <class> (default org.hsqldb.jdbcDriver) -url <jdbc url> -user <name> -password <secret>.
// Commands: "read <file>" runs the file's statements (each ends with ';' at the end of a line;
// lines starting with "--" are comments); anything else runs as one SQL statement.
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlLess {
	private String driver = "org.hsqldb.jdbcDriver";
	private String url;
	private String user = "";
	private String password = "";
	private boolean quiet;
	private Connection connection;

	public void getOpts(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (i == args.length - 1)
				throw new IllegalArgumentException("no value for " + args[i] + "; options: -driver -url -user -password");
			String value = args[++i];
			if ("-driver".equals(args[i - 1]))
				driver = value;
			else if ("-url".equals(args[i - 1]))
				url = value;
			else if ("-user".equals(args[i - 1]))
				user = value;
			else if ("-password".equals(args[i - 1]))
				password = value;
			else
				throw new IllegalArgumentException("unknown option " + args[i - 1] + "; options: -driver -url -user -password");
		}
	}

	public void connect() throws ClassNotFoundException, SQLException {
		if (url == null)
			throw new IllegalArgumentException("no -url given");
		Class.forName(driver);
		connection = DriverManager.getConnection(url, user, password);
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public void executeSql(String command) throws IOException, SQLException {
		if (!command.startsWith("read ")) {
			execute(command);
			return;
		}
		BufferedReader in = new BufferedReader(new FileReader(command.substring(5).trim()));
		try {
			StringBuilder sql = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				String t = line.trim();
				if (t.startsWith("--") || (t.length() == 0 && sql.length() == 0))
					continue;
				if (t.endsWith(";")) {
					execute(sql.append(t, 0, t.length() - 1).toString());
					sql.setLength(0);
				} else
					sql.append(line).append('\n');
			}
			if (sql.toString().trim().length() > 0)
				execute(sql.toString());
		} finally {
			in.close();
		}
	}

	private void execute(String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.execute(sql);
			if (!quiet)
				System.out.println(sql + " : " + stmt.getUpdateCount());
		} finally {
			stmt.close();
		}
	}
}
