/*
 * Rows of datasources. Reading or setting a value goes to the last row, so a table being filled
 * row by row can be written like a single row.
 */
package report.model;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TableDatasource implements Datasource {

	private final List<Datasource> rows;

	public TableDatasource() {
		this(new ArrayList<>());
	}

	public TableDatasource(List<Datasource> rows) {
		this.rows = new ArrayList<>(rows);
	}

	/**
	 * One row per row of the select.
	 */
	public static TableDatasource create(SqlSelect select) throws SQLException {
		TableDatasource table = new TableDatasource();
		while (select.next())
			table.addRow(RowDatasource.create(select));
		return table;
	}

	public BasicDatasource addRow() {
		BasicDatasource row = new BasicDatasource();
		rows.add(row);
		return row;
	}

	public void addRow(Datasource row) {
		rows.add(row);
	}

	public int getCount() {
		return rows.size();
	}

	/**
	 * The rows that pass, the same row objects.
	 */
	public TableDatasource filter(Predicate<Datasource> predicate) {
		return new TableDatasource(rows.stream().filter(predicate).collect(Collectors.toList()));
	}

	/**
	 * Copies each BasicDatasource row, so values set on the copy leave this table as it is.
	 */
	public TableDatasource copy() {
		return new TableDatasource(rows.stream()
				.map(row -> row instanceof BasicDatasource ? ((BasicDatasource) row).copy() : row)
				.collect(Collectors.toList()));
	}

	public void setValue(String key, Object value) {
		((BasicDatasource) rows.get(rows.size() - 1)).setValue(key, value);
	}

	@Override
	public Object getValue(String key) {
		return rows.isEmpty() ? null : rows.get(rows.size() - 1).getValue(key);
	}

	@Override
	public Datasource getDatasource(String name) {
		return null;
	}

	@Override
	public boolean hasSub(String name) {
		return false;
	}

	@Override
	public Iterable<Datasource> subs() {
		return Collections.emptyList();
	}

	@Override
	public Iterator<Datasource> iterator() {
		return rows.iterator();
	}
}
