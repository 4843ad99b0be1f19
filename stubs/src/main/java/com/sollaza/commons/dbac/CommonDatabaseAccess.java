package com.sollaza.commons.dbac;

import com.sollaza.commons.context.ContextVariablesParser;
import com.sollaza.commons.dbac.annotation.Entity;
import com.sollaza.commons.exception.DbAccessException;
import org.h2.tools.RunScript;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's database access, over JDBC (H2 by default). Transactions nest per
 * thread: the first begin opens a connection with auto-commit off, the last end rolls back what was
 * not committed and closes it. The settings jdbc.url, jdbc.user and jdbc.password name the database;
 * jdbc.scripts lists the schema and data scripts run once, on the first connection.
 */
public class CommonDatabaseAccess {
	private static final CommonDatabaseAccess singleton = new CommonDatabaseAccess();

	private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();
	private boolean scriptsRun = false;

	private class Transaction implements IDbacTransaction {
		private final Connection conn;
		private int depth = 0;

		Transaction(Connection conn) {
			this.conn = conn;
		}

		public void commit() throws DbAccessException {
			try {
				conn.commit();
			} catch (SQLException e) {
				throw new DbAccessException(e.getMessage(), e);
			}
		}

		public void rollback() {
			try {
				conn.rollback();
			} catch (SQLException e) {
				// nothing more can be undone
			}
		}
	}

	public static CommonDatabaseAccess instance() {
		return singleton;
	}

	public static CommonDatabaseAccess db() {
		return singleton;
	}

	public static String getTableName(Class<?> cls) {
		Entity entity = cls.getAnnotation(Entity.class);
		return entity == null ? null : entity.tableName();
	}

	public IDbacTransaction beginTransaction() {
		Transaction tx = current.get();
		if (tx == null) {
			tx = new Transaction(connect());
			current.set(tx);
		}
		tx.depth++;
		return tx;
	}

	public void endTransaction() {
		Transaction tx = current.get();
		if (tx == null) {
			return;
		}
		tx.depth--;
		if (tx.depth == 0) {
			current.remove();
			tx.rollback();
			try {
				tx.conn.close();
			} catch (SQLException e) {
				// the connection is dropped anyway
			}
		}
	}

	public long newSeqId(String table) throws DbAccessException {
		Long id = getObject("select next value for " + table + "_seq", new Object[0], Long.class);
		return id.longValue();
	}

	public <T> T getObject(String sql, Object[] params, Class<T> cls) throws DbAccessException {
		List<T> rows = listObjects(sql, params, cls, 0, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Maps the rows from start on, at most limit of them; a limit of 0 maps all.
	 */
	public <T> List<T> listObjects(String sql, Object[] params, Class<T> cls, int start, int limit)
			throws DbAccessException {
		Transaction tx = (Transaction) beginTransaction();
		try (PreparedStatement ps = prepare(tx.conn, sql, params); ResultSet rs = ps.executeQuery()) {
			List<T> result = new ArrayList<T>();
			ResultSetMetaData md = rs.getMetaData();
			int row = 0;
			while (rs.next() && (limit <= 0 || result.size() < limit)) {
				if (row++ < start) {
					continue;
				}
				if (md.getColumnCount() == 1 && (Number.class.isAssignableFrom(cls) || cls == String.class)) {
					result.add(cls.cast(convert(rs.getObject(1), cls)));
				} else {
					result.add(mapRow(rs, md, cls));
				}
			}
			return result;
		} catch (SQLException e) {
			throw new DbAccessException(e.getMessage(), e);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Updates the row when its id is already stored, else inserts it.
	 */
	public void saveObject(DbAccessSupport obj) throws DbAccessException {
		String table = getTableName(obj.getClass());
		Map<String, Field> fields = fields(obj.getClass());
		List<Object> values = new ArrayList<Object>();
		try {
			for (Field f : fields.values()) {
				Object v = f.get(obj);
				values.add(v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		Long count = getObject("select count(*) from " + table + " where id=?", new Object[] { obj.getId() },
				Long.class);
		StringBuilder sql = new StringBuilder();
		if (count.longValue() > 0) {
			sql.append("update ").append(table).append(" set ");
			sql.append(String.join("=?, ", fields.keySet())).append("=? where id=?");
			values.add(obj.getId());
		} else {
			sql.append("insert into ").append(table).append(" (").append(String.join(", ", fields.keySet()));
			sql.append(") values (").append("?, ".repeat(fields.size() - 1)).append("?)");
		}
		executeUpdate(sql.toString(), values.toArray());
	}

	/**
	 * Runs an insert, update or delete statement and gives the count of rows it changed.
	 */
	public int executeUpdate(String sql, Object[] params) throws DbAccessException {
		Transaction tx = (Transaction) beginTransaction();
		try (PreparedStatement ps = prepare(tx.conn, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new DbAccessException(e.getMessage(), e);
		} finally {
			endTransaction();
		}
	}

	private synchronized Connection connect() {
		ContextVariablesParser settings = ContextVariablesParser.instance();
		try {
			Connection conn = DriverManager.getConnection(settings.get("jdbc.url"), settings.get("jdbc.user"),
					settings.get("jdbc.password"));
			if (!scriptsRun) {
				scriptsRun = true;
				String scripts = settings.get("jdbc.scripts");
				for (String name : scripts == null ? new String[0] : scripts.split(",")) {
					try (Reader reader = new InputStreamReader(open(name.trim()), StandardCharsets.UTF_8)) {
						RunScript.execute(conn, reader);
					}
				}
				conn.commit();
			}
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("database unavailable: " + e.getMessage(), e);
		}
	}

	/**
	 * A resource on the class path, or else a file.
	 */
	private static InputStream open(String name) throws IOException {
		InputStream in = CommonDatabaseAccess.class.getClassLoader().getResourceAsStream(name);
		return in != null ? in : new FileInputStream(name);
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * Stored fields by lower-case name over the class hierarchy; a subclass field shadows its
	 * superclass's.
	 */
	private static Map<String, Field> fields(Class<?> cls) {
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				String name = f.getName().toLowerCase(Locale.ROOT);
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
						&& !fields.containsKey(name)) {
					f.setAccessible(true);
					fields.put(name, f);
				}
			}
		}
		return fields;
	}

	private static <T> T mapRow(ResultSet rs, ResultSetMetaData md, Class<T> cls) throws SQLException {
		Map<String, Field> fields = fields(cls);
		try {
			Constructor<T> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			T obj = ctor.newInstance();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Field f = fields.get(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
				Object v = rs.getObject(i);
				if (f != null && v != null) {
					f.set(obj, convert(v, f.getType()));
				}
			}
			return obj;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot map a row to " + cls.getName(), e);
		}
	}

	private static Object convert(Object v, Class<?> type) {
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == long.class || type == Long.class) {
				return n.longValue();
			}
			if (type == int.class || type == Integer.class) {
				return n.intValue();
			}
		}
		if (v instanceof Date && type == Date.class) {
			return new Date(((Date) v).getTime());
		}
		if (type == String.class) {
			return v.toString();
		}
		return v;
	}
}
