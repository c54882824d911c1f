-- Schema of the tour order database: every table, view and column that the selects of the program
-- name. Reloading drops everything first.
-- Fixed ids used by the code: service type (traveler_order_services.type and
-- traveler_order_package_services.type) 1 package, 2 hotel, 3 flight, 4 transfer, 5 insurance,
-- 6 visa, 7 train, 8 bus, 9 excursion tour, 10 other; service state 1 new, 2 confirmed,
-- 3 cancelled; invoice state 1 issued, 2 paid, 3 cancelled; sex 1 male, 2 female; passport type
-- 1 international, 2 domestic, 3 birth certificate; template type 1 order; role 1 manager,
-- 2 chief manager, 3 director; company country 1 Russia.
DROP SCHEMA IF EXISTS public CASCADE;
CREATE SCHEMA public;

CREATE TABLE countries (id serial PRIMARY KEY, name text);
CREATE TABLE cities (id serial PRIMARY KEY, name text, country integer REFERENCES countries);
CREATE TABLE currencies (id serial PRIMARY KEY, name text);

CREATE TABLE legal_entities (
    id serial PRIMARY KEY,
    name text, legal_name text, federal_register_number text, director text, director_in_genitive text,
    chief_accountant text, address text, postal_address text, legal_address text, inn text, kpp text,
    ogrn text, settlement_account text, bank text, bank_correspondent_account text, bik text,
    bank_account_number text, bank_name text, bank_bik text, payer_info text, reg_number text,
    reg_date date, reg_organization text, financial_guarantee_amount numeric(15, 2)
);
CREATE TABLE offices (
    id serial PRIMARY KEY, city integer REFERENCES cities, address text, phone text, email text,
    fax text, website text, working_hours text
);
CREATE TABLE users (
    id serial PRIMARY KEY, name text, name_in_genitive text, default_role integer, position text,
    position_in_genitive text, letter_of_attorney_number text, letter_of_attorney_date date,
    phone text, email text, office integer REFERENCES offices
);
CREATE TABLE customers (
    id serial PRIMARY KEY, name text, sex integer, phone text, additional_phones text, address text,
    reg_address text, non_resident boolean NOT NULL DEFAULT false, email text, date_of_birth date,
    nationality integer REFERENCES countries, passport text, national_passport_number text,
    national_passport_issued_by text, national_passport_issue_date date,
    national_passport_subdivision_number text, id_number text
);
CREATE TABLE corporate_customers (
    id serial PRIMARY KEY, name text, phone text, fax text, email text, commission numeric(15, 2),
    legal_name text, inn text, kpp text, ogrn text, address text, legal_address text,
    simplified_taxation boolean NOT NULL DEFAULT false, settlement_account text, bank text,
    correspondent_account text, bik text, director text, director_in_genitive text,
    acting_on_basis text, non_resident boolean NOT NULL DEFAULT false
);
CREATE TABLE corporate_customer_contracts (
    id serial PRIMARY KEY, number text, date date, commission numeric(15, 2), commission_type integer
);

CREATE TABLE camps (id serial PRIMARY KEY, name text);
CREATE TABLE camp_programs (id serial PRIMARY KEY, name text, camp integer REFERENCES camps);
CREATE TABLE camp_program_dates (
    id serial PRIMARY KEY, name text, camp_program integer REFERENCES camp_programs,
    departure_there timestamp, arrival_there timestamp, departure_back timestamp, arrival_back timestamp
);
CREATE TABLE camp_program_bookings (
    id serial PRIMARY KEY, program_dates integer REFERENCES camp_program_dates, parent_name text,
    phone text, email text, size_height text, size_chest text, size_waist text, size_foot text,
    player_number text
);

CREATE TABLE traveler_order (
    id serial PRIMARY KEY, number text, date date, from_date date, until_date date,
    input_datetime timestamp, deadline date, countries text, departure_city integer REFERENCES cities,
    legal_entity integer REFERENCES legal_entities, manager integer REFERENCES users,
    customer integer REFERENCES customers, corporate_customer integer REFERENCES corporate_customers,
    corporate_customer_contract integer REFERENCES corporate_customer_contracts,
    adults integer, children integer, discount numeric(15, 2), cost numeric(15, 2),
    total_cost numeric(15, 2), curr integer REFERENCES currencies,
    camp_program_booking integer REFERENCES camp_program_bookings, source text
);

CREATE TABLE person_types (id serial PRIMARY KEY, name text);
CREATE TABLE tourists (
    id serial PRIMARY KEY, customer integer REFERENCES customers, name text, full_name text,
    date_of_birth date, comment text, person_type integer REFERENCES person_types, sex integer,
    nationality integer REFERENCES countries, passport text, passport_issue_date date,
    passport_issued_by text, passport_subdivision_number text, passport_valid_until date,
    phone text, address text, passport_type integer, id_number text
);
CREATE TABLE traveler_order_tourists (
    id serial PRIMARY KEY, traveler_order integer REFERENCES traveler_order, tourist integer REFERENCES tourists
);

CREATE TABLE agreement_types (id serial PRIMARY KEY, name text, name_in_genitive text);
CREATE TABLE contractors (
    id serial PRIMARY KEY, legal_entity integer REFERENCES legal_entities, name text, address text,
    www text, email text, phone text, fax text, fines text, high_season_periods text,
    high_season_fines text, agreement_type integer REFERENCES agreement_types, agreement_number text,
    agreement_date date, agreement_valid_until date, license_issued_by text, license_series text,
    license_number text, license_valid_from date, license_valid_till date, federal_register_number text
);
CREATE TABLE touroperator_financial_guarantees (
    id serial PRIMARY KEY, contractor integer REFERENCES contractors, federal_register_number text,
    means text, contract_number text, contract_date date, contract_from_date date,
    contract_until_date date, amount numeric(15, 2), organization_name text,
    organization_address text, organization_legal_address text
);

CREATE TABLE traveler_order_services (
    id serial PRIMARY KEY, traveler_order integer REFERENCES traveler_order, type integer,
    state integer, supplier integer REFERENCES contractors
);
-- Cost lines of an order; a detail line breaks its service's cost down to one package service.
CREATE TABLE traveler_order_costs (
    id serial PRIMARY KEY, traveler_order integer REFERENCES traveler_order,
    service integer REFERENCES traveler_order_services, description text NOT NULL DEFAULT '',
    curr integer REFERENCES currencies, cost numeric(15, 2), discount numeric(15, 2), net_cost numeric(15, 2),
    detail boolean NOT NULL DEFAULT false
);
-- National currency per unit of curr from date on.
CREATE TABLE currency_rates (
    id serial PRIMARY KEY, curr integer REFERENCES currencies, date date, rate numeric(15, 4)
);
CREATE TABLE traveler_order_package (
    id serial PRIMARY KEY, service integer REFERENCES traveler_order_services,
    detailed_flight boolean NOT NULL DEFAULT false, payment_date date, spo_number text,
    prepayment_date date, prepayment numeric(15, 2), prepayment_curr integer REFERENCES currencies,
    confirmation_number text, confirmation_date date
);
CREATE TABLE traveler_order_package_services (
    id serial PRIMARY KEY, service integer REFERENCES traveler_order_services, type integer,
    date date, nights integer, name text, quantity integer, package_service_cost integer REFERENCES traveler_order_costs
);
CREATE TABLE traveler_order_package_service_tourists (
    id serial PRIMARY KEY, package_service integer REFERENCES traveler_order_package_services,
    order_tourist integer REFERENCES traveler_order_tourists, seat text
);
CREATE VIEW view_package_service_ntourists AS
    SELECT package_service AS id, count(*)::integer AS ntourists
    FROM traveler_order_package_service_tourists GROUP BY package_service;

-- One table per kind of package service, keyed by the id of the package service.
CREATE TABLE locations (id serial PRIMARY KEY, name text, country integer REFERENCES countries);
CREATE TABLE meal_plans (id serial PRIMARY KEY, name text, full_name text);
CREATE TABLE service_classes (id serial PRIMARY KEY, name text);
CREATE TABLE airlines (id serial PRIMARY KEY, name text);
CREATE TABLE bus_stations (id serial PRIMARY KEY, name text, address text);
CREATE TABLE bus_operators (id serial PRIMARY KEY, name text);
CREATE TABLE insurers (id serial PRIMARY KEY, name text);
CREATE TABLE traveler_order_package_transfers (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services, type integer
);
CREATE TABLE traveler_order_package_hotels (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services,
    location integer REFERENCES locations, accommodation text, address text,
    meal_plan integer REFERENCES meal_plans
);
CREATE TABLE traveler_order_package_flights (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services,
    class integer REFERENCES service_classes, airline integer REFERENCES airlines,
    departure timestamp, departure_airport text, departure_airport_terminal text, arrival timestamp,
    arrival_airport text, arrival_airport_terminal text, flight_number text
);
CREATE TABLE traveler_order_package_trains (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services,
    class integer REFERENCES service_classes, departure timestamp, arrival timestamp
);
CREATE TABLE traveler_order_package_buses (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services,
    origin_city integer REFERENCES cities, origin_station integer REFERENCES bus_stations,
    destination_city integer REFERENCES cities, destination_station integer REFERENCES bus_stations,
    class integer REFERENCES service_classes, bus_operator integer REFERENCES bus_operators,
    bus_number text, departure timestamp, arrival timestamp
);
CREATE TABLE traveler_order_package_visas (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services, delivery_date date
);
CREATE TABLE traveler_order_package_excursion_tours (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services, program text
);
CREATE TABLE traveler_order_package_insurances (
    id integer PRIMARY KEY REFERENCES traveler_order_package_services, type integer,
    insurer integer REFERENCES insurers
);

CREATE TABLE traveler_order_properties (
    id serial PRIMARY KEY, traveler_order integer REFERENCES traveler_order, property integer,
    service integer, package_service integer, value text, part integer
);
CREATE TABLE invoice (
    id serial PRIMARY KEY, number text, date date, "order" integer REFERENCES traveler_order, state integer
);
-- analytics points at a row of one of the tables listed in its comment; analytics_type is the
-- offset of that table in the list.
CREATE TABLE reg_accounts (
    id serial PRIMARY KEY, date date, amount numeric(15, 2), curr integer REFERENCES currencies,
    equiv_amount numeric(15, 2), equiv_curr integer REFERENCES currencies, analytics integer,
    analytics_type integer, analytics2 integer
);
COMMENT ON COLUMN reg_accounts.analytics IS 'customers, traveler_order';
CREATE TABLE configuration (
    id serial PRIMARY KEY, company_country integer, company_name text, company_name_en text,
    company_name_short text, company_www text, national_currency integer REFERENCES currencies,
    touroperator boolean NOT NULL DEFAULT false, features_invoice boolean NOT NULL DEFAULT false,
    features_camp boolean NOT NULL DEFAULT false
);
-- Properties users define for orders; scope 1 order, 2 package, 3 package service.
CREATE TABLE order_properties (id serial PRIMARY KEY, identifier text, scope integer, type text);

CREATE TABLE template_names (
    id serial PRIMARY KEY, template text, name text, hidden boolean NOT NULL DEFAULT false,
    priority integer NOT NULL DEFAULT 0, type integer
);
CREATE TABLE templates (
    id serial PRIMARY KEY, filename text, use_standard boolean NOT NULL DEFAULT true, data bytea
);
CREATE TABLE document_output_paths (id serial PRIMARY KEY, document_type integer, path text);
CREATE TABLE template_touroperators (
    id serial PRIMARY KEY, template text, touroperator integer REFERENCES contractors
);

CREATE FUNCTION notify_system_events() RETURNS trigger AS $$
BEGIN
    PERFORM pg_notify('system_events', TG_TABLE_NAME);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;
CREATE TRIGGER template_names_changed AFTER INSERT OR UPDATE OR DELETE ON template_names
    FOR EACH STATEMENT EXECUTE FUNCTION notify_system_events();
CREATE TRIGGER templates_changed AFTER INSERT OR UPDATE OR DELETE ON templates
    FOR EACH STATEMENT EXECUTE FUNCTION notify_system_events();
CREATE TRIGGER template_touroperators_changed AFTER INSERT OR UPDATE OR DELETE ON template_touroperators
    FOR EACH STATEMENT EXECUTE FUNCTION notify_system_events();
