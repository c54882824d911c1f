/*
 * Exercises SqlSelect on the sample database through one Conn that is opened before all tests and
 * closed after them. The tests cover foreign-key paths that join through several tables, two
 * aliases on one column, a join from a table keyed by the same id, an IN condition on HasId values
 * alongside a NOT condition, and getters called before next(), where null columns give defaults.
 * They also cover a COUNT aggregate. Each test closes its own select.
 */
package common.db;

import static org.junit.jupiter.api.Assertions.*;

import common.base.HasId;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the sample database that scripts/db.sh loads.
 */
class SqlSelectTest {
	private static Conn conn;

	@BeforeAll
	static void open() throws Exception {
		conn = Conn.open();
	}

	@AfterAll
	static void close() throws Exception {
		conn.close();
	}

	@Test
	void foreignKeyPathAndTwoAliasesOnOneColumn() throws Exception {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("number");
		// Chained as() calls put two aliases on one column, and both read the same value.
		select.select("manager.office.address").as("Адрес").as("АдресОфиса");
		select.condition("id", 1);
		assertTrue(select.next());
		assertEquals("2026-001", select.getString("number"));
		assertEquals("Москва, ул. Тверская, д. 1, офис 5", select.getString("Адрес"));
		assertEquals(select.getString("Адрес"), select.getString("АдресОфиса"));
		assertEquals(List.of("Адрес", "АдресОфиса"), select.getAliases("manager.office.address"));
		// Columns count from 1 in select order, so position 2 is the address path.
		assertEquals("manager.office.address", select.getPath(2));
		// The id condition matches one row, so a second next() is false.
		assertFalse(select.next());
		select.close();
	}

	@Test
	void reverseJoinOnTableKeyedBySameId() throws Exception {
		SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
		// The first step names a table keyed by the same id rather than a foreign-key column, so
		// the join runs back from that table by id.
		select.select("traveler_order_package_hotels.location.name").as("Город");
		select.condition("type", 2);
		select.orderBy("id");
		// getStrings reads the alias from every row, in id order.
		assertEquals(List.of("Анталья", "Рим"), select.getStrings("Город"));
		select.close();
	}

	@Test
	void inConditionWithHasIdsAndNot() throws Exception {
		// The lambdas give ids 1 and 2 for an IN condition on a path through service.
		HasId[] orders = {() -> 1, () -> 2};
		SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
		select.select("name");
		select.condition("service.traveler_order", orders);
		// not excludes type 3, and together with the other conditions only one row is left.
		select.not("type", 3);
		select.condition("nights", 7);
		assertEquals(List.of("Hotel Roma 4*"), select.getStrings("name"));
		select.close();
	}

	@Test
	void getterBeforeNextReadsFirstRowAndNullsGiveDefaults() throws Exception {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("corporate_customer.name").as("Компания");
		select.select("corporate_customer");
		select.select("corporate_customer.simplified_taxation");
		select.select("corporate_customer_contract.date");
		select.orderByDesc("number");
		select.condition("number", "2026-001");
		// No next() was called, so each getter reads the first row, and the null columns give "",
		// 0, false and null.
		assertEquals("", select.getString("Компания"));
		assertEquals(0, select.getInt("corporate_customer"));
		assertFalse(select.getBoolean("corporate_customer.simplified_taxation"));
		assertNull(select.getDate("corporate_customer_contract.date"));
		select.close();
	}

	@Test
	void countAggregate() throws Exception {
		SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
		select.select(Aggregate.COUNT, "id").as("n");
		// The cast gives the lambda its target type, so the one-HasId overload is chosen.
		select.condition("traveler_order", (HasId) () -> 1);
		// The sample data holds three tourists for order 1.
		assertEquals(3, select.getInt("n"));
		select.close();
	}
}
