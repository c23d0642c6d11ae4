-- Bundled database of com.lanvilio.app (schema + reference rows).
-- Build: sqlite3 src/main/assets/database.sqlite < src/main/sql/database.sql
-- Rows are inserted positionally and read with "select *" by index, so the column order below is
-- the order of each data class in data/dataClass. Dates are epoch milliseconds (util/SqlUtil.kt getDate).
-- Reference rows: creator_user_id 0, data_state '已同步', is_delete 0, server_id = client_id,
-- dates 1704038400000 (2024-01-01 00:00 +08:00). Nutrients per 100 g (or 100 ml) of edible part,
-- selenium in mg like the code's element_se_mg column (the staging tables take it in micrograms).
-- CheckInRecord, MotionAction, MotionActionCollection and MotionActionRecording are created by
-- ApplicationController (initTable); MotionAction is seeded from assets/motionAction/MotionAction.sql.

pragma encoding = 'UTF-8';
pragma page_size = 1024;

begin transaction;

-- 1. UserBasisData: stays empty (a row means a logged-in user)
create table user_basis_data (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    user_id int, user_name varchar(64), user_password_md5 varchar(64), user_email varchar(64),
    user_phone_number varchar(32), open_id varchar(64), user_avatar_md5 varchar(64),
    user_registered_time datetime, user_sex varchar(32), user_date_of_birth datetime,
    user_activity_level double, user_weight_aims varchar(32), user_start_weight double,
    user_end_weight double, user_week_weight double, user_carbohydrate_aims double,
    user_protein_aims double, user_fat_aims double, user_login_code varchar(64)
);

-- 2. BrowsingHistory
create table browsing_history (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    history_clazz varchar(32), history_id int
);

-- 3. CookbookData (nutrients per portion)
create table cookbook_data (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    cookbook_name varchar(64), cookbook_summary text, cookbook_production_steps text, cookbook_remark text,
    cookbook_image_md5 varchar(64),
    energy_kcal double, protein_g double, fat_g double, carbohydrate_g double, dietary_fiber_g double,
    carotene_mcg double, cholesterol_mg double, niacin_mg double, vitamin_a_mcg double,
    vitamin_b1_mg double, vitamin_b2_mg double, vitamin_c_mg double, vitamin_e_mg double,
    element_ca_mg double, element_p_mg double, element_k_mg double, element_na_mg double,
    element_mg_mg double, element_fe_mg double, element_zn_mg double, element_cu_mg double,
    element_mn_mg double, element_se_mg double
);

-- 4. CookbookFoodPart
create table cookbook_food_part (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    cookbook_id int, food_id int, food_value double, food_unit varchar(32)
);

-- 5. CookbookMaking (draft of the dish being created)
create table cookbook_making (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    food_id int, food_value double, food_unit varchar(32)
);

-- 6. CookbookTag
create table cookbook_tag (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    cookbook_id int, cookbook_tag varchar(32)
);

-- 7. FoodIngredientsData (nutrients per 100 g or 100 ml)
create table food_ingredients_data (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    food_name varchar(64), food_clazz varchar(32), food_basis_unit varchar(32), food_recommend_info text,
    food_image_md5 varchar(64), food_element_image_md5 varchar(64),
    energy_kcal double, protein_g double, fat_g double, carbohydrate_g double, dietary_fiber_g double,
    carotene_mcg double, cholesterol_mg double, niacin_mg double, vitamin_a_mcg double,
    vitamin_b1_mg double, vitamin_b2_mg double, vitamin_c_mg double, vitamin_e_mg double,
    element_ca_mg double, element_p_mg double, element_k_mg double, element_na_mg double,
    element_mg_mg double, element_fe_mg double, element_zn_mg double, element_cu_mg double,
    element_mn_mg double, element_se_mg double
);

-- 8. FoodIngredientsExpandUnit (unit_conversion = base units per 1)
create table food_ingredients_expand_unit (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    food_id int, food_expand_name varchar(32), unit_conversion double
);

-- 9. FoodIngredientsTag
create table food_ingredients_tag (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    food_id int, food_tag varchar(32)
);

-- 10. HealthTrends
create table health_trends (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    project_name varchar(64), project_unit varchar(32), represent_date datetime,
    current_value double, aims_value double
);

-- 11. UserBodyElementNeeds (daily needs by age and sex)
create table user_body_element_needs (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    user_age int, user_sex varchar(32),
    niacin_mg double, vitamin_a_mcg double, vitamin_b1_mg double, vitamin_b2_mg double,
    vitamin_c_mg double, vitamin_e_mg double, element_ca_mg double, element_p_mg double,
    element_k_mg double, element_na_mg double, element_mg_mg double, element_fe_mg double,
    element_zn_mg double, element_cu_mg double, element_mn_mg double, element_se_mg double
);

-- 12. UserEatFoodRecord
create table user_eat_food_record (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    represent_date datetime, eat_clazz varchar(32), eat_food_id int, eat_value double,
    eat_unit_name varchar(32), eat_meal varchar(32)
);

-- 13. UserFoodCollect
create table user_food_collect (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    collect_clazz varchar(32), collect_id int
);

-- 14. UserHistoryBodyData
create table user_history_body_data (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    represent_date datetime, user_height double, user_weight double
);

-- 15. UserMotionRecord (motion_project_id = MotionProject.client_id)
create table user_motion_record (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    represent_date datetime, motion_project_id int, motion_execute_time int
);

-- 16. MotionProject (motion_energy_kcal = kcal per kg of body weight per hour)
create table motion_project (
    server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime,
    data_state varchar(32), is_delete boolean,
    motion_name varchar(64), motion_energy_kcal double
);

---------------------------------------------------------------------------------------------------
-- Reference foods. Image stem = lower(hex(name)): file assets/food_image/<stem>.
create temp table f (id, name, clazz, unit, info,
    kcal, pro, fat, carb, fiber, carotene, chol, niacin, va, b1, b2, c, e,
    ca, p, k, na, mg, fe, zn, cu, mn, se_ug);
insert into f values
-- 主食
(1, '米饭', '主食', '克', '蒸米饭,主要提供碳水化合物', 116, 2.6, 0.3, 25.9, 0.3, 0, 0, 1.9, 0, 0.02, 0.03, 0, 0, 7, 62, 30, 2.5, 15, 1.3, 0.92, 0.06, 0.58, 0.40),
(2, '馒头', '主食', '克', '发酵面食,易消化', 223, 7.0, 1.1, 47.0, 1.3, 0, 0, 0.6, 0, 0.04, 0.05, 0, 0.65, 38, 107, 138, 165.1, 30, 1.8, 0.71, 0.10, 0.78, 8.45),
(3, '燕麦片', '主食', '克', '全谷物,膳食纤维和镁较多', 367, 15.0, 6.7, 66.9, 5.3, 0, 0, 1.2, 0, 0.30, 0.13, 0, 3.07, 186, 291, 214, 3.7, 177, 7.0, 2.59, 0.45, 3.36, 4.31),
(4, '玉米(鲜)', '主食', '克', '粗粮,可代替部分主食', 112, 4.0, 1.2, 22.8, 2.9, 40, 0, 1.8, 7, 0.16, 0.11, 16, 0.46, 2, 117, 238, 1.1, 32, 1.1, 0.90, 0.09, 0.22, 1.63),
(5, '红薯', '主食', '克', '薯类,富含胡萝卜素', 99, 1.1, 0.2, 24.7, 1.6, 750, 0, 0.6, 125, 0.04, 0.04, 26, 0.28, 23, 39, 130, 28.5, 12, 0.5, 0.15, 0.18, 0.11, 0.48),
-- 肉蛋
(6, '鸡蛋', '肉蛋', '克', '优质蛋白,胆固醇较高', 144, 13.3, 8.8, 2.8, 0, 0, 585, 0.2, 234, 0.11, 0.27, 0, 1.84, 56, 130, 154, 131.5, 10, 2.0, 1.10, 0.15, 0.04, 14.34),
(7, '鸡胸肉', '肉蛋', '克', '高蛋白,低脂肪', 133, 19.4, 5.0, 2.5, 0, 0, 82, 10.8, 16, 0.07, 0.13, 0, 0.22, 3, 214, 338, 34.4, 28, 0.6, 0.51, 0.06, 0.01, 10.50),
(8, '猪肉(瘦)', '肉蛋', '克', '维生素B1含量高', 143, 20.3, 6.2, 1.5, 0, 0, 81, 5.3, 44, 0.54, 0.10, 0, 0.34, 6, 189, 305, 57.5, 25, 3.0, 2.99, 0.11, 0.03, 9.50),
(9, '牛肉(瘦)', '肉蛋', '克', '高蛋白,富含铁和锌', 106, 20.2, 2.3, 1.2, 0, 0, 58, 6.3, 6, 0.07, 0.13, 0, 0.35, 9, 172, 284, 53.6, 21, 2.8, 3.71, 0.16, 0.04, 10.55),
(10, '草鱼', '肉蛋', '克', '淡水鱼,蛋白质易消化', 113, 16.6, 5.2, 0, 0, 0, 86, 2.8, 11, 0.04, 0.11, 0, 2.03, 38, 203, 312, 46.0, 31, 0.8, 0.87, 0.05, 0.05, 6.66),
-- 蔬菜菌藻
(11, '番茄', '蔬菜菌藻', '克', '低热量,含维生素C', 20, 0.9, 0.2, 4.0, 0.5, 550, 0, 0.6, 92, 0.03, 0.03, 19, 0.57, 10, 23, 163, 5.0, 9, 0.4, 0.13, 0.06, 0.08, 0.15),
(12, '黄瓜', '蔬菜菌藻', '克', '水分多,热量低', 16, 0.8, 0.2, 2.9, 0.5, 90, 0, 0.2, 15, 0.02, 0.03, 9, 0.49, 24, 24, 102, 4.9, 15, 0.5, 0.18, 0.05, 0.06, 0.38),
(13, '菠菜', '蔬菜菌藻', '克', '深绿色蔬菜,富含胡萝卜素', 28, 2.6, 0.3, 4.5, 1.7, 2920, 0, 0.6, 487, 0.04, 0.11, 32, 1.74, 66, 47, 311, 85.2, 58, 2.9, 0.85, 0.10, 0.66, 0.97),
(14, '西兰花', '蔬菜菌藻', '克', '富含维生素C和胡萝卜素', 36, 4.1, 0.6, 4.3, 1.6, 7210, 0, 0.9, 1202, 0.09, 0.13, 51, 0.91, 67, 72, 316, 18.8, 17, 1.0, 0.78, 0.03, 0.24, 0.70),
(15, '胡萝卜', '蔬菜菌藻', '克', '胡萝卜素含量高', 39, 1.0, 0.2, 8.8, 1.1, 4130, 0, 0.6, 688, 0.04, 0.03, 13, 0.41, 32, 27, 190, 71.4, 14, 1.0, 0.23, 0.08, 0.24, 0.63),
(16, '土豆', '蔬菜菌藻', '克', '淀粉较多,可代替部分主食', 77, 2.0, 0.2, 17.2, 0.7, 30, 0, 1.1, 5, 0.08, 0.04, 27, 0.34, 8, 40, 342, 2.7, 23, 0.8, 0.37, 0.12, 0.14, 0.78),
(17, '香菇(鲜)', '蔬菜菌藻', '克', '菌类,膳食纤维较多', 26, 2.2, 0.3, 5.2, 3.3, 0, 0, 2.0, 0, 0, 0.08, 1, 0, 2, 53, 20, 1.4, 11, 0.3, 0.66, 0.12, 0.25, 2.58),
(18, '紫菜(干)', '蔬菜菌藻', '克', '藻类,富含铁和碘', 250, 26.7, 1.1, 44.1, 21.6, 1370, 0, 7.3, 228, 0.27, 1.02, 2, 1.82, 264, 350, 1796, 710.5, 105, 54.9, 2.47, 1.68, 4.32, 7.22),
-- 水果
(19, '苹果', '水果', '克', '常见水果,含果胶', 54, 0.2, 0.2, 13.5, 1.2, 20, 0, 0.2, 3, 0.06, 0.02, 4, 2.12, 4, 12, 119, 1.6, 4, 0.6, 0.19, 0.06, 0.03, 0.12),
(20, '香蕉', '水果', '克', '富含钾和镁', 93, 1.4, 0.2, 22.0, 1.2, 60, 0, 0.7, 10, 0.02, 0.04, 8, 0.24, 7, 28, 256, 0.8, 43, 0.4, 0.18, 0.14, 0.65, 0.87),
(21, '橙子', '水果', '克', '维生素C含量高', 48, 0.8, 0.2, 11.1, 0.6, 160, 0, 0.3, 27, 0.05, 0.04, 33, 0.56, 20, 22, 159, 1.2, 14, 0.4, 0.14, 0.03, 0.05, 0.31),
(22, '葡萄', '水果', '克', '含糖较多,适量食用', 44, 0.5, 0.2, 10.3, 0.4, 50, 0, 0.2, 8, 0.04, 0.02, 25, 0.70, 5, 13, 104, 1.3, 8, 0.4, 0.18, 0.09, 0.06, 0.20),
(23, '西瓜', '水果', '克', '水分多,热量低', 26, 0.6, 0.1, 5.8, 0.3, 450, 0, 0.2, 75, 0.02, 0.03, 6, 0.10, 8, 9, 87, 3.2, 8, 0.3, 0.10, 0.05, 0.05, 0.17),
-- 奶类及豆类制品
(24, '牛奶', '奶类及豆类制品', '毫升', '钙的良好来源', 54, 3.0, 3.2, 3.4, 0, 0, 15, 0.1, 24, 0.03, 0.14, 1, 0.21, 104, 73, 109, 37.2, 11, 0.3, 0.42, 0.02, 0.03, 1.94),
(25, '酸奶', '奶类及豆类制品', '克', '发酵乳,钙含量高', 72, 2.5, 2.7, 9.3, 0, 0, 15, 0.2, 26, 0.03, 0.15, 1, 0.12, 118, 85, 150, 39.8, 12, 0.4, 0.53, 0.03, 0.02, 1.71),
(26, '豆腐', '奶类及豆类制品', '克', '植物蛋白,含钙', 82, 8.1, 3.7, 4.2, 0.4, 0, 0, 0.2, 0, 0.04, 0.03, 0, 2.71, 164, 119, 125, 7.2, 27, 1.9, 1.11, 0.27, 0.47, 2.30),
(27, '豆浆', '奶类及豆类制品', '毫升', '植物蛋白饮品', 16, 1.8, 0.7, 1.1, 1.1, 90, 0, 0.1, 15, 0.02, 0.02, 0, 0.80, 10, 30, 48, 3.0, 9, 0.5, 0.24, 0.07, 0.09, 0.14),
(28, '黄豆', '奶类及豆类制品', '克', '蛋白质和钾含量高', 390, 35.0, 16.0, 34.2, 15.5, 220, 0, 2.1, 37, 0.41, 0.20, 0, 18.90, 191, 465, 1503, 2.2, 199, 8.2, 3.34, 1.35, 2.26, 6.16),
-- 坚果
(29, '核桃', '坚果', '克', '不饱和脂肪酸较多,热量高', 646, 14.9, 58.8, 19.1, 9.5, 30, 0, 0.9, 5, 0.15, 0.14, 1, 43.21, 56, 294, 385, 6.4, 131, 2.7, 2.17, 1.17, 3.44, 4.62),
(30, '花生仁', '坚果', '克', '烟酸和维生素E含量高', 574, 24.8, 44.3, 21.7, 5.5, 30, 0, 17.9, 5, 0.72, 0.13, 2, 18.09, 39, 324, 587, 3.6, 178, 2.1, 2.50, 0.95, 1.25, 3.94),
(31, '杏仁', '坚果', '克', '维生素E和钙较多', 579, 21.2, 49.9, 21.6, 12.5, 1, 0, 3.6, 0, 0.21, 1.14, 0, 25.63, 269, 481, 733, 1.0, 270, 3.7, 3.12, 1.03, 2.18, 4.10),
(32, '腰果', '坚果', '克', '含硒较多,热量高', 559, 17.3, 36.7, 41.6, 3.6, 49, 0, 1.3, 8, 0.27, 0.13, 0, 3.17, 26, 395, 503, 251.3, 153, 4.8, 4.30, 1.43, 1.80, 34.00),
-- 零食,点心和饮品
(33, '饼干', '零食,点心和饮品', '克', '高热量零食,适量食用', 435, 9.0, 12.7, 71.7, 1.1, 0, 81, 4.7, 37, 0.08, 0.04, 3, 4.57, 73, 88, 85, 204.1, 50, 1.9, 0.91, 0.23, 0.78, 12.47),
(34, '薯片', '零食,点心和饮品', '克', '油炸零食,脂肪和钠较多', 536, 7.0, 34.6, 52.9, 4.4, 0, 0, 4.2, 0, 0.08, 0.20, 19.7, 4.91, 24, 155, 1275, 525, 67, 1.6, 1.09, 0.17, 0.43, 8.10),
(35, '蛋糕', '零食,点心和饮品', '克', '含糖较多的点心', 348, 8.6, 5.1, 67.1, 0.4, 0, 107, 0.8, 86, 0.09, 0.09, 0, 2.80, 39, 130, 77, 67.8, 24, 2.5, 1.01, 1.21, 0.93, 14.07),
(36, '可乐', '零食,点心和饮品', '毫升', '含糖饮料,少喝为宜', 43, 0.1, 0, 10.6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 10, 2, 4, 0, 0.02, 0.02, 0.01, 0.01, 0.10),
-- 油脂及调味品
(37, '花生油', '油脂及调味品', '克', '烹调油,每日25-30克', 899, 0, 99.9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 42.06, 12, 15, 1, 3.5, 2, 2.9, 0.48, 0.15, 0.33, 0),
(38, '食盐', '油脂及调味品', '克', '每日不超过5克', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 14, 39311, 2, 1.0, 0.24, 0.14, 0.29, 1.00),
(39, '酱油', '油脂及调味品', '克', '含钠较多,注意用量', 63, 5.6, 0.1, 10.1, 0.2, 0, 0, 1.7, 0, 0.05, 0.13, 0, 0, 66, 204, 337, 5757, 156, 8.6, 1.17, 0.06, 1.11, 1.39),
(40, '白砂糖', '油脂及调味品', '克', '添加糖,每日不超过25克', 400, 0, 0, 99.9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 8, 5, 0.4, 0, 0.6, 0.06, 0.02, 0.08, 0),
(41, '醋', '油脂及调味品', '克', '低热量调味品', 31, 2.1, 0.3, 4.9, 0, 0, 0, 1.4, 0, 0.03, 0.05, 0, 0, 17, 96, 351, 262.1, 13, 6.0, 1.25, 0.04, 2.97, 2.43),
-- 其它
(42, '蜂蜜', '其它', '克', '主要成分是糖', 321, 0.4, 1.9, 75.6, 0, 0, 0, 0.1, 0, 0, 0.05, 3, 0, 4, 3, 28, 0.3, 2, 1.0, 0.37, 0.03, 0.07, 0.15),
(43, '绿茶', '其它', '克', '干茶叶,冲泡饮用', 328, 34.2, 2.3, 50.3, 15.6, 5800, 0, 8.0, 967, 0.02, 0.35, 19, 9.57, 325, 191, 1661, 28.2, 196, 14.4, 4.34, 1.74, 32.60, 3.18),
(44, '红茶', '其它', '克', '干茶叶,冲泡饮用', 324, 26.7, 1.1, 59.2, 14.8, 3870, 0, 6.2, 645, 0, 0.17, 8, 5.47, 378, 390, 1934, 13.6, 183, 28.1, 3.97, 2.56, 49.80, 56.00);

insert into food_ingredients_data
select id, id, 0, 1704038400000, 1704038400000, '已同步', 0, name, clazz, unit, info, lower(hex(name)), '',
       kcal, pro, fat, carb, fiber, carotene, chol, niacin, va, b1, b2, c, e,
       ca, p, k, na, mg, fe, zn, cu, mn, se_ug / 1000.0
from f order by id;

-- Common units of reference foods (base units per 1)
create temp table u (food, unit, conv);
insert into u values
('米饭', '碗', 150), ('馒头', '个', 100), ('玉米(鲜)', '根', 200), ('红薯', '个', 200),
('鸡蛋', '个', 50), ('番茄', '个', 150), ('黄瓜', '根', 200), ('胡萝卜', '根', 120), ('土豆', '个', 150),
('苹果', '个', 200), ('香蕉', '根', 120), ('橙子', '个', 150),
('牛奶', '盒', 250), ('牛奶', '杯', 200), ('酸奶', '杯', 200), ('豆浆', '杯', 250),
('核桃', '个', 10), ('饼干', '片', 6), ('可乐', '罐', 330),
('花生油', '汤匙', 10), ('食盐', '茶匙', 5), ('酱油', '汤匙', 15), ('白砂糖', '勺', 10), ('蜂蜜', '勺', 20);

insert into food_ingredients_expand_unit
select u.rowid, u.rowid, 0, 1704038400000, 1704038400000, '已同步', 0, f.id, u.unit, u.conv
from u join f on f.name = u.food order by u.rowid;

---------------------------------------------------------------------------------------------------
-- Reference dishes (client_id 1 must exist). Nutrients per portion = sum of the parts.
create temp table d (id, name, summary, steps, remark);
insert into d values
(1, '番茄炒蛋', '家常快手菜,酸甜可口。',
 '1. 番茄切块,鸡蛋打散加少许盐。
2. 热油炒鸡蛋至凝固,盛出。
3. 炒番茄出汁,加糖和盐,倒回鸡蛋翻匀即可。', '一份约两人食用。'),
(2, '清炒西兰花', '清淡少油,保留维生素。',
 '1. 西兰花切小朵,焯水一分钟。
2. 热油下西兰花大火快炒。
3. 加盐调味出锅。', ''),
(3, '香菇鸡胸肉', '高蛋白低脂的家常菜。',
 '1. 鸡胸肉切片,用酱油腌十分钟。
2. 香菇切片。
3. 少油炒熟鸡胸肉,加香菇炒软即可。', ''),
(4, '土豆烧牛肉', '经典炖菜,蛋白质丰富。',
 '1. 牛肉切块焯水。
2. 热油炒牛肉,加酱油和清水炖一小时。
3. 加入土豆和胡萝卜块,炖至软烂收汁。', ''),
(5, '凉拌黄瓜', '清爽开胃的凉菜。',
 '1. 黄瓜拍碎切段。
2. 加醋和盐拌匀,腌五分钟即可。', ''),
(6, '蛋炒饭', '简单饱腹的主食。',
 '1. 鸡蛋打散。
2. 热油炒散鸡蛋,加入米饭炒散。
3. 加盐调味,炒匀出锅。', '用隔夜米饭口感更好。'),
(7, '燕麦牛奶粥', '营养早餐,做法简单。',
 '1. 牛奶加热至微沸。
2. 加入燕麦片煮三分钟。
3. 稍凉后加蜂蜜调味。', ''),
(8, '菠菜豆腐汤', '清淡少油的汤品。',
 '1. 菠菜焯水切段,豆腐切块。
2. 水开后下豆腐煮五分钟。
3. 加菠菜和盐,再煮一分钟。', ''),
(9, '清蒸草鱼', '少油烹调,保留鲜味。',
 '1. 草鱼洗净切块。
2. 大火蒸十分钟。
3. 淋上酱油和热油即可。', ''),
(10, '蒸红薯玉米', '粗粮组合,低脂饱腹。',
 '1. 红薯和玉米洗净切段。
2. 上锅大火蒸二十五分钟。', '');

create temp table p (dish, food, value, unit);
insert into p values
(1, '番茄', 2, '个'), (1, '鸡蛋', 2, '个'), (1, '花生油', 1, '汤匙'), (1, '食盐', 2, '克'), (1, '白砂糖', 5, '克'),
(2, '西兰花', 250, '克'), (2, '花生油', 5, '克'), (2, '食盐', 2, '克'),
(3, '鸡胸肉', 150, '克'), (3, '香菇(鲜)', 100, '克'), (3, '酱油', 10, '克'), (3, '花生油', 5, '克'),
(4, '牛肉(瘦)', 200, '克'), (4, '土豆', 1, '个'), (4, '胡萝卜', 1, '根'), (4, '酱油', 1, '汤匙'), (4, '花生油', 10, '克'),
(5, '黄瓜', 1, '根'), (5, '醋', 10, '克'), (5, '食盐', 2, '克'),
(6, '米饭', 200, '克'), (6, '鸡蛋', 1, '个'), (6, '花生油', 10, '克'), (6, '食盐', 2, '克'),
(7, '燕麦片', 50, '克'), (7, '牛奶', 1, '杯'), (7, '蜂蜜', 10, '克'),
(8, '菠菜', 150, '克'), (8, '豆腐', 150, '克'), (8, '食盐', 2, '克'),
(9, '草鱼', 300, '克'), (9, '酱油', 10, '克'), (9, '花生油', 5, '克'),
(10, '红薯', 1, '个'), (10, '玉米(鲜)', 1, '根');

insert into cookbook_food_part
select p.rowid, p.rowid, 0, 1704038400000, 1704038400000, '已同步', 0, p.dish, f.id, p.value, p.unit
from p join f on f.name = p.food order by p.rowid;

-- grams of each part: value * (1 for 克/毫升, else the food's expand unit)
create temp view pg as
select p.dish, f.*, p.value * (case when p.unit in ('克', '毫升') then 1 else
       (select conv from u where u.food = p.food and u.unit = p.unit) end) / 100.0 as k100
from p join f on f.name = p.food;

insert into cookbook_data
select d.id, d.id, 0, 1704038400000, 1704038400000, '已同步', 0, d.name, d.summary, d.steps, d.remark,
       lower(hex(d.name)),
       round(sum(pg.kcal * k100), 2), round(sum(pro * k100), 2), round(sum(fat * k100), 2),
       round(sum(carb * k100), 2), round(sum(fiber * k100), 2), round(sum(carotene * k100), 2),
       round(sum(chol * k100), 2), round(sum(niacin * k100), 2), round(sum(va * k100), 2),
       round(sum(b1 * k100), 3), round(sum(b2 * k100), 3), round(sum(c * k100), 2),
       round(sum(e * k100), 2), round(sum(ca * k100), 2), round(sum(pg.p * k100), 2),
       round(sum(pg.k * k100), 2), round(sum(na * k100), 2), round(sum(mg * k100), 2),
       round(sum(fe * k100), 2), round(sum(zn * k100), 3), round(sum(cu * k100), 3),
       round(sum(mn * k100), 3), round(sum(se_ug * k100) / 1000.0, 5)
from d join pg on pg.dish = d.id group by d.id order by d.id;

-- Tag texts = the labels of the CheckedTextViews lowFat, highProtein, lowCarbohydrate,
-- highCarbohydrate (activity_dish_category, view_home_head).
create temp table t (dish, tag);
insert into t values
(2, '低脂肪'), (5, '低脂肪'), (8, '低脂肪'), (10, '低脂肪'),
(3, '高蛋白'), (4, '高蛋白'), (9, '高蛋白'),
(1, '低碳水'), (2, '低碳水'), (3, '低碳水'), (5, '低碳水'), (9, '低碳水'),
(6, '高碳水'), (7, '高碳水'), (10, '高碳水');

insert into cookbook_tag
select rowid, rowid, 0, 1704038400000, 1704038400000, '已同步', 0, dish, tag from t order by rowid;

---------------------------------------------------------------------------------------------------
-- Daily needs (Chinese DRIs, RNI or AI), one row per age 0..120 and sex. The birth-date picker
-- offers the last 100 years (age 0..99); the rest covers ages reached later.
create temp table n (age_from, age_to, sex,
    niacin, va, b1, b2, c, e, ca, p, k, na, mg, fe, zn, cu, mn, se_ug);
insert into n values
(0, 0, '男', 3, 350, 0.3, 0.5, 40, 4, 250, 180, 550, 350, 65, 10, 3.5, 0.3, 0.7, 20),
(0, 0, '女', 3, 350, 0.3, 0.5, 40, 4, 250, 180, 550, 350, 65, 10, 3.5, 0.3, 0.7, 20),
(1, 3, '男', 6, 310, 0.6, 0.6, 40, 6, 600, 300, 900, 700, 140, 9, 4.0, 0.3, 1.5, 25),
(1, 3, '女', 5, 310, 0.6, 0.6, 40, 6, 600, 300, 900, 700, 140, 9, 4.0, 0.3, 1.5, 25),
(4, 6, '男', 8, 360, 0.8, 0.7, 50, 7, 800, 350, 1200, 900, 160, 10, 5.5, 0.4, 2.0, 30),
(4, 6, '女', 8, 360, 0.8, 0.7, 50, 7, 800, 350, 1200, 900, 160, 10, 5.5, 0.4, 2.0, 30),
(7, 10, '男', 11, 500, 1.0, 1.0, 65, 9, 1000, 470, 1500, 1200, 220, 13, 7.0, 0.5, 3.0, 40),
(7, 10, '女', 10, 500, 1.0, 1.0, 65, 9, 1000, 470, 1500, 1200, 220, 13, 7.0, 0.5, 3.0, 40),
(11, 13, '男', 14, 670, 1.3, 1.3, 90, 13, 1200, 640, 1900, 1400, 300, 15, 10.0, 0.7, 4.0, 55),
(11, 13, '女', 12, 630, 1.1, 1.1, 90, 13, 1200, 640, 1900, 1400, 300, 18, 9.0, 0.7, 4.0, 55),
(14, 17, '男', 16, 820, 1.6, 1.5, 100, 14, 1000, 710, 2200, 1600, 320, 16, 11.5, 0.8, 4.5, 60),
(14, 17, '女', 13, 630, 1.3, 1.2, 100, 14, 1000, 710, 2200, 1600, 320, 18, 8.5, 0.8, 4.5, 60),
(18, 49, '男', 15, 800, 1.4, 1.4, 100, 14, 800, 720, 2000, 1500, 330, 12, 12.5, 0.8, 4.5, 60),
(18, 49, '女', 12, 700, 1.2, 1.2, 100, 14, 800, 720, 2000, 1500, 330, 20, 7.5, 0.8, 4.5, 60),
(50, 64, '男', 14, 800, 1.4, 1.4, 100, 14, 1000, 720, 2000, 1400, 330, 12, 12.5, 0.8, 4.5, 60),
(50, 64, '女', 12, 700, 1.2, 1.2, 100, 14, 1000, 720, 2000, 1400, 330, 12, 7.5, 0.8, 4.5, 60),
(65, 79, '男', 14, 800, 1.4, 1.4, 100, 14, 1000, 700, 2000, 1400, 320, 12, 12.5, 0.8, 4.5, 60),
(65, 79, '女', 11, 700, 1.2, 1.2, 100, 14, 1000, 700, 2000, 1400, 320, 12, 7.5, 0.8, 4.5, 60),
(80, 120, '男', 13, 800, 1.4, 1.4, 100, 14, 1000, 670, 2000, 1300, 310, 12, 12.5, 0.8, 4.5, 60),
(80, 120, '女', 10, 700, 1.2, 1.2, 100, 14, 1000, 670, 2000, 1300, 310, 12, 7.5, 0.8, 4.5, 60);

insert into user_body_element_needs
with recursive ages(a) as (select 0 union all select a + 1 from ages where a < 120)
select a * 2 + (sex = '女') + 1, a * 2 + (sex = '女') + 1, 0, 1704038400000, 1704038400000, '已同步', 0,
       a, sex, niacin, va, b1, b2, c, e, ca, p, k, na, mg, fe, zn, cu, mn, se_ug / 1000.0
from ages join n on a between age_from and age_to order by a, sex = '女';

---------------------------------------------------------------------------------------------------
-- Official exercise projects (server_id = client_id; energy = kcal per kg per hour, about the MET value)
create temp table m (name, kcal);
insert into m values
('散步', 3.0), ('快走', 4.3), ('慢跑', 7.0), ('跑步', 9.8), ('骑自行车', 6.8), ('游泳', 6.0),
('跳绳', 11.8), ('爬楼梯', 8.8), ('登山', 6.5), ('羽毛球', 5.5), ('乒乓球', 4.0), ('篮球', 6.5),
('足球', 7.0), ('网球', 7.3), ('健身操', 7.3), ('瑜伽', 2.5), ('太极拳', 3.0), ('跳舞', 5.0),
('力量训练', 5.0), ('做家务', 3.3);

insert into motion_project
select rowid, rowid, 0, 1704038400000, 1704038400000, '已同步', 0, name, kcal from m order by rowid;

commit;
