/*
 * Bundles every record list the app exchanges with its server (body history, food collections,
 * eating and motion records, food ingredients with units and tags, cookbooks with parts and tags,
 * and motion projects) into one ToJson value. The companion can read the unsynced rows of all
 * eleven tables in one transaction, push the stored user's data through RequestsUtil, or reset the
 * database to the copy shipped in the app's assets. An instance writes a received bundle back in
 * one transaction. All of it goes through the shared sqlController connection, which each
 * transaction here holds until endTransaction runs.
 */
package com.lanvilio.app.data.dataClass

import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.printlnDebug
import java.io.File

/**
 * The eleven lists appear in the same order in the constructor, getInstanceFromNoSync, insert and
 * isEmpty, so a new list has to be added in all four places.
 */
data class AllUserData(
    val userHistoryBodyDataList: List<UserHistoryBodyData>,
    val userFoodCollectList: List<UserFoodCollect>,
    val userEatFoodRecordList: List<UserEatFoodRecord>,
    val userMotionRecordList: List<UserMotionRecord>,
    val foodIngredientsDataList: List<FoodIngredientsData>,
    val foodIngredientsExpandUnitList: List<FoodIngredientsExpandUnit>,
    val foodIngredientsTagList: List<FoodIngredientsTag>,
    val cookbookDataList: List<CookbookData>,
    val cookbookFoodPartList: List<CookbookFoodPart>,
    val cookbookTagList: List<CookbookTag>,
    val motionProjectList: List<MotionProject>
): ToJson {
    companion object {
        fun getInstanceFromNoSync(): AllUserData{
            // One transaction wraps all eleven reads so they see one state of the database.
            // setTransactionSuccessful is reached only after every read returns; if a read throws,
            // the finally block ends the transaction unmarked and the exception propagates.
            sqlController.beginTransaction()
            try {
                return AllUserData(
                    userHistoryBodyDataList = UserHistoryBodyData.getAllInstanceFromNoSync(sqlController),
                    userFoodCollectList = UserFoodCollect.getAllInstanceFromNoSync(sqlController),
                    userEatFoodRecordList = UserEatFoodRecord.getAllInstanceFromNoSync(sqlController),
                    userMotionRecordList = UserMotionRecord.getAllInstanceFromNoSync(sqlController),
                    foodIngredientsDataList = FoodIngredientsData.getAllInstanceFromNoSync(sqlController),
                    foodIngredientsExpandUnitList = FoodIngredientsExpandUnit.getAllInstanceFromNoSync(sqlController),
                    foodIngredientsTagList = FoodIngredientsTag.getAllInstanceFromNoSync(sqlController),
                    cookbookDataList = CookbookData.getAllInstanceFromNoSync(sqlController),
                    cookbookFoodPartList = CookbookFoodPart.getAllInstanceFromNoSync(sqlController),
                    cookbookTagList = CookbookTag.getAllInstanceFromNoSync(sqlController),
                    motionProjectList = MotionProject.getAllInstanceFromNoSync(sqlController)
                ).let {
                    sqlController.setTransactionSuccessful()
                    return it
                }
            }finally {
                sqlController.endTransaction()
            }
        }

        fun syncAllData(){
            // Nothing is sent when getInstance gives null, and an Exception from the request is
            // only printed, so callers never learn that the sync failed.
            val userBasisData = UserBasisData.getInstance()?:return
            try {
                RequestsUtil.setDataOnAllData(userBasisData)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        fun clearAllData(){
            // 尝试删除数据文件夹
            val path = ApplicationController.context.filesDir.path
            File(path).delete()
            // 将默认数据库文件复制到一旁, 经由打开的连接把各表恢复成它的内容
            val newFile = File(ApplicationController.context.cacheDir, "database.sqlite")
            val inputStream = ApplicationController.context.assets.open("database.sqlite")
            newFile.writeBytes(inputStream.use { it.readBytes() })
            // ATTACH runs before beginTransaction because SQLite refuses to attach a database
            // inside an open transaction; the schema name fresh is what the queries below address.
            sqlController.execSQL("attach database ? as fresh;", arrayOf(newFile.path))
            sqlController.beginTransaction()
            try {
                // The cursor starts before the first row and each element calls moveToNext once,
                // so the list holds exactly c.count table names; SQLite's internal tables are left
                // out, and main's android_metadata is never cleared or dropped.
                val freshTables = sqlController.rawQuery("select name from fresh.sqlite_master where type = 'table' and name not like 'sqlite%';", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
                val tables = sqlController.rawQuery("select name from main.sqlite_master where type = 'table' and name not like 'sqlite%' and name != 'android_metadata';", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
                // Tables the asset lacks are dropped, as the copied file lacked them
                tables.forEach { sqlController.execSQL(if (it in freshTables) "delete from main.$it;" else "drop table main.$it;") }
                // Copying starts only after every delete, so each shared table ends with just the
                // asset's rows; select * matches columns by position, not by name.
                freshTables.filter { it in tables }.forEach { sqlController.execSQL("insert into main.$it select * from fresh.$it;") }
                sqlController.setTransactionSuccessful()
            } finally {
                // DETACH comes after endTransaction because SQLite will not detach while a
                // transaction is open; only then is the temporary file removed.
                sqlController.endTransaction()
                sqlController.execSQL("detach database fresh;")
                newFile.delete()
            }
            // Runs after the tables are restored, so initDataBase recreates the tables dropped above.
            ApplicationController.initDataBase()
        }
    }
    /**
     * Writes every list in one transaction, so if any insert throws, endTransaction leaves none of
     * the rows written. The two debug lines print millisecond timestamps that time the write; the
     * second is skipped on failure.
     */
    fun insert(){
        printlnDebug("开始写入数据: ${System.currentTimeMillis()}")
        sqlController.beginTransaction()
        try {
            this.userHistoryBodyDataList.forEach {
                // insert marks the day's row unsynced under a new client_id: the server's row then goes over it as it came
                val synced = it.copy()
                it.insert(sqlController)
                synced.update(sqlController)
            }
            this.userFoodCollectList.forEach {
                it.insert(sqlController)
            }
            this.userEatFoodRecordList.forEach {
                it.insert(sqlController)
            }
            this.userMotionRecordList.forEach {
                it.insert(sqlController)
            }
            this.foodIngredientsDataList.forEach {
                it.insert(sqlController)
            }
            this.foodIngredientsExpandUnitList.forEach {
                it.insert(sqlController)
            }
            this.foodIngredientsTagList.forEach {
                it.insert(sqlController)
            }
            this.cookbookDataList.forEach {
                it.insert(sqlController)
            }
            this.cookbookFoodPartList.forEach {
                it.insert(sqlController)
            }
            this.cookbookTagList.forEach {
                it.insert(sqlController)
            }
            this.motionProjectList.forEach {
                it.insert(sqlController)
                    }
            sqlController.setTransactionSuccessful()
        }finally {
            sqlController.endTransaction()
        }
        printlnDebug("写入数据完成: ${System.currentTimeMillis()}")
    }

    /**
     * Counts the elements of every list one by one and returns true only when all eleven are
     * empty; one food tag and nothing else gives n = 1 and false.
     */
    fun isEmpty():Boolean{
        var n = 0
        userHistoryBodyDataList.forEach {
            n++
                    }
        userFoodCollectList.forEach {
            n++
        }
        userEatFoodRecordList.forEach {
            n++
        }
        userMotionRecordList.forEach {
            n++
        }
        foodIngredientsDataList.forEach {
            n++
        }
        foodIngredientsExpandUnitList.forEach {
            n++
        }
        foodIngredientsTagList.forEach {
            n++
        }
        cookbookDataList.forEach {
            n++
        }
        cookbookFoodPartList.forEach {
            n++
        }
        cookbookTagList.forEach {
            n++
        }
        motionProjectList.forEach {
            n++
        }
        return n==0
    }
}
