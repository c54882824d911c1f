/*
 * What the cost lines need to know of a package service of an order.
 */
package order;

import common.date.OptDate;
import order.service.ServiceType;

public class PackageServiceInfo {

	public final ServiceType type;
	public final OptDate from;
	public final int nights;
	public final int id;
	/**
	 * The cost line of the service, 0 for none.
	 */
	public final int costId;

	public PackageServiceInfo(ServiceType type, OptDate from, int nights, int id, int costId) {
		this.type = type;
		this.from = from;
		this.nights = nights;
		this.id = id;
		this.costId = costId;
	}
}
