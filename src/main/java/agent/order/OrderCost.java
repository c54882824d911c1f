/*
 * One cost line of an order (table traveler_order_costs): the amounts in the line's currency and,
 * at the order's rate, in the national currency. A detail line breaks a package's cost down to
 * one of its package services. Without a rate the national amounts are null.
 */
package agent.order;

import common.base.Currency;

import java.math.BigDecimal;

public class OrderCost {

	/**
	 * The order service a line belongs to; value 0 for a line of the whole order.
	 */
	public static final class Service {
		public final int value;

		Service(int value) {
			this.value = value;
		}
	}

	public final int id;
	public final Service service;
	public final String description;
	public final Currency curr;
	public final BigDecimal rate;
	public final BigDecimal cost;
	public final BigDecimal discount;
	public final BigDecimal netCost;
	public final BigDecimal costNC;
	public final BigDecimal discountNC;
	public final BigDecimal netCostNC;
	final boolean detail;

	OrderCost(int id, int service, String description, Currency curr, BigDecimal rate, BigDecimal cost,
			BigDecimal discount, BigDecimal netCost, boolean detail) {
		this.id = id;
		this.service = new Service(service);
		this.description = description;
		this.curr = curr;
		this.rate = rate;
		this.cost = cost;
		this.discount = discount;
		this.netCost = netCost;
		this.detail = detail;
		costNC = toNC(cost);
		discountNC = toNC(discount);
		netCostNC = toNC(netCost);
	}

	private BigDecimal toNC(BigDecimal amount) {
		return rate == null ? null : util.CurrencyUtils.round(amount.multiply(rate));
	}

	/**
	 * The cost less the discount.
	 */
	public BigDecimal getTotal() {
		return cost.subtract(discount);
	}

	public BigDecimal getTotalNC() {
		return rate == null ? null : costNC.subtract(discountNC);
	}

	/**
	 * What the agency keeps: the total less the net cost.
	 */
	public BigDecimal commission() {
		return getTotal().subtract(netCost);
	}

	public BigDecimal commissionNC() {
		return rate == null ? null : getTotalNC().subtract(netCostNC);
	}
}
