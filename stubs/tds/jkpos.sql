-- Sample JK POS menu for the SQL Server stand-in (TdsServer): the five tables JkDump.QUERIES reads.
CREATE TABLE rMenuGroup (MenuGroupIDN int PRIMARY KEY, Name nvarchar(50), IsActive bit, IsOn bit,
  ActiveCategories nvarchar(max));
CREATE TABLE rCategory (CategoryIDN int PRIMARY KEY, Name nvarchar(50), IsActive bit, IsHide bit, IsEnabled bit,
  IsSystem bit, ItemOrder int, TaxRate decimal(6,3), PriceGroupIDN int);
CREATE TABLE rItem (ItemIDN int PRIMARY KEY, CategoryIDN int, Name nvarchar(80), NameButton nvarchar(40),
  NameInvoice nvarchar(40), NameKiosk nvarchar(80), Description nvarchar(400), Price decimal(10,2),
  PriceLunch decimal(10,2), ItemOrder int, IsActive bit, IsInActive bit, IsHide bit, IsEnabled bit, IsSystem bit,
  IsGiftcard bit, IsGiftCertificate bit, IsTaxExempt bit, TaxRate decimal(6,3), IsOpenPrice bit,
  IsWeightedItem bit, IsSoldOut bit, LastChanged datetime);
CREATE TABLE rUpchargeGroup (UpchargeGroupIDN int PRIMARY KEY, ItemIDN int, Name nvarchar(50), NameKiosk nvarchar(50),
  IsActive bit, ItemOrder int, MinQty int, MaxQty int, FreeQty int, IsLinked bit, LinkUpchargeGroupIDN int,
  IsOptional bit, ParentUpchargeIDN int);
CREATE TABLE rUpcharge (UpchargeIDN int PRIMARY KEY, UpchargeGroupIDN int, ItemIDN int, Name nvarchar(50),
  NameButton nvarchar(40), NameInvoice nvarchar(40), Price decimal(10,2), ItemOrder int, IsActive bit,
  IsOpenPrice bit, IsSubModifier bit, MinQty int, MaxQty int);

INSERT INTO rMenuGroup VALUES (1, 'Main', 1, 1, '1,2'), (2, 'Retired', 0, 0, NULL);

INSERT INTO rCategory VALUES
  (1, 'Pizza', 1, 0, 1, 0, 1, 8.875, 1),
  (2, 'Drinks', 1, 0, 1, 0, 2, 8.875, NULL),
  (3, 'Old Specials', 0, 1, 0, 0, 3, NULL, NULL);

INSERT INTO rItem VALUES
  (10, 1, 'Cheese Pizza', 'Cheese', 'Cheese Pz', NULL, 'Tomato sauce and mozzarella', 8.00, 7.00, 1, 1, 0, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, '2026-01-15 10:30:00'),
  (11, 1, 'Veggie Pizza', 'Veggie', 'Veggie Pz', NULL, NULL, 9.00, NULL, 2, 1, 0, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, NULL),
  (12, 1, NULL, NULL, NULL, NULL, NULL, 1.00, NULL, 3, 1, 0, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, NULL),
  (13, 1, 'Gift Card', 'Gift', NULL, NULL, NULL, 25.00, NULL, 4, 1, 0, 0, 1, 0, 1, 0, 0, NULL, 1, 0, 0, NULL),
  (20, 2, 'Cola', 'Cola', NULL, NULL, NULL, 1.99, NULL, 1, 1, 0, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, NULL),
  (21, 2, '  Fresh   Lemonade ', 'Lemonade', NULL, NULL, 'Squeezed daily', 2.49, NULL, 2, 1, 0, 0, 1, 0, 0, 0, 1, NULL, 0, 0, 0, NULL),
  (22, 2, 'Iced Tea', 'Tea', NULL, NULL, NULL, 1.50, NULL, 3, 0, 1, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, NULL),
  (30, 3, 'Old Special', NULL, NULL, NULL, NULL, 5.00, NULL, 1, 1, 0, 0, 1, 0, 0, 0, 0, NULL, 0, 0, 0, NULL);

INSERT INTO rUpchargeGroup VALUES
  (100, 10, 'Size', NULL, 1, 1, 1, 1, 0, 0, NULL, 0, NULL),
  (101, 10, 'Toppings', NULL, 1, 2, 0, 0, 0, 0, NULL, 1, NULL),
  (102, 10, 'Dips', NULL, 1, 3, 1, 2, 0, 0, NULL, 0, 0),
  (103, 11, 'Size', NULL, 1, 1, 1, 1, 0, 0, NULL, 0, NULL),
  (104, 11, NULL, NULL, 1, 2, 0, 0, 0, 1, 101, 1, NULL),
  (105, 20, 'Ice', NULL, 1, 1, 1, 1, 0, 0, NULL, 0, NULL),
  (106, 20, 'Retired Syrups', NULL, 0, 2, 0, 0, 0, 0, NULL, 1, NULL),
  (107, 10, 'Crust Sub-choice', NULL, 1, 4, 0, 1, 0, 0, NULL, 1, 100);

INSERT INTO rUpcharge VALUES
  (1000, 100, 10, 'Small', NULL, NULL, 0.00, 1, 1, 0, 0, NULL, NULL),
  (1001, 100, 10, 'Medium', NULL, NULL, 2.00, 2, 1, 0, 0, NULL, NULL),
  (1002, 100, 10, 'Large', NULL, NULL, 4.00, 3, 1, 0, 0, NULL, NULL),
  (1003, 100, 10, 'Extra Cheese', NULL, NULL, 1.50, 4, 1, 0, 0, NULL, NULL),
  (1010, 101, 10, 'Pepperoni', NULL, NULL, 1.25, 1, 1, 0, 0, NULL, NULL),
  (1011, 101, 10, 'Mushrooms', NULL, NULL, 1.00, 2, 1, 0, 0, NULL, NULL),
  (1012, 101, 10, 'Olives', NULL, NULL, NULL, 3, 1, 0, 0, NULL, NULL),
  (1013, 101, 10, 'Anchovies', NULL, NULL, 1.00, 4, 0, 0, 0, NULL, NULL),
  (1014, 101, 10, 'mushrooms', NULL, NULL, 0.75, 5, 1, 0, 0, NULL, NULL),
  (1020, 102, 10, 'Ranch', NULL, NULL, 0.50, 1, 1, 0, 0, NULL, NULL),
  (1021, 102, 10, 'Garlic', NULL, NULL, 0.50, 2, 1, 0, 0, NULL, NULL),
  (1022, 102, 10, 'Marinara', NULL, NULL, 0.50, 3, 1, 0, 0, NULL, NULL),
  (1030, 103, 11, 'Small', NULL, NULL, 0.00, 1, 1, 0, 0, NULL, NULL),
  (1031, 103, 11, 'Large', NULL, NULL, 3.50, 2, 1, 0, 0, NULL, NULL),
  (1050, 105, 20, 'Regular Ice', NULL, NULL, 0.00, 1, 1, 0, 0, NULL, NULL),
  (1051, 105, 20, 'Light Ice', NULL, NULL, 0.00, 2, 1, 0, 0, NULL, NULL),
  (1052, 105, 20, 'No Ice', NULL, NULL, 0.00, 3, 1, 0, 0, NULL, NULL),
  (1060, 106, 20, 'Vanilla', NULL, NULL, 0.50, 1, 1, 0, 0, NULL, NULL),
  (1070, 107, 10, 'Thin', NULL, NULL, 0.00, 1, 1, 0, 1, NULL, NULL),
  (1071, 107, 10, '', NULL, NULL, 0.00, 2, 1, 0, 1, NULL, NULL);
