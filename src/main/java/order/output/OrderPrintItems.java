/*
 * Builds, in menu order, the list of templates an order can be printed with, where entries
 * labelled "-" are separators. getItems serves a cached list until that list is empty or the
 * tour-operator ids differ from the last load, and any system event empties it through invalidate.
 * A load reads the template settings from template_names through getTemplateNames. loadPrintItems
 * then lays the items out either by stored priority or around the fixed baseTemplates sequence,
 * and drops a trailing separator.
 */
package order.output;

import base.model.PrintTemplateType;
import base.templates.Template;
import base.templates.Templates;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.AppParams;
import common.base.HasId;
import common.base.util.CollectionUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.utils.SystemEventListener;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import order.dao.OrderTemplateDao;

import report.ReportUtils;

import util.Log;

public enum OrderPrintItems implements SystemEventListener {
	SELF;

	/**
	 * Cached result of the last load. An empty list also means "reload", so a load that yields
	 * nothing is repeated on every getItems call.
	 */
	private List<OrderPrintItem> items = new CopyOnWriteArrayList<>();
	private Collection<Integer> itemTouroperatorIds;

	private static final String BOOKING_ORDER = "agent/order/ЗаявкаНаБронирование.xls";
	/**
	 * Built-in templates with their default labels, in the order used when no priority is set. The
	 * "-" key marks a separator. Keys here also count as available templates and give default
	 * names in getTemplateNames.
	 */
	private static Map<String, String> baseTemplates = new LinkedHashMap<String, String>() { {
			put("agent/order/Договор.docx", "Договор");
			put("agent/order/ОплатаПоQRКоду.docx", "Оплата по QR-коду");
			put("-", "-");
			put(BOOKING_ORDER, "Заявка на бронирование");
			put("agent/order/ГарантийноеПисьмо.docx", "Гарантийное письмо");
		}};


	@Override
	public void systemEventReceived(String event) {
		invalidate();
	}

	/**
	 * named holds the included template_names rows in query order, unnamed holds custom templates
	 * that have no row, names labels both kinds, and prioritized is set if any included row has a
	 * priority above zero.
	 */
	private static class TemplateNames {

		public final List<String> named;
		public final List<String> unnamed;
		public final Map<String, String> names;
		public final Set<String> hiddenTemplates;
		public final boolean prioritized;

		private TemplateNames(
				List<String> named,
				List<String> unnamed,
				Map<String, String> names,
				Set<String> hiddenTemplates,
				boolean prioritized) {
			this.named = named;
			this.unnamed = unnamed;
			this.names = names;
			this.hiddenTemplates = hiddenTemplates;
			this.prioritized = prioritized;
		}

		public String name(String template) {
			return names.get(template);
		}

		public Iterable<String> getCopies(String template) {
			List<String> copies = Lists.newArrayList();
			copies.addAll(ReportUtils.getClones(template, named));
			copies.addAll(ReportUtils.getClones(template, unnamed));
			Collections.sort(copies);
			return copies;
		}

		public boolean notHidden(String template) {
			return !hiddenTemplates.contains(template);
		}
	}

	/**
	 * Returns the shared cached list itself. Ids equal to those of the previous call reuse it
	 * without a query.
	 */
	public synchronized List<OrderPrintItem> getItems(Collection<Integer> itemTouroperatorIds, Conn conn) {
		if (items.isEmpty() || !CollectionUtils.equal(itemTouroperatorIds, this.itemTouroperatorIds)) {
			items.clear();
			items.addAll(loadPrintItems(itemTouroperatorIds, conn));
			this.itemTouroperatorIds = itemTouroperatorIds;
		}

		return items;
	}

	public List<OrderPrintItem> loadPrintItems(Collection<Integer> touroperatorIds, Conn conn) {
		List<OrderPrintItem> result = Lists.newArrayList();
		TemplateNames templateNames = getTemplateNames(touroperatorIds, conn);

		// The stored order is kept as is. Unnamed templates follow without a hidden check, because
		// hiddenTemplates only holds templates from named.
		if (templateNames.prioritized) {
			boolean hasSeparators = hasSeparators(templateNames.named);

			for (String template : templateNames.named) {
				if (templateNames.notHidden(template)) {
					// without configured separators the booking order is set apart from preceding items
					if (BOOKING_ORDER.equals(template) && !result.isEmpty() && !hasSeparators) {
						// Example: named = [contract, BOOKING_ORDER] with no "-" entry yields
						// contract, separator, booking order. If BOOKING_ORDER comes first, result
						// is still empty and nothing is inserted.
						result.add(new OrderPrintItem("", "-"));
					}
					result.add(new OrderPrintItem(template, templateNames.name(template)));
				}
			}

			for (String template : templateNames.unnamed)
				result.add(new OrderPrintItem(template, templateNames.name(template)));
		} else {
			// Each base template is followed by its copies sorted by path. After that, every named
			// or unnamed template not yet placed and not hidden is appended.
			Set<String> addedTemplates = Sets.newHashSet();

			for (String template : baseTemplates.keySet()) {
				if (templateNames.notHidden(template)) {
					if("-".equals(template)) {
						result.add(new OrderPrintItem("", "-"));
					} else {
						String baseName = baseTemplates.get(template);

						// A base template whose label counts as obsolete is listed only if a
						// customized file for it exists in the data directory. Its copies are
						// listed either way.
						if (!isObsoletedTemplate(baseName) || new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(template)).exists()) {
							result.add(new OrderPrintItem(template, baseName));
							addedTemplates.add(template);
						}

						for (String copy : templateNames.getCopies(template))
							if (templateNames.notHidden(copy)) {
								result.add(new OrderPrintItem(copy, templateNames.name(copy)));
								addedTemplates.add(copy);
							}
					}
				}
			}

			for (String template : Iterables.concat(templateNames.named, templateNames.unnamed))
				if (!addedTemplates.contains(template) && templateNames.notHidden(template))
					result.add(new OrderPrintItem(template, templateNames.name(template)));
		}

		return chompLastSeparator(result);
	}

	/**
	 * Removes one trailing separator, judged by label: [A, -] becomes [A], and [A, -, -] becomes
	 * [A, -]. A trimmed result is a subList view of the input.
	 */
	public List<OrderPrintItem> chompLastSeparator(List<OrderPrintItem> printItems) {
		if (printItems.size() > 0 && "-".equals(printItems.get(printItems.size() - 1).label))
			printItems = printItems.subList(0, printItems.size()- 1);

		return printItems;
	}

	private boolean hasSeparators(List<String> templates) {
		for (String template : templates)
			if ("-".equals(template)) return true;

		return false;
	}

	/**
	 * Rows that fail the tour-operator check or the availability check go to unlisted, so the
	 * custom-path pass below cannot add them back as unnamed.
	 */
	private TemplateNames getTemplateNames(Collection<Integer> touroperatorIds, Conn conn) {
		Set<String> hidden = Sets.newHashSet();
		Set<String> unlisted = Sets.newHashSet();
		Map<String, String> names = Maps.newLinkedHashMap();
		List<String> named = Lists.newArrayList();
		List<String> unnamed = Lists.newArrayList();
		boolean prioritized = false;
		Set<Template.Touroperator> touroperators = touroperatorIds.stream()
				.map(id -> new Template.Touroperator(id, ""))
				.collect(Collectors.toSet());

		SqlSelect select = new SqlSelect("template_names", conn);
		select.select("template");
		select.select("name");
		select.select("hidden");
		select.select("priority");
		select.condition("type", new HasId[]{PrintTemplateType.Order});
		select.orderByDesc("priority");
		select.orderBy("template");

		try {
			Set<String> downloadableTemplates = getDownloadableTemplates(conn);
			Map<String, List<Template.Touroperator>> touroperatorsByTemplate = OrderTemplateDao.loadTemplateTouroperators(conn);

			while (select.next()) {
				String template = select.getString("template");
				String name = select.getString("name");

				boolean include = true;

				// Templates with no binding are open to all. A bound template needs one of its
				// tour operators among the requested ids, so an empty id collection excludes it.
				if (touroperatorsByTemplate.containsKey(template)) {
					include = !touroperatorIds.isEmpty()
							&& touroperatorsByTemplate.get(template).stream().anyMatch(touroperators::contains);
				}

				// Available means a separator, a custom order template, a base template, or a
				// templates row with use_standard false.
				if (include) {
					List<String> customPaths = Templates.customTemplatePaths(PrintTemplateType.Order);
					include = "-".equals(template)
							|| customPaths.contains(template)
							|| baseTemplates.containsKey(template)
							|| downloadableTemplates.contains(template);
				}

				if (include) {
					if (select.getBoolean("hidden"))
						hidden.add(template);

					// An empty stored name falls back to the baseTemplates label, otherwise to a
					// name extracted from the path.
					if (name.isEmpty()) {
						if (baseTemplates.containsKey(template))
							name = baseTemplates.get(template);
						else name = Templates.extractName(template);
					}

					names.put(template, name);
					named.add(template);

					if (select.getInt("priority") > 0)
						prioritized = true;
				} else {
					unlisted.add(template);
				}
			}

			Templates.customTemplatePaths(PrintTemplateType.Order).stream()
					.filter(path -> !names.containsKey(path) && !unlisted.contains(path))
					.forEach(path -> {
						names.put(path, Templates.extractName(path));
						unnamed.add(path);
					});
		} catch (SQLException e) {
			Log.write(e);
		}

		return new TemplateNames(named, unnamed, names, hidden, prioritized);
	}

	private Set<String> getDownloadableTemplates(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("templates", conn);
		select.select("filename");
		select.condition("use_standard", false);
		return ImmutableSet.copyOf(select.getStrings("filename"));
	}

	/**
	 * Receives a label, not a path.
	 */
	public static boolean isObsoletedTemplate(String label) {
		return label.contains("(стар")
				|| "Туристическая путевка".equals(label);
	}

	public void invalidate() {
		items.clear();
	}

}
