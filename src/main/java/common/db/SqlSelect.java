/*
 * Builds and runs one SELECT on a table. Columns and conditions name dotted paths: a segment that
 * is a foreign-key column LEFT JOINs the table it references, any other segment LEFT JOINs the
 * table or view of that name keyed by the same id, and the last segment is the column. Values are
 * always bound as parameters. The query runs on the first next() or getter; a getter called before
 * next() reads the first row. Getters take a path or an alias and give "", 0, false or null for
 * NULL.
 */
package common.db;

import common.base.HasId;
import common.base.Money;
import common.base.util.Option;
import common.date.Date;
import common.date.OptDate;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import schema.SchemaUtils;

public class SqlSelect {

	/**
	 * A selected column; as adds a name it can also be read by.
	 */
	public class Column {
		private final String path;
		private final Aggregate aggregate;
		private final List<String> aliases = new ArrayList<>();

		private Column(String path, Aggregate aggregate) {
			this.path = path;
			this.aggregate = aggregate;
		}

		public Column as(String alias) {
			aliases.add(alias);
			// The alias maps to the column's one-based position; a later alias or path of the same
			// name is overwritten.
			names.put(alias, columns.indexOf(this) + 1);
			return this;
		}
	}

	private static class Condition {
		final String path;
		final String operator;
		final List<Object> values;

		Condition(String path, String operator, List<Object> values) {
			this.path = path;
			this.operator = operator;
			this.values = values;
		}
	}

	private final String table;
	private final Conn conn;
	private final List<Column> columns = new ArrayList<>();
	/**
	 * Path or alias to one-based JDBC column index.
	 */
	private final Map<String, Integer> names = new HashMap<>();
	private final List<Condition> conditions = new ArrayList<>();
	private final List<String> order = new ArrayList<>();
	/**
	 * Keyed by the previous alias and the segment, such as "t0.curr", so paths sharing a prefix
	 * reuse one join.
	 */
	private final Map<String, String> joinAliases = new HashMap<>();
	/**
	 * Filled by resolve while the query is built, so it is complete only after every column,
	 * condition and order path is resolved.
	 */
	private final StringBuilder joins = new StringBuilder();
	private PreparedStatement statement;
	private ResultSet rs;
	/**
	 * Whether next() has run; getters call it once when it has not.
	 */
	private boolean positioned;
	private boolean onRow;

	public SqlSelect(String table, Conn conn) {
		this.table = table;
		this.conn = conn;
	}

	public Column select(String path) {
		return select(null, path);
	}

	public Column select(Aggregate aggregate, String path) {
		Column column = new Column(path, aggregate);
		columns.add(column);
		// A path selected twice is read by its first column: select("id") then select(COUNT, "id")
		// leaves getInt("id") on column 1.
		names.putIfAbsent(path, columns.size());
		return column;
	}

	/**
	 * An HasId[] value gives IN over their ids, any other HasId its id.
	 */
	public void condition(String path, Object value) {
		// Each element of an HasId[] gets its own placeholder and is bound by its id; any other
		// value, arrays included, is bound as one value with "=".
		if (value instanceof HasId[])
			conditions.add(new Condition(path, "IN", new ArrayList<>(Arrays.asList((Object[]) value))));
		else
			conditions.add(new Condition(path, "=", Collections.singletonList(value)));
	}

	/**
	 * Inclusive range; an undefined bound leaves that side open.
	 */
	public void condition(String path, Option<Date> from, Option<Date> until) {
		// An undefined bound adds no condition, so two undefined bounds leave the path unfiltered.
		if (from.defined())
			conditions.add(new Condition(path, ">=", Collections.singletonList(from.value())));
		if (until.defined())
			conditions.add(new Condition(path, "<=", Collections.singletonList(until.value())));
	}

	/**
	 * Keeps rows whose value differs, NULL included.
	 */
	public void not(String path, Object value) {
		// Unlike <>, NULL counts as a value: a NULL row is kept against 5, and not(path, null)
		// keeps the non-NULL rows.
		conditions.add(new Condition(path, "IS DISTINCT FROM", Collections.singletonList(value)));
	}

	public void orderBy(String path) {
		order.add(path);
	}

	public void orderByDesc(String path) {
		order.add(path + " DESC");
	}

	public boolean next() throws SQLException {
		// Set first, so a getter after this call reads the current row instead of advancing.
		positioned = true;
		onRow = resultSet().next();
		// Reading past the last row releases the statement and its result set.
		if (!onRow)
			close();
		return onRow;
	}

	public void close() throws SQLException {
		if (statement != null)
			statement.close();
	}

	private ResultSet resultSet() throws SQLException {
		if (rs == null) {
			List<String> selected = new ArrayList<>();
			for (Column column : columns) {
				// Resolving here builds the joins in the order columns, conditions, order paths,
				// which fixes the t1, t2 numbering.
				String expression = resolve(column.path);
				// The enum name wraps the expression, as COUNT(t0."id").
				selected.add(column.aggregate == null ? expression : column.aggregate + "(" + expression + ")");
			}
			List<String> where = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			for (Condition condition : conditions) {
				String expression = resolve(condition.path) + " " + condition.operator + " ";
				where.add(expression + ("IN".equals(condition.operator)
						? "(" + String.join(", ", Collections.nCopies(condition.values.size(), "?")) + ")" : "?"));
				// Parameters are appended in placeholder order, so index i + 1 below matches the
				// i-th "?".
				params.addAll(condition.values);
			}
			List<String> orderBy = new ArrayList<>();
			for (String path : order) {
				// orderByDesc appended " DESC", so the first part is the path and the second the
				// direction.
				String[] parts = path.split(" ");
				orderBy.add(resolve(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
			}
			// For traveler_order_costs with "curr.name" and condition "traveler_order": SELECT
			// t1."name" FROM "traveler_order_costs" t0 LEFT JOIN the referenced table t1 ON t1.id
			// = t0."curr" WHERE t0."traveler_order" = ?.
			String sql = "SELECT " + String.join(", ", selected) + " FROM " + quote(table) + " t0" + joins
					+ (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
					+ (orderBy.isEmpty() ? "" : " ORDER BY " + String.join(", ", orderBy));
			statement = conn.prepare(sql);
			for (int i = 0; i < params.size(); i++)
				statement.setObject(i + 1, parameter(params.get(i)));
			rs = statement.executeQuery();
		}
		return rs;
	}

	private String resolve(String path) throws SQLException {
		String[] segments = path.split("\\.");
		String alias = "t0";
		String currentTable = table;
		for (int i = 0; i < segments.length - 1; i++) {
			// A foreign-key column gives the table it references; null makes the segment itself
			// the joined table, matched on the same id.
			String referenced = SchemaUtils.referencedTable(conn, currentTable, segments[i]);
			String joined = referenced != null ? referenced : segments[i];
			String key = alias + "." + segments[i];
			String next = joinAliases.get(key);
			if (next == null) {
				// Numbering by map size gives t1, t2 and so on in first-seen order, never clashing
				// with t0.
				next = "t" + (joinAliases.size() + 1);
				joinAliases.put(key, next);
				// LEFT JOIN keeps rows with no match, whose joined columns read as NULL and so as
				// the getters' defaults.
				joins.append(" LEFT JOIN ").append(quote(joined)).append(' ').append(next).append(" ON ")
						.append(next).append(".id = ").append(alias).append('.')
						.append(quote(referenced != null ? segments[i] : "id"));
			}
			alias = next;
			currentTable = joined;
		}
		// A path without dots is a column of t0 itself.
		return alias + "." + quote(segments[segments.length - 1]);
	}

	private static String quote(String identifier) {
		// Quoting lets reserved words such as date serve as names and keeps their case.
		return '"' + identifier + '"';
	}

	private static Object parameter(Object value) {
		// HasId values bind by id and common Dates as java.sql.Date; other values go to setObject
		// unchanged.
		if (value instanceof HasId)
			return ((HasId) value).getId();
		if (value instanceof Date)
			return java.sql.Date.valueOf(((Date) value).date);
		return value;
	}

	private int index(String name) throws SQLException {
		Integer index = names.get(name);
		if (index == null)
			throw new SQLException("Column not selected: " + name);
		return index;
	}

	public Object getObject(String name) throws SQLException {
		// The name is checked before the query runs, so a column never selected throws without
		// touching the database.
		int index = index(name);
		if (!positioned)
			next();
		// Past the last row or on an empty result this is null, which each getter turns into its
		// default.
		return onRow ? rs.getObject(index) : null;
	}

	public String getString(String name) throws SQLException {
		Object value = getObject(name);
		return value == null ? "" : value.toString();
	}

	public int getInt(String name) throws SQLException {
		Object value = getObject(name);
		// NULL and non-numbers give 0; wider numbers are cut by intValue.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * Only a Boolean TRUE is true; NULL is false.
	 */
	public boolean getBoolean(String name) throws SQLException {
		return Boolean.TRUE.equals(getObject(name));
	}

	public BigDecimal getBigDecimal(String name) throws SQLException {
		Object value = getObject(name);
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		// Other numbers go through toString, so a Double 0.1 gives 0.1 rather than its binary
		// expansion.
		return value instanceof Number ? new BigDecimal(value.toString()) : null;
	}

	public BigDecimal getCurrency(String name) throws SQLException {
		return getBigDecimal(name);
	}

	public Money getMoney(String name) throws SQLException {
		return Money.valueOf(getBigDecimal(name));
	}

	public java.util.Date getJavaDate(String name) throws SQLException {
		Object value = getObject(name);
		// The copy is a plain java.util.Date of the same instant, so driver subclasses such as
		// Timestamp never reach the caller.
		return value instanceof java.util.Date ? new java.util.Date(((java.util.Date) value).getTime()) : null;
	}

	public Date getDate(String name) throws SQLException {
		Object value = getObject(name);
		return value instanceof java.util.Date ? Date.of((java.util.Date) value) : null;
	}

	public OptDate getOptDate(String name) throws SQLException {
		// A NULL column gives an OptDate that is undefined, since Option tests its value for null.
		return OptDate.of(getDate(name));
	}

	public OptDate getOptionalDate(String name) throws SQLException {
		return getOptDate(name);
	}

	public OptDate getIntLocalDate(String name) throws SQLException {
		return getOptDate(name);
	}

	public Optional<LocalDate> getLocalDate(String name) throws SQLException {
		return Optional.ofNullable(getDate(name)).map(date -> date.date);
	}

	/**
	 * Runs the query and lists the column over all rows.
	 */
	public List<String> getStrings(String name) throws SQLException {
		List<String> result = new ArrayList<>();
		// Rows are read from the current position: once next() or a getter has read row one, this
		// starts at row two.
		while (next())
			result.add(getString(name));
		return result;
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * One-based, like JDBC.
	 */
	public String getPath(int index) {
		return columns.get(index - 1).path;
	}

	/**
	 * The first alias of the column, or the path when it has none.
	 */
	public String getAlias(String path) {
		List<String> aliases = getAliases(path);
		// The first alias added by as wins.
		return aliases.isEmpty() ? path : aliases.get(0);
	}

	public List<String> getAliases(String path) {
		return columns.get(names.get(path) - 1).aliases;
	}

	public List<String> getColumns() {
		List<String> paths = new ArrayList<>();
		for (Column column : columns)
			paths.add(column.path);
		return paths;
	}
}
