-- Sample data: orders 1 and 2 of one agency. Ids follow the fixed ids listed in schema.sql.
INSERT INTO countries (name) VALUES ('Россия'), ('Турция'), ('Италия');
INSERT INTO cities (name, country) VALUES ('Москва', 1), ('Анталья', 2), ('Санкт-Петербург', 1), ('Рим', 3);
INSERT INTO currencies (name) VALUES ('RUB'), ('EUR'), ('USD');

INSERT INTO legal_entities (name, legal_name, federal_register_number, director, director_in_genitive,
    chief_accountant, address, postal_address, legal_address, inn, kpp, ogrn, settlement_account, bank,
    bank_correspondent_account, bik, bank_account_number, bank_name, bank_bik, payer_info, reg_number,
    reg_date, reg_organization, financial_guarantee_amount) VALUES
  ('ООО «Солнечный берег»', 'Общество с ограниченной ответственностью «Солнечный берег»', 'РТА 0001234',
   'Иванов Петр Сергеевич', '', 'Смирнова Анна Павловна', 'Москва, ул. Тверская, 1', 'Москва, а/я 10',
   'Москва, ул. Тверская, д. 1, офис 5', '7701234567', '770101001', '1157746000001', '40702810900000000001',
   'ПАО «Банк»', '30101810400000000225', '044525225', '40702810900000000001', 'ПАО «Банк»', '044525225',
   'ООО «Солнечный берег», ИНН 7701234567', '12345', '2015-03-01', 'Ростуризм', 500000.00),
  ('ООО «Туроператор Юг»', 'Общество с ограниченной ответственностью «Туроператор Юг»', 'РТО 009876',
   'Кузнецов Олег Иванович', 'Кузнецова Олега Ивановича', '', 'Москва, Ленинский пр., 20', 'Москва, а/я 77',
   'Москва, Ленинский пр., д. 20', '7709876543', '770901001', '1027700000002', '40702810100000000002',
   'АО «Первый банк»', '30101810200000000593', '044525593', '40702810100000000002', 'АО «Первый банк»', '044525593',
   '', '', NULL, '', NULL);
INSERT INTO offices (city, address, phone, email, fax, website, working_hours) VALUES
  (1, 'Москва, ул. Тверская, д. 1, офис 5', '+7 495 111-22-33', 'office@sunshore.example', '+7 495 111-22-34',
   'sunshore.example', 'пн-пт 10:00-19:00');
INSERT INTO users (name, name_in_genitive, default_role, position, position_in_genitive, letter_of_attorney_number,
    letter_of_attorney_date, phone, email, office) VALUES
  ('Петрова Мария Ивановна', '', 1, '', '', '15', '2026-01-10', '+7 916 000-11-22', 'petrova@sunshore.example', 1);
INSERT INTO customers (name, sex, phone, additional_phones, address, reg_address, non_resident, email, date_of_birth,
    nationality, passport, national_passport_number, national_passport_issued_by, national_passport_issue_date,
    national_passport_subdivision_number, id_number) VALUES
  ('Сидоров Алексей Викторович', 1, '+7 903 123-45-67', '+7 495 765-43-21', 'Москва, ул. Ленина, д. 5, кв. 12',
   'Москва, ул. Ленина, д. 5, кв. 12', false, 'sidorov@mail.example', '1985-04-12', 1, '4510 123456', '4510 123456',
   'ОВД Тверского района г. Москвы', '2010-05-20', '770-001', ''),
  ('Росси Марко', 1, '+39 06 1234567', '', 'Рим, виа Рома, 1', '', true, 'rossi@mail.example', '1979-09-30', 3,
   'YA1234567', '', '', NULL, '', 'RSSMRC79P30H501Z');
INSERT INTO corporate_customers (name, phone, fax, email, commission, legal_name, inn, kpp, ogrn, address,
    legal_address, simplified_taxation, settlement_account, bank, correspondent_account, bik, director,
    director_in_genitive, acting_on_basis, non_resident) VALUES
  ('ООО «Вектор»', '+7 495 222-33-44', '', 'info@vector.example', 10.00, 'Общество с ограниченной ответственностью «Вектор»',
   '7705555555', '770501001', '1137746000003', 'Москва, ул. Арбат, 10', 'Москва, ул. Арбат, д. 10', true,
   '40702810500000000003', 'ПАО «Банк»', '30101810400000000225', '044525225', 'Орлов Игорь Петрович',
   'Орлова Игоря Петровича', 'Устава', false);
INSERT INTO corporate_customer_contracts (number, date, commission, commission_type) VALUES ('К-17', '2026-02-01', 8.00, 1);

INSERT INTO traveler_order (number, date, from_date, until_date, input_datetime, deadline, countries, departure_city,
    legal_entity, manager, customer, corporate_customer, corporate_customer_contract, adults, children, discount,
    cost, total_cost, curr) VALUES
  ('2026-001', '2026-12-01', '2027-01-10', '2027-01-20', '2026-12-01 11:30', '2026-12-20', 'Турция', 1, 1, 1, 1,
   NULL, NULL, 2, 1, 50.00, 2350.00, 2300.00, 2),
  ('2026-002', '2026-12-05', '2027-02-01', '2027-02-08', '2026-12-05 15:00', '2026-12-25', 'Италия', 3, 1, 1, 2,
   1, 1, 1, 0, 0.00, 90000.00, 90000.00, 1);

INSERT INTO person_types (name) VALUES ('Взрослый'), ('Ребенок');
INSERT INTO tourists (customer, name, full_name, date_of_birth, comment, person_type, sex, nationality, passport,
    passport_issue_date, passport_issued_by, passport_subdivision_number, passport_valid_until, phone, address,
    passport_type, id_number) VALUES
  (1, 'SIDOROV ALEKSEI', 'Сидоров Алексей Викторович', '1985-04-12', '', 1, 1, 1, '75 1234567', '2020-02-15',
   'МВД 77001', '', '2030-02-15', '+7 903 123-45-67', 'Москва, ул. Ленина, д. 5, кв. 12', 1, ''),
  (NULL, 'SIDOROVA OLGA', 'Сидорова Ольга Николаевна', '1987-07-03', 'Вегетарианское питание', 1, 2, 1, '75 7654321',
   '2021-06-01', 'МВД 77002', '', '2031-06-01', '+7 903 765-43-21', 'Москва, ул. Ленина, д. 5, кв. 12', 1, ''),
  (NULL, 'Сидоров Иван', 'Сидоров Иван Алексеевич', '2018-11-20', '', 2, 1, 1, 'II-МЮ № 654321', '2018-12-01',
   'Отдел ЗАГС Тверского района', '', NULL, '', 'Москва, ул. Ленина, д. 5, кв. 12', 3, ''),
  (2, 'ROSSI MARCO', 'Росси Марко', '1979-09-30', '', 1, 1, 3, 'YA1234567', '2019-03-10', 'Questura di Roma', '',
   '2029-03-10', '+39 06 1234567', 'Рим, виа Рома, 1', 1, 'RSSMRC79P30H501Z');
INSERT INTO traveler_order_tourists (traveler_order, tourist) VALUES (1, 1), (1, 2), (1, 3), (2, 4);

INSERT INTO agreement_types (name, name_in_genitive) VALUES ('Агентский договор', 'Агентского договора');
INSERT INTO contractors (legal_entity, name, address, www, email, phone, fax, fines, high_season_periods,
    high_season_fines, agreement_type, agreement_number, agreement_date, agreement_valid_until, license_issued_by,
    license_series, license_number, license_valid_from, license_valid_till, federal_register_number) VALUES
  (2, 'Туроператор Юг', 'Москва, Ленинский пр., д. 20', 'south.example', 'info@south.example', '+7 495 333-44-55',
   '', 'до 30 дней — 10%, позже — 50%', 'июль-август', '20%', 1, 'АД-2026/15', '2026-01-15', '2027-12-31',
   'Ростуризм', 'ТО', '001122', '2020-01-01', '2030-01-01', 'РТО 009876');
INSERT INTO touroperator_financial_guarantees (contractor, federal_register_number, means, contract_number,
    contract_date, contract_from_date, contract_until_date, amount, organization_name, organization_address,
    organization_legal_address) VALUES
  (1, 'РТО 009876', 'Страхование ответственности', 'ФО-2026-01', '2026-01-01', '2026-01-01', '2026-12-31',
   50000000.00, 'АО «Страховая компания»', '', 'Москва, ул. Страховая, д. 3'),
  (1, 'РТО 009876', 'Банковская гарантия', 'ФО-2027-01', '2026-12-01', '2027-01-01', '2027-12-31',
   60000000.00, 'ПАО «Банк»', 'Москва, ул. Банковская, д. 1', 'Москва, ул. Банковская, д. 1');

INSERT INTO traveler_order_services (traveler_order, type, state, supplier) VALUES (1, 1, 2, 1), (2, 1, 1, 1);
-- Order 1: one package price in euro and train tickets in roubles; order 2: its package in
-- roubles, detailed per package service.
INSERT INTO traveler_order_costs (traveler_order, service, description, curr, cost, discount, net_cost, detail) VALUES
  (1, 1, '', 2, 2350.00, 50.00, 2100.00, false),
  (1, NULL, 'Ж/д билеты', 1, 9000.00, 0.00, 8500.00, false),
  (2, 2, 'Тур в Рим', 1, 90000.00, 0.00, 85000.00, false),
  (2, 2, 'Hotel Roma 4*', 1, 70000.00, 0.00, 66000.00, true),
  (2, 2, 'Москва - Рим', 1, 20000.00, 0.00, 19000.00, true);
INSERT INTO currency_rates (curr, date, rate) VALUES (2, '2026-11-01', 100.0000), (2, '2026-12-01', 95.5000),
  (3, '2026-12-01', 90.0000);
INSERT INTO order_properties (identifier, scope, type) VALUES ('Пожелания', 1, 'text');
INSERT INTO traveler_order_package (service, detailed_flight, payment_date, spo_number, prepayment_date, prepayment,
    prepayment_curr, confirmation_number, confirmation_date) VALUES
  (1, true, '2026-12-20', 'СПО-77', '2026-12-05', 500.00, 2, 'TR-445566', '2026-12-02'),
  (2, false, '2026-12-25', '', NULL, NULL, NULL, '', NULL);

INSERT INTO locations (name, country) VALUES ('Анталья', 2), ('Рим', 3);
INSERT INTO meal_plans (name, full_name) VALUES ('AI', 'Всё включено'), ('BB', 'Завтраки');
INSERT INTO service_classes (name) VALUES ('Эконом'), ('Купе'), ('Стандарт');
INSERT INTO airlines (name) VALUES ('Аэрофлот');
INSERT INTO bus_stations (name, address) VALUES ('Автовокзал Анталья', 'Анталья, ул. Гази, 1'),
  ('Автостанция Кемер', 'Кемер, ул. Ататюрка, 5');
INSERT INTO bus_operators (name) VALUES ('Анатолия Тур');
INSERT INTO insurers (name) VALUES ('АО «Страховая компания»');

-- Order 1: every kind of package service; order 2: a hotel and a flight.
INSERT INTO traveler_order_package_services (service, type, date, nights, name, quantity, package_service_cost) VALUES
  (1, 2, '2027-01-10', 10, 'Delphin Palace 5*', 1, 1),
  (1, 3, '2027-01-10', 0, 'Москва - Анталья', 3, 1),
  (1, 3, '2027-01-20', 0, 'Анталья - Москва', 3, 1),
  (1, 4, '2027-01-10', 0, 'Аэропорт - отель', 1, 1),
  (1, 5, '2027-01-10', 10, 'Медицинская страховка', 3, 1),
  (1, 6, '2027-01-05', 0, 'Виза', 1, 1),
  (1, 7, '2027-01-08', 0, 'Санкт-Петербург - Москва', 3, 2),
  (1, 8, '2027-01-15', 0, 'Анталья - Кемер', 3, 1),
  (1, 9, '2027-01-16', 0, 'Древний Ликийский город', 3, 1),
  (2, 2, '2027-02-01', 7, 'Hotel Roma 4*', 1, 4),
  (2, 3, '2027-02-01', 0, 'Москва - Рим', 1, 5);
INSERT INTO traveler_order_package_hotels (id, location, accommodation, address, meal_plan) VALUES
  (1, 1, 'DBL+CHD', 'Анталья, Лара', 1), (10, 2, 'SGL', 'Рим, виа Национале, 5', 2);
INSERT INTO traveler_order_package_flights (id, class, airline, departure, departure_airport,
    departure_airport_terminal, arrival, arrival_airport, arrival_airport_terminal, flight_number) VALUES
  (2, 1, 1, '2027-01-10 08:00', 'Шереметьево (SVO)', 'B', '2027-01-10 12:30', 'Анталья (AYT)', '1', 'SU 2136'),
  (3, 1, 1, '2027-01-20 14:00', 'Анталья (AYT)', '1', '2027-01-20 18:30', 'Шереметьево (SVO)', 'B', 'SU 2137'),
  (11, 1, 1, '2027-02-01 10:00', 'Шереметьево (SVO)', 'C', '2027-02-01 13:00', 'Фьюмичино (FCO)', '3', 'SU 2402');
INSERT INTO traveler_order_package_transfers (id, type) VALUES (4, 1);
INSERT INTO traveler_order_package_insurances (id, type, insurer) VALUES (5, 1, 1);
INSERT INTO traveler_order_package_visas (id, delivery_date) VALUES (6, '2027-01-03');
INSERT INTO traveler_order_package_trains (id, class, departure, arrival) VALUES
  (7, 2, '2027-01-07 23:55', '2027-01-08 07:55');
INSERT INTO traveler_order_package_buses (id, origin_city, origin_station, destination_city, destination_station,
    class, bus_operator, bus_number, departure, arrival) VALUES
  (8, 2, 1, 2, 2, 3, 1, '12', '2027-01-15 09:00', '2027-01-15 10:30');
INSERT INTO traveler_order_package_excursion_tours (id, program) VALUES (9, 'Фазелис, Олимпос, канатная дорога');
INSERT INTO traveler_order_package_service_tourists (package_service, order_tourist, seat) VALUES
  (1, 1, ''), (1, 2, ''), (1, 3, ''), (2, 1, ''), (2, 2, ''), (2, 3, ''), (3, 1, ''), (3, 2, ''), (3, 3, ''),
  (4, 1, ''), (5, 1, ''), (5, 2, ''), (6, 1, ''), (7, 1, ''), (7, 2, ''), (7, 3, ''),
  (8, 1, '5'), (8, 2, '6'), (8, 3, ''), (9, 1, ''), (9, 2, ''), (9, 3, ''), (10, 4, ''), (11, 4, '');

INSERT INTO traveler_order_properties (traveler_order, property, service, package_service, value, part) VALUES
  (1, 1, NULL, NULL, 'Номер у моря', 1);
INSERT INTO invoice (number, date, "order", state) VALUES ('С-101', '2026-12-02', 1, 1), ('С-102', '2026-12-03', 1, 3),
  ('С-201', '2026-12-06', 2, 1);
INSERT INTO reg_accounts (date, amount, curr, equiv_amount, equiv_curr, analytics, analytics_type, analytics2) VALUES
  ('2026-12-03', -50000.00, 1, -500.00, 2, 1, 1, 0),
  ('2026-12-10', -30000.00, 1, -300.00, 2, 1, 1, 0),
  ('2026-12-06', -20000.00, 1, -20000.00, 1, 2, 1, 0);
INSERT INTO configuration (company_country, company_name, company_name_en, company_name_short, company_www) VALUES
  (1, 'ООО «Солнечный берег»', 'Sun Shore LLC', 'Солнечный берег', 'sunshore.example');
UPDATE configuration SET national_currency = 1, features_invoice = true;
UPDATE traveler_order SET source = E'Страна: Турция\nОтель: Delphin Palace 5*\nБюджет: 3000 евро' WHERE id = 1;

INSERT INTO template_names (template, name, hidden, priority, type) VALUES
  ('agent/order/Договор.docx', '', false, 0, 1),
  ('agent/order/ОплатаПоQRКоду.docx', '', false, 0, 1),
  ('-', '-', false, 0, 1),
  ('agent/order/ЗаявкаНаБронирование.xls', '', false, 0, 1),
  ('agent/order/ГарантийноеПисьмо.docx', '', false, 0, 1),
  ('agent/order/ДоговорНаОбслуживание.rtf', 'Договор на обслуживание', false, 0, 1),
  ('agent/order/ДоговорЗаказа.xls', 'Договор заказа', false, 0, 1);
-- The agreement and the preagreement are offered in the menu as templates set up for the agency; with
-- no stored file they print from the standard ones.
INSERT INTO templates (filename, use_standard) VALUES ('agent/order/ДоговорНаОбслуживание.rtf', false),
  ('agent/order/ДоговорЗаказа.xls', false);
