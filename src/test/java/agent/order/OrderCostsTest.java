/*
 * Checks, against the sample database, how OrderCostFinder gathers an order's costs into
 * OrderCosts: the sums per currency and their text forms, the exchange at the rate in force on the
 * order date, and detail lines taken in package-service order. It also checks that
 * FinancialFunctionCalculator and OrderAmountExchange give nothing for a currency without a rate.
 * Each test opens its own Conn in try-with-resources, so the connection closes even when an
 * assertion fails.
 */
package agent.order;

import static org.junit.jupiter.api.Assertions.*;

import common.base.Currency;
import common.db.Conn;
import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;
import order.PackageServiceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against the sample database that scripts/db.sh loads: order 1 has a package in euro and
 * train tickets in roubles, order 2 a rouble package detailed per package service.
 */
class OrderCostsTest {

	/**
	 * Keeps the iteration order, so the assertions check the order of the lines as well as the
	 * ids.
	 */
	private static List<Integer> ids(Iterable<OrderCost> costs) {
		List<Integer> ids = new ArrayList<>();
		costs.forEach(cost -> ids.add(cost.id));
		return ids;
	}

	@Test
	void costsAreSummedPerCurrencyAndExchangedAtTheRateOfTheOrderDate() throws Exception {
		try (Conn conn = Conn.open()) {
			OrderCosts costs = new OrderCostFinder(1, conn).getOrderCosts();
			// toString and getDetailed(true) name the currencies by ISO code, while
			// getDetailed(false) uses the declined full names.
			assertEquals("2 300,00 EUR + 9 000,00 RUB", costs.getOrderTotalCost().toString());
			assertEquals("2 300,00 евро + 9 000,00 рублей", costs.getDetailed(false));
			assertEquals("2 300,00 EUR + 9 000,00 RUB", costs.getDetailed(true));
			OrderCost euro = costs.iterator().next();
			// 95.50 is set from 1 December, the order's date; 100.00 from 1 November.
			assertEquals(new BigDecimal("95.5000"), euro.rate);
			// 2 300.00 × 95.50 = 219 650.00.
			assertEquals(new BigDecimal("219650.00"), euro.getTotalNC());
			// 19 100.00 is 200.00 euro at 95.50.
			assertEquals(new BigDecimal("19100.00"), euro.commissionNC());
			// 219 650.00 for the euro line plus 9 000.00 for the rouble line.
			assertEquals(new BigDecimal("228650.00"), costs.getTotalNC());
			assertFalse(costs.isDetailed());
			// With an empty service list, both lines come back in their order.
			assertEquals(List.of(1, 2), ids(costs.getAll(List.of())));

			// The constructor that takes a second id of 1 and its own OrderAmountExchange yields
			// cost 1 alone.
			OrderCosts service = new OrderCostFinder(1, 1, conn, new OrderAmountExchange(1, conn)).getOrderCosts();
			assertEquals(List.of(1), ids(service));
		}
	}

	@Test
	void detailLinesReplaceTheirPackageLineInPackageServiceOrder() throws Exception {
		try (Conn conn = Conn.open()) {
			OrderCosts costs = new OrderCostFinder(2, conn).getOrderCosts();
			assertTrue(costs.isDetailed());
			// Iterating a detailed OrderCosts yields only its package line, 3.
			assertEquals(List.of(3), ids(costs));
			List<PackageServiceInfo> services = List.of(new PackageServiceInfo(null, null, 0, 11, 5),
					new PackageServiceInfo(null, null, 7, 10, 4));
			assertEquals(List.of(5, 4), ids(costs.getAll(services)));
			assertEquals(new BigDecimal("90000.00"), costs.getTotalNC());
		}
	}

	@Test
	void exchangeGoesThroughBothRatesAndGivesNullWithoutOne() throws Exception {
		try (Conn conn = Conn.open()) {
			FinancialFunctionCalculator calculator = new FinancialFunctionCalculator(new CurrencyRateProvider());
			// 100 EUR is 9 550 at 95.50, and 9 550 / 106.111111 ≈ 90, the USD rate; compareTo
			// ignores scale.
			assertEquals(0, new BigDecimal("106.111111").compareTo(calculator.exchange(new BigDecimal("100"), "EUR", "USD", conn)));
			assertEquals(0, new BigDecimal("9550").compareTo(calculator.exchange(new BigDecimal("100"), "EUR", "RUB", conn)));
			// GBP has no rate, so the calculator returns null and the order exchange returns an
			// empty result.
			assertNull(calculator.exchange(BigDecimal.ONE, "GBP", "RUB", conn));
			assertTrue(new OrderAmountExchange(1, conn).exchangeToNC(BigDecimal.ONE, Currency.get("GBP", 9), conn).isEmpty());
		}
	}
}
