/*
 * Checks the bundled database and the rules of the data classes under Robolectric: seeded rows on
 * a fresh install, write-then-read round trips, formatting helpers, nutrient and energy
 * arithmetic, day-filled body series, check-in counts, search, collecting, and inserts onto a
 * stored key. Most tests sign in through user(), which inserts the same user row only when none
 * exists. The After hook deletes every user row, so each test starts signed out. Dates count whole
 * days back from today's midnight, so rows land on known calendar days.
 */
package com.lanvilio.app.data.dataClass

import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.recordFragmentToActivity.clazzFoodList
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.data.dataClass.motionAction.MotionActionRecording
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.createPasswordMd5
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getStartOfDay
import com.lanvilio.app.util.roundToString
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date
import kotlin.math.pow

/** Issue 5: the bundled database on a fresh install, and the data rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val day = 86400000L
    private val today = Date().getStartOfDay()
    private fun daysAgo(n: Int) = Date(today.time - n * day)
    /**
     * Counts back from this moment, not from midnight, so a birth date of yearsAgo(25) gives an
     * age of exactly 25 today.
     */
    private fun yearsAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.YEAR, -n) }.time

    /** A signed-in user (a row in user_basis_data): a 25-year-old man who loses 0.5 kg a week. */
    private fun user() = UserBasisData(
        1, 1, 0, Date(), Date(), DataState.ALREADY_SYNC, false, 7, "用户", "", "", "13800000009", "", "", Date(),
        SexState.MAN, yearsAgo(25), 1.5, WeightAimsState.LOSE_WEIGHT, 75.0, 65.0, 0.5, 0.6, 0.15, 0.25, "key"
    ).also { if (UserBasisData.getInstance() == null) it.insert() }

    @Before
    fun keepDatabaseOpen() = TestSupport.keepDatabaseOpen()

    /**
     * Deleting every user row signs out, so the next test's user() inserts afresh and
     * freshInstallHoldsReferenceRowsAndNoUser finds no user.
     */
    @After
    fun signOut() = sqlController.execSQL("delete from user_basis_data;")

    @Test
    fun freshInstallHoldsReferenceRowsAndNoUser() {
        assertNull(UserBasisData.getInstance())
        assertEquals("番茄炒蛋", CookbookData.getInstanceFromId(null, 1)!!.cookbook_name)
        // Each category in clazzFoodList must find at least one food with empty search text; the
        // category name is the failure message.
        clazzFoodList.forEach { assertTrue(it, FoodIngredientsData.searchFoodAndClazz(null, "", it).isNotEmpty()) }
        // Seeded projects are those with creator_user_id 0; there must be some, and each keeps its
        // server_id equal to its client_id.
        assertTrue(MotionProject.getAllInstance().filter { it.creator_user_id == 0 }.run { isNotEmpty() && all { it.server_id == it.client_id.toLong() } })
        sqlController.rawQuery("select count(*) from MotionAction;", null).use { it.moveToNext(); assertTrue(it.getInt(0) > 0) }
    }

    @Test
    fun everyDataClassReadsBackWhatItWrites() {
        val user = user()
        assertEquals(user, UserBasisData.getInstance())
        val past = daysAgo(100)
        // Runs insert on the row and ignores its result, then compares the row with what read()
        // returns; data-class equality means any field lost or changed on the way to the table and
        // back fails the test.
        fun <T> check(row: T, insert: T.() -> Unit, read: () -> Any?) = assertEquals(row, row.also(insert).let { read() })
        check(BrowsingHistory.createDefaultInstance(7, FoodClazzState.COOKBOOK, 2), { insert() }) { BrowsingHistory.getAllInstance().last() }
        check(CookbookData.createDefaultInstance(user).copy(cookbook_name = "往返菜", energy_kcal = 12.5), { insert() }) {
            CookbookData.getInstanceFromName(null, "往返菜")
        }
        check(CookbookFoodPart.createDefaultInstance(user, 1001, 1, 50.0, "克"), { insert() }) { CookbookFoodPart.fromCookbookIdGetInstance(null, 1001).single() }
        check(CookbookMaking.createDefaultInstance(user, 1, 20.0, "碗"), { insert() }) { CookbookMaking.getAllInstance().single() }
        check(CookbookTag(-1, -1, 7, Date(), Date(), DataState.CREATE_NO_SYNC, false, 1001, "往返"), { insert() }) {
            CookbookTag.getAllInstanceFromTag(null, "往返").single()
        }
        check(FoodIngredientsData.createDefaultInstance(user, "往返食材", "其它", FoodBasisUnitState.ML, "说明", "md5").copy(protein_g = 3.5), { insert() }) {
            FoodIngredientsData.getInstanceFromName(null, "往返食材")
        }
        check(FoodIngredientsExpandUnit.createDefaultInstance(user, 1001, "勺", 15.0), { insert() }) { FoodIngredientsExpandUnit.fromFoodIdGetAllInstance(null, 1001).single() }
        check(FoodIngredientsTag(-1, -1, 7, Date(), Date(), DataState.CREATE_NO_SYNC, false, 1001, "往返"), { insert() }) {
            FoodIngredientsTag.getInstanceFromFoodIdAndTag(null, 1001, "往返")
        }
        check(HealthTrends.createDefaultInstance(user, "腰围", "厘米", past, 80.0, 75.0), { insert() }) { HealthTrends.getAllInstance().single { it.project_name == "腰围" } }
        check(UserEatFoodRecord.createDefaultInstance(user, past, FoodClazzState.INGREDIENTS, 1, 150.0, "克", MealState.LUNCH), { insert() }) {
            // Lunch records are looked up by the calendar day of past, so the row must come back
            // under that day.
            UserEatFoodRecord.fromUserMealGetAllInstance(null, MealState.LUNCH, Calendar.getInstance().apply { time = past }).single()
        }
        check(UserFoodCollect(-1, 5, 7, Date(), Date(), DataState.CREATE_NO_SYNC, false, FoodClazzState.COOKBOOK, 3), { insert() }) {
            UserFoodCollect.getInstanceFromId(null, FoodClazzState.COOKBOOK, 3)
        }
        check(UserHistoryBodyData.createDefaultInstance(user).copy(represent_date = past, user_height = 170.0, user_weight = 60.5), { insert() }) {
            UserHistoryBodyData.getAllInstance().first { it.represent_date == past }
        }
        check(UserMotionRecord.createDefaultInstance(user, past, 1, 30), { insert() }) {
            UserMotionRecord.fromCalenderGetAllInstance(null, Calendar.getInstance().apply { time = past }).single()
        }
        check(MotionProject.createDefaultInstance(user, "往返运动", 5.0), { insert() }) { MotionProject.getInstanceFromName(null, "往返运动") }
        check(MotionActionRecording(-1, 7, Date(), false, "运动", 1), { save() }) { MotionActionRecording.getAllInstance().last() }
    }

    /**
     * Pins the exact string createPasswordMd5 gives for one password, so any change in how it
     * hashes or writes out the digest fails here.
     */
    @Test
    fun passwordHashIsMd5OfTheGarbledBytes() =
        assertEquals("fff1d73d6d0e94e02570d2a0964a9a7531196ea1405065e6f91d1d0ce213d0", createPasswordMd5("123456"))

    @Test
    fun roundToStringDropsTheTrailingPoint() {
        // Without a digit count, 60.0 comes out with no decimal part; with one digit, 1.23 becomes
        // 1.2, and 0.0 gives 0 rather than 0.0.
        assertEquals("60", 60.0.roundToString())
        assertEquals("1.2", 1.23.roundToString(1))
        assertEquals("0", 0.0.roundToString(1))
    }

    @Test
    fun nutrientsFollowUnitsAndSumOverParts() {
        user()
        val dish = CookbookData.getInstanceFromId(null, 1)!!
        // The copy keeps the stored nutrient values, because updateNutrition recomputes them on
        // dish itself.
        val stored = dish.copy()
        dish.updateNutrition()
        assertEquals(stored.energy_kcal, dish.energy_kcal, 0.01)
        assertEquals(stored.protein_g, dish.protein_g, 0.01)
        fun eaten(clazz: FoodClazzState, id: Int, value: Double, unit: String) =
            UserEatFoodRecord.createDefaultInstance(user(), today, clazz, id, value, unit, MealState.BREAKFAST).elementCount("能量")
        assertEquals(2 * stored.energy_kcal, eaten(FoodClazzState.COOKBOOK, 1, 2.0, "份"), 0.01)
        // Food 1 counts 116 kcal per 100 g and 1 碗 as 150 g, so one bowl gives 116 × 1.5 = 174
        // kcal and 200 克 gives 232.
        assertEquals(116.0 * 1.5, eaten(FoodClazzState.INGREDIENTS, 1, 1.0, "碗"), 0.01)
        assertEquals(116.0 * 2, eaten(FoodClazzState.INGREDIENTS, 1, 200.0, "克"), 0.01)
        // A unit the food does not have gives zero energy, not an error.
        assertEquals(0.0, eaten(FoodClazzState.INGREDIENTS, 1, 1.0, "盘"), 0.0)
    }

    @Test
    fun dailyEnergyAndMacroTargets() {
        val man = user()
        // Worked example: 63 × 70 + 2896 = 7306, × 0.95 = 6940.7, × 0.239 (kJ to kcal) ≈ 1658.83,
        // × the user's factor 1.5 ≈ 2488.24. Subtracting 0.5 kg a week over 7 days at 8000 per kg
        // (≈ 571.43) gives about 1916.81 kcal. The weight used is 70 from the body record, not the
        // user's 75.
        val energy = (63 * 70 + 2896) * 0.95 * 0.239 * 1.5 - 0.5 / 7 * 8000
        val body = UserHistoryBodyData.createDefaultInstance(man).copy(user_height = 175.0, user_weight = 70.0)
        assertEquals(energy, UserBodyElementNeeds.getOneDayEnergy(man, body), 1e-9)
        // Protein takes the user's 0.15 share at 4 kcal per gram (about 71.9 g); fat takes 0.25 at
        // 9 kcal per gram (about 53.2 g).
        assertEquals(energy * 0.15 / 4, UserBodyElementNeeds.getNutritionDistribution(man, energy, "蛋白质"), 1e-9)
        assertEquals(energy * 0.25 / 9, UserBodyElementNeeds.getNutritionDistribution(man, energy, "脂肪"), 1e-9)
        assertEquals(energy * 0.3, UserBodyElementNeeds.getMealDistribution(energy, "早餐"), 1e-9)
        assertEquals(25, UserBodyElementNeeds.getInstance()!!.user_age)
        // A woman past 60 (the birth-year wheel offers 99 years) keeps the 30+ formula.
        val woman = man.copy(user_sex = SexState.GIRL, user_date_of_birth = yearsAgo(70), user_weight_aims = WeightAimsState.MAINTAIN_WEIGHT)
        // For the woman, 34 × 70 + 3538 = 5918, then × 0.95 × 0.239 × 1.5 ≈ 2015.52 kcal, with
        // nothing subtracted because she maintains weight.
        assertEquals((34 * 70 + 3538) * 0.95 * 0.239 * 1.5, UserBodyElementNeeds.getOneDayEnergy(woman, body), 1e-9)
    }

    @Test
    fun bodyDataSeriesFillsEachDayAndGivesBmi() {
        val user = user()
        sqlController.execSQL("delete from user_history_body_data;")
        fun record(date: Date, weight: Double) =
            UserHistoryBodyData.createDefaultInstance(user).copy(represent_date = date, user_height = 175.0, user_weight = weight).insert()
        record(daysAgo(3), 75.0)
        record(Date(), 72.0)
        record(Date(), 70.0)
        // Ending at today's midnight, the series has one value per day from three days ago: 75.0
        // on its own day, 75.0 carried over the two empty days, then today's 70.0, the later of
        // today's two records.
        assertEquals(listOf(75.0, 75.0, 75.0, 70.0), UserHistoryBodyData.getAllInstance(null, _endTime = today.time).map { it.user_weight })
        // BMI takes the height in centimetres as metres: 70 / 1.75² ≈ 22.86.
        assertEquals(70 / 1.75.pow(2), UserHistoryBodyData.getCurrentInstance()!!.BMI, 1e-9)
    }

    @Test
    fun healthTrendsTakeClientIdsFromTheirOwnTable() {
        val user = user()
        // A body row is written first, so another table has just handed out a client id before the
        // health rows are numbered.
        UserHistoryBodyData.createDefaultInstance(user).copy(represent_date = daysAgo(50), user_weight = 60.0).insert()
        val ids = (1..2).map { HealthTrends.createDefaultInstance(user, "体脂", "%", daysAgo(it), 20.0 + it, 15.0).apply { insert() }.client_id }
        // The two new rows must take the top two client ids of health_trends itself, one after the
        // other.
        assertEquals(listOf(HealthTrends.getMaxClientId() - 1, HealthTrends.getMaxClientId()), ids)
    }

    @Test
    fun checkInCounts() {
        user()
        sqlController.execSQL("delete from CheckInRecord;")
        repeat(2) { CheckInRecord.addTodayLocalSignInData(null, CheckClass.DAY) }
        CheckInRecord.addTodayLocalSignInData(null, CheckClass.FOOD)
        assertEquals(1, CheckInRecord.getSignInNumber(null, CheckClass.DAY))
        assertEquals(2, CheckInRecord.getTodaySignInNumber())
        for ((n, clazz) in listOf(1 to CheckClass.FOOD, 1 to CheckClass.DAY, 2 to CheckClass.DAY, 4 to CheckClass.DAY)) {
            sqlController.executeSQL(
                "insert into CheckInRecord values (null, ?, ?, ?, ?, ?, ?, ?);",
                listOf(-1, -1, daysAgo(n), daysAgo(n), DataState.ALREADY_SYNC, false, clazz)
            )
        }
        // Day check-ins cover today, one and two days ago, and the empty third day stops the
        // streak at 3. Food covers today and yesterday for 2, and motion has none, so 0.
        assertEquals(3, CheckInRecord.continuitySignInNumber(null, CheckClass.DAY))
        assertEquals(2, CheckInRecord.continuitySignInNumber(null, CheckClass.FOOD))
        assertEquals(0, CheckInRecord.continuitySignInNumber(null, CheckClass.MOTION))
        sqlController.execSQL("delete from user_basis_data;") // logged out, nothing counts
        // With no user row every count is 0, even though CheckInRecord still holds rows.
        assertEquals(0, CheckInRecord.getSignInNumber(null, CheckClass.DAY))
    }

    @Test
    fun searchMatchesPartOfTheNameUpToTheLimit() {
        val foods = FoodIngredientsData.searchFood(null, "肉")
        assertTrue(foods.size > 1 && foods.all { "肉" in it.food_name })
        assertEquals(1, FoodIngredientsData.searchFood(null, "肉", 1).size)
        assertEquals(listOf("番茄炒蛋"), CookbookData.searchFood(null, "炒蛋", 5).map { it.cookbook_name })
        assertTrue(FoodIngredientsData.searchFoodAndClazz(null, "", "水果").all { it.food_clazz == "水果" })
    }

    @Test
    fun collectingAgainAfterCancelShowsTheFoodOnce() {
        val user = user()
        val food = FoodIngredientsData.getInstanceFromId(null, 2)!!
        fun collected() = UserFoodCollect.getMyFoodCollect().count { it.collect_clazz == FoodClazzState.INGREDIENTS && it.collect_id == 2 }
        UserFoodCollect.collect(user, food)
        assertEquals(1, collected())
        UserFoodCollect.cancelCollect(food)
        assertEquals(0, collected())
        UserFoodCollect.collect(user, food)
        // Exactly one: the cancelled row neither stays hidden nor appears beside a new one.
        assertEquals(1, collected())
    }

    @Test
    fun exerciseEnergyFindsTheProjectByServerId() {
        val user = user()
        // The record names this project by server id 900, while its client id is one above the
        // current maximum; the expected energy uses this project's factor 6.0.
        val project = MotionProject(900, MotionProject.getMaxClientId() + 1, 7, Date(), Date(), DataState.ALREADY_SYNC, false, "跳操", 6.0)
        project.insert()
        val record = UserMotionRecord.createDefaultInstance(user, today, project.server_id.toInt(), 30)
        val body = UserHistoryBodyData.createDefaultInstance(user).copy(user_weight = 60.0)
        // Energy is weight × minutes × the project's factor / 60: 60 × 30 × 6.0 / 60 = 180.
        assertEquals(60 * 30 * 6.0 / 60, record.energyCount(null, body), 1e-9)
    }

    @Test
    fun aNewRowWithAStoredKeyUpdatesThatRow() {
        val user = user()
        // Two units share the same food and name, so the second insert overwrites the first and
        // only 10.0 is left.
        listOf(15.0, 10.0).forEach { FoodIngredientsExpandUnit.createDefaultInstance(user, 1002, "勺", it).insert() }
        assertEquals(listOf(10.0), FoodIngredientsExpandUnit.fromFoodIdGetAllInstance(null, 1002).map { it.unit_conversion })
        // The same tag is inserted as synced, then as unsynced; the stored row must carry the
        // second state and so appear among the unsynced rows.
        listOf(DataState.ALREADY_SYNC, DataState.CREATE_NO_SYNC).forEach { CookbookTag(-1, -1, 7, Date(), Date(), it, false, 1002, "重标").insert() }
        assertTrue(CookbookTag.getAllInstanceFromNoSync().any { it.cookbook_id == 1002 })
        // insert with its own connection asks that connection whether the day has a value
        SQLiteDatabase.create(null).use { db ->
            db.execSQL("create table health_trends (server_id integer, client_id int, creator_user_id int, create_date datetime, change_date datetime, data_state varchar(32), is_delete boolean, project_name varchar(64), project_unit varchar(32), represent_date datetime, current_value double, aims_value double);")
            // Both values fall on today for the same project, so the second insert updates the
            // first and only 81.0 stays in the in-memory table.
            listOf(80.0, 81.0).forEach { HealthTrends.createDefaultInstance(user, "腰围", "厘米", today, it, 75.0).insert(db) }
            assertEquals(listOf(81.0), HealthTrends.getAllInstance(db).map { it.current_value })
        }
    }

    @Test
    fun collectionKeepsItsIdsAndItsCancelSyncs() {
        val user = user()
        val food = FoodIngredientsData.getInstanceFromId(null, 3)!!
        UserFoodCollect.collect(user, food)
        val synced = UserFoodCollect.getInstanceFromId(null, FoodClazzState.INGREDIENTS, 3)!!.copy(server_id = 40, data_state = DataState.ALREADY_SYNC).apply { update() }
        UserFoodCollect.cancelCollect(food)
        // Cancelling after sync leaves the row flagged deleted and unsynced instead of removing
        // it.
        assertTrue(UserFoodCollect.getAllInstanceFromNoSync().any { it.collect_clazz == FoodClazzState.INGREDIENTS && it.collect_id == 3 && it.is_delete })
        UserFoodCollect.collect(user, food)
        // Collecting again reuses that row, so its client id and server id 40 survive.
        assertEquals(synced.client_id to 40L, UserFoodCollect.getInstanceFromId(null, FoodClazzState.INGREDIENTS, 3)!!.run { client_id to server_id })
    }

    @Test
    fun changingACollectionStoresItsActionsEvenInAnEmptyTable() {
        user()
        val action = MotionAction.getAllInstance().first()
        val collection = MotionActionCollection(0, 7, Date(), Date(), false, "合集", "", "")
        sqlController.beginTransaction() // never marked successful: the seeded actions come back
        try {
            collection.insert()
            // Emptying MotionAction shows that change() stores the chosen actions even when that
            // table has no rows.
            sqlController.execSQL("delete from MotionAction;")
            collection.change(listOf(action))
            assertEquals(listOf(action.actionName), collection.motionAction.map { it.actionName })
        } finally {
            // Ending without setTransactionSuccessful rolls back the collection insert and the
            // delete together.
            sqlController.endTransaction()
        }
    }
}
