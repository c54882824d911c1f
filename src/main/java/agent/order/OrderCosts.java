/*
 * The cost lines of an order. Iteration gives the main lines; detail lines, which break a
 * package's cost down per package service, are found by id and listed by getAll.
 */
package agent.order;

import order.CompositeAmount;
import order.PackageServiceInfo;
import util.Curr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class OrderCosts implements Iterable<OrderCost> {

	private final List<OrderCost> lines;

	public OrderCosts() {
		this(new ArrayList<>());
	}

	OrderCosts(List<OrderCost> lines) {
		this.lines = lines;
	}

	@Override
	public Iterator<OrderCost> iterator() {
		return lines.stream().filter(cost -> !cost.detail).iterator();
	}

	/**
	 * Whether some package's cost is broken down per package service.
	 */
	public boolean isDetailed() {
		return lines.stream().anyMatch(cost -> cost.detail);
	}

	public Optional<OrderCost> getCostById(int id) {
		return lines.stream().filter(cost -> cost.id == id).findFirst();
	}

	/**
	 * The detail lines in the order of the package services that name them, then the other
	 * detail lines, then the main lines of the services that have no details.
	 */
	public Iterable<OrderCost> getAll(List<PackageServiceInfo> packageServices) {
		List<OrderCost> all = new ArrayList<>();
		for (PackageServiceInfo packageService : packageServices)
			getCostById(packageService.costId).filter(cost -> cost.detail && !all.contains(cost)).ifPresent(all::add);
		lines.stream().filter(cost -> cost.detail && !all.contains(cost)).forEach(all::add);
		Set<Integer> detailedServices = all.stream().map(cost -> cost.service.value).collect(Collectors.toSet());
		lines.stream().filter(cost -> !cost.detail && !detailedServices.contains(cost.service.value)).forEach(all::add);
		return all;
	}

	/**
	 * The sum of the main lines in the national currency; lines without a rate add nothing.
	 */
	public BigDecimal getTotalNC() {
		BigDecimal total = BigDecimal.ZERO;
		for (OrderCost cost : this)
			if (cost.getTotalNC() != null)
				total = total.add(cost.getTotalNC());
		return total;
	}

	/**
	 * The main lines summed per currency.
	 */
	public CompositeAmount getOrderTotalCost() {
		CompositeAmount amount = new CompositeAmount();
		for (OrderCost cost : this)
			amount.add(cost.curr, cost.getTotal());
		return amount;
	}

	/**
	 * The sums per currency with their names, "2 300,00 евро + 9 000,00 рублей", or for
	 * non-residents with their ISO codes.
	 */
	public String getDetailed(boolean nonResident) {
		return getOrderTotalCost().format(nonResident ? Curr::formatBankName : Curr::formatFullName);
	}
}
