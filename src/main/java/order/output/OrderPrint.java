/*
 * Builds the tree of named values and sub-tables that an order print template is filled from, and
 * renders it to an Excel or Word file. A subclass supplies getDatasource. getOrderDatasource is
 * the shared builder for that tree: it reads the order row, then adds the tourists, package
 * services, costs, client payments, invoices, corporate customer, tour operator and financial
 * guarantee as values and sub-tables of one RowDatasource. buildReport chooses the output
 * directory, asks for the datasource, and passes it to the builder that getFormat selects, using
 * the template from getTemplatePath. It returns no file when a pro template runs in the free
 * edition. The steps share the connection, the mutable orderId and the keys already written, so
 * later steps depend on the order in which earlier ones run.
 */
package order.output;

import agent.conf.SupportedCountry;
import agent.order.OrderAmountExchange;
import agent.order.OrderCost;
import agent.order.OrderCostFinder;
import agent.order.OrderCosts;
import agent.order.Sex;
import agent.order.TouristPassportType;
import agent.order.payment.OrderCostsLoader;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.templates.TemplateOps;

import bl.Configuration;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Option;
import common.base.util.OptionalUtils;
import common.base.util.StringUtils;
import common.date.Date;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.util.text.Decline;
import common.util.text.EndsWithOneRange;
import common.util.text.Range;

import core.AppCore;
import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;
import core.forms.Form;
import core.model.Role;

import customer.corporate.model.CommissionType;

import financial.invoice.Invoice;
import financial.invoice.QRCodeGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import order.CompositeAmount;
import order.Dict;
import order.OrderProperties;
import order.PackageServiceInfo;
import order.dao.OrderDao;
import order.model.OrderProperty;
import order.model.OrderPropertyScope;
import order.pack.TransferTypes;
import order.service.InsuranceType;
import order.service.OrderServiceType;
import order.service.ServiceState;
import order.service.ServiceType;

import report.GeneratedReport;
import report.OutputFormat;
import report.ReportApi;
import report.ReportUtils;
import report.WordReportBuilder;
import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;
import report.output.ExcelReportBuilder;

import schema.SchemaUtils;

import tourism.model.PersonType;

import util.AppStarter;
import util.Curr;
import util.CurrencyUtils;
import util.Messenger;
import util.StringUtil;
import util.curr.Currencies;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.decliner.Case;
import util.decliner.Decliner;

/**
 * Subclasses must implement getDatasource and may override getTemplate, getFormat, the getters for
 * currency and costs, and the protected fetch steps. All queries go through the shared conn and
 * the current orderId.
 */
public abstract class OrderPrint {

    /**
     * When this is non-null, it is the complete template path and getTemplate() is ignored. When
     * it is null, the path is built as "agent/" plus getTemplate().
     */
    protected final String customTemplate;
    protected final Conn conn;
    /**
     * Not final, so setOrderId can point the same instance at another order. Every query reads
     * this field when it runs, so change it only between builds, never while getOrderDatasource is
     * running.
     */
    protected int orderId;
    /**
     * Owner passed to Messenger when a pro-only template is refused in the free edition. It is not
     * read anywhere else.
     */
    protected final Form form;

    /**
     * Underline placeholder for missing tour-operator addresses and for financial-guarantee fields
     * when no guarantee row is found. The printed form then shows a blank line to fill in by hand
     * instead of an empty gap.
     */
    private static final String BLANK_FIELD = "___________________";

    /**
     * False until useCurrentFinGuarantee() is called. When true, the guarantee query is bounded by
     * today's date instead of the tour start date, and it stays true for the life of the instance.
     */
    private boolean useCurrentFinGuarantee;

    /**
     * Read once in the constructor. It gates the extra columns (office working hours, hotel
     * address, insurer, guarantee means, contract type), the per-tourist service tables and the
     * "ВсеУслуги" table.
     */
    private final boolean notFreeLicense;

    protected OrderPrint(String customTemplate, int orderId, Conn conn, Form form) {
        this.customTemplate = customTemplate;
        this.orderId = orderId;
        this.conn = conn;
        this.form = form;
        notFreeLicense = AppCore.notFreeLicense();
    }

    /**
     * Replaces the order that later builds read. Nothing is cached between builds, so the next
     * buildReport or getOrderDatasource call queries the new order from scratch.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * The default empty name makes getTemplatePath return just "agent/". Subclasses that do not
     * receive a customTemplate are expected to override this.
     */
    protected String getTemplate() {
        return "";
    }

    public abstract Datasource getDatasource() throws SQLException;

    /**
     * Excel is the default. Only EXCEL and WORD produce a builder in getReportApi; any other value
     * leaves ReportApi.none().
     */
    protected OutputFormat getFormat() {
        return OutputFormat.EXCEL;
    }

    /**
     * Builds with no default directory and opens the resulting file. If the pro-template check
     * empties the result, nothing is opened.
     */
    public void print() throws SQLException, IOException {
        buildReport().ifPresent(AppStarter::open);
    }

    /**
     * The default-directory supplier yields empty. When no output directory is configured for
     * order documents, the builder therefore receives an empty directory Optional.
     */
    public Optional<File> buildReport() throws SQLException, IOException {
        return buildReport(Optional.empty(), Optional::empty);
    }

    /**
     * Unlike buildReport(), this falls back to the standard directory for saved reports when none
     * is configured for order documents. The optional fileName is passed through to the builder
     * unchanged.
     */
    public Optional<File> save(Optional<String> fileName) throws SQLException, IOException {
        return buildReport(fileName, () -> Optional.of(ReportUtils.defaultOutputDirectoryForSaved()));
    }

    /**
     * Order of steps: the configured Orders directory is resolved first, and the defaultDir
     * supplier runs only when that is empty. Next getDatasource runs all the queries, the builder
     * is created for that datasource, and the built report goes through the pro-template check.
     * SQL and IO failures from any step propagate to the caller.
     */
    private Optional<File> buildReport(Optional<String> fileName, Supplier<Optional<File>> defaultDir)
            throws SQLException, IOException {
        Optional<File> outputDir = OptionalUtils.orElse(
                DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Orders, conn), defaultDir);
        Datasource datasource = getDatasource();
        ReportApi api = getReportApi(datasource);
        return checkProTemplate(api.build(outputDir, fileName));
    }

    /**
     * A report the builder marks as pro cannot be delivered in the free edition. In that case the
     * user gets a message on form, the file the builder wrote is deleted and the method returns
     * empty, so print() opens nothing and save() returns no file.
     */
    private Optional<File> checkProTemplate(GeneratedReport report) {
        if (report.isPro() && AppCore.isFree()) {
            report.file().ifPresent(File::delete);
            Messenger.message(Dict.$("msg.templateNotAvailableInFreeEdition"), form);
            return Optional.empty();
        }
        return report.file();
    }

    /**
     * TemplateOps.check runs before any builder is created, so template problems surface before
     * rendering begins. In both formats, the non-resident flag switches currency names to bank
     * names. The WORD branch casts the datasource to BasicDatasource for the QR code, so Word
     * formats need a BasicDatasource.
     */
    public ReportApi getReportApi(Datasource datasource) throws SQLException, IOException {
        String templateName = getTemplatePath();
        TemplateOps.check(templateName, conn);
        ReportApi api = ReportApi.none();
        switch (getFormat()) {
        case EXCEL:
            api = new ExcelReportBuilder(templateName, datasource, conn)
                    .useBankCurrencyNames(isNonResident(datasource));
            break;
        case WORD:
            api = new WordReportBuilder(templateName, datasource, conn)
                    .useBankCurrencyNames(isNonResident(datasource))
                    .useQRCode(generateQrCode((BasicDatasource)datasource));
            break;
        default:
            break;
        }
        return api;
    }

    /**
     * Reads the "Нерезидент" value that getOrderDatasource stores from isNonResident(SqlSelect). A
     * datasource built by other code must set this key itself.
     */
    protected boolean isNonResident(Datasource datasource) {
        return datasource.getBoolean("Нерезидент");
    }

    /**
     * Example: customTemplate null and getTemplate() "voucher.xlsx" gives "agent/voucher.xlsx". A
     * non-null customTemplate is returned exactly as given.
     */
    protected String getTemplatePath() {
        return customTemplate != null ? customTemplate : "agent/" + getTemplate();
    }

    /**
     * Thin instance wrapper so subclasses can replace how tourists are loaded. By default it uses
     * the static query with the current orderId.
     */
    protected TableDatasource getTourists() throws SQLException {
        return getTouristDatasource(orderId, conn);
    }

    /**
     * Returns one row per order tourist, sorted by the order-tourist id. Each row gets sex letter
     * and label, document kind, birth-certificate series and number, and "+" marks for visa and
     * insurance. Rows keep the order-tourist "id", which the package-service links use, as well as
     * the "tourist" id, which the visa and insurance marks use.
     */
    public static TableDatasource getTouristDatasource(int orderId, Conn conn) throws SQLException {
        SqlSelect touristsSelect = new SqlSelect("traveler_order_tourists", conn);
        touristsSelect.select("id");
        touristsSelect.select("tourist");
        touristsSelect.select("tourist.customer");
        touristsSelect.select("tourist.name").as("ФамилияИмя");
        touristsSelect.select("tourist.full_name").as("ФИО");
        touristsSelect.select("tourist.date_of_birth").as("ДатаРождения");
        touristsSelect.select("tourist.comment").as("Комментарий");
        touristsSelect.select("tourist.person_type");
        touristsSelect.select("tourist.person_type.name").as("Категория");
        touristsSelect.select("tourist.sex");
        touristsSelect.select("tourist.nationality.name").as("Гражданство");
        touristsSelect.select("tourist.passport").as("Паспорт").as("Паспорт.Номер");
        touristsSelect.select("tourist.passport_issue_date").as("Паспорт.ДатаВыдачи");
        touristsSelect.select("tourist.passport_issued_by").as("Паспорт.КемВыдан");
        touristsSelect.select("tourist.passport_subdivision_number").as("Паспорт.КодПодразделения");
        touristsSelect.select("tourist.passport_valid_until").as("ОкончаниеДействияПаспорта").as("Паспорт.ДействителенДо");
        touristsSelect.select("tourist.phone").as("Телефон");
        touristsSelect.select("tourist.address").as("Адрес");
        touristsSelect.select("tourist.passport_type").as("passport_type");
        touristsSelect.select("tourist.id_number").as("ИдентификационныйНомер");

        touristsSelect.condition("traveler_order", orderId);
        touristsSelect.orderBy("id");

        TableDatasource datasource = TableDatasource.create(touristsSelect);

        // Rows are cast to BasicDatasource so that derived values can be added next to the
        // selected columns.
        for (Datasource datasourceTourist : datasource) {
            BasicDatasource tourist = (BasicDatasource)datasourceTourist;
            Sex sex = Sex.getById(tourist.getInt("tourist.sex"));
            tourist.setValue("П", sex.letter);
            tourist.setValue("Пол", sex.label);

            TouristPassportType passportType = TouristPassportType.get(tourist.getInt("passport_type"));
            if (passportType == TouristPassportType.BirthCertificate) {
                tourist.setValue("Документ", "Свидетельство о рождении");
                //разделим поле паспорт на серию и номер, если есть символ №
                String passport = tourist.getString("Паспорт.Номер");
                String series = "";
                String number = "";
                // Splits on the first "№", but only when it is neither the first nor the last
                // character. Example: "II-AB № 123456" gives series "II-AB" and number "123456".
                // "№123" or a value without the sign keeps the whole text as number and leaves
                // series empty.
                int index = passport.indexOf("№");
                if (index > 0 && index < passport.length() - 1) {
                    series = passport.substring(0, index).trim();
                    number = passport.substring(index + 1).trim();
                } else {
                    number = passport;
                }
                tourist.setValue("СвидОРождении.Серия", series);
                tourist.setValue("СвидОРождении.Номер", number);
            } else if (passportType == TouristPassportType.International) {
                tourist.setValue("Документ", "Загранпаспорт");
            } else if (passportType == TouristPassportType.Domestic) {
                tourist.setValue("Документ", "Внутренний паспорт");
            }
            // For every kind except International, "ФИО" is overwritten with "ФамилияИмя". The
            // longer full name therefore appears only for international passports, and domestic
            // documents print the short name.
            if (passportType != TouristPassportType.International) {
                tourist.setValue("ФИО", tourist.getString("ФамилияИмя"));
            }
        }

        // Sets are sized to the number of tourists because each holds at most one entry per
        // tourist. Duplicate links to the same tourist are absorbed by the sets.
        Set<Integer> visaTourists = Sets.newHashSetWithExpectedSize(datasource.getCount());
        Set<Integer> insuranceTourists = Sets.newHashSetWithExpectedSize(datasource.getCount());

        SqlSelect ps = new SqlSelect("traveler_order_package_service_tourists", conn);
        ps.select("package_service.type").as("type");
        ps.select("order_tourist.tourist");
        ps.condition("package_service.service.traveler_order", orderId);
        // Only Insurance and Visa links are kept; every other service type is ignored here. The
        // comparison uses the tourist id from the link's order_tourist, which matches each row's
        // "tourist" column, not its "id".
        while (ps.next()) {
            if (ps.getInt("type") == OrderServiceType.Insurance.getId()) {
                insuranceTourists.add(ps.getInt("order_tourist.tourist"));
            } else if (ps.getInt("type") == OrderServiceType.Visa.getId()) {
                visaTourists.add(ps.getInt("order_tourist.tourist"));
            }
        }
        for (Datasource tourist : datasource) {
            int id = tourist.getInt("tourist");
            if (insuranceTourists.contains(id)) {
                ((BasicDatasource)tourist).setValue("Страховка", "+");
            }
            if (visaTourists.contains(id)) {
                ((BasicDatasource)tourist).setValue("Виза", "+");
            }
        }
        return datasource;
    }

    /**
     * Returns the sum unchanged and unrounded when it is already in the national currency.
     * Otherwise it converts at the provider's rate and rounds with CurrencyUtils. A failed
     * conversion, where exchange returns null, becomes zero instead of an error.
     */
    protected BigDecimal exchangeToNationalCurrency(BigDecimal sum, String currency) {
        String nationalCurrencyCode = getNationalCurrency();
        if (nationalCurrencyCode.equals(currency)) {
            return sum;
        }
        FinancialFunctionCalculator calculator = new FinancialFunctionCalculator(new CurrencyRateProvider());
        BigDecimal equivalentSum = calculator.exchange(sum, currency, nationalCurrencyCode, conn);
        if (equivalentSum == null) {
            equivalentSum = BigDecimal.ZERO;
        }
        return CurrencyUtils.round(equivalentSum);
    }

    /**
     * Overridable so subclasses can print in another base currency. getTotalCostString and
     * exchangeToNationalCurrency both use this value.
     */
    protected String getNationalCurrency() {
        return Configuration.getNationalCurrencyCode();
    }

    /**
     * orderService 0 means the whole order; any other value limits every query to that one
     * service. The method fills fresh tables for each kind of service, attaches them to
     * orderDatasource, optionally gives each tourist their own filtered copies, and sets the
     * itinerary and "tour_description". The packageService list passed in is appended to, for
     * fetchOrderCosts to use afterwards.
     */
    protected void fetchPackageServices(BasicDatasource orderDatasource, int orderService,
            PropertyValues orderProperties, OrderAmountExchange orderExchange, TableDatasource tourists,
            OrderCosts costs, List<PackageServiceInfo> packageService) throws SQLException {
        TableDatasource flightsDatasource = new TableDatasource();
        TableDatasource flightsSeatsDatasource = new TableDatasource();
        TableDatasource ticketsDatasource = new TableDatasource();
        TableDatasource hotelsDatasource = new TableDatasource();
        TableDatasource servicesDatasource = new TableDatasource();
        TableDatasource transfersDatasource = new TableDatasource();
        TableDatasource itineraryDatasource = new TableDatasource();
        TableDatasource trainsDatasource = new TableDatasource();
        TableDatasource busDatasource = new TableDatasource();
        TableDatasource visasDatasource = new TableDatasource();
        TableDatasource insuranceDatasource = new TableDatasource();
        TableDatasource additionalDatasource = new TableDatasource();
        TableDatasource excursionToursDatasource = new TableDatasource();
        TableDatasource allServicesDatasource = new TableDatasource();

        // Package-level data such as payment dates, prepayment and confirmation number is written
        // before the individual services are read, and both use the same orderService scope.
        fetchPackageData(orderService, orderDatasource, orderExchange);

        // Package-service to order-tourist links are loaded once. They are inverted so that both
        // lookups can be answered without running the query again.
        Multimap<Integer, Integer> packageServiceTourists = loadPackageServiceTourists(orderService);
        Multimap<Integer, Integer> touristPackageServices = swap(packageServiceTourists);
        Table<Integer, Integer, String> seats = loadSeats(orderService);

        // This single query pass routes each service row into its type tables and collects the
        // itinerary. It also appends to packageService, which fetchOrderCosts later passes to
        // costs.getAll.
        fetchPackageServices(orderService, orderProperties.packageServiceValues, orderDatasource,
                flightsDatasource, flightsSeatsDatasource, ticketsDatasource, hotelsDatasource,
                transfersDatasource, servicesDatasource, itineraryDatasource, trainsDatasource,
                busDatasource, visasDatasource, insuranceDatasource, additionalDatasource,
                excursionToursDatasource, allServicesDatasource,
                costs, packageServiceTourists, tourists, seats, packageService);

        putServiceDatasources(orderDatasource, flightsDatasource, flightsSeatsDatasource,
                ticketsDatasource, hotelsDatasource, servicesDatasource, transfersDatasource,
                trainsDatasource, busDatasource, visasDatasource, insuranceDatasource,
                additionalDatasource, excursionToursDatasource);

        // Per-tourist service tables and the "ВсеУслуги" table exist only on non-free licenses.
        // putCostFields checks for "ВсеУслуги", so cost rows on free licenses get no grouped
        // service sub-tables.
        if (notFreeLicense) {
            putServicesToTourists(tourists, touristPackageServices, flightsDatasource, flightsSeatsDatasource,
                    ticketsDatasource, hotelsDatasource, servicesDatasource, transfersDatasource,
                    trainsDatasource, busDatasource, visasDatasource, insuranceDatasource,
                    additionalDatasource, excursionToursDatasource);
            orderDatasource.setSub("ВсеУслуги", allServicesDatasource);
        }

        orderDatasource.setSub("МаршрутТура", itineraryDatasource);
        // Transfers and the general "Услуги" table are left out of the counts, and everything
        // except flights, buses and hotels is pooled as "other". Example: 1 flight, 0 buses, 0
        // hotels and 2 visas gives "Услуги".
        orderDatasource.setValue("tour_description",
                getTourDescription(flightsDatasource.getCount(), busDatasource.getCount(), hotelsDatasource.getCount(),
                        trainsDatasource.getCount() + visasDatasource.getCount() + insuranceDatasource.getCount()
                        + additionalDatasource.getCount() + excursionToursDatasource.getCount()));
    }

    /**
     * Turns the package-service → tourists map into tourist → package services. HashMultimap drops
     * duplicate pairs, so a tourist linked twice to the same service appears once.
     */
    private Multimap<Integer, Integer> swap(Multimap<Integer, Integer> packageServiceTourists) {
        Multimap<Integer, Integer> touristPackageServices = HashMultimap.create();
        for (Map.Entry<Integer, Integer> entry : packageServiceTourists.entries()) {
            touristPackageServices.put(entry.getValue(), entry.getKey());
        }
        return touristPackageServices;
    }

    /**
     * Gives each tourist row its own copies of the order-level service tables, filtered to the
     * package services linked to that tourist. A tourist with no links gets empty tables instead
     * of missing keys.
     */
    private void putServicesToTourists(TableDatasource tourists, Multimap<Integer, Integer> touristPackageServices,
            TableDatasource flightsDatasource, TableDatasource flightsSeatsDatasource,
            TableDatasource ticketsDatasource, TableDatasource hotelsDatasource,
            TableDatasource servicesDatasource, TableDatasource transfersDatasource,
            TableDatasource trainsDatasource, TableDatasource busDatasource,
            TableDatasource visasDatasource, TableDatasource insuranceDatasource,
            TableDatasource additionalDatasource, TableDatasource excursionToursDatasource) {
        for (Datasource touristDatasource : tourists) {
            // Only BasicDatasource rows can hold sub-tables, so rows of any other kind are left
            // without per-tourist services.
            if (!(touristDatasource instanceof BasicDatasource)) {
                continue;
            }
            int touristId = touristDatasource.getInt("id");
            // The linked ids are copied into a set before the lambda uses them. The lambda can
            // only capture an effectively final local, and contains on a set is a hash lookup.
            final Set<Integer> services = Sets.newHashSet(touristPackageServices.get(touristId));
            BasicDatasource tourist = (BasicDatasource)touristDatasource;
            Predicate<Datasource> predicate =
                    service -> services.contains(service.getInt("packageServiceId"));
            tourist.setSub("Авиаперелеты", flightsDatasource.filter(predicate));
            tourist.setSub("АвиаперелетыСРейсом", flightsSeatsDatasource.filter(predicate));
            tourist.setSub("Авиабилеты", ticketsDatasource.filter(predicate));
            tourist.setSub("ЖдБилеты", trainsDatasource.filter(predicate));
            tourist.setSub("Отели", hotelsDatasource.filter(predicate));
            // "Отели" and "Проживание" receive the same filtered hotel table under two names, so
            // templates can use either key.
            tourist.setSub("Проживание", hotelsDatasource.filter(predicate));
            tourist.setSub("Визы", visasDatasource.filter(predicate));
            tourist.setSub("Страховки", insuranceDatasource.filter(predicate));
            tourist.setSub("ДопУслуги", additionalDatasource.filter(predicate));
            tourist.setSub("ЭкскурсионныеТуры", excursionToursDatasource.filter(predicate));
            TableDatasource transfers = transfersDatasource.filter(predicate);
            // The choice depends on the number of transfers in the whole order, not on this
            // tourist's filtered count. Every tourist therefore gets the same key the order gets
            // in putServiceDatasources, and "Трансферы" is always set as well.
            if (transfersDatasource.getCount() == 1) {
                tourist.setSub("СтандартныеТрансферы", transfers);
            } else {
                tourist.setSub("ТрансферыПоДням", transfers);
            }
            tourist.setSub("Трансферы", transfers);
            tourist.setSub("Услуги", servicesDatasource.filter(predicate));
            tourist.setSub("Автобус", busDatasource.filter(predicate));
        }
    }

    /**
     * Attaches the unfiltered type tables to the order row. Hotels appear under two names, and
     * transfers appear under a general key plus one key chosen by their count.
     */
    private void putServiceDatasources(BasicDatasource orderDatasource,
            TableDatasource flightsDatasource, TableDatasource flightsSeatsDatasource,
            TableDatasource ticketsDatasource, TableDatasource hotelsDatasource,
            TableDatasource servicesDatasource, TableDatasource transfersDatasource,
            TableDatasource trainsDatasource, TableDatasource busDatasource,
            TableDatasource visasDatasource, TableDatasource insuranceDatasource,
            TableDatasource additionalDatasource, TableDatasource excursionToursDatasource) {
        orderDatasource.setSub("Авиаперелеты", flightsDatasource);
        orderDatasource.setSub("АвиаперелетыСРейсом", flightsSeatsDatasource);
        orderDatasource.setSub("Авиабилеты", ticketsDatasource);
        orderDatasource.setSub("ЖдБилеты", trainsDatasource);
        orderDatasource.setSub("Автобус", busDatasource);
        orderDatasource.setSub("Отели", hotelsDatasource);
        orderDatasource.setSub("Проживание", hotelsDatasource);
        orderDatasource.setSub("Визы", visasDatasource);
        orderDatasource.setSub("Страховки", insuranceDatasource);
        orderDatasource.setSub("ДопУслуги", additionalDatasource);
        orderDatasource.setSub("ЭкскурсионныеТуры", excursionToursDatasource);
        // Exactly one transfer goes under "СтандартныеТрансферы". Zero or several go under
        // "ТрансферыПоДням".
        if (transfersDatasource.getCount() == 1) {
            orderDatasource.setSub("СтандартныеТрансферы", transfersDatasource);
        } else {
            orderDatasource.setSub("ТрансферыПоДням", transfersDatasource);
        }
        orderDatasource.setSub("Трансферы", transfersDatasource);
        orderDatasource.setSub("Услуги", servicesDatasource);
    }

    /**
     * Priority is flights, then hotels, then buses. Flights with hotels gives "Тур", flights with
     * other services gives "Услуги", and flights alone gives "Авиаперелет". Hotels with other
     * services gives "Наземное обслуживание" and hotels alone gives "Проживание". Buses count only
     * when there are no flights or hotels, and no services at all falls back to "Услуги".
     */
    private String getTourDescription(int countFlights, int countBuses, int countHotels, int countOtherServices) {
        if (countFlights > 0) {
            if (countHotels > 0)
                return "Тур";
            else if (countOtherServices > 0)
                return "Услуги";
            else
                return "Авиаперелет";
        } else if (countHotels > 0) {
            if (countOtherServices > 0)
                return "Наземное обслуживание";
            else
                return "Проживание";
        } else if (countBuses > 0) {
            return "Автобус";
        } else
            return "Услуги";
    }

    /**
     * Prefers the document date column. When that date is undefined, it uses the record's
     * input_datetime. Both are formatted with the documents date format. The prefix lets a select
     * that reaches the order through a join read prefixed columns.
     */
    public static String getOrderDate(SqlSelect select, String prefix) throws SQLException {
        String date;
        if (select.getOptionalDate(prefix + "date").defined()) {
            date = DateFormat.formatForDocuments(select.getOptionalDate(prefix + "date").value());
        } else {
            date = DateFormat.formatForDocuments(select.getJavaDate(prefix + "input_datetime"));
        }
        return date;
    }

    public static String getDocumentNumber(SqlSelect select) throws SQLException {
        return getDocumentNumber(select, "");
    }

    /**
     * Falls back to the numeric id as text when the number column is empty. Example: number ""
     * with id 482 gives "482".
     */
    public static String getDocumentNumber(SqlSelect select, String prefix) throws SQLException {
        int orderId = select.getInt(prefix + "id");
        String orderNumber = select.getString(prefix + "number");
        if (orderNumber.isEmpty())
            orderNumber = String.valueOf(orderId);
        return orderNumber;
    }

    public static void putOrderNumberAndDate(BasicDatasource orderDatasource, SqlSelect select) throws SQLException {
        putOrderNumberAndDate(orderDatasource, select, "");
    }

    /**
     * Both values come from the select's current row, so the caller must already have advanced the
     * select with next().
     */
    public static void putOrderNumberAndDate(BasicDatasource orderDatasource, SqlSelect select,
            String prefix) throws SQLException {
        orderDatasource.setValue("НомерЗаявки", getDocumentNumber(select, prefix));
        orderDatasource.setValue("ДатаЗаявки", getOrderDate(select, prefix));
    }

    /**
     * Reads the order header row, including the legal entity, manager, office, customer and
     * corporate-customer columns, and then enriches it through a fixed sequence of fetch steps. If
     * the order does not exist, it returns an empty RowDatasource. The tourist query, cost lookup
     * and exchange object are still created before the row is checked.
     */
    protected BasicDatasource getOrderDatasource() throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("id");
        select.select("number");
        select.select("date").as("Дата");
        select.select("from_date").as("НачалоТура");
        select.select("until_date").as("КонецТура");
        select.select("input_datetime");
        select.select("deadline");
        select.select("countries").as("Страны");
        select.select("departure_city.name").as("ГородВылета");

        select.select("legal_entity.legal_name").as("Фирма").as("Агентство");
        select.select("legal_entity.federal_register_number");
        select.select("legal_entity.director").as("Директор");
        select.select("legal_entity.director_in_genitive").as("Директора");
        select.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
        select.select("legal_entity.legal_address").as("ЮрАдрес");
        select.select("legal_entity.inn").as("ИНН");
        select.select("legal_entity.kpp").as("КПП");
        select.select("legal_entity.ogrn").as("ОГРН");
        select.select("legal_entity.settlement_account").as("РасчетныйСчет");
        select.select("legal_entity.bank").as("Банк");
        select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
        select.select("legal_entity.bik").as("БИК");
        select.select("legal_entity.payer_info").as("ИнформацияОПлательщике");
        select.select("legal_entity.reg_number").as("Рег.Номер");
        select.select("legal_entity.reg_date").as("Рег.Дата");
        select.select("legal_entity.reg_organization").as("Рег.Организация");

        select.select("manager.name").as("Менеджер");
        select.select("manager.name_in_genitive").as("Менеджера");
        select.select("manager.default_role");
        select.select("manager.position").as("Должность");
        select.select("manager.position_in_genitive").as("ДолжностьРП");
        select.select("manager.letter_of_attorney_number").as("Доверенность.Номер");
        select.select("manager.letter_of_attorney_date").as("Доверенность.Дата");
        select.select("manager.phone").as("ТелефонМенеджера").as("Менеджер.Телефон");
        select.select("manager.email").as("Менеджер.Email");

        select.select("manager.office.city.name").as("Город");
        select.select("manager.office.address").as("АдресОфиса");
        select.select("manager.office.phone").as("Телефон");
        select.select("manager.office.email").as("Email");
        select.select("manager.office.fax").as("Факс");
        select.select("manager.office.website").as("Сайт");
        // Office working hours are selected only on non-free licenses, so the alias is missing,
        // not empty, in the free edition.
        if (notFreeLicense)
            select.select("manager.office.working_hours").as("РежимРаботы");

        select.select("customer");
        select.select("customer.name").as("Клиент");
        select.select("customer.sex");
        select.select("customer.phone").as("Клиент.Телефон");
        select.select("customer.additional_phones").as("Клиент.ДополнительныеТелефоны");
        select.select("customer.address").as("Клиент.Адрес");
        select.select("customer.reg_address").as("Клиент.АдресРег");
        select.select("customer.non_resident");
        select.select("customer.email").as("Клиент.Email");
        select.select("customer.date_of_birth").as("Клиент.ДатаРождения");
        select.select("customer.nationality.name").as("Клиент.Гражданство");
        select.select("customer.national_passport_number").as("ПаспортКлиента.Номер");
        select.select("customer.national_passport_issued_by").as("ПаспортКлиента.КемВыдан");
        select.select("customer.national_passport_issue_date").as("ПаспортКлиента.ДатаВыдачи");
        select.select("customer.national_passport_subdivision_number").as("ПаспортКлиента.КодПодразделения");
        select.select("customer.id_number").as("ИдентификационныйНомер");

        select.select("corporate_customer");
        select.select("corporate_customer.non_resident");
        select.select("corporate_customer_contract");

        select.select("adults");
        select.select("children");
        select.select("discount");
        select.select("cost");
        select.select("total_cost");
        select.select("curr.name");

        // Camp columns are added to the same select before its condition is set, and only when the
        // camp feature is on.
        selectCampBookingData(select);

        select.condition("id", orderId);

        // Tourists are loaded before the order row is read because they serve several later steps:
        // counts, first tourist, the rest list and the per-service tourist lists.
        TableDatasource touristsDatasource = getTourists();

        OrderAmountExchange orderExchange = new OrderAmountExchange(orderId, conn);
        // The extra 0 argument and the shared orderExchange are passed to OrderCostFinder. This
        // differs from getOrderCosts(), which uses the two-argument constructor.
        OrderCosts orderCosts = new OrderCostFinder(orderId, 0, conn, orderExchange).getOrderCosts();

        List<PackageServiceInfo> packageService = Lists.newArrayList();
        RowDatasource datasource = RowDatasource.empty();
        if (select.next()) {
            int customerId = select.getInt("customer");
            int corporateCustomerId = select.getInt("corporate_customer");
            int corporateCustomerContractId = select.getInt("corporate_customer_contract");
            int adultsNumber = select.getInt("adults");
            int childNumber = select.getInt("children");
            // Overrides value lookup so that a template asking for field "p" also sets
            // "proTemplate" to true on this row. The flag is set only as a side effect of the
            // template reading "p".
            RowDatasource row = new RowDatasource() {
                public Object getValue(String field) {
                    if ("p".equals(field)) {
                        setValue("proTemplate", true);
                    }
                    return super.getValue(field);
                }
            };
            // Computed while the select is still on the order row, because the flag depends on
            // whether a corporate customer is present.
            boolean nonResident = isNonResident(select);

            // Copies the selected columns of the current row into row under their aliases and
            // continues with the returned datasource.
            datasource = RowDatasource.transfer(select, row);

            int defaultRole = select.getInt("manager.default_role");
            Role role = Role.getById(defaultRole);
            // "Роль" must be written before setDefaultPositions, which reads it to choose default
            // job titles.
            datasource.setValue("Роль", role.name);

            // Genitive names are filled only where the stored genitive columns came back empty, so
            // values entered by hand are kept.
            insertGenitiveName("Менеджера", "Менеджер", datasource);
            insertGenitiveName("Директора", "Директор", datasource);

            putOrderNumberAndDate(datasource, select);
            datasource.setValue("Нерезидент", nonResident);

            setDefaultPositions(datasource);
            setGender(datasource, select.getInt("customer.sex"));

            // Properties are loaded once and split by scope. Order-level and package-level values
            // are written now, and package-service values are written later onto each service row
            // in fetchPackageServices.
            PropertyValues orderProperties = getOrderProperties();
            putProperties(datasource, orderProperties.orderValues);
            putPackageProperties(datasource, orderProperties.packageValues);

            putTouristInfo(adultsNumber, childNumber, datasource, touristsDatasource);
            putObsoletedTags(datasource);

            // Sets the national-currency keys. fetchOrderCosts copies "НациональнаяВалюта" into
            // its cost and payment rows, so this step must run before that one.
            putConfigVars(datasource);

            datasource.setSub("Туристы", touristsDatasource);
            // "ДругиеТуристы" is the tourist list without the order's own customer.
            datasource.setSub("ДругиеТуристы", getRestTourists(touristsDatasource, customerId));

            // Only the first tourist in id order is used. Its short name is preferred, with the
            // full name as fallback, and no key is set when the order has no tourists.
            Iterator<Datasource> iter = touristsDatasource.iterator();
            if (iter.hasNext()) {
                Datasource d = iter.next();
                String name = d.getString("ФамилияИмя");
                if (Strings.isNullOrEmpty(name))
                    name = d.getString("ФИО");
                datasource.setValue("ПервыйТурист", name);
            }

            fetchCustomerIntPassportData(datasource, select.getInt("customer"));
            // Must run before fetchOrderCosts because it writes "tour_description" and "ВсеУслуги"
            // and fills packageService, and fetchOrderCosts reads all three. The 0 means the whole
            // order, not one service.
            fetchPackageServices(datasource, 0, orderProperties, orderExchange, touristsDatasource, orderCosts, packageService);
            fetchOrderCosts(datasource, orderCosts, packageService, 0, nonResident);

            fetchTouroperatorFinancialGuarantee(datasource);
            // Writes the advance fields ("Аванс", "АвансВВалюте", "Аванс.Валюта") that
            // calcClientDebt reads at the end.
            fetchClientPayments(datasource);
            fetchInvoices(datasource);

            fetchCorporateCustomer(corporateCustomerId, corporateCustomerContractId, datasource);

            fetchOrderSource(datasource);
            // Runs last because it needs the cost-in-currency total from fetchOrderCosts and the
            // advance from fetchClientPayments.
            calcClientDebt(datasource);
        }
        select.close();
        // Numbers the rows of every sub-table, recursively, after all tables are attached. It also
        // runs on the empty datasource returned when no order row exists.
        setRowNumbers(datasource);
        return datasource;
    }

    /**
     * Keeps every tourist whose linked customer differs from the order's customer. When customerId
     * is 0 nothing is excluded, so tourists without a customer link are not dropped by accident.
     * The kept rows are the same row objects as in the full list.
     */
    protected Datasource getRestTourists(TableDatasource tourists, int customerId) {
        TableDatasource restTourists = new TableDatasource();
        for (Datasource tourist : tourists) {
            int touristCustomerId = tourist.getInt("tourist.customer");
            if (customerId != 0 && customerId == touristCustomerId) { continue; }
            restTourists.addRow(tourist);
        }
        return restTourists;
    }

    /**
     * The corporate customer's flag takes precedence whenever a corporate customer is set, that
     * is, when its id is non-zero. Otherwise the private customer's flag is used.
     */
    protected boolean isNonResident(SqlSelect select) throws SQLException {
        boolean nonResident;
        if (select.getInt("corporate_customer") != 0) {
            nonResident = select.getBoolean("corporate_customer.non_resident");
        } else {
            nonResident = select.getBoolean("customer.non_resident");
        }
        return nonResident;
    }

    /**
     * Leaves a non-empty genitive value untouched. Otherwise it declines the nominative full name.
     * If the decliner returns an empty string, the nominative name is stored instead, so the field
     * is never left blank when a name exists.
     */
    private void insertGenitiveName(String name, String fromName, RowDatasource datasource) {
        if (datasource.getString(name).isEmpty()) {
            String nameToDecline = datasource.getString(fromName);
            String declinedName = Decliner.declineFullName(nameToDecline, Case.Genitive);
            if (declinedName.isEmpty())
                declinedName = nameToDecline;
            datasource.setValue(name, declinedName);
        }
    }

    /**
     * Uses the same letter and label as the tourist rows, but under "Клиент." keys for the order's
     * customer.
     */
    private void setGender(RowDatasource datasource, int sexId) {
        Sex sex = Sex.getById(sexId);
        datasource.setValue("Клиент.П", sex.letter);
        datasource.setValue("Клиент.Пол", sex.label);
    }

    /**
     * Computes "ДоплатаВВалюте" only when both amounts exist and the order currency name equals
     * the advance currency name. Example: total in currency 1150, advance 500, both EUR, gives
     * 650. With different currencies or no payments, the key is not set.
     */
    private void calcClientDebt(RowDatasource d) {
        BigDecimal costCurrency = d.getCurrency("СтоимостьИтогоВВалюте");
        BigDecimal advanceCurrency = d.getCurrency("АвансВВалюте");
        String orderCurrencyName = d.getString("Валюта"),
               paymentCurrencyName = d.getString("Аванс.Валюта");
        if (orderCurrencyName.equals(paymentCurrencyName) && costCurrency != null && advanceCurrency != null) {
            d.setValue("ДоплатаВВалюте", costCurrency.subtract(advanceCurrency));
        }
    }

    /**
     * Keeps only lines of the order source whose text before the first ':' is one of the listed
     * keys, and joins them with '\n'. Lines without a colon are dropped. If the source is empty,
     * the key is not set.
     */
    private void fetchOrderSource(RowDatasource datasource) throws SQLException {
        String source = OrderDao.getOrderSource(orderId, conn);
        if (!source.isEmpty()) {
            Set<String> validKeys = ImmutableSet.of(
                    "Город вылета",
                    "Страна",
                    "Отель",
                    "Вылет",
                    "Питание",
                    "Номер",
                    "Размещение",
                    "Тур"
                    );
            List<String> lines = Lists.newArrayList();
            // Splitting on either CR or LF with empty strings omitted means CRLF line endings do
            // not create blank entries.
            List<String> sourceLines = Splitter.on(CharMatcher.anyOf("\r\n")).omitEmptyStrings().splitToList(source);
            for (String line: sourceLines) {
                int colonIndex = line.indexOf(":");
                if (colonIndex != -1) {
                    String key = line.substring(0, colonIndex);
                    if (validKeys.contains(key)) {
                        lines.add(line);
                    }
                }
            }
            datasource.setValue("ДанныеЗаказа", Joiner.on("\n").join(lines));
        }
    }

    /**
     * Lists the order's invoices, oldest first, except cancelled ones. When the invoice feature is
     * off, "Счета" is not set at all, which is different from an empty table.
     */
    private void fetchInvoices(RowDatasource orderDatasource) throws SQLException {
        if (!AppCore.featuresInvoice()) {
            return;
        }
        SqlSelect invoices = new SqlSelect("invoice", conn);
        invoices.select("number").as("Номер");
        invoices.select("date").as("Дата");
        invoices.condition("order", orderId);
        invoices.not("state", Invoice.State.Cancelled);
        invoices.orderBy("date");
        TableDatasource invoicesDatasource = new TableDatasource();
        while (invoices.next()) {
            invoicesDatasource.addRow(RowDatasource.create(invoices));
        }
        orderDatasource.setSub("Счета", invoicesDatasource);
    }

    /**
     * Copies the international-passport fields of the customer's tourist record with the highest
     * id. Nothing is written for an order without a customer, that is, id 0.
     */
    private void fetchCustomerIntPassportData(RowDatasource datasource, int customerId) throws SQLException {
        if (customerId == 0) {
            return;
        }
        SqlSelect intPsprSelect = new SqlSelect("tourists", conn);
        intPsprSelect.select("name").as("ЗагранпаспортКлиента.ФамилияИмя");
        intPsprSelect.select("passport").as("ЗагранпаспортКлиента.Номер");
        intPsprSelect.select("passport_issue_date").as("ЗагранпаспортКлиента.ДатаВыдачи");
        intPsprSelect.select("passport_issued_by").as("ЗагранпаспортКлиента.КемВыдан");
        intPsprSelect.select("passport_valid_until").as("ЗагранпаспортКлиента.ДействителенДо");
        intPsprSelect.condition("customer", customerId);
        intPsprSelect.orderByDesc("id");
        // Reads the first row of the descending query and copies its aliased columns onto the
        // order row. With no matching tourist, the keys are left unset.
        RowDatasource.transferWithNext(intPsprSelect, datasource);
        intPsprSelect.close();
    }

    /**
     * Copies the corporate customer's details under "Компания." keys, and, when a contract id is
     * set, the contract number, date, commission and commission type. Id 0 means no corporate
     * customer and skips everything.
     */
    private void fetchCorporateCustomer(int corporateCustomerId, int contractId,
                                        RowDatasource datasource) throws SQLException {
        if (corporateCustomerId == 0) {
            return;
        }
        SqlSelect corporateCustomers = new SqlSelect("corporate_customers", conn);
        corporateCustomers.select("name").as("Компания");
        corporateCustomers.select("phone").as("Компания.Телефон");
        corporateCustomers.select("fax").as("Компания.Факс");
        corporateCustomers.select("email").as("Компания.Email");
        corporateCustomers.select("commission").as("Компания.Комиссия");
        corporateCustomers.select("legal_name").as("Компания.ПолноеНаименование");
        corporateCustomers.select("inn").as("Компания.ИНН");
        corporateCustomers.select("kpp").as("Компания.КПП");
        corporateCustomers.select("ogrn").as("Компания.ОГРН");
        corporateCustomers.select("address").as("Компания.Адрес");
        corporateCustomers.select("legal_address").as("Компания.ЮрАдрес");
        corporateCustomers.select("simplified_taxation").as("Компания.УСНО");
        corporateCustomers.select("settlement_account").as("Компания.РасчетныйСчет");
        corporateCustomers.select("bank").as("Компания.Банк");
        corporateCustomers.select("correspondent_account").as("Компания.КоррСчет");
        corporateCustomers.select("bik").as("Компания.БИК");
        corporateCustomers.select("director").as("Компания.Директор");
        corporateCustomers.select("director_in_genitive").as("Компания.Директора");
        corporateCustomers.select("acting_on_basis").as("Компания.ДействНаОсновании");
        corporateCustomers.condition("id", corporateCustomerId);
        RowDatasource.transferWithNext(corporateCustomers, datasource);

        // Contract fields are read by hand instead of through aliases because the date and
        // commission type need conversion.
        if (contractId != 0) {
            SqlSelect contract = new SqlSelect("corporate_customer_contracts", conn);
            contract.select("number");
            contract.select("date");
            contract.select("commission");
            contract.select("commission_type");
            contract.condition("id", contractId);
            if (contract.next()) {
                datasource.setValue("Компания.НомерДоговора", contract.getString("number"));
                datasource.setValue("Компания.ДатаДоговора", contract.getIntLocalDate("date").toJavaDate());
                datasource.setValue("Компания.РазмерКомиссии", contract.getMoney("commission"));
                datasource.setValue("Компания.ТипКомиссии", CommissionType.getById(contract.getInt("commission_type")).toString());
            }
        }
    }

    /**
     * The camp columns follow camp_program_booking from the order. They are added only when the
     * camp feature is enabled, so templates on other editions do not get these keys.
     */
    private void selectCampBookingData(SqlSelect select) {
        if (!AppCore.featuresCamp()) {
            return;
        }
        select.select("camp_program_booking.program_dates.camp_program.camp.name").as("Лагерь");
        select.select("camp_program_booking.program_dates.camp_program.name").as("Лагерь.Программа");
        select.select("camp_program_booking.program_dates.name").as("Лагерь.Смена");
        select.select("camp_program_booking.program_dates.departure_there").as("ВыездТуда");
        select.select("camp_program_booking.program_dates.arrival_there").as("ПриездТуда");
        select.select("camp_program_booking.program_dates.departure_back").as("ВыездОбратно");
        select.select("camp_program_booking.program_dates.arrival_back").as("ПриездОбратно");
        select.select("camp_program_booking.parent_name").as("Родитель");
        select.select("camp_program_booking.phone").as("Родитель.Телефон");
        select.select("camp_program_booking.email").as("Родитель.Email");
        select.select("camp_program_booking.size_height").as("Ребенок.Рост");
        select.select("camp_program_booking.size_chest").as("Ребенок.ОбъемГруди");
        select.select("camp_program_booking.size_waist").as("Ребенок.ОбъемТалии");
        select.select("camp_program_booking.size_foot").as("Ребенок.РазмерНоги");
        select.select("camp_program_booking.player_number").as("Ребенок.НомерНаФорму");
    }

    /**
     * Lists the payments for this order that are posted in the national currency on the register,
     * oldest first. It sums them into "Оплачено" and takes the first one as the advance.
     */
    protected void fetchClientPayments(RowDatasource datasource) throws SQLException {
        TableDatasource paymentsDatasource = new TableDatasource();
        Currency ncCurrency = Configuration.getNationalCurrency();
        SqlSelect orderPayments = new SqlSelect("reg_accounts", conn);
        orderPayments.select("date");
        orderPayments.select("amount");
        orderPayments.select("equiv_amount");
        orderPayments.select("equiv_curr");
        orderPayments.select("equiv_curr.name");
        orderPayments.condition("analytics", orderId);
        // analytics_type is the offset of traveler_order among the analytics targets of
        // reg_accounts. Together with analytics = orderId it selects entries for this order, and
        // analytics2 = 0 narrows them further.
        orderPayments.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
        orderPayments.condition("analytics2", 0);
        orderPayments.condition("curr", ncCurrency);
        orderPayments.orderBy("date");

        boolean first = true;
        BigDecimal payments = BigDecimal.ZERO;
        while (orderPayments.next()) {
            // Register amounts are stored with the opposite sign, so they are negated. Entries
            // that are zero or negative after negation are skipped. Example: stored −500, +100,
            // −300 gives payments 500 and 300, "Оплачено" 800 and "Аванс" 500.
            BigDecimal paymentAmount = orderPayments.getCurrency("amount").negate();
            java.util.Date paymentDate = orderPayments.getJavaDate("date");
            if (paymentAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            paymentsDatasource.addRow();
            BigDecimal paymentAmountEq = orderPayments.getCurrency("equiv_amount").negate();
            if (first) {
                // Если представлен список начислений, то аванс является первым
                // в списке. Так как заказ упорядочен по дате
                datasource.setValue("Аванс", paymentAmount);
                datasource.setValue("ДатаАванса", paymentDate);
                datasource.setValue("АвансВВалюте", paymentAmountEq);
                datasource.setValue("Аванс.Валюта", orderPayments.getString("equiv_curr.name"));
            }
            // The equivalent amount and its currency name are copied as stored. They are not
            // converted to the order currency.
            paymentsDatasource.setValue("Дата", paymentDate);
            paymentsDatasource.setValue("Сумма", paymentAmount);
            paymentsDatasource.setValue("Эквивалент", paymentAmountEq);
            paymentsDatasource.setValue("ВалютаЭквивалента", orderPayments.getString("equiv_curr.name"));
            first = false;
            payments = payments.add(paymentAmount);
        }
        datasource.setSub("Оплаты", paymentsDatasource);
        datasource.setValue("Оплачено", payments);
    }

    /**
     * Fills missing job titles from the manager's role, in both nominative and genitive forms.
     * Roles other than the three named ones get an empty title, and titles already stored are
     * kept.
     */
    private void setDefaultPositions(RowDatasource datasource) {
        String role = datasource.getString("Роль");
        if (datasource.getString("Должность").isEmpty()) {
            String position = "";
            if ("Менеджер".equals(role) || "Главный менеджер".equals(role)) {
                position = "менеджер по туризму";
            } else if ("Директор".equals(role)) {
                position = "Генеральный директор";
            }
            datasource.setValue("Должность", position);
        }
        if (datasource.getString("ДолжностьРП").isEmpty()) {
            String position = "";
            if ("Менеджер".equals(role) || "Главный менеджер".equals(role)) {
                position = "менеджера по туризму";
            } else if ("Директор".equals(role)) {
                position = "Генерального директора";
            }
            datasource.setValue("ДолжностьРП", position);
        }
    }

    /**
     * Reads the single configuration row with id 1. If it is missing, neither national-currency
     * key is set, and the cost rows then copy a missing value.
     */
    private void putConfigVars(RowDatasource datasource) throws SQLException {
        SqlSelect cfgSelect = new SqlSelect("configuration", conn);
        cfgSelect.select("company_country");
        cfgSelect.condition("id", 1);
        if(cfgSelect.next()) {
            SupportedCountry country = SupportedCountry.getById(cfgSelect.getInt("company_country"));
            // When the country's currency code is not found in Currencies, the short name becomes
            // "".
            datasource.setValue(
                    "НациональнаяВалютаСокр",
                    Currencies.getByCode(country.currencyCode).map(c -> c.shortName).orElse(""));
            datasource.setValue(
                    "НациональнаяВалюта",
                    country.currencyCode);
        }
        cfgSelect.close();
    }

    /**
     * Writes every package's properties into one shared sub-datasource, "СвойстваПакетовУслуг". A
     * property set in several packages keeps the value of whichever package is visited last.
     */
    private void putPackageProperties(BasicDatasource datasource, Table<Integer, Integer, String> values) {
        BasicDatasource serviceDatasource = new BasicDatasource();
        datasource.setSub("СвойстваПакетовУслуг", serviceDatasource);
        for (int psid: values.rowKeySet()) {
            putProperties(serviceDatasource, values.rowMap().get(psid));
        }
    }

    /**
     * Property ids that OrderProperties does not know are skipped. Each known property is written
     * under its identifier with its value converted by OrderProperties.value.
     */
    protected void putProperties(BasicDatasource datasource, Map<Integer, String> values) {
        for (Map.Entry<Integer, String> entry: values.entrySet()) {
            int propertyId = entry.getKey();
            String value = entry.getValue();
            Optional<OrderProperty> property = OrderProperties.get(propertyId);
            if (property.isPresent()) {
                datasource.setValue(OrderProperties.identifier(property.get()),
                        OrderProperties.value(property.get(), value));
            }
        }
    }

    /**
     * Builds the count followed by a space and the word "турист", with the ending that Decline
     * picks for n. The two rules are stored in a LinkedHashMap so they keep their insertion order.
     */
    protected String getNumberOfTourists(int n) {
        Map<Range, String> cases = Maps.newLinkedHashMap();
        cases.put(new EndsWithOneRange(), "а");
        cases.put(new Range(2, 10000000), "ов");
        String endings = new Decline("турист", cases).decline(n);
        return n + " " + endings;
    }

    /**
     * Builds the tourist count, the adult and child counts, the list of names, and the list of
     * names with birth years. Names prefer the full name and fall back to the short one.
     */
    private void putTouristInfo(int adultsNumber, int childNumber, RowDatasource datasource,
            TableDatasource touristsDatasource) {
        List<String> touristNames = Lists.newArrayList();
        List<String> touristsWithBirthDates = Lists.newArrayList();

        // The stored adult and child counts are used unless both are 0. Only then are they
        // recounted from the tourist list by person type. Example: stored 0/0 with two adults and
        // one child in the list gives 2, 1 and "3 туриста".
        boolean countTourist = adultsNumber == 0 && childNumber == 0;
        for (Datasource tourist: touristsDatasource) {
            if (countTourist) {
                if (PersonType.getById(tourist.getInt("tourist.person_type")) == PersonType.Child) {
                    childNumber++;
                } else {
                    adultsNumber++;
                }
            }

            String name = tourist.getString("ФИО");
            if (name.isEmpty()) {
                name = tourist.getString("ФамилияИмя");
            }

            // An undefined birth date adds nothing, so the entry is just the name. Otherwise the
            // year is added in parentheses, for example "Name (1985)".
            Option<Date> birthDate = tourist.getDate("ДатаРождения");
            String birthDateString = birthDate.undefined() ? "" : " (" + birthDate.value().formatYYYY() + ")";
            touristNames.add(name);
            touristsWithBirthDates.add(name + birthDateString);
        }
        datasource.setValue("КоличествоТуристов", getNumberOfTourists(adultsNumber + childNumber));
        datasource.setValue("КоличествоВзрослых", adultsNumber);
        datasource.setValue("КоличествоДетей", childNumber);
        datasource.setValue("СписокТуристов", touristNames);
        datasource.setValue("ТуристыСДатамиРождения", touristsWithBirthDates);
    }

    /**
     * Copies values to older key names so that templates using those keys still receive the data.
     */
    private void putObsoletedTags(RowDatasource datasource) {
        cloneTagValue("Клиент.Адрес", "ДомашнийАдресКлиента", datasource);
        cloneTagValue("Клиент.Телефон", "ТелефонКлиента", datasource);
    }

    /**
     * Must be called before building to take effect, because fetchTouroperatorFinancialGuarantee
     * reads the flag while it runs.
     */
    public void useCurrentFinGuarantee() {
        useCurrentFinGuarantee = true;
    }

    /**
     * A case-insensitive check for "QR" anywhere in the template path, including directory names.
     */
    public boolean hasQRCode() {
        return getTemplatePath().toUpperCase().contains("QR");
    }

    /**
     * Property values grouped by scope. orderValues is keyed by property id; packageValues is
     * keyed by package service id then property id; packageServiceValues is keyed by
     * package-service id then property id.
     */
    protected static class PropertyValues {
        public final Map<Integer, String> orderValues;
        public final Table<Integer, Integer, String> packageValues;
        public final Table<Integer, Integer, String> packageServiceValues;

        private PropertyValues(Map<Integer, String> orderValues, Table<Integer, Integer, String> packageValues,
                Table<Integer, Integer, String> packageServiceValues) {
            this.orderValues = orderValues;
            this.packageValues = packageValues;
            this.packageServiceValues = packageServiceValues;
        }
    }

    /**
     * Rebuilds property values that are stored as several "part" rows. Rows are sorted by property
     * and part, and the value of each row is appended to what has been collected so far for the
     * same key. Example: parts "abc" and "def" give "abcdef".
     */
    protected PropertyValues getOrderProperties() throws SQLException {
        Map<Integer, String> values = Maps.newHashMap();
        Table<Integer, Integer, String> packageValues = HashBasedTable.create();
        Table<Integer, Integer, String> servicePropertyValues = HashBasedTable.create();
        SqlSelect select = new SqlSelect("traveler_order_properties", conn);
        select.select("property");
        select.select("service");
        select.select("package_service");
        select.select("value");
        select.condition("traveler_order", orderId);
        select.orderBy("property");
        select.orderBy("part");
        while (select.next()) {
            int propertyId = select.getInt("property");
            Optional<OrderProperty> property = OrderProperties.get(propertyId);
            // Property ids that OrderProperties does not know are skipped before scope is checked.
            // Empty parts are skipped too, so they neither create a key nor add to the text.
            if (!property.isPresent()) {
                continue;
            }

            String value = select.getString("value");
            if (value.isEmpty()) {
                continue;
            }

            // The scope decides the key. Order properties are keyed by property alone, Package
            // properties by the "service" column, and PackageService properties by the
            // "package_service" column.
            if (property.get().scope == OrderPropertyScope.Order) {
                if (values.containsKey(propertyId)) {
                    value = values.get(propertyId) + value;
                }
                values.put(propertyId, value);
            }

            if (property.get().scope == OrderPropertyScope.Package) {
                int serviceId = select.getInt("service");
                if (packageValues.contains(serviceId, propertyId)) {
                    value = packageValues.get(serviceId, propertyId) + value;
                }
                packageValues.put(serviceId, propertyId, value);
            }

            if (property.get().scope == OrderPropertyScope.PackageService) {
                int serviceId = select.getInt("package_service");
                if (servicePropertyValues.contains(serviceId, propertyId)) {
                    value = servicePropertyValues.get(serviceId, propertyId) + value;
                }
                servicePropertyValues.put(serviceId, propertyId, value);
            }
        }

        return new PropertyValues(values, packageValues, servicePropertyValues);
    }

    /**
     * Turns the order's cost lines into tables. The first cost supplies the order-level cost
     * fields. Every cost gets a row in the cost table, later costs also become "Доплаты" rows, and
     * all costs, including package details, go into the detailed tables. It also builds the
     * total-cost text and the sum in the first cost's currency.
     */
    protected void fetchOrderCosts(BasicDatasource orderDatasource, OrderCosts costs,
            List<PackageServiceInfo> packageService, int orderService, boolean nonResident)
                    throws SQLException {
        TableDatasource costsDatasource = new TableDatasource();
        TableDatasource paymentsDatasource = new TableDatasource();
        TableDatasource costsDetailsDatasource = new TableDatasource();

        boolean costWithDiscount = false;
        boolean singleCostLine = false;
        boolean firstCost = true;
        Currency currency = Currency.undefined();
        BigDecimal costInCurrency = BigDecimal.ZERO;

        Optional<OrderCost> lastDiscountedCost = Optional.empty();

        for (OrderCost cost: costs) {
            BasicDatasource costDatasource = costsDatasource.addRow();
            putCostFields(cost, orderDatasource, costDatasource, firstCost, nonResident);
            // A discount counts only when it is present and non-zero. lastDiscountedCost ends up
            // holding the last such cost in iteration order.
            boolean isCostWithDiscount = cost.discount != null && BigDecimal.ZERO.compareTo(cost.discount) != 0;
            if (isCostWithDiscount) {
                lastDiscountedCost = Optional.of(cost);
            }
            costWithDiscount |= isCostWithDiscount;

            // Only the first cost feeds the order-level fields and fixes the reference currency.
            // Every later cost is listed as an additional payment line.
            if (firstCost) {
                putCostFields(cost, orderDatasource);
                currency = cost.curr;
            } else {
                BasicDatasource paymentDatasource = paymentsDatasource.addRow();
                paymentDatasource.setValue("Описание", cost.description);
                paymentDatasource.setValue("Сумма", cost.costNC);
                paymentDatasource.setValue("СуммаВВалюте", cost.cost);
                paymentDatasource.setValue("Валюта", cost.curr.code);
                paymentDatasource.setValue("Курс", cost.rate);
                paymentDatasource.setValue("Комиссия", cost.commissionNC());
                paymentDatasource.setValue("КомиссияВВалюте", cost.commission());
                paymentDatasource.setValue("НациональнаяВалюта",
                        orderDatasource.getValue("НациональнаяВалюта"));
            }
            // Adds cost minus discount for every line in the first cost's currency, the first line
            // included. Example: EUR 1000 with discount 50, then EUR 200, then USD 300 gives 1150.
            if (currency != Currency.undefined() && cost.curr.getId() == currency.getId()) {
                costInCurrency = costInCurrency.add(cost.cost).subtract(
                        cost.discount != null ? cost.discount : BigDecimal.ZERO);
            }
            firstCost = false;
        }
        // The detail rows come from costs.getAll with the package services collected in
        // fetchPackageServices, so that step must have run first. None of these rows is treated as
        // the first cost.
        for (OrderCost cost: costs.getAll(packageService)) {
            BasicDatasource detail = costsDetailsDatasource.addRow();
            putCostFields(cost, orderDatasource, detail, false, nonResident);
        }
        TableDatasource costsDetailsDatasourceWithSeparatedDiscount;
        // A separate discount row is built only when the costs are not detailed and some cost has
        // a discount. Otherwise both detail keys point to the same table.
        if (costs.isDetailed() || !lastDiscountedCost.isPresent()) {
            costsDetailsDatasourceWithSeparatedDiscount = costsDetailsDatasource;
        } else {
            costsDetailsDatasourceWithSeparatedDiscount = costsDetailsDatasource.copy();
            // Works on a copy, so "ДетализацияСтоимости" keeps its per-service discounts while
            // this table has them zeroed and carries one row for the discount. That row is taken
            // from the last discounted cost and shows it as a negative discounted cost.
            lastDiscountedCost.ifPresent(discountedCost -> {
                // обнуляем из услуг все поля скидок
                for (Datasource datasourceService : costsDetailsDatasourceWithSeparatedDiscount) {
                    if (datasourceService.getValue("Скидка") != null) {
                        ((BasicDatasource)datasourceService).setValue("Скидка", BigDecimal.ZERO);
                        ((BasicDatasource)datasourceService).setValue("СкидкаВВалюте", BigDecimal.ZERO);
                    }
                }

                BasicDatasource discountDatasource = costsDetailsDatasourceWithSeparatedDiscount.addRow();
                discountDatasource.setValue("Описание", "Скидка");
                discountDatasource.setValue("Скидка", discountedCost.discountNC);
                discountDatasource.setValue("СкидкаВВалюте", discountedCost.discount);
                discountDatasource.setValue("Валюта", discountedCost.curr.code);
                discountDatasource.setValue("Курс", discountedCost.rate);
                discountDatasource.setValue("Стоимость", BigDecimal.ZERO);
                discountDatasource.setValue("СтоимостьВВалюте", BigDecimal.ZERO);
                discountDatasource.setValue("СтоимостьСоСкидкой", discountedCost.discountNC.negate());
                discountDatasource.setValue("СтоимостьСоСкидкойВВалюте", discountedCost.discount.negate());
                discountDatasource.setValue("СтоимостьНетто", BigDecimal.ZERO);
                discountDatasource.setValue("СтоимостьНеттоВВалюте", BigDecimal.ZERO);
                discountDatasource.setValue("Комиссия", BigDecimal.ZERO);
                discountDatasource.setValue("КомиссияВВалюте", BigDecimal.ZERO);

            });
        }

        // With any discount, all costs are published as "Стоимости". Without discounts, several
        // lines go to "СтоимостиБезСкидки" and a single line goes to no table, with
        // "СтоимостьОднойСуммой" set to true. singleCostLine stays false whenever there is a
        // discount.
        if (costWithDiscount) {
            orderDatasource.setSub("Стоимости", costsDatasource);
        } else {
            singleCostLine = ImmutableList.copyOf(costs.iterator()).size() == 1;
            if (!singleCostLine) {
                orderDatasource.setSub("СтоимостиБезСкидки", costsDatasource);
            }
        }
        orderDatasource.setSub("Доплаты", paymentsDatasource);
        orderDatasource.setSub("ДетализацияСтоимости", costsDetailsDatasource);
        orderDatasource.setSub("ДетализацияСтоимостиСкидкаОтдельно", costsDetailsDatasourceWithSeparatedDiscount);

        orderDatasource.setValue("СтоимостьТура", getTotalCostString(costs, nonResident));
        orderDatasource.setValue("СтоимостьОднойСуммой", singleCostLine);
        orderDatasource.setValue("СтоимостьИтого", costs.getTotalNC());
        orderDatasource.setValue("СтоимостьИтогоВВалюте", costInCurrency);
        // The total broken down by currency is added only for whole-order prints, where
        // orderService is 0. It is loaded separately through getOrderCost().
        if (orderService == 0) {
            orderDatasource.setValue("СтоимостьИтогоВВалютах", getOrderCost().toString());
        }
        orderDatasource.setValue("СтоимостьИтогоСВалютами", costs.getDetailed(nonResident));
    }

    /**
     * Fills one cost-table row. The description is the tour description for the first cost, and
     * the row also gets the standard cost fields, the national currency and the formatted
     * discounted total. When the order has "ВсеУслуги", service sub-tables for this cost are
     * added, grouped by type.
     */
    private void putCostFields(OrderCost cost, BasicDatasource orderDatasource,
            BasicDatasource costDatasource, boolean firstCost, boolean nonResident)
    {
        costDatasource.setValue("Описание", getCostDescription(cost, orderDatasource, firstCost));
        putCostFields(cost, costDatasource);
        costDatasource.setValue("НациональнаяВалюта",
                orderDatasource.getValue("НациональнаяВалюта"));
        costDatasource.setValue("СтоимостьСоСкидкойСВалютой",
                costFormatFunc(nonResident).apply(cost.getTotal(), cost.curr.code));

        // добавим услуги, которые относятся к данной сумме, сгруппированные по типу
        if (cost.service.value != 0 && orderDatasource.hasSub("ВсеУслуги"))
        {
            Datasource datasourceServices = orderDatasource.getDatasource("ВсеУслуги");
            // Groups the service rows whose "costId" equals this cost's id by their numeric
            // "type". Sub-tables are attached in ServiceType.values() order, and types without
            // rows get no key.
            Map<Integer, List<Datasource>> serviceGroups =
                StreamUtils.streamOf(datasourceServices)
                    .filter(s -> s.getInt("costId") == cost.id)
                    .collect(Collectors.groupingBy(s -> s.getInt("type"), Collectors.toList()));
            for (ServiceType type: ServiceType.values()) {
                if (serviceGroups.containsKey(type.id)) {
                    List<Datasource> datasources = serviceGroups.get(type.id);
                    costDatasource.setSub(serviceTableName(type), new TableDatasource(datasources));
                }
            }
        }
    }

    /**
     * Non-residents get bank-style currency names, everyone else gets full names, matching the
     * choice made for the report builder.
     */
    private BiFunction<BigDecimal, String, String> costFormatFunc(boolean nonResident) {
        return nonResident ? Curr::formatBankName : Curr::formatFullName;
    }

    /**
     * Maps a service type to the sub-table key used for per-cost grouping. These keys match the
     * order-level table names.
     */
    private String serviceTableName(ServiceType type) {
        switch (type) {
            case Flight:
                return "Авиабилеты";
            case Train:
                return "ЖдБилеты";
            case Bus:
                return "Автобус";
            case Hotel:
                return "Проживание";
            case Transfer:
                return "Трансферы";
            case Visa:
                return "Визы";
            case Insurance:
                return "Страховки";
            case OtherService:
                return "ДопУслуги";
            case ExcursionTour:
                return "ЭкскурсионныеТуры";
        }
        // Reached for any ServiceType that has no case above. Adding a type without a case here
        // makes cost rows fail as soon as a service of that type is linked to a cost.
        throw new IllegalStateException("Not implemented serviceTableName() for " + type);
    }

    /**
     * The same twelve fields are written to the order row for the first cost and to each service
     * row that has a cost, so templates can use the same key names in both places.
     */
    private void putCostFields(OrderCost cost, BasicDatasource orderDatasource) {
        orderDatasource.setValue("Стоимость", cost.costNC);
        orderDatasource.setValue("СтоимостьВВалюте", cost.cost);
        orderDatasource.setValue("Скидка", cost.discountNC);
        orderDatasource.setValue("СкидкаВВалюте", cost.discount);
        orderDatasource.setValue("Валюта", cost.curr.code);
        orderDatasource.setValue("Курс", cost.rate);
        orderDatasource.setValue("СтоимостьНетто", cost.netCostNC);
        orderDatasource.setValue("СтоимостьНеттоВВалюте", cost.netCost);
        orderDatasource.setValue("Комиссия", cost.commissionNC());
        orderDatasource.setValue("КомиссияВВалюте", cost.commission());
        orderDatasource.setValue("СтоимостьСоСкидкой", cost.getTotalNC());
        orderDatasource.setValue("СтоимостьСоСкидкойВВалюте", cost.getTotal());
    }

    /**
     * For the first cost, an empty description is replaced by the "tour_description" computed in
     * fetchPackageServices. Other costs keep their own description even when it is empty.
     */
    private String getCostDescription(OrderCost cost, BasicDatasource orderDatasource, boolean firstCost) {
        return firstCost ? getTourDescription(cost.description, orderDatasource) : cost.description;
    }

    private String getTourDescription(String description, BasicDatasource orderDatasource) {
        if (description.isEmpty()) {
            return orderDatasource.getString("tour_description");
        } else
            return description;
    }

    /**
     * Builds the total as digits, the amount in words, the declined national-currency name and the
     * fractional-part text. Non-residents get bank currency names. A zero or null total prints two
     * underline blanks in place of the digits and words.
     */
    protected String getTotalCostString(OrderCosts costs, boolean nonResident) {
        BigDecimal totalCost = costs.getTotalNC();
        String nationalCurrencyCode = getNationalCurrency();
        BiFunction<BigDecimal, String, String> declineCurrencyName =
                nonResident ? Curr::declineBankCurrencyName : Curr::declineFullCurrencyName;
        String strCost;
        if (totalCost == null || BigDecimal.ZERO.compareTo(totalCost) == 0) {
            strCost = "_____________________________________ ______________________________________________________";
        } else {
            // intValue drops the fractional part, which is added separately at the end. Example:
            // 12345.67 gives digits and words for 12345, then the currency name, then the text for
            // the fractional part.
            BigDecimal costInt = new BigDecimal(totalCost.intValue());
            strCost = Curr.format(costInt, 0) + " ("
                    + Curr.inWords(costInt, nationalCurrencyCode) + ") ";
        }
        StringBuilder costLine = new StringBuilder()
                .append(strCost)
                .append(declineCurrencyName.apply(totalCost, nationalCurrencyCode))
                .append(" ").append(Curr.getFractionalPartString(totalCost, nationalCurrencyCode, nonResident));
        return costLine.toString();
    }

    /**
     * One hotel stop on the tour route, taken from a hotel service's location, country and date
     * range.
     */
    private static class ItineraryLocation {
        public final String country;
        public final String location;
        public final java.util.Date from;
        public final java.util.Date until;

        public ItineraryLocation(String country, String location, java.util.Date from, java.util.Date until) {
            this.country = country;
            this.location = location;
            this.from = from;
            this.until = until;
        }
    }

    /**
     * Selects every package service with the columns of all service kinds joined in, so a single
     * pass can fill any type. Rows are ordered by type, date, nights and id, so each type table
     * comes out in date order.
     */
    private SqlSelect selectPackageServices(int orderService) {
        SqlSelect select = new SqlSelect("traveler_order_package_services",  conn);
        select.select("id");
        select.select("service");
        select.select("type");
        select.select("date");
        select.select("nights");
        select.select("name");
        select.select("quantity");
        select.select("package_service_cost");
        select.select("view_package_service_ntourists.ntourists").as("ntourists");

        select.select("traveler_order_package_transfers.type").as("transfer_type");

        select.select("traveler_order_package_hotels.location.name").as("location");
        select.select("traveler_order_package_hotels.location.country.name").as("country");
        select.select("traveler_order_package_hotels.accommodation").as("accommodation");
        select.select("traveler_order_package_hotels.address").as("hotel_address");
        select.select("traveler_order_package_hotels.meal_plan.name").as("meal_plan");
        select.select("traveler_order_package_hotels.meal_plan.full_name").as("meal_plan_full");

        select.select("traveler_order_package_flights.class.name").as("flight_class");
        select.select("traveler_order_package_flights.airline.name").as("airline");
        select.select("traveler_order_package_flights.departure").as("departure");
        select.select("traveler_order_package_flights.departure_airport").as("departure_airport");
        select.select("traveler_order_package_flights.departure_airport_terminal").as("departure_terminal");
        select.select("traveler_order_package_flights.arrival").as("arrival");
        select.select("traveler_order_package_flights.arrival_airport").as("arrival_airport");
        select.select("traveler_order_package_flights.arrival_airport_terminal").as("arrival_terminal");
        select.select("traveler_order_package_flights.flight_number").as("flight_number");

        select.select("traveler_order_package_trains.class.name").as("train_class");
        select.select("traveler_order_package_trains.departure").as("train_departure");
        select.select("traveler_order_package_trains.arrival").as("train_arrival");

        select.select("traveler_order_package_buses.origin_city.name").as("bus_origin_city");
        select.select("traveler_order_package_buses.origin_station.name").as("bus_origin_station");
        select.select("traveler_order_package_buses.origin_station.address").as("bus_origin_station_address");
        select.select("traveler_order_package_buses.origin_city.country.name").as("bus_origin_country");
        select.select("traveler_order_package_buses.destination_city.name").as("bus_destination_city");
        select.select("traveler_order_package_buses.destination_station.name").as("bus_destination_station");
        select.select("traveler_order_package_buses.destination_station.address").as("bus_destination_station_address");
        select.select("traveler_order_package_buses.destination_city.country.name").as("bus_destination_country");
        select.select("traveler_order_package_buses.class.name").as("bus_class");
        select.select("traveler_order_package_buses.bus_operator.name").as("bus_operator");
        select.select("traveler_order_package_buses.bus_number").as("bus_number");
        select.select("traveler_order_package_buses.departure").as("bus_departure");
        select.select("traveler_order_package_buses.arrival").as("bus_arrival");

        select.select("traveler_order_package_visas.delivery_date").as("visa_delivery_date");

        select.select("traveler_order_package_excursion_tours.program").as("excursion_program");

        select.select("traveler_order_package_insurances.type").as("insurance_type");
        select.select("traveler_order_package_insurances.insurer.name").as("insurer");

        // orderService 0 covers all services of the order; a non-zero value limits the query to
        // one service.
        if (orderService == 0) {
            select.condition("service.traveler_order", orderId);
        } else {
            select.condition("service", orderService);
        }

        select.orderBy("type");
        select.orderBy("date");
        select.orderBy("nights");
        select.orderBy("id");
        return select;
    }

    /**
     * Main pass over the package services. Each row becomes one RowDatasource with ids, tourists,
     * cost fields and properties, is filled by type, and is added to its type table and to
     * "ВсеУслуги". Hotel rows also make up the itinerary and the "Города" text.
     */
    private void fetchPackageServices(int orderService, Table<Integer, Integer, String> packageServiceValues,
            BasicDatasource orderDatasource,
            TableDatasource flightsDatasource, TableDatasource flightsSeatsDatasource,
            TableDatasource ticketsDatasource, TableDatasource hotelsDatasource,
            TableDatasource transfersDatasource, TableDatasource servicesDatasource,
            TableDatasource itineraryDatasource, TableDatasource trainsDatasource,
            TableDatasource busDatasource, TableDatasource visasDatasource,
            TableDatasource insuranceDatasource, TableDatasource additionalDatasource,
            TableDatasource excursionToursDatasource, TableDatasource allServicesDatasource,
            OrderCosts orderCosts, Multimap<Integer, Integer> packageServiceTourists, TableDatasource tourists,
            Table<Integer, Integer, String> seats, List<PackageServiceInfo> packageService) throws SQLException {
        Set<Integer> detailedFlightsService = getDetailedFlightIds(orderService);
        List<ItineraryLocation> itinerary = Lists.newArrayList();

        SqlSelect select = selectPackageServices(orderService);

        while (select.next()) {
            int nights = select.getInt("nights");
            java.util.Date serviceDate = select.getJavaDate("date");
            // The end date is the service date shifted by the number of nights. Example: a date
            // plus 7 nights gives a date seven days later. Bus and train rows use this end date as
            // their arrival date.
            java.util.Date serviceDate2 = DateUtils.shift(serviceDate, nights);

            int id = select.getInt("id");
            int costId = select.getInt("package_service_cost");
            ServiceType type = ServiceType.getById(select.getInt("type"));

            OptDate from = select.getOptDate("date");
            // The service is recorded for fetchOrderCosts before any type-specific handling, so
            // every type, not only the printed ones, reaches costs.getAll.
            packageService.add(new PackageServiceInfo(type, from, nights, id, costId));

            RowDatasource r = new RowDatasource();

            r.setValue("packageServiceId", id);
            r.setValue("costId", costId);
            r.setValue("type", select.getInt("type"));
            r.setValue("Туристы", select.getInt("ntourists"));

            // Only the tourists linked to this service are included. For buses, each tourist also
            // carries a seat, on a copied row.
            TableDatasource touristsDatasource = getTourists(type, id, packageServiceTourists, tourists, seats);
            if (touristsDatasource.getCount() > 0) {
                r.setValue("ПервыйТурист", touristsDatasource.iterator().next().getString("ФамилияИмя"));
            }
            if (notFreeLicense) {
                r.setSub("Туристы", touristsDatasource);
            }

            // Cost id 0 means the service has no cost line. An id that OrderCosts does not find
            // also leaves the cost fields unset.
            if (costId != 0) {
                Optional<OrderCost> cost = orderCosts.getCostById(costId);
                if (cost.isPresent()) {
                    putCostFields(cost.get(), r);
                }
            }

            // Package-service properties are written onto the service row under their identifiers,
            // so they can overwrite type fields set by the fill steps.
            if (packageServiceValues.containsRow(id)) {
                putProperties(r, packageServiceValues.row(id));
            }

            // The same row is added to two tables: detailed-flight or simple-flight, plus
            // "Авиабилеты". Values set on it later show up in both.
            if (type == ServiceType.Flight) {
                boolean detailedFlight = detailedFlightsService.contains(select.getInt("service"));
                String name = select.getString("name");
                // The detailed fields are always filled. For packages without detailed flights,
                // fillSimpleFlight then overwrites "Вылет" with the service date and adds the
                // return date.
                fillDetailedFlight(serviceDate, name, select, r);
                if (!detailedFlight) {
                    fillSimpleFlight(serviceDate, nights, r);
                }
                r.setValue("Маршрут", name);
                r.setValue("Класс", select.getString("flight_class"));
                r.setValue("Авиакомпания", select.getString("airline"));
                if (detailedFlight) {
                    flightsSeatsDatasource.addRow(r);
                } else {
                    flightsDatasource.addRow(r);
                }
                ticketsDatasource.addRow(r);
            } else if (type == ServiceType.Bus) {
                fillBus(serviceDate, serviceDate2, select, r);
                busDatasource.addRow(r);
            } else if (type == ServiceType.Train) {
                fillTrain(serviceDate, serviceDate2, select, r);
                trainsDatasource.addRow(r);
            } else if (type == ServiceType.Hotel) {
                String location = select.getString("location");
                String country = select.getString("country");
                fillHotel(serviceDate, nights, serviceDate2, location, country, select, r);
                hotelsDatasource.addRow(r);
                itinerary.add(new ItineraryLocation(country, location, serviceDate, serviceDate2));
            } else if (type == ServiceType.Transfer) {
                // A transfer type greater than 0 adds a type label under "Тип"; the numeric "type"
                // stays. Type 0 leaves the row without a label.
                String description = select.getString("name");
                int transferType = select.getInt("transfer_type");
                if (transferType > 0) {
                    r.setValue("Тип", TransferTypes.getById(transferType).toString());
                }
                r.setValue("Дата", serviceDate);
                r.setValue("Дата2", serviceDate2);
                r.setValue("Описание", description);
                transfersDatasource.addRow(r);
            } else if (type == ServiceType.ExcursionTour) {
                fillExcursionProgram(serviceDate, serviceDate2, nights, select, r);
                excursionToursDatasource.addRow(r);
            } else {
                String name = select.getString("name");
                // An empty name falls back to the type's label. fillInsurance relies on this when
                // it compares the name with the label.
                if ("".equals(name))
                    name = type.label;
                r.setValue("С", serviceDate);
                r.setValue("По", serviceDate2);
                r.setValue("Ночи", nights);
                r.setValue("Дни", nights + 1);
                r.setValue("Описание", name);
                // These rows go into the general services table and then into one more specific
                // table, visas, insurance or additional services. The same row object is shared
                // between the tables.
                servicesDatasource.addRow(r);

                if (type == ServiceType.Visa) {
                    r.setValue("ДокументыДо", select.getDate("visa_delivery_date"));
                    visasDatasource.addRow(r);
                } else if (type == ServiceType.Insurance) {
                    fillInsurance(name, type, select, r, orderDatasource);
                    insuranceDatasource.addRow(r);
                } else {
                    additionalDatasource.addRow(r);
                }
            }

            // Every service row, whatever its type, ends up in this table. putCostFields groups
            // these rows by costId and type.
            allServicesDatasource.addRow(r);
        }

        StringBuilder cities = new StringBuilder();
        // The hotel route is used only when at least one hotel has a non-empty location. Otherwise
        // a single route row is built from the order's countries and tour dates, and "Города"
        // stays empty.
        if (notEmptyItinerary(itinerary)) {
            for (ItineraryLocation location: itinerary) {
                RowDatasource r = new RowDatasource();
                r.setValue("Страна", location.country);
                r.setValue("Город", location.location);
                r.setValue("С", location.from);
                r.setValue("По", location.until);
                itineraryDatasource.addRow(r);
                // Cities are joined with ", " in hotel order and repeats are kept. Example:
                // locations "A", "", "A" give "A, A".
                if (!location.location.isEmpty()) {
                    if (cities.length() > 0) {
                        cities.append(", ");
                    }
                    cities.append(location.location);
                }
            }
        } else {
            RowDatasource r = new RowDatasource();
            r.setValue("Страна", orderDatasource.getValue("Страны"));
            r.setValue("С", orderDatasource.getValue("НачалоТура"));
            r.setValue("По", orderDatasource.getValue("КонецТура"));
            itineraryDatasource.addRow(r);
        }
        orderDatasource.setValue("Города", cities.toString());
    }

    /**
     * Fills an excursion tour row. "Дни" is nights plus one, so 3 nights gives 4 days.
     */
    private void fillExcursionProgram(java.util.Date serviceDate, java.util.Date serviceDate2, int nights,
            SqlSelect select, RowDatasource datasource) throws SQLException {
        String program = select.getString("excursion_program");
        datasource.setValue("С", serviceDate);
        datasource.setValue("По", serviceDate2);
        datasource.setValue("Ночи", nights);
        datasource.setValue("Дни", nights + 1);
        datasource.setValue("Название", select.getString("name"));
        datasource.setValue("Программа", program);
    }

    /**
     * Insurance with a type gets its label and three flags. Medical insurance, or cancellation
     * insurance, sets the matching flags on the row and on the order. Without a type, the flags
     * are inferred from keywords in the lowercased description, and only on the order. Order flags
     * are only ever set to true here, so one matching insurance marks the whole order.
     */
    private void fillInsurance(String description, ServiceType type, SqlSelect select,
            RowDatasource datasource, BasicDatasource orderDatasource) throws SQLException {
        int insuranceType = select.getInt("insurance_type");
        if (insuranceType > 0) {
            InsuranceType insurance = InsuranceType.getById(insuranceType);
            datasource.setValue("Тип", insurance.label);
            datasource.setValue("МедицинскаяСтраховка", false);
            datasource.setValue("СтраховкаОтНевыезда", false);
            datasource.setValue("ОтменаПоездки", false);
            if (insurance == InsuranceType.Medical) {
                orderDatasource.setValue("МедицинскаяСтраховка", true);
                datasource.setValue("МедицинскаяСтраховка", true);
            } else if (insurance == InsuranceType.RefuseOfJourney) {
                orderDatasource.setValue("СтраховкаОтНевыезда", true);
                orderDatasource.setValue("ОтменаПоездки", true);
                datasource.setValue("СтраховкаОтНевыезда", true);
                datasource.setValue("ОтменаПоездки", true);
            }
            // The description equals the type label only when the stored name was empty and
            // replaced by the label. Clearing it stops the label from printing twice.
            if (type.label.equals(description)) {
                datasource.setValue("Описание", "");
            }
        } else {
            String str = description.toLowerCase();
            if (str.contains("мед. страховка") || str.contains("медицинская страховка") ||
                    str.contains("медицинское страхование")) {
                orderDatasource.setValue("МедицинскаяСтраховка", true);
            }
            if (str.contains("страховка от невыезда") ||
                    str.contains("отмена поездки")) {
                orderDatasource.setValue("СтраховкаОтНевыезда", true);
                orderDatasource.setValue("ОтменаПоездки", true);
            }
        }

        // The insurer name is added only on non-free licenses.
        if (notFreeLicense)
            datasource.setValue("Страховщик", select.getString("insurer"));
    }

    /**
     * Splits the hotel description into name and category with extractHotelParts, and keeps the
     * full text under "Отель" and "Проживание". Example: 7 nights from a date gives "По" seven
     * days later and "Дни" 8.
     */
    private void fillHotel(java.util.Date serviceDate, int nights, java.util.Date serviceDate2,
            String location, String country, SqlSelect select, RowDatasource datasource) throws SQLException {
        String description = select.getString("name");
        HotelParts hotelParts = extractHotelParts(description);
        datasource.setValue("С", serviceDate);
        datasource.setValue("По", serviceDate2);
        datasource.setValue("Ночи", nights);
        datasource.setValue("Дни", nights + 1);
        datasource.setValue("Отель", description);
        datasource.setValue("Проживание", description);
        datasource.setValue("Название", hotelParts.name);
        datasource.setValue("Категория", hotelParts.category);
        datasource.setValue("Город", location);
        datasource.setValue("Страна", country);
        datasource.setValue("Размещение", select.getString("accommodation"));
        if (notFreeLicense)
            datasource.setValue("Адрес", select.getString("hotel_address"));
        datasource.setValue("ТипПитания", select.getString("meal_plan"));
        datasource.setValue("ТипПитания.Расшифровка", select.getString("meal_plan_full"));
    }

    /**
     * Departure and arrival dates come from the service date and the end date. The times are
     * copied as text from the bus columns.
     */
    private void fillBus(java.util.Date from, java.util.Date until, SqlSelect select,
            RowDatasource datasource) throws SQLException {
        datasource.setValue("Отправление.Дата", from);
        datasource.setValue("Прибытие.Дата", until);
        datasource.setValue("Отправление.Время", select.getString("bus_departure"));
        datasource.setValue("Прибытие.Время", select.getString("bus_arrival"));
        datasource.setValue("Маршрут", select.getString("name"));
        datasource.setValue("ГородОтправления", select.getString("bus_origin_city"));
        datasource.setValue("СтранаОтправления", select.getString("bus_origin_country"));
        datasource.setValue("МестоОтправления", select.getString("bus_origin_station"));
        datasource.setValue("МестоОтправления.Адрес", select.getString("bus_origin_station_address"));
        datasource.setValue("ГородНазначения", select.getString("bus_destination_city"));
        datasource.setValue("СтранаНазначения", select.getString("bus_destination_country"));
        datasource.setValue("МестоНазначения", select.getString("bus_destination_station"));
        datasource.setValue("МестоНазначения.Адрес", select.getString("bus_destination_station_address"));
        datasource.setValue("КлассМест", select.getString("bus_class"));
        datasource.setValue("Перевозчик", select.getString("bus_operator"));
        datasource.setValue("НомерРейса", select.getString("bus_number"));
    }

    /**
     * Like fillBus, the arrival date is the service date plus nights, and the class goes under
     * "Тип".
     */
    private void fillTrain(java.util.Date serviceDate, java.util.Date serviceDate2, SqlSelect select,
            RowDatasource datasource) throws SQLException {
        datasource.setValue("Отправление.Дата", serviceDate);
        datasource.setValue("Прибытие.Дата", serviceDate2);
        datasource.setValue("Отправление.Время", select.getString("train_departure"));
        datasource.setValue("Прибытие.Время", select.getString("train_arrival"));
        datasource.setValue("Маршрут", select.getString("name"));
        datasource.setValue("Тип", select.getString("train_class"));
    }

    /**
     * The return date is recomputed as the service date plus nights, and "БезДетализации" is set
     * to true so templates can tell these rows from detailed flights.
     */
    private void fillSimpleFlight(java.util.Date serviceDate, int nights, RowDatasource datasource) {
        datasource.setValue("Вылет", serviceDate);
        datasource.setValue("Возврат", DateUtils.shift(serviceDate, nights));
        datasource.setValue("БезДетализации", true);
    }

    /**
     * Splits the route name and raw airport values into city, airport name and airport code
     * through AirportUtils. These fields are written for every flight, whether or not the package
     * uses detailed flights.
     */
    private void fillDetailedFlight(java.util.Date serviceDate, String name, SqlSelect select,
            RowDatasource datasource) throws SQLException {
        String departureAirportRaw = select.getString("departure_airport");
        String arrivalAirportRaw = select.getString("arrival_airport");

        datasource.setValue("Дата", serviceDate);
        datasource.setValue("Вылет", select.getString("departure"));
        datasource.setValue("Прилет", select.getString("arrival"));
        datasource.setValue("Рейс", select.getString("flight_number"));

        datasource.setValue("Вылет.Город", AirportUtils.extractOriginCity(name));
        datasource.setValue("Вылет.Аэропорт", AirportUtils.getAirportName(departureAirportRaw));
        datasource.setValue("Вылет.Аэропорт.Код", AirportUtils.getAirportCode(departureAirportRaw));
        datasource.setValue("Вылет.Терминал", select.getString("departure_terminal"));

        datasource.setValue("Прилет.Город", AirportUtils.extractDestinationCity(name));
        datasource.setValue("Прилет.Аэропорт", AirportUtils.getAirportName(arrivalAirportRaw));
        datasource.setValue("Прилет.Аэропорт.Код", AirportUtils.getAirportCode(arrivalAirportRaw));
        datasource.setValue("Прилет.Терминал", select.getString("arrival_terminal"));
    }

    /**
     * Filters the order's tourists to those linked to this package service, keeping their order.
     * Bus services that have seats get a seat value added to each seated tourist.
     */
    private TableDatasource getTourists(ServiceType type, int service,
            Multimap<Integer, Integer> packageServiceTourists, TableDatasource tourists,
            Table<Integer, Integer, String> seats)
    {
        List<Datasource> result = Lists.newArrayList();
        for (Datasource tourist: tourists) {
            int id = tourist.getInt("id");
            if (packageServiceTourists.containsEntry(service, id)) {
                result.add(tourist);
            }
        }
        if (type == ServiceType.Bus && seats.containsRow(service)) {
            List<Datasource> seatedTourists = Lists.newArrayList();
            for (Datasource tourist: result) {
                int id = tourist.getInt("id");
                if (seats.contains(service, id)) {
                    // The tourist row is copied before the seat is added. The same row object is
                    // shared with "Туристы" and with every other service, so writing to it
                    // directly would put one bus's seat on all of them.
                    BasicDatasource copy = ((BasicDatasource)tourist).copy();
                    copy.setValue("Место", seats.get(service, id));
                    seatedTourists.add(copy);
                } else {
                    seatedTourists.add(tourist);
                }
            }
            result = seatedTourists;
        }
        return new TableDatasource(result);
    }

    /**
     * Loads bus seats as package service × order tourist → seat, scoped like the other queries.
     * Empty seats are excluded in SQL, so a tourist without a seat keeps the shared row.
     */
    private Table<Integer, Integer, String> loadSeats(int orderService) throws SQLException {
        Table<Integer, Integer, String> seats = HashBasedTable.create();

        SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
        select.select("package_service");
        select.select("order_tourist");
        select.select("seat");
        select.condition("package_service.type", OrderServiceType.Bus.getId());

        if (orderService == 0) {
            select.condition("package_service.service.traveler_order", orderId);
        } else {
            select.condition("package_service.service", orderService);
        }

        select.not("seat", "");

        while (select.next()) {
            int packageService = select.getInt("package_service");
            int touristId = select.getInt("order_tourist");
            String seat = select.getString("seat");
            seats.put(packageService, touristId, seat);
        }
        return seats;
    }

    /**
     * ArrayListMultimap keeps duplicate pairs, so a tourist linked twice to one service can show
     * up twice in that service's list.
     */
    private Multimap<Integer, Integer> loadPackageServiceTourists(int orderService) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
        select.select("package_service");
        select.select("order_tourist");
        if (orderService == 0) {
            select.condition("package_service.service.traveler_order", orderId);
        } else {
            select.condition("package_service.service", orderService);
        }

        Multimap<Integer, Integer> packageServiceTourists = ArrayListMultimap.create();
        while (select.next()) {
            int packageService = select.getInt("package_service");
            int touristId = select.getInt("order_tourist");
            packageServiceTourists.put(packageService, touristId);
        }
        return packageServiceTourists;
    }

    /**
     * Name and category of a hotel description, as split by extractHotelParts.
     */
    private static final class HotelParts {
        public final String name;
        public final String category;

        private HotelParts(String name, String category) {
            this.name = name;
            this.category = category;
        }
    }

    /**
     * Example: "Grand Palace, 4* Deluxe" gives name "Grand Palace" (trailing comma removed) and
     * category "4* Deluxe", and "Villa Rosa HV1" gives "Villa Rosa" and "HV1". The name part
     * cannot contain '*' and must be followed by at least one space. Text that does not match
     * stays whole as the name, with an empty category.
     */
    private HotelParts extractHotelParts(String description) {
        String name = description;
        String category = "";
        Matcher matcher = Pattern.compile("^([^*]+) +([1-5]\\*.*|HV.*)$").matcher(description);
        if (matcher.matches()) {
            name = matcher.group(1).trim();
            if (name.endsWith(",")) {
                name = name.substring(0, name.length() - 1).trim();
            }
            category = matcher.group(2).trim();
        }
        return new HotelParts(name, category);
    }

    /**
     * True only if at least one hotel stop has a non-empty location. A route made only of unnamed
     * hotels counts as empty.
     */
    private boolean notEmptyItinerary(List<ItineraryLocation> itinerary) {
        if (itinerary.isEmpty()) {
            return false;
        }
        boolean empty = true;
        for (ItineraryLocation location: itinerary) {
            if (StringUtils.notEmpty(location.location)) {
                empty = false;
                break;
            }
        }
        return !empty;
    }

    /**
     * Returns the ids of package services whose package has detailed_flight set, scoped like the
     * other queries. Flight rows of these services go to the detailed-flight table.
     */
    protected Set<Integer> getDetailedFlightIds(int orderService) throws SQLException {
        Set<Integer> detailedFlightsService = Sets.newHashSet();
        SqlSelect packageServices = new SqlSelect("traveler_order_package", conn);
        packageServices.select("service");
        packageServices.select("detailed_flight");
        packageServices.select("payment_date");
        packageServices.select("spo_number");
        if (orderService == 0) {
            packageServices.condition("service.traveler_order", orderId);
        } else {
            packageServices.condition("service", orderService);
        }
        while (packageServices.next()) {
            if (packageServices.getBoolean("detailed_flight")) {
                detailedFlightsService.add(packageServices.getInt("service"));
            }
        }
        return detailedFlightsService;
    }

    /**
     * Collects package-level data. The earliest payment and prepayment dates are written once at
     * the end. Prepayment and tour-operator confirmation fields are rewritten for each package, so
     * the last package read wins.
     */
    protected void fetchPackageData(int orderService, BasicDatasource orderDatasource,
            OrderAmountExchange orderExchange) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package", conn);
        select.select("service");
        select.select("detailed_flight");
        select.select("payment_date");
        select.select("prepayment_date");
        select.select("prepayment");
        select.select("prepayment_curr");
        select.select("prepayment_curr.name");
        select.select("spo_number");
        select.select("confirmation_number");
        select.select("confirmation_date");
        if (orderService == 0) {
            select.condition("service.traveler_order", orderId);
        } else {
            select.condition("service", orderService);
        }

        List<java.util.Date> paymentDates = Lists.newArrayList();
        List<java.util.Date> prepaymentDates = Lists.newArrayList();

        while (select.next()) {
            // The special-offer number is written only when printing one service, where there is a
            // single package.
            if (orderService != 0) {
                orderDatasource.setValue("Спецпредложение", select.getString("spo_number"));
            }
            java.util.Date paymentDate = select.getJavaDate("payment_date");
            java.util.Date prepaymentDate = select.getJavaDate("prepayment_date");

            if (paymentDate != null) {
                paymentDates.add(paymentDate);
            }
            if (prepaymentDate != null) {
                prepaymentDates.add(prepaymentDate);
            }

            BigDecimal prepaymentValue = select.getBigDecimal("prepayment");
            int prepaymentCurr = select.getInt("prepayment_curr");
            // A prepayment needs both an amount and a currency. Its value in national currency is
            // null when orderExchange cannot convert it.
            if (prepaymentValue != null && prepaymentCurr != 0) {
                String currencyName = select.getString("prepayment_curr.name");
                Currency currency = Currency.get(currencyName, prepaymentCurr);
                BigDecimal prepaymentNC = orderExchange.exchangeToNC(prepaymentValue, currency, conn).orElse(null);
                orderDatasource.setValue("СуммаПредоплаты", currency.insertCurrencyName(Curr.format(prepaymentValue, 2)));
                orderDatasource.setValue("Предоплата", prepaymentNC);
                orderDatasource.setValue("ПредоплатаВВалюте", prepaymentValue);
                orderDatasource.setValue("Предоплата.Валюта", currencyName);
            }

            // The confirmation number is trimmed, so a value made only of whitespace is treated as
            // missing.
            String orderNumber = select.getString("confirmation_number").trim();
            if (!orderNumber.isEmpty()) {
                orderDatasource.setValue("Туроператор.НомерЗаявки", orderNumber);
                orderDatasource.setValue("Туроператор.ДатаЗаявки", select.getJavaDate("confirmation_date"));
            }
        }
        // Both keys are set even when no dates were found, in which case the value is null.
        orderDatasource.setValue("ДатаОплаты", getMinPaymentDate(paymentDates));
        orderDatasource.setValue("ДатаПредоплаты", getMinPaymentDate(prepaymentDates));
    }

    /**
     * Walks the list and replaces the held date whenever DateUtil.delta(held, candidate) is
     * positive. It returns null for an empty list, and the first date when there is only one.
     */
    private java.util.Date getMinPaymentDate(List<java.util.Date> paymentDates) {
        java.util.Date minDate = null;
        for (java.util.Date date : paymentDates) {
            if (minDate == null) {
                minDate = date;
            } else if (DateUtil.delta(minDate, date) > 0)
                minDate = date;
        }
        return minDate;
    }

    /**
     * Loads the order's costs through OrderCostsLoader and returns their total. fetchOrderCosts
     * prints its text form.
     */
    protected CompositeAmount getOrderCost() throws SQLException {
        return OrderCostsLoader.getOrderCosts(orderId, conn).getOrderTotalCost();
    }

    /**
     * Uses the two-argument OrderCostFinder. getOrderDatasource builds its own finder with an
     * exchange object instead.
     */
    protected OrderCosts getOrderCosts() throws SQLException {
        return new OrderCostFinder(orderId, conn).getOrderCosts();
    }

    /**
     * Finds the order's package service that is not cancelled, takes its supplier as the tour
     * operator, and copies the operator details and its financial guarantees. Only the first row
     * the query returns is used. With no such package, neither the operator nor the guarantee keys
     * are set.
     */
    protected void fetchTouroperatorFinancialGuarantee(BasicDatasource datasource) throws SQLException {
        int contractor = 0;
        Option<Date> fromDate = Option.undef();
        SqlSelect packages = new SqlSelect("traveler_order_services", conn);
        packages.select("traveler_order.from_date");
        packages.select("supplier");
        packages.select("supplier.federal_register_number");
        packages.condition("type", OrderServiceType.Package);
        packages.not("state", ServiceState.CANCELLED);
        packages.condition("traveler_order", orderId);
        if (packages.next()) {
            contractor = packages.getInt("supplier");
            fromDate = packages.getOptionalDate("traveler_order.from_date");
            String federalRegisterNumber = packages.getString("supplier.federal_register_number");
            datasource.setValue("РеестровыйНомерТуроператора", federalRegisterNumber);
            datasource.setValue("Туроператор.РеестровыйНомер", federalRegisterNumber);
            packages.close();
        }
        // contractor 0 means no supplier was found, so both the operator details and the
        // guarantees are skipped.
        if (contractor != 0) {
            fetchTouroperatorData(contractor, datasource);
            SqlSelect guarantees = new SqlSelect("touroperator_financial_guarantees", conn);
            guarantees.select("federal_register_number").as("РеестровыйНомерТуроператора");
            if (notFreeLicense)
                guarantees.select("means").as("Способ");
            guarantees.select("contract_number").as("НомерДоговора");
            guarantees.select("contract_date").as("ДатаДоговора");
            guarantees.select("contract_from_date").as("НачалоДействияДоговора");
            guarantees.select("contract_until_date").as("КонецДействияДоговора");
            guarantees.select("amount").as("Размер");
            guarantees.select("organization_name").as("Организация");
            guarantees.select("organization_address").as("АдресОрганизации");
            guarantees.select("organization_legal_address").as("ЮрАдресОрганизации");
            guarantees.condition("contractor", contractor);
            // With a tour start date, contract_from_date is bounded above and contract_until_date
            // below by that date, or by today after useCurrentFinGuarantee(). Without a start
            // date, guarantees are not filtered by date.
            if (fromDate.defined()) {
                if (useCurrentFinGuarantee) {
                    guarantees.condition("contract_from_date", OptDate.noDate(), OptDate.today());
                    guarantees.condition("contract_until_date", OptDate.today(), OptDate.noDate());
                } else {
                    guarantees.condition("contract_from_date", Option.undef(), fromDate);
                    guarantees.condition("contract_until_date", fromDate, Option.undef());
                }
            }
            TableDatasource datasourceFinGuarantees = new TableDatasource();
            // The table is attached before it is filled, so "ФинОбеспечение" exists even when the
            // query returns no rows.
            datasource.setSub("ФинОбеспечение", datasourceFinGuarantees);
            boolean first = true;
            while (guarantees.next()) {
                BasicDatasource finGuaranteeDatasource = datasourceFinGuarantees.addRow();
                finGuaranteeDatasource.setValue("РазмерПрописью",
                        Curr.inWords(guarantees.getCurrency("amount"), Configuration.getNationalCurrencyCode()));
                // Copies the selected columns from index 2 onwards under their aliases and formats
                // java.util.Date values as dd.MM.yyyy. "amount" is handled separately and printed
                // with no decimals.
                for (int i = 2; i <= guarantees.getColumnCount(); i++) {
                    String columnName = guarantees.getPath(i);
                    Object value = guarantees.getObject(columnName);
                    if (value instanceof java.util.Date) {
                        value = DateFormat.formatDateDDMMYYYY((java.util.Date) value);
                    }
                    if ("amount".equals(columnName)) {
                        finGuaranteeDatasource.setValue("Размер", value instanceof BigDecimal ? Curr.format((BigDecimal) value, 0) : null);
                    } else {
                        finGuaranteeDatasource.setValue(guarantees.getAlias(columnName), value);
                    }
                }
                // A missing organization address falls back to its legal address.
                if (finGuaranteeDatasource.getString("АдресОрганизации").isEmpty()) {
                    finGuaranteeDatasource.setValue("АдресОрганизации", finGuaranteeDatasource.getString("ЮрАдресОрганизации"));
                }
                // Only the first guarantee row is also copied to the order row with the prefix
                // "ФинОбеспечение.", for templates that print a single guarantee.
                if (first) {
                    for (String columnName: finGuaranteeDatasource.getKeys()) {
                        datasource.setValue("ФинОбеспечение."+columnName, finGuaranteeDatasource.getValue(columnName));
                    }
                }
                first = false;
            }
            // first is still true when no guarantee row was read. The order's "ФинОбеспечение."
            // keys are then filled with BLANK_FIELD so the form prints underlines to fill in.
            if (first) {
                datasource.setValue("ФинОбеспечение.РазмерПрописью", BLANK_FIELD);
                for(String columnName: guarantees.getColumns()) {
                    datasource.setValue("ФинОбеспечение." + guarantees.getAlias(columnName), BLANK_FIELD);
                }
            }
        }
    }

    /**
     * Copies the contractor's legal entity, contacts, fines, agreement and license details under
     * "Туроператор." keys. Agreement type and validity are added only on non-free licenses, and a
     * missing contractor writes nothing.
     */
    private void fetchTouroperatorData(int contractor, BasicDatasource datasource) throws SQLException {
        SqlSelect select = new SqlSelect("contractors", conn);
        select.select("legal_entity.name");
        select.select("legal_entity.address");
        select.select("legal_entity.postal_address");
        select.select("legal_entity.inn");
        select.select("legal_entity.kpp");
        select.select("legal_entity.bank_account_number");
        select.select("legal_entity.bank_name");
        select.select("legal_entity.bank_bik");
        select.select("legal_entity.bank_correspondent_account");
        select.select("name");
        select.select("address");
        select.select("www");
        select.select("email");
        select.select("phone");
        select.select("fax");
        select.select("fines");
        select.select("high_season_periods");
        select.select("high_season_fines");
        select.select("agreement_type.name");
        select.select("agreement_type.name_in_genitive");
        select.select("agreement_number");
        select.select("agreement_date");
        select.select("agreement_valid_until");
        select.select("license_issued_by");
        select.select("license_series");
        select.select("license_number");
        select.select("license_valid_from");
        select.select("license_valid_till");
        select.condition("id", contractor);
        if (select.next()) {
            String legalAddress = select.getString("address");
            String legalName = select.getString("legal_entity.name");
            // An empty address is replaced with BLANK_FIELD before being written under both
            // address keys.
            if ("".equals(legalAddress)) {
                legalAddress = BLANK_FIELD;
            }
            // The legal name is preferred and the short name is the fallback. The short name is
            // also always written under its own key.
            datasource.setValue("Туроператор", "tour_operator", StringUtil.isEmpty(legalName)
                    ? select.getString("name") : legalName);
            datasource.setValue("Туроператор.КраткоеНаименование", select.getString("name"));
            datasource.setValue("АдресТуроператора", "tour_operator_address", legalAddress);
            datasource.setValue("Туроператор.Адрес", legalAddress);
            datasource.setValue("Туроператор.ЮридическийАдрес", select.getString("legal_entity.address"));
            datasource.setValue("Туроператор.ПочтовыйАдрес", select.getString("legal_entity.postal_address"));
            datasource.setValue("Туроператор.ИНН", select.getString("legal_entity.inn"));
            datasource.setValue("Туроператор.КПП", select.getString("legal_entity.kpp"));
            datasource.setValue("Туроператор.БанкРек.РасчетныйСчет", select.getString("legal_entity.bank_account_number"));
            datasource.setValue("Туроператор.БанкРек.Банк", select.getString("legal_entity.bank_name"));
            datasource.setValue("Туроператор.БанкРек.БИК", select.getString("legal_entity.bank_bik"));
            datasource.setValue("Туроператор.БанкРек.КоррСчет", select.getString("legal_entity.bank_correspondent_account"));
            datasource.setValue("Туроператор.Сайт", select.getString("www"));
            datasource.setValue("Туроператор.Email", select.getString("email"));
            datasource.setValue("Туроператор.Телефон", select.getString("phone"));
            datasource.setValue("Туроператор.Факс", select.getString("fax"));
            datasource.setValue("Туроператор.Штрафы", select.getString("fines"));
            datasource.setValue("Туроператор.ВысокийСезон", select.getString("high_season_periods"));
            datasource.setValue("Туроператор.ШтрафыВВысокийСезон", select.getString("high_season_fines"));
            if (notFreeLicense) {
                datasource.setValue("Туроператор.Договор.Тип", select.getString("agreement_type.name"));
                datasource.setValue("Туроператор.Договор.Типа", select.getString("agreement_type.name_in_genitive"));
            }
            datasource.setValue("Туроператор.НомерДоговора", select.getString("agreement_number"));
            datasource.setValue("Туроператор.Договор.Номер", select.getString("agreement_number"));
            datasource.setValue("Туроператор.ДатаДоговора", select.getLocalDate("agreement_date").orElse(null));
            datasource.setValue("Туроператор.Договор.Дата", select.getLocalDate("agreement_date").orElse(null));
            if (notFreeLicense) {
                datasource.setValue("Туроператор.Договор.ДействителенДо", select.getLocalDate("agreement_valid_until").orElse(null));
            }
            datasource.setValue("Туроператор.Лицензия.КемВыдана", select.getString("license_issued_by"));
            datasource.setValue("Туроператор.Лицензия.Серия", select.getString("license_series"));
            datasource.setValue("Туроператор.Лицензия.Номер", select.getString("license_number"));
            datasource.setValue("Туроператор.Лицензия.Действительна.С", select.getLocalDate("license_valid_from").orElse(null));
            datasource.setValue("Туроператор.Лицензия.Действительна.По", select.getLocalDate("license_valid_till").orElse(null));
        }
        select.close();
    }

    /**
     * Copies the value as a string, so a missing source key becomes whatever getString returns for
     * it.
     */
    protected void cloneTagValue(String from, String to, BasicDatasource d) {
        d.setValue(to, d.getString(from));
    }

    /**
     * Numbers each sub-table's BasicDatasource rows from 1 under "ПорядковыйНомер" and "ПН", then
     * recurses into their sub-tables.
     */
    protected void setRowNumbers(BasicDatasource d) {
        for (Datasource sub : d.subs()) {
            int k = 1;
            for(Datasource child : sub) {
                if(child instanceof BasicDatasource) {
                    BasicDatasource childBD = (BasicDatasource) child;
                    // The same row object can sit in several tables, for example "ВсеУслуги" and a
                    // type table. When the walk meets a row that already has a number, it stops
                    // numbering that table, so shared rows keep the number from the first table
                    // visited.
                    if(childBD.getValue("ПорядковыйНомер") != null) {
                        break;
                    }
                    childBD.setValue("ПорядковыйНомер", k);
                    childBD.setValue("ПН", k);
                    k ++;
                    setRowNumbers(childBD);
                }
            }
        }
    }

    /**
     * The payee details and amount are read from the datasource now. Only the QR image generation
     * waits until the Word builder asks for a size. "СуммаПлатежа" must hold a BigDecimal when
     * this runs.
     */
    private Function<Integer, BufferedImage> generateQrCode(BasicDatasource d) {
        String recipientName = d.getString("Фирма");
        String recipientAccount = d.getString("РасчетныйСчет");
        String recipientBankName = d.getString("Банк");
        String recipientBankBic = d.getString("БИК");
        String correspondentAccount = d.getString("КоррСчет");
        String recipientKpp = d.getString("КПП");
        String recipientInn = d.getString("ИНН");
        String payPurpose = d.getString("НазначениеПлатежа");
        Money amount = Money.valueOf((BigDecimal)d.getValue("СуммаПлатежа"));
        return size -> new QRCodeGenerator(recipientName, recipientAccount, recipientBankName,
                recipientBankBic, correspondentAccount, recipientKpp, recipientInn, amount, payPurpose).generate(size);
    }

}
