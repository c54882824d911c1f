/*
 * Builds a TableDatasource from an SQL select of order 1's tourists and checks how rows are
 * reached: by alias and by column path, through a parent's sub-table, and through copies and
 * filtered views. The table is used after its connection closes, so create must already have read
 * the rows.
 */
package report.model;

import static org.junit.jupiter.api.Assertions.*;

import common.db.Conn;
import common.db.SqlSelect;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against the sample database that scripts/db.sh loads.
 */
class DatasourceTest {

	private static TableDatasource tourists() throws Exception {
		try (Conn conn = Conn.open()) {
			SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
			// The alias sits beside the joined column path; rows answer to both names.
			select.select("tourist.full_name").as("ФИО");
			select.select("tourist.person_type").as("Тип");
			select.condition("traveler_order", 1);
			select.orderBy("id");
			return TableDatasource.create(select);
		}
	}

	@Test
	void subTableRowsCarryTheSelectUnderPathAndAlias() throws Exception {
		BasicDatasource order = new BasicDatasource();
		order.setSub("Туристы", tourists());
		List<Object> names = new ArrayList<>();
		for (Datasource row : order.getDatasource("Туристы"))
			names.add(row.getValue("ФИО"));
		assertEquals(3, names.size());
		assertEquals("Сидоров Алексей Викторович", names.get(0));
		// The first row answers the column path with the same value as its alias.
		assertEquals(names.get(0), order.getDatasource("Туристы").iterator().next().getValue("tourist.full_name"));
	}

	@Test
	void copyKeepsTheOriginalAndFilterSharesRows() throws Exception {
		TableDatasource table = tourists();
		TableDatasource copy = table.copy();
		copy.setValue("ФИО", "Иной");
		// Changes to a copy never reach the original table.
		assertNotEquals("Иной", table.getValue("ФИО"));
		// Tourists of type 1 are some of the rows but not all of them.
		TableDatasource adults = table.filter(row -> Integer.valueOf(1).equals(row.getValue("Тип")));
		assertTrue(adults.getCount() > 0 && adults.getCount() < table.getCount());
		// A filter shares row objects with its table, so a value set through one filtered view
		// shows through another.
		adults.setValue("Отмечен", true);
		assertEquals(true, table.filter(row -> row.getValue("Отмечен") != null).getValue("Отмечен"));
	}
}
